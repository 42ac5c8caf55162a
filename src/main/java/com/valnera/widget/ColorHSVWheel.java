/*
 * Draws a hue and saturation disc as a bitmap inside a square view, with a ring around it filled
 * in the selected colour and a circle marking the thumb. Touch events move the thumb, and checkXY
 * keeps it on the disc. getColor turns the thumb's angle and distance from the centre back into a
 * colour whose value is fixed at 1. onSizeChanged must run before drawing or touch handling,
 * because it sets the radius, the wheel bounds and the bitmap that onDraw and checkXY read.
 * Listener calls follow each gesture: start on the first down or move, change on later moves, and
 * stop on up or cancel.
 */
package com.valnera.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valnera.app.lampcontrol.R;

public class ColorHSVWheel extends View {

    /* 宽/高 */
    private int mWidth, mHeight;

    /* 色相图片 */
    private Bitmap mBitmap;

    /* 绘制色相范围 */
    private Rect mWheelRect;

    /* 触点位置 */
    private PointF mThumbPointF;

    /* 绘制触点的画笔 */
    private Paint mThumbPaint;

    /* 触点大小 */
    private int mThumbSize;

    /* 绘制当前颜色圆环的画笔 */
    private Paint mBarPaint;

    /* 色相半径 */
    private int mRadius;

    /* 最大边长 */
    private int mSide;

    /* 手指是否按下 */
    private boolean mDown = false;

    /* 监听 */
    private OnChangeListener mListener = new OnChangeListener() {

        // The default no-op listener lets onTouchEvent call back before any listener is set.
        @Override
        public void onStartTrackingTouch(ColorHSVWheel w) {}

        @Override
        public void onStopTrackingTouch(ColorHSVWheel w) {}

        @Override
        public void onChangedColor(ColorHSVWheel w, boolean fromUser) {}
        
    };

    public ColorHSVWheel(Context context) {
        this(context, null);
    }

