package de.selnelin.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * An arrow that points to the walk's current target. The direction is the heading minus the
 * bearing to the target in degrees, so 0 points straight ahead and -90 to the right.
 */
public class CompassView extends View {

    private final Paint arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path arrow = new Path();
    private double direction;

    public CompassView(Context context) {
        this(context, null);
    }

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        arrowPaint.setColor(Color.rgb(0, 139, 139));
        arrowPaint.setStyle(Paint.Style.FILL);
    }

    public void setDirection(double degrees) {
        direction = degrees;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = Math.min(cx, cy) * 0.9f;
        arrow.reset();
        arrow.moveTo(cx, cy - r);
        arrow.lineTo(cx + r / 2, cy + r);
        arrow.lineTo(cx, cy + r / 2);
        arrow.lineTo(cx - r / 2, cy + r);
        arrow.close();
        canvas.save();
        // A target to the right of the heading (negative direction) turns the arrow clockwise.
        canvas.rotate((float) -direction, cx, cy);
        canvas.drawPath(arrow, arrowPaint);
        canvas.restore();
    }
}
