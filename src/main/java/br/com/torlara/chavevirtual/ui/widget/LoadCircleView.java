/*
 * Fills a stroked ring around its children while a press is held. ACTION_DOWN animates the angle
 * toward 360 degrees at a constant 360 degrees per 1.5 s, and release stops, rewinds or clears it
 * depending on the mode flags. Every angle change goes through setAngle, which reports the angle
 * and its fraction of a turn to the FillListener and repaints; onDraw tints the ring between the
 * two colours by that fraction. Reaching 0 or 360 calls onReached, which reports empty or full
 * and, unless stopWhenFilled is set, starts a new fill from zero.
 */
package br.com.torlara.chavevirtual.ui.widget;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

/**
 * Layout that holds the key image and draws a ring around it, filling from its start angle while a
 * press on it is held. Only the presses that no child takes reach it.
 */
public class LoadCircleView extends FrameLayout {

    public enum Angle {
        /**
         * Canvas angles start at three o'clock and grow clockwise, so -90 puts the ring's start at
         * twelve o'clock.
         */
        TOP(-90f);

        private final float degrees;

        Angle(float degrees) {
            this.degrees = degrees;
        }
    }

    public interface FillListener {
        void onEmpty();

        void onAngleChanged(float angle);

        void onOffsetChanged(float offset);

        void onFull();
    }

    private static final long FILL_DURATION = 1500;
    private static final float FULL_ANGLE = 360f;

    private final ArgbEvaluator argbEvaluator = new ArgbEvaluator();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    private FillListener fillListener;
    private ValueAnimator animator;
    private Angle startAngle = Angle.TOP;
    private int colorFrom;
    private int colorTo;
    private float angle;
    private boolean holdAtLastPosition;
    private boolean stopWhenFilled;
    private boolean playReverseAnimation;

    public LoadCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A FrameLayout skips onDraw by default; without this the ring would never be drawn.
        setWillNotDraw(false);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8 * getResources().getDisplayMetrics().density);
    }

    /**
     * The ring's colour moves from the first colour to the second as it fills.
     */
    public void setColorAnimator(int from, int to) {
        colorFrom = from;
        colorTo = to;
        invalidate();
    }

    public void changeColor(int color) {
        setColorAnimator(color, color);
    }

    public void setStartAngle(Angle startAngle) {
        this.startAngle = startAngle;
    }

    public void setFillListener(FillListener fillListener) {
        this.fillListener = fillListener;
    }

    public void setHoldAtLastPosition(boolean holdAtLastPosition) {
        this.holdAtLastPosition = holdAtLastPosition;
    }

    public void setStopWhenFilled(boolean stopWhenFilled) {
        this.stopWhenFilled = stopWhenFilled;
    }

    public void setPlayReverseAnimation(boolean playReverseAnimation) {
        this.playReverseAnimation = playReverseAnimation;
    }

    public void forceInvalidate() {
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                animateTo(FULL_ANGLE);
                // Returning true claims the gesture, so the matching UP or CANCEL is delivered
                // here.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (holdAtLastPosition) {
                    animator.cancel();
                } else if (playReverseAnimation) {
                    animateTo(0f);
                } else {
                    animator.cancel();
                    setAngle(0f);
                    onReached(0f);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void animateTo(float target) {
        if (animator != null) animator.cancel();

        animator = ValueAnimator.ofFloat(angle, target);
        // The duration scales with the distance left so the speed stays the same: from 90 to 360
        // it is 1500 × 270 / 360 = 1125 ms, and a rewind from 180 to 0 takes 750 ms.
        animator.setDuration((long) (FILL_DURATION * Math.abs(target - angle) / FULL_ANGLE));
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            setAngle((float) animation.getAnimatedValue());
            // Only the final frame of a run reaches fraction 1, and it reports the target that run
            // was started for.
            if (animation.getAnimatedFraction() == 1f) onReached(target);
        });
        animator.start();
    }

    private void onReached(float target) {
        // Without a listener nothing is reported, and a full ring is not restarted.
        if (fillListener == null) return;

        if (target == 0f) {
            fillListener.onEmpty();
        } else {
            fillListener.onFull();
            if (!stopWhenFilled) {
                // Set directly, without callbacks or a repaint, so the next run starts from empty;
                // animateTo then cancels the run whose last frame led here.
                angle = 0f;
                animateTo(FULL_ANGLE);
            }
        }
    }

    private void setAngle(float angle) {
        this.angle = angle;
        if (fillListener != null) {
            fillListener.onAngleChanged(angle);
            fillListener.onOffsetChanged(angle / FULL_ANGLE);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = paint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // At angle 180 the fraction is 0.5, which gives the colour halfway between colorFrom and
        // colorTo. changeColor makes both ends equal, so the tint stays fixed.
        paint.setColor((int) argbEvaluator.evaluate(angle / FULL_ANGLE, colorFrom, colorTo));
        canvas.drawArc(bounds, startAngle.degrees, angle, false, paint);
    }
}
