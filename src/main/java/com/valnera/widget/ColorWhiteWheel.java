/*
 * Draws a disc shaded by a sweep gradient from black to white around its centre, a ring in the
 * selected shade, and a thumb circle. Only the thumb's angle matters. getFraction turns that angle
 * into a fraction from 0 to 1, and getColor blends white toward black by that fraction, so the
 * ring matches the disc under the thumb. Touches move the thumb through checkXY, which keeps it on
 * the disc, and fire start, change and stop callbacks around each gesture. onSizeChanged sets the
 * radius and the shader that drawing and touch handling read, so it must run first.
 */
package com.valnera.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valnera.app.lampcontrol.R;

public class ColorWhiteWheel extends View {

    /* 渐变画笔 */
    private Paint mWheelPaint;

    /* 绘制触点的画笔 */
    private Paint mThumbPaint;

    /* 绘制当前颜色圆环的画笔 */
    private Paint mBarPaint;

    /* 触点大小 */
    private float mThumbSize;

    /* 触点位置 */
    private PointF mThumbPointF;

    /* 渐变圆半径 */
    private int mRadius;

    private int mSide;

    /* 手指是否按下 */
    private boolean mDown = false;

    /* 监听 */
    private OnChangeListener mListener = new OnChangeListener() {

        @Override
        public void onStartTrackingTouch(ColorWhiteWheel w) {}

        @Override
        public void onStopTrackingTouch(ColorWhiteWheel w) {}

        @Override
        public void onChangedColor(ColorWhiteWheel w, boolean fromUser) {}
        
    };

    public ColorWhiteWheel(Context context) {
        this(context, null);
    }

