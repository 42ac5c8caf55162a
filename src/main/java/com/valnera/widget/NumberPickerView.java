package com.valnera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Vertical wheel of labels, one per value from min to max, with the current value in the middle
 * row in a larger, brighter text. Dragging moves the labels with the finger and, on release, the
 * label nearest the middle becomes the value; a fling goes further, a tap picks the tapped row.
 * Only these user choices call the listener; values set in code do not.
 */
public class NumberPickerView extends View {

    /* 显示的行数 */
    private static final int SHOWN_COUNT = 3;

    /* 显示的文字 */
    private String[] mDisplayedValues;

    private int mMinValue = 0;

    private int mMaxValue = 0;

    private int mValue = 0;

    /* 普通文字画笔 */
    private Paint mTextPaint;

    /* 选中文字画笔 */
    private Paint mSelectedPaint;

    /* 分割线画笔 */
    private Paint mDividerPaint;

    /* 行高 */
    private float mItemHeight;

    /* 拖动偏移 */
    private float mOffset = 0;

    /* 按下位置 */
    private float mDownY;

    /* 是否在拖动 */
    private boolean mDragging = false;

    private int mTouchSlop;

    private int mMinFlingVelocity;

    private VelocityTracker mVelocityTracker;

    /* 监听 */
    private OnValueChangeListener mListener;

    public NumberPickerView(Context context) {
        this(context, null);
    }

    public NumberPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumberPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        float density = getResources().getDisplayMetrics().density;
        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(15 * scaledDensity);
        mTextPaint.setColor(Color.LTGRAY);

        mSelectedPaint = new Paint(mTextPaint);
        mSelectedPaint.setTextSize(19 * scaledDensity);
        mSelectedPaint.setColor(Color.WHITE);

        mDividerPaint = new Paint();
        mDividerPaint.setColor(Color.LTGRAY);
        mDividerPaint.setStrokeWidth(density);

        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (200 * density), widthMeasureSpec),
                resolveSize((int) (SHOWN_COUNT * 48 * density), heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mItemHeight = (float) h / SHOWN_COUNT;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        canvas.drawLine(0, cy - mItemHeight / 2, getWidth(), cy - mItemHeight / 2, mDividerPaint);
        canvas.drawLine(0, cy + mItemHeight / 2, getWidth(), cy + mItemHeight / 2, mDividerPaint);

        for (int i = mMinValue; i <= mMaxValue; i++) {
            float y = cy + (i - mValue) * mItemHeight + mOffset;
            if (y < -mItemHeight || y > getHeight() + mItemHeight) {
                continue;
            }
            // The row nearest the middle is drawn as the selected one, also while dragging.
            Paint paint = Math.abs(y - cy) < mItemHeight / 2 ? mSelectedPaint : mTextPaint;
            // Center the text vertically on y.
            float baseline = y - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(getLabel(i), cx, baseline, paint);
        }
    }

    /**
     * Label of value i. While the labels and the range are being replaced they may not match yet,
     * and the number itself is shown instead.
     */
    private String getLabel(int i) {
        int index = i - mMinValue;
        if (mDisplayedValues != null && index < mDisplayedValues.length) {
            return mDisplayedValues[index];
        }
        return String.valueOf(i);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                mDownY = event.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(event.getY() - mDownY) > mTouchSlop) {
                    mDragging = true;
                }
                if (mDragging) {
                    mOffset = event.getY() - mDownY;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                int newValue;
                if (mDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float velocity = mVelocityTracker.getYVelocity();
                    float offset = mOffset;
                    // A fling carries on for the distance of another 200 ms at release speed.
                    if (Math.abs(velocity) > mMinFlingVelocity) {
                        offset += velocity * 0.2f;
                    }
                    newValue = mValue - Math.round(offset / mItemHeight);
                } else {
                    newValue = mValue + Math.round((event.getY() - getHeight() / 2f) / mItemHeight);
                }
                mOffset = 0;
                mDragging = false;
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                selectByUser(newValue);
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                mOffset = 0;
                mDragging = false;
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                invalidate();
                break;
        }
        return true;
    }

    private void selectByUser(int value) {
        value = Math.max(mMinValue, Math.min(mMaxValue, value));
        if (value == mValue) {
            return;
        }
        int oldValue = mValue;
        mValue = value;
        if (mListener != null) {
            mListener.onValueChange(this, oldValue, value);
        }
    }

    /**
     * Sets the labels, one per value from min. The range is set separately, after this call.
     */
    public void setDisplayedValues(String[] displayedValues, boolean needRefresh) {
        mDisplayedValues = displayedValues;
        if (needRefresh) {
            invalidate();
        }
    }

    public void setMinValue(int minValue) {
        mMinValue = minValue;
        if (mValue < minValue) {
            mValue = minValue;
        }
        invalidate();
    }

    public void setMaxValue(int maxValue) {
        mMaxValue = maxValue;
        if (mValue > maxValue) {
            mValue = maxValue;
        }
        invalidate();
    }

    /**
     * Shows value, kept within min..max. The listener is not called.
     */
    public void setValue(int value) {
        mValue = Math.max(mMinValue, Math.min(mMaxValue, value));
        invalidate();
    }

    public void setOnValueChangedListener(OnValueChangeListener listener) {
        mListener = listener;
    }

    public interface OnValueChangeListener {
        void onValueChange(NumberPickerView picker, int oldVal, int newVal);
    }
}
