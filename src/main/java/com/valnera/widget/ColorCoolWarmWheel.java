/*
 * Square picker that draws a disc shaded by angle between white and yellow, a ring in the
 * currently picked colour, and a circular thumb. Touches move the thumb, and checkXY keeps it on
 * the disc. getFraction turns the thumb's angle around the centre into a value in (0, 1], and
 * getColor mixes white toward yellow by that value. Geometry is set in onSizeChanged, so
 * setFraction and getColor only give meaningful results after layout.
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

public class ColorCoolWarmWheel extends View {

    private int mSide, mRadius;
    /**
     * Thumb diameter in pixels from cv_thumb_size, 60 when the attribute is absent; the disc and
     * ring sizes derive from it.
     */
    private float mThumbSize;

    private Paint mThumbPaint, mBarPaint, mWheelPaint;

    private PointF mThumbPointF;

    private OnChangeListener mListener;

    /**
     * True from the first press or move until release, so stop is reported once per gesture.
     */
    private boolean mDown = false;

    public ColorCoolWarmWheel(Context context) {
        this(context, null);
    }

    public ColorCoolWarmWheel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorCoolWarmWheel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Starts as a no-op so touch handling can call it before setOnChangeListener.
        mListener = new OnChangeListener() {

            @Override
            public void onStartTrackingTouch(ColorCoolWarmWheel widget) {
            }

            @Override
            public void onStopTrackingTouch(ColorCoolWarmWheel widget) {
            }

            @Override
            public void onChangedColor(ColorCoolWarmWheel widget, boolean fromUser) {
            }
        };

        TypedArray customView = getContext().obtainStyledAttributes(attrs,R.styleable.CustomView);

        try{
            // index of the thumb size attribute in CustomView
            mThumbSize = customView.getDimension(R.styleable.CustomView_cv_thumb_size, 60);
        }finally{
            customView.recycle();
        }

        mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mThumbPaint.setStyle(Paint.Style.STROKE);
        mThumbPaint.setColor(Color.BLACK);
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

        mSide = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(mSide, mSide);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mSide = Math.min(w, h);
        // Leaves half a thumb of margin on each side, so side 600 and thumb 60 give radius 270.
        // The int cast applies before halving, so side 601 also gives 270.
        mRadius = (int) (mSide - mThumbSize) / 2;

        // The thumb starts on the disc's right edge, (570, 300) for side 600, where getFraction
        // gives 1.0 and the colour is pure yellow.
        mThumbPointF.x = mSide - (mThumbSize / 2);
        mThumbPointF.y = mSide / 2;

        // The sweep runs clockwise on screen from yellow to white, so counterclockwise, as
        // getFraction counts, it goes from white to yellow and matches getColor under the thumb.
        SweepGradient sweepGradient = new SweepGradient(mSide / 2, mSide / 2, new int[] { 0xFFFFFF00, 0xFFFFFFFF }, new float[] { 0, 1 });
        mWheelPaint.setShader(sweepGradient);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawCircle(mSide / 2, mSide / 2, mRadius, mWheelPaint);

        mBarPaint.setColor(getColor());
        // A stroke of thumbSize/2 centred at side/2 - thumbSize/4 fills the band from the disc's
        // edge to the view's edge, radii 270 to 300 for side 600.
        canvas.drawCircle(mSide / 2, mSide / 2, mSide / 2 - mThumbSize / 4, mBarPaint);

        canvas.drawCircle(mThumbPointF.x, mThumbPointF.y, mThumbSize / 2, mThumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Returns true for every event, even when disabled, so this view receives the whole
        // gesture.
        super.onTouchEvent(e);
        if (isEnabled()) {
            float x = e.getX();
            float y = e.getY();
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    checkXY(x, y);

                    mDown = true;
                    mListener.onStartTrackingTouch(this);

                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    checkXY(x, y);

                    // A move with no recorded press starts tracking instead of reporting a change.
                    // onChangedColor is sent only for moves, never for the press itself.
                    if (mDown) {
                        mListener.onChangedColor(this, true);
                    } else {
                        mDown = true;
                        mListener.onStartTrackingTouch(this);
                    }

                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (mDown) {
                        mDown = false;
                        mListener.onStopTrackingTouch(this);
                    }
                    break;
            }
        }
        return true;
    }

    private void checkXY(float x, float y) {
        // Inside the disc the thumb follows the finger. Outside, it goes where the line from the
        // centre to the touch meets the disc edge: with centre 300 and radius 270, a touch at
        // (840, 300) is 540 away, so x = 540 * 270 / 540 + 300 = 570. A touch at the exact centre
        // takes the first branch, so the division never sees zero.
        if ((x - (mSide / 2)) * (x - (mSide / 2)) +
                (y - (mSide / 2)) * (y - (mSide / 2)) <= mRadius * mRadius
        ) {
            mThumbPointF.x = x;
            mThumbPointF.y = y;
        } else {
            mThumbPointF.x = (float) ((x - (mSide / 2)) * mRadius / Math.sqrt((x - (mSide / 2)) * (x - (mSide / 2)) +
                    (y - (mSide / 2)) * (y - (mSide / 2))) + mSide / 2);
            mThumbPointF.y = (float) ((y - (mSide / 2)) * mRadius / Math.sqrt((x - (mSide / 2)) * (x - (mSide / 2)) +
                    (y - (mSide / 2)) * (y - (mSide / 2))) + mSide / 2);
        }
    }

    public int getColor() {
        // Fraction 0 is white and 1 is yellow. At 0.5, red and green stay 255 and blue drops to
        // 128, giving 0xFFFFFF80.
        return calculateColor(getFraction(), 0xFFFFFFFF, 0xFFFFFF00);
    }

    public double getFraction() {
        float x = mThumbPointF.x - mSide / 2;
        float y = mThumbPointF.y - mSide / 2;
        // Screen y grows downward, so atan2 is negative above the centre. The offset turns the
        // angle into a counterclockwise turn from the right: up gives 0.25, left 0.5, down 0.75
        // and right 1.0.
        return (y < 0f ? 0.0 : 1.0) - Math.atan2(y, x) / Math.PI / 2.0;
    }

    public void setFraction(int fraction) {
        // fraction is a percentage turned into whole degrees by integer arithmetic, so 25 gives 90
        // and 33 gives 118.
        double a = Math.toRadians(fraction * 360 / 100);
        mThumbPointF.x = (float) (mSide / 2 + mRadius * Math.cos(a));
        if (a > 180) {
            mThumbPointF.y = (float) (mSide / 2 + mRadius * Math.sin(a));
        } else {
            // Subtracting the sine places positive angles above the centre, matching getFraction:
            // setFraction(25) puts the thumb straight up, and it reads back as 0.25.
            mThumbPointF.y = (float) (mSide / 2 - mRadius * Math.sin(a));
        }

        // Only redraws; the listener is not notified.
        invalidate();
    }

    public void setOnChangeListener(OnChangeListener listener) {
        mListener = listener;
    }

    /**
     * Interpolates each ARGB channel separately, truncating toward zero. A fraction within [0, 1]
     * keeps every channel within 0..255.
     */
    private int calculateColor(double fraction, int startValue, int endValue) {
        int startA = (startValue >> 24) & 0xff;
        int startR = (startValue >> 16) & 0xff;
        int startG = (startValue >> 8) & 0xff;
        int startB = startValue & 0xff;

        int endA = (endValue >> 24) & 0xff;
        int endR = (endValue >> 16) & 0xff;
        int endG = (endValue >> 8) & 0xff;
        int endB = endValue & 0xff;

        return (startA + (int) (fraction * (endA - startA))) << 24 |
                (startR + (int) (fraction * (endR - startR))) << 16 |
                (startG + (int) (fraction * (endG - startG))) << 8 |
                (startB + (int) (fraction * (endB - startB)));
    }

    /**
     * This widget's own touch handling always passes fromUser as true.
     */
    public interface OnChangeListener {

        void onStartTrackingTouch(ColorCoolWarmWheel widget);

        void onStopTrackingTouch(ColorCoolWarmWheel widget);

        void onChangedColor(ColorCoolWarmWheel widget, boolean fromUser);
    }
}
