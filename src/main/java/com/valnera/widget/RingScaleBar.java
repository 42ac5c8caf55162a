/*
 * Draws a ring of tick marks in a square that defaults to 160 dp, with the leading share given by
 * setProgress highlighted. Each setProgress call stores the value and requests a redraw, and
 * onDraw works out the highlighted count from it on every pass.
 */
package com.valnera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring gauge: mCount scale ticks around a circle, clockwise from the top. The first progress
 * percent of them are drawn in the highlight color.
 */
public class RingScaleBar extends View {

    /* 刻度数量 */
    private int mCount = 60;

    /* 当前进度 0..100 */
    private int mProgress = 0;

    /* 未到达刻度的画笔 */
    private Paint mScalePaint;

    /* 已到达刻度的画笔 */
    private Paint mProgressPaint;

    /* 默认边长 */
    private int mDefaultSide;

    public RingScaleBar(Context context) {
        this(context, null);
    }

    public RingScaleBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RingScaleBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        float density = getResources().getDisplayMetrics().density;
        // At density 2.0 this is 320 px, which onMeasure asks for on both axes.
        mDefaultSide = (int) (160 * density);

        mScalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mScalePaint.setColor(Color.GRAY);
        mScalePaint.setStrokeWidth(3 * density);
        mScalePaint.setStrokeCap(Paint.Cap.ROUND);

        // The copy keeps the anti-alias flag, stroke width and round cap, so reached and unreached
        // ticks differ only in colour.
        mProgressPaint = new Paint(mScalePaint);
        mProgressPaint.setColor(Color.rgb(0x21, 0x96, 0xF3));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps an exact size from the parent, takes the default under an unspecified
        // spec, and takes the smaller of the default and the limit under an at-most spec.
        setMeasuredDimension(resolveSize(mDefaultSide, widthMeasureSpec),
                resolveSize(mDefaultSide, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        // Inset by one stroke width so the round caps at the outer end stay inside the padded
        // area.
        float outer = Math.min(width, height) / 2f - mScalePaint.getStrokeWidth();
        // Ticks take the outer fifth of the radius.
        float inner = outer * 0.8f;

        // Integer division floors: with 60 ticks, progress 45 gives 2700 / 100 = 27 highlighted
        // ticks, while progress 1 gives 0.
        int reached = mProgress * mCount / 100;
        float degrees = 360f / mCount;
        canvas.save();
        for (int i = 0; i < mCount; i++) {
            // Each tick is drawn straight up from the centre, and the rotation after it carries
            // tick i to i times degrees clockwise, 6° apart for 60 ticks; restore then undoes the
            // full turn.
            canvas.drawLine(cx, cy - outer, cx, cy - inner, i < reached ? mProgressPaint : mScalePaint);
            canvas.rotate(degrees, cx, cy);
        }
        canvas.restore();
    }

    /**
     * Sets the percentage shown, 0..100, and redraws.
     */
    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }
}
