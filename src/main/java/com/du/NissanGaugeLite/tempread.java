/*
 * Draws an image as a needle, rotated by an angle derived from a value within a range set by
 * setRange. A value becomes a percentage of the maximum and then an angle, from 30 degrees at 0%
 * down to 0 degrees at 100%. onDraw rotates the canvas by that angle before the image is drawn.
 * setRange must be called before any value is set, since the percentage divides by the maximum.
 */
package com.du.NissanGaugeLite;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class tempread extends ImageView {
    private float angle = 0.0f;
    private float baseValue;
    private float currentValue;
    private float endAngle = 0.0f;
    private float maxValue;
    private float startAngle = 0.0f;

    private double angleToPercent(float angleValue) {
        // Inverse of percentToAngle: 15 degrees gives about 50%, and 0 degrees gives 100%.
        return ((double) angleValue) * (-3.3333d) + 100.0d;
    }

    private float percentToAngle(double percent) {
        // 0% gives 30 degrees, 50% gives 15, and 100% gives 0.
        return (float) ((-0.3d * percent) + 30.0d);
    }

    public float getPercentValue() {
        return (this.currentValue / this.maxValue) * 100.0f;
    }

    public double getScaledValue() {
        // Reads the value back from the angle, so it also reflects a direct setAngle call.
        return (angleToPercent(this.angle) / 100.0d) * ((double) this.maxValue);
    }

    public float getAngle() {
        return this.angle;
    }

    public void setRange(double aBaseValue, double aMaxValue) {
        this.baseValue = (float) aBaseValue;
        this.maxValue = (float) aMaxValue;
    }

    public tempread(Context context) {
        super(context);
        applyHighlight();
    }

    public void setAngle(float value) {
        this.angle = value;
        invalidate();
    }

    public void setPercentValue(float percentage) {
        if (percentage > 100.0f) {
            percentage = 100.0f;
        }
        float angleValue = (float) percentToAngle((double) percentage);
        this.currentValue = percentage / 100.0f * this.maxValue;
        this.angle = angleValue;
        invalidate();
    }

    public void setScaledValue(double scaledValue) {
        // Only values above the maximum are clamped. With a maximum of 100, a value of -10 gives
        // -10% and an angle of 33 degrees.
        if (scaledValue > ((double) this.maxValue)) {
            scaledValue = (double) this.maxValue;
        }
        this.currentValue = (float) scaledValue;
        this.angle = (float) percentToAngle((double) getPercentValue());
        invalidate();
    }

    public void applyHighlight() {
        setImageResource(R.drawable.temphighlight);
    }

    public tempread(Context context, AttributeSet att) {
        super(context, att);
        applyHighlight();
    }

    public tempread(Context context, AttributeSet att, int defStyle) {
        super(context, att, defStyle);
        applyHighlight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The pivot is the horizontal centre, 5 pixels above the bottom edge. Rotating before
        // super.onDraw makes the image draw already turned.
        canvas.rotate(this.angle, (float) (getWidth() / 2), (float) (getHeight() - 5));
        super.onDraw(canvas);
    }
}
