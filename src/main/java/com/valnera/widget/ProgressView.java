/*
 * Draws a ring of fading rounded bars and redraws itself every 100 ms while running, turning the
 * ring one bar slot further on each frame. start schedules the first delayed redraw, and each
 * onDraw schedules the next one while run is set. stop clears the flag, so the chain ends after
 * the frame already posted.
 */
package com.valnera.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.valnera.app.lampcontrol.R;

public class ProgressView extends View {

    /*圆形的半径*/
    private int mRadius;
    /*小圆角矩形的绘制区域*/
    private RectF rectF;
    /*小圆角矩形的数量*/
    private int mCount;
    /*小圆角矩形之间的角度*/
    private float mDegrees;
    /*当前旋转步数*/
    private int tCount =0;
    /*画笔*/
    private Paint paint;

    private boolean run = false;

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.ProgressView);
        try{

            // The radius is in pixels, 60 by default, and the view is measured as a 2·mRadius
            // square.
            mRadius = ta.getDimensionPixelOffset(R.styleable.ProgressView_pv_radius, 60);
            mCount = ta.getInteger(R.styleable.ProgressView_pv_count, 8);

        }finally {
            ta.recycle();
        }
        // 8 gives 45; 7 gives about 51.4, so any count closes the ring.
        mDegrees = 360f/mCount;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        // Defines one bar, 18 px wide, standing above the centre at the top of the circle; for
        // radius 60 it spans (51, 5) to (69, 45). onDraw places the copies by rotating the canvas.
        rectF = new RectF(mRadius - 9, 5, mRadius + 9,
                mRadius - 15);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        setMeasuredDimension(mRadius * 2, mRadius * 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        /*旋转坐标系，设置旋转角度和旋转点*/
        canvas.rotate(tCount * mDegrees, mRadius, mRadius);
        // Alpha falls by 20 per bar; with 8 bars it goes from 255 down to 115, and from the
        // fourteenth bar on it stays 0.
        for (int i = 0; i < mCount; i++) {
            /*设置透明度，实现拖尾效果*/
            paint.setAlpha(Math.max(0, 255 - i * 20));
            /*绘制RoundRect矩形*/
            canvas.drawRoundRect(rectF, 10, 10, paint);
            /*旋转坐标系*/
            canvas.rotate(mDegrees, mRadius, mRadius);
        }

        /*记录旋转步数*/
        tCount++;
        // Keeps tCount in 0 to mCount - 1, so the start angle stays below 360.
        if (tCount == mCount){
            tCount = 0;
        }
        if (run)
            postInvalidateDelayed(100);
    }

    public void start() {
        // The flag keeps repeated calls from starting a second redraw chain.
        if (!run) {
            postInvalidateDelayed(100);
            run = true;
        }
    }

    public void stop() {
        // Drawing stops after the frame already posted, and that last frame stays on screen.
        run = false;
    }
}
