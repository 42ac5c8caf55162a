package com.valnera.widget.star;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.Random;

/**
 * Falling, twinkling stars drawn while started. Each star falls top to bottom a whole number of
 * times per animator cycle, so the motion runs on without a jump when the cycle repeats. Nothing is
 * drawn while stopped.
 */
public class StarView extends View {

    /* 星星数量 */
    private static final int STAR_COUNT = 12;

    /* 一个循环的时长 */
    private static final int DURATION = 6000;

    /* 横向位置 0..1 */
    private float[] mStarX = new float[STAR_COUNT];

    /* 起始相位 0..1 */
    private float[] mStarPhase = new float[STAR_COUNT];

    /* 每个循环落下的次数 */
    private int[] mStarSpeed = new int[STAR_COUNT];

    /* 当前循环进度 0..1 */
    private float mFraction = 0;

    /* 星星画笔 */
    private Paint mStarPaint;

    /* 星星半径 */
    private float mRadius;

    private ValueAnimator mValueAnimator;

    public StarView(Context context) {
        this(context, null);
    }

    public StarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        Random random = new Random();
        for (int i = 0; i < STAR_COUNT; i++) {
            mStarX[i] = random.nextFloat();
            mStarPhase[i] = random.nextFloat();
            mStarSpeed[i] = 1 + random.nextInt(3);
        }

        mRadius = 2 * getResources().getDisplayMetrics().density;
        mStarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mStarPaint.setColor(Color.WHITE);
        mStarPaint.setStrokeWidth(mRadius);
        mStarPaint.setStrokeCap(Paint.Cap.ROUND);

        mValueAnimator = ValueAnimator.ofFloat(0f, 1f);
        mValueAnimator.setInterpolator(new LinearInterpolator());
        mValueAnimator.setDuration(DURATION);
        mValueAnimator.setRepeatMode(ValueAnimator.RESTART);
        mValueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mFraction = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mValueAnimator.isStarted()) {
            return;
        }

        int width = getWidth();
        int height = getHeight();
        // The tail trails up and to the left of the head.
        float tail = height / 8f;
        for (int i = 0; i < STAR_COUNT; i++) {
            float progress = (mFraction * mStarSpeed[i] + mStarPhase[i]) % 1f;
            float x = mStarX[i] * width;
            float y = progress * (height + tail);
            // Twinkle: alpha swings between 55 and 255, four times per cycle.
            double angle = 2 * Math.PI * (mFraction * 4 + mStarPhase[i]);
            int alpha = (int) (155 + 100 * Math.sin(angle));

            mStarPaint.setAlpha(alpha / 3);
            canvas.drawLine(x - tail / 2, y - tail, x, y, mStarPaint);
            mStarPaint.setAlpha(alpha);
            canvas.drawCircle(x, y, mRadius, mStarPaint);
        }
    }

    /**
     * Starts the animation. Calling it while running changes nothing.
     */
    public void start() {
        if (mValueAnimator.isStarted()) {
            return;
        }
        mValueAnimator.start();
    }

    /**
     * Stops the animation and clears the stars.
     */
    public void stop() {
        mValueAnimator.cancel();
        invalidate();
    }
}
