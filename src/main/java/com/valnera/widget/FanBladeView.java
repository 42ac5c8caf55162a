/*
 * Spins a bitmap, by default a fan blade, in 30 degree steps. An animator set to repeat forever
 * advances the angle on each repeat and requests a redraw, and onDraw paints the bitmap rotated by
 * that angle through a shader into a circle. startAnimator and stopAnimator switch the spin on and
 * off, and isAnimator remembers that choice across detach and reattach. setDuration sets the time
 * between steps.
 */
package com.valnera.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.valnera.app.lampcontrol.R;

public class FanBladeView extends View {

    /* 是否正在动画 */
    private boolean isAnimator = false;
    /* 绘制扇叶的画笔 */
    private Paint mSrcPaint;

    /* 扇叶Bitmap */
    private Bitmap mSrcBitmap;

    /* 旋转角度 */
    private float mDegree = 0;

    /* 宽/高 */
    private int mWidth, mHeight;

    /* 控件边长 */
    private int mSide;

    private int mDuration = 100;

    private ValueAnimator mValueAnimator;

    public FanBladeView(Context context) {
        this(context, null);
    }

    public FanBladeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FanBladeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.CustomView);
        try{

            // Uses the cv_src drawable, or fan_blade when the attribute is absent.
            mSrcBitmap = BitmapFactory.decodeResource(getResources(), ta.getResourceId(R.styleable.CustomView_cv_src, R.drawable.fan_blade));

        }finally {
            ta.recycle();
        }

        mSrcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // The animated value is never read; the animator only serves as a repeating timer whose
        // repeat callback advances the blade.
        mValueAnimator = ObjectAnimator.ofInt(0, 1);
        mValueAnimator.setInterpolator(new LinearInterpolator());
        mValueAnimator.setDuration(mDuration);
        mValueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                // The angle wraps only after passing 360: the steps run 30, 60, up to 360, then 30
                // again. A full turn takes twelve repeats, about 1.2 s at the default 100 ms.
                mDegree += 30;
                if (mDegree > 360) {
                    mDegree -= 360;
                }
                invalidate();
            }
        });
        mValueAnimator.setRepeatMode(ValueAnimator.RESTART);
        mValueAnimator.setRepeatCount(ValueAnimator.INFINITE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(LAYER_TYPE_SOFTWARE, null); //关闭硬件加速
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The size is the bitmap's larger side plus padding; the measure specs are ignored.
        mSide = Math.max(mSrcBitmap.getWidth(), mSrcBitmap.getHeight());

        mWidth = getPaddingLeft() + mSide + getPaddingRight();
        mHeight = getPaddingTop() + mSide + getPaddingBottom();
        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // The blade is drawn inside the padding that onMeasure adds around it.
        canvas.translate(getPaddingLeft(), getPaddingTop());

        // A new shader and matrix are built for each frame, and the matrix rotates the bitmap
        // about its own centre by mDegree.
        BitmapShader mBitmapShader = new BitmapShader(mSrcBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.postRotate(mDegree, mSrcBitmap.getWidth() / 2, mSrcBitmap.getHeight() / 2);
        mBitmapShader.setLocalMatrix(matrix);
        mSrcPaint.setShader(mBitmapShader);
        // A full 360 degree arc with useCenter fills a circle of diameter mSide, so corners of the
        // rotated bitmap that swing outside it are not painted. CLAMP fills any part of the circle
        // outside the bitmap with its edge pixels.
        canvas.drawArc(new RectF(0, 0, mSide, mSide), 0, 360, true, mSrcPaint);

    }

    /**
     * 开始动画
     */
    public void startAnimator() {
        // The flag keeps a second call from restarting an animator that is already running.
        if (isAnimator)
            return;
        isAnimator = true;
        mValueAnimator.start();
    }

    /**
     * 停止动画
     */
    public void stopAnimator() {
        // Cancelling ends the repeats; the angle returns to 0, and the redraw shows the blade in
        // its resting position.
        mValueAnimator.cancel();
        isAnimator = false;
        mDegree = 0;
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A blade that was spinning when the view was detached spins on.
        if (isAnimator && !mValueAnimator.isStarted())
            mValueAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The infinite animator would otherwise go on, holding the view after its screen closed.
        mValueAnimator.cancel();
        super.onDetachedFromWindow();
    }

    public void setDuration(int duration) {
        mDuration = duration;
        // This sets the time per 30 degree step, so 50 ms doubles the default speed.
        mValueAnimator.setDuration(duration);
    }
}
