/*
 * Chains one ValueAnimator per step in an AnimatorSet. The AdditiveAnimations library sums
 * overlapping animations of one property, but here two chains running on the same property each
 * set it on every frame, so the last one to write wins.
 */
package at.wirecube.additiveanimations.additive_animator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Property;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AdditiveAnimations library's AdditiveAnimator, which no registry here serves,
 * with only the members that the app calls. Each step animates its view's properties from the
 * values they have when the step starts; then() begins a step that runs after the previous one, and
 * the listeners hear the end of the whole chain. Built on Android's ValueAnimator and AnimatorSet.
 */
public class AdditiveAnimator {

    private interface Change {
        void start();

        void update(float fraction);
    }

    private static final ArgbEvaluator ARGB_EVALUATOR = new ArgbEvaluator();

    private final View view;
    private final List<Animator> steps = new ArrayList<>();
    private final List<Animator.AnimatorListener> listeners = new ArrayList<>();
    private ValueAnimator step;
    private List<Change> changes;
    private List<Runnable> startActions;

    private AdditiveAnimator(View view) {
        this.view = view;
        then();
    }

    public static AdditiveAnimator animate(View view) {
        return new AdditiveAnimator(view);
    }

    /**
     * Starts a new step, with the previous step's duration, that runs once the previous one ends.
     */
    public AdditiveAnimator then() {
        final List<Change> stepChanges = new ArrayList<>();
        final List<Runnable> stepStartActions = new ArrayList<>();
        ValueAnimator next = ValueAnimator.ofFloat(0f, 1f);
        if (step != null) next.setDuration(step.getDuration());
        next.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                for (Runnable action : stepStartActions) action.run();
                for (Change change : stepChanges) change.start();
            }
        });
        next.addUpdateListener(animation -> {
            for (Change change : stepChanges) change.update(animation.getAnimatedFraction());
        });
        steps.add(next);
        step = next;
        changes = stepChanges;
        startActions = stepStartActions;
        return this;
    }

    public AdditiveAnimator setDuration(long duration) {
        step.setDuration(duration);
        return this;
    }

    public AdditiveAnimator setStartDelay(long startDelay) {
        step.setStartDelay(startDelay);
        return this;
    }

    public AdditiveAnimator translationX(float translationX) {
        return property(View.TRANSLATION_X, translationX, false);
    }

    public AdditiveAnimator translationY(float translationY) {
        return property(View.TRANSLATION_Y, translationY, false);
    }

    public AdditiveAnimator alpha(float alpha) {
        return property(View.ALPHA, alpha, false);
    }

    public AdditiveAnimator rotation(float rotation) {
        return property(View.ROTATION, rotation, false);
    }

    public AdditiveAnimator rotationX(float rotationX) {
        return property(View.ROTATION_X, rotationX, false);
    }

    public AdditiveAnimator rotationBy(float rotation) {
        return property(View.ROTATION, rotation, true);
    }

    public AdditiveAnimator backgroundColor(int color) {
        changes.add(new Change() {
            private int from;

            @Override
            public void start() {
                from = view.getBackground() instanceof ColorDrawable ? ((ColorDrawable) view.getBackground()).getColor() : Color.TRANSPARENT;
            }

            @Override
            public void update(float fraction) {
                view.setBackgroundColor((int) ARGB_EVALUATOR.evaluate(fraction, from, color));
            }
        });
        return this;
    }

    public AdditiveAnimator addStartAction(Runnable action) {
        startActions.add(action);
        return this;
    }

    public AdditiveAnimator addListener(Animator.AnimatorListener listener) {
        listeners.add(listener);
        return this;
    }

    public void start() {
        AnimatorSet chain = new AnimatorSet();
        chain.playSequentially(steps);
        for (Animator.AnimatorListener listener : listeners) chain.addListener(listener);
        chain.start();
    }

    private AdditiveAnimator property(Property<View, Float> property, float value, boolean by) {
        changes.add(new Change() {
            private float from;
            private float to;

            @Override
            public void start() {
                from = property.get(view);
                to = by ? from + value : value;
            }

            @Override
            public void update(float fraction) {
                property.set(view, from + (to - from) * fraction);
            }
        });
        return this;
    }
}