    public ColorWhiteWheel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public ColorWhiteWheel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.CustomView);
        try{

            // Reads the thumb diameter in pixels as a float, 80 when the attribute is absent; the
            // ring stroke is half of it.
            mThumbSize = ta.getDimension(R.styleable.CustomView_cv_thumb_size, 80);

        }finally {
            ta.recycle();
        }

        mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mThumbPaint.setStyle(Paint.Style.STROKE);
        mThumbPaint.setColor(Color.GREEN);
        mThumbPaint.setStrokeWidth(4);
        mThumbPointF = new PointF();

        mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setStrokeWidth(mThumbSize / 2);

        mWheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mWheelPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        // The view becomes a square of the smaller offered size, whatever the spec modes are.
        mSide = Math.min(w, h);
        setMeasuredDimension(mSide, mSide);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mSide = Math.min(w, h);
        // The cast covers only the difference. For a 600 px side and an 80 px thumb, the radius is
        // 520 / 2 = 260.
        mRadius = (int) (mSide - mThumbSize) / 2;

        // The thumb starts on the right rim, where getFraction gives 1 and getColor gives black.
        mThumbPointF.x = mSide - mThumbSize / 2;
        mThumbPointF.y = mSide / 2;

        int colors[] = {0xFF000000, 0xFFFFFFFF};
        // The gradient runs clockwise on screen from the 3 o'clock direction, black at 0 to white
        // at 1, so the bottom of the disc is a quarter white and the top is three quarters white.
        SweepGradient sg = new SweepGradient(mSide / 2, mSide / 2, colors, new float[]{0, 1});
        mWheelPaint.setShader(sg);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawCircle(mSide / 2, mSide / 2, mRadius, mWheelPaint);

        mBarPaint.setColor(getColor());
        // The ring is centred at mSide/2 - mThumbSize/4 with a stroke of half the thumb, so it
        // fills the band from the disc edge to the view edge.
        canvas.drawCircle(mSide / 2, mSide / 2, mSide / 2 - mThumbSize / 4, mBarPaint);

        canvas.drawCircle(mThumbPointF.x, mThumbPointF.y, mThumbSize/2, mThumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (!isEnabled()) {
            return true;
        }

        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            // Down moves the thumb and starts tracking without a change callback; later moves
            // report changes, and up or cancel send stop only after a start.
            case MotionEvent.ACTION_DOWN: {
                checkXY(x, y);
                mDown = true;
                mListener.onStartTrackingTouch(this);
                invalidate();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                checkXY(x, y);
                if (mDown) {
                    mListener.onChangedColor(this, true);
                } else {
                    mDown = true;
                    mListener.onStartTrackingTouch(this);
                }
                invalidate();
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (mDown) {
                    mDown = false;
                    mListener.onStopTrackingTouch(this);
                }
                break;
            }
        }
        // Returning true for every action keeps the rest of the gesture coming to this view.
        return true;
    }

    /**
     * 校验x,y和触点坐标
     */
    private void checkXY(float x, float y) {
        // Points outside the disc are pulled along the line to the centre onto the rim. The
        // distance does not affect the colour here, only where the thumb is drawn.
        float dx = (x - mSide / 2);
        float dy = (y - mSide / 2);
        float r = dx * dx + dy * dy;
        if (r <= (mRadius * mRadius)) {
            mThumbPointF.x = x;
            mThumbPointF.y = y;
        } else {
            mThumbPointF.x = (float)(dx * mRadius / Math.sqrt(r)+ mSide / 2);
            mThumbPointF.y = (float)(dy * mRadius / Math.sqrt(r)+ mSide / 2);
        }
    }


    /**
     * 获取当前颜色
     */
    public int getColor() {
        // Fraction 0 gives white and 1 gives black, the reverse of the gradient's own 0 to 1. The
        // two match because getFraction runs counter-clockwise while the gradient runs clockwise.
        double fraction = getFraction();
        return calculateColor(fraction, 0xFFFFFFFF, 0xFF000000);
    }

    /**
     * 获取当前白光百分比
     */
    public double getFraction() {
        float dx = (mThumbPointF.x - mSide / 2);
        float dy = (mThumbPointF.y - mSide / 2);
        double fraction = 0;
        // Above the centre atan2 is negative, which gives fractions in (0, 0.5). On or below the
        // centre it is 0 to π, which gives 1 minus up to 0.5. Right gives 1, top 0.25, left 0.5,
        // bottom 0.75, and the exact centre gives 1.
        if (dy < 0) {
            fraction = 0;
        } else {
            fraction = 1;
        }
        return fraction - (Math.atan2(dy, dx) / Math.PI / 2);
    }

    /**
     * 设置白光百分比
     */
    public void setFraction(int fraction) {
        // Takes a whole percentage, and the integer arithmetic truncates: 25 gives exactly 90
        // degrees, while 33 gives 118. The thumb goes on the rim at that angle, counter-clockwise
        // from the right, and getFraction reads 25 back as 0.25. No listener is called.
        double ang = Math.toRadians(fraction * 360 / 100);
        mThumbPointF.x = (float) (mSide / 2 + mRadius * Math.cos(ang));
        if (ang > 180) {
            mThumbPointF.y = (float) (mSide / 2 + mRadius * Math.sin(ang));
        } else {
            // Subtracting the sine places 25 percent straight above the centre, matching
            // getFraction's direction.
            mThumbPointF.y = (float) (mSide / 2 - mRadius * Math.sin(ang));
        }
        invalidate();
    }

    /**
     * 设置监听
     */
    public void setOnChangeListener(OnChangeListener l) {
        mListener = l;
    }

    /**
     * The callbacks come from onTouchEvent; every onChangedColor call shown passes fromUser as
     * true.
     */
    public interface OnChangeListener {
        /**
         * 移动之前回调
         */
        void onStartTrackingTouch(ColorWhiteWheel w);

        /**
         * 移动之后回调
         */
        void onStopTrackingTouch(ColorWhiteWheel w);

        /**
         * 触点改变回调
         * @param fromUser 是否是用户改变
         */
        void onChangedColor(ColorWhiteWheel w, boolean fromUser);
    }


    /**
     * Calculates the in-between color given a color map and where in the map.
     * @param fract The fraction of which color to return.
     * @param startValue Start of the map.
     * @param endValue End of the map.
     * @return The in between color.
     */
    private int calculateColor(double fract, int startValue, int endValue) {

        // Splits both colours into 8-bit channels; the & 0xFF keeps only the low byte, so the sign
        // carried down from the alpha byte is dropped.
        int startA = (startValue >> 24) & 0xFF;
        int startR = (startValue >> 16) & 0xFF;
        int startG = (startValue >> 8) & 0xFF;
        int startB = startValue & 0xFF;

        int endA = (endValue >> 24) & 0xFF;
        int endR = (endValue >> 16) & 0xFF;
        int endG = (endValue >> 8) & 0xFF;
        int endB = endValue & 0xFF;

        // Each channel moves linearly from start to end, with the product truncated toward zero.
        // From white to black at 0.25, each colour channel is 255 + (int)(-63.75) = 192, giving
        // 0xFFC0C0C0; alpha stays 0xFF.
        return (startA + (int) (fract * (endA - startA))) << 24 |
                (startR + (int) (fract * (endR - startR))) << 16 |
                (startG + (int) (fract * (endG - startG))) << 8 |
                (startB + (int) (fract * (endB - startB)));
    }

}
