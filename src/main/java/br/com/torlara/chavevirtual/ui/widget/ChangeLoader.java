/*
 * Draws a white arc, 3 dp wide, clockwise from twelve o'clock over arcAngle degrees. setArcAngle
 * stores the sweep and invalidates, so each step of an ArcAngleAnimation repaints the view; that
 * animation reads getArcAngle as its starting point.
 */
package br.com.torlara.chavevirtual.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The arc on the door-opened notification card, drawn clockwise from the top.
 */
public class ChangeLoader extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float arcAngle;

    public ChangeLoader(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.WHITE);
    }

    public float getArcAngle() {
        return arcAngle;
    }

    public void setArcAngle(float arcAngle) {
        this.arcAngle = arcAngle;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting by half the stroke keeps the whole line inside the view, because a stroke is
        // centred on the oval's edge.
        float inset = paint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, -90f, arcAngle, false, paint);
    }
}
