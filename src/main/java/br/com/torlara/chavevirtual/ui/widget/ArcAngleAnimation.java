package br.com.torlara.chavevirtual.ui.widget;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves a ChangeLoader's arc from its current angle to the given one over the animation's duration.
 */
public class ArcAngleAnimation extends Animation {

    private final ChangeLoader arcView;
    private final float oldAngle;
    private final float newAngle;

    public ArcAngleAnimation(ChangeLoader arcView, int newAngle) {
        this.arcView = arcView;
        this.oldAngle = arcView.getArcAngle();
        this.newAngle = newAngle;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        arcView.setArcAngle(oldAngle + (newAngle - oldAngle) * interpolatedTime);
    }
}
