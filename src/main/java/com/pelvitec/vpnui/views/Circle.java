/*
 * Draws a ring-shaped progress indicator: a full circle in grey or the primary colour, with an arc
 * on top from 0 degrees to the shared angle. setAngle moves that arc, and setEnabling swaps the
 * two colours and resets progress to zero.
 */
package com.pelvitec.vpnui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.pelvitec.adclear.R;

/**
 * Custom circle View for simple loading circle.
 */
public class Circle extends View {
    private RectF arcBounds;
    private Paint backgroundPaint;
    /**
     * Static, so every Circle instance draws the same angle and setAngle on one changes all of
     * them.
     */
    private static float angle = 0;
    private Paint progressPaint;
    private Canvas canvas;

    private Boolean enabling = false;
    private Context context;

    public Circle(Context context) {
        super(context);
        this.context = context;

    }

    public Circle(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

    }

    public Circle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        setAttributes(attrs);

    }

    private void setAttributes(AttributeSet attrs) {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        this.canvas = canvas;

        // Both paints are built on the first draw and reused; only their colours change from draw
        // to draw.
        if (progressPaint == null) {
            progressPaint = new Paint();
            progressPaint.setAntiAlias(true);
            progressPaint.setStyle(Paint.Style.STROKE);
            progressPaint.setStrokeWidth(60);
        }

        if (backgroundPaint == null) {
            backgroundPaint = new Paint();
            backgroundPaint.setAntiAlias(true);
            backgroundPaint.setStyle(Paint.Style.STROKE);
            backgroundPaint.setStrokeWidth(60);
        }

        // While enabling, a grey arc fills over a primary-coloured ring; otherwise a
        // primary-coloured arc fills over a grey ring.
        if (getEnabling()) {
            progressPaint.setColor(context.getResources().getColor(R.color.adBlockerGrey));
            backgroundPaint.setColor(context.getResources().getColor(com.pelvitec.proxy.R.color.colorPrimary));
        } else {
            progressPaint.setColor(context.getResources().getColor(com.pelvitec.proxy.R.color.colorPrimary));
            backgroundPaint.setColor(context.getResources().getColor(R.color.adBlockerGrey));
        }

        if (arcBounds == null) {
            // Inset by 30, half the 60 stroke width, so the stroke stays inside the canvas; the
            // bounds come from the canvas size at the first draw only.
            arcBounds = new RectF(30, 30, canvas.getWidth() - 30, canvas.getHeight() - 30);
        }

        canvas.drawArc(arcBounds, 0, 360, false, backgroundPaint);
        // drawArc starts at 3 o'clock and sweeps clockwise, so for example an angle of 90 covers a
        // quarter of the ring.
        canvas.drawArc(arcBounds, 0, angle, false, progressPaint);

    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        Circle.angle = angle;
    }

    /**
     * Progress is reset before the flag changes; the view is not invalidated here, so the new
     * colours appear at the next draw.
     */
    public void setEnabling(Boolean enabling) {

        resetProgress();
        this.enabling = enabling;

    }

    public Boolean getEnabling() {
        return enabling;
    }

    /**
     * Clears both this view's shared angle and the angle kept by CircleAngleAnimation.
     */
    private static void resetProgress() {
        angle = 0;
        CircleAngleAnimation.resetAngle();
    }

}