    public ColorHSVWheel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public ColorHSVWheel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Reads the thumb diameter from cv_thumb_size, using 60 px when the attribute is absent;
        // the ring stroke below is half of it.
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.CustomView);
        try{

            mThumbSize = ta.getDimensionPixelSize(R.styleable.CustomView_cv_thumb_size, 60);

        }finally {
            ta.recycle();
        }

        mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mThumbPaint.setStyle(Paint.Style.STROKE);
        mThumbPaint.setColor(Color.BLACK);
        mThumbPaint.setStrokeWidth(4);
        mThumbPointF = new PointF();

        mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBarPaint.setStyle(Paint.Style.STROKE);
        // With half the thumb size as its width and its centre at mSide/2 - mThumbSize/4 in
        // onDraw, the ring spans from the disc edge out to the view edge.
        mBarPaint.setStrokeWidth(mThumbSize / 2);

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
        mWidth = w;
        mHeight = h;
        mSide = Math.min(w, h);
        // For a 600 px side and the 60 px default thumb, the radius is 270, which leaves 30 px at
        // the edge for the ring and for the thumb to overhang the disc.
        mRadius = (mSide - mThumbSize) / 2;

        // The thumb starts on the right rim, 270 px right of centre in that example, which
        // getColor reads as hue 360 (red) at full saturation.
        mThumbPointF.x = mSide - mThumbSize / 2;
        mThumbPointF.y = mSide / 2;

        // The bitmap is rebuilt on every size change because its pixel grid depends on mRadius; it
        // is null when the radius is not positive.
        mBitmap = createBitmap();

        // The bitmap's destination is a 2·mRadius square centred in the view, so bitmap pixel (x,
        // y) lands at centre offset (x - mRadius, y - mRadius), the same offsets that checkXY and
        // getColor use.
        mWheelRect  = new Rect(mWidth / 2 - mRadius, mHeight / 2 - mRadius, mWidth / 2 + mRadius, mHeight / 2 + mRadius);
    }

    /**
     * 计算色相
     */
    private float hueForPos(float x, float y, float center) {
        // Hue runs counter-clockwise on screen from the right. In screen coordinates atan2 is
        // negative above the centre, so negating it there gives 0 to 180, and below the centre 360
        // minus it gives 180 to 360. Straight up gives 90, left gives 180, straight down gives 270
        // and right gives 360.
        float hue;
        x = x - center;
        y = y - center;
        double angle = (180 / Math.PI) * Math.atan2(y, x);
        if (y < 0) {
            hue = (float) (0 - angle);
        } else {
            hue = (float) (360 - angle);
        }
        return hue;
    }

    /**
     * 计算饱和度
     */
    private float satForPos(float x, float y, float center) {
        // Saturation is the distance from the centre as a fraction of the radius: 0 at the centre,
        // 1 on the rim, and above 1 outside the disc.
        x = x - center;
        y = y - center;
        float d = (float) Math.sqrt(x * x + y * y);
        return d / center;
    }

    /**
     * 绘制色相Bitmap对象
     */
    private Bitmap createBitmap() {
        if (mRadius <= 0) {
            return null;
        }
        // Value stays 1 for every pixel, so the disc shows only hue and saturation; the same array
        // is reused for each pixel.
        float[] hues = {0, 0, 1.0f};
        // The array holds (2·mRadius)² ARGB ints in row-major order; a radius of 100 gives a 200
        // by 200 bitmap of 40000 pixels.
        int[] pixels = new int[mRadius * mRadius *4];
        for(int y = 0; y < mRadius*2; y++) {
            for(int x = 0; x < mRadius*2; x++) {
                int index = y * mRadius * 2 + x;
                float sat = satForPos(x, y, mRadius);
                // Pixels outside the circle become 0, which is fully transparent, so only a round
                // disc shows from the square bitmap.
                if(sat <= 1.0f) {
                    hues[0] = hueForPos(x, y, mRadius);
                    hues[1] = sat;
                    pixels[index] = Color.HSVToColor(255, hues);
                } else {
                    pixels[index] = 0;
                }
            }
        }
        return Bitmap.createBitmap(pixels, mRadius * 2, mRadius * 2, Bitmap.Config.ARGB_8888);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The bitmap is scaled into mWheelRect first, so the ring and the thumb drawn afterwards
        // sit on top of it.
        canvas.drawBitmap(mBitmap, null, mWheelRect, null);

        // The ring takes the thumb's current colour on every frame, so the invalidate calls in
        // onTouchEvent are what make a drag show up.
        mBarPaint.setColor(getColor());
        canvas.drawCircle(mWidth / 2, mHeight / 2, mSide / 2 - mThumbSize / 4, mBarPaint);

        canvas.drawCircle(mThumbPointF.x, mThumbPointF.y, mThumbSize/2, mThumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // A disabled view still consumes the gesture by returning true, but the thumb does not
        // move and no callbacks fire.
        if (!isEnabled()) {
            return true;
        }

        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            // Down moves the thumb and starts tracking but sends no colour change; the first
            // onChangedColor comes with the next move.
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
                    // A move that arrives while not tracking opens the gesture with a start
                    // callback instead of a change, so listeners see start before any change.
                    mDown = true;
                    mListener.onStartTrackingTouch(this);
                }
                invalidate();
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Stop fires only if a start was sent, so up and cancel never produce an unmatched
                // stop.
                if (mDown) {
                    mDown = false;
                    mListener.onStopTrackingTouch(this);
                }
                break;
            }
        }
        // Returning true for every action keeps the move and up events coming after the down.
        return true;
    }

    /**
     * 校验x,y和触点坐标
     */
    private void checkXY(float x, float y) {
        // Points inside the disc are kept, and points outside are pulled along the line to the
        // centre onto the rim. Squared distances are compared, so the square root is only taken
        // outside. With centre (300, 300) and radius 270, a touch at (600, 300) is 300 px out and
        // becomes (300·270/300 + 300, 300) = (570, 300).
        float dx = (x - mWidth / 2);
        float dy = (y - mHeight / 2);
        float r = dx * dx + dy * dy;
        if (r <= (mRadius * mRadius)) {
            mThumbPointF.x = x;
            mThumbPointF.y = y;
        } else {
            mThumbPointF.x = (float)(dx * mRadius / Math.sqrt(r)+ mWidth / 2);
            mThumbPointF.y = (float)(dy * mRadius / Math.sqrt(r)+ mHeight / 2);
        }
    }


    /**
     * 获取当前颜色
     */
    public int getColor() {
        // Uses the same angle rule as hueForPos, but measured from the view centre instead of the
        // bitmap corner, so the colour matches the disc pixel under the thumb.
        float dx = (mThumbPointF.x - mWidth / 2);
        float dy = (mThumbPointF.y - mHeight / 2);
        float[] hues = {0, 0, 1.0f};
        double d = Math.sqrt(dx * dx + dy * dy);
        if (dy < 0) {
            hues[0] = (float) (0 - (180 / Math.PI) * Math.atan2(dy, dx));
        } else {
            hues[0] = (float) (360 - (180 / Math.PI) * Math.atan2(dy, dx));
        }
        // Saturation is distance over mRadius; after touch input checkXY keeps this in 0..1.
        hues[1] = (float) (d / mRadius);
        // The no-alpha overload returns an opaque colour.
        return Color.HSVToColor(hues);
    }

    /**
     * 设置颜色
     */
    public void setColor(int color) {
        // colorToHSV fills all three entries, but only hue and saturation place the thumb, so the
        // brightness of the given colour is dropped. No listener is called here.
        float[] hue = {0, 0, 1.0f};
        Color.colorToHSV(color, hue);
        double ang = Math.toRadians(hue[0]);
        // Converts polar to screen coordinates: hue gives the angle and saturation gives the
        // fraction of the radius, so Color.RED lands on the right rim. Call this after layout,
        // because the sizes are 0 before onSizeChanged.
        mThumbPointF.x = (float) (mWidth / 2 + mRadius * hue[1] * Math.cos(ang));
        if (ang > 180) {
            mThumbPointF.y = (float) (mHeight / 2 + mRadius * hue[1] * Math.sin(ang));
        } else {
            // Subtracting the sine puts hue 90 above the centre, the same direction getColor
            // reads.
            mThumbPointF.y = (float) (mHeight / 2 - mRadius * hue[1] * Math.sin(ang));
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
     * true, since setColor notifies no one.
     */
    public interface OnChangeListener {
        /**
         * 移动之前回调
         */
        void onStartTrackingTouch(ColorHSVWheel w);

        /**
         * 移动之后回调
         */
        void onStopTrackingTouch(ColorHSVWheel w);

        /**
         * 触点改变回调
         * @param fromUser 是否是用户改变
         */
        void onChangedColor(ColorHSVWheel w, boolean fromUser);
    }

}
