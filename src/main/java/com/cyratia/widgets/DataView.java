/*
 * Draws one data field as text on a canvas. It draws a label sized from the cell, then a value
 * scaled to fit between the label and an optional unit, and in compass mode a centred,
 * sideways-shifted strip with a centre mark. Setters store their value and call invalidate() so
 * that onDraw runs again; setCompassOffset only stores, so its shift appears at the next redraw.
 */
package com.cyratia.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/**
 * One field cell of a data page: a small label at the top left, a large value and an optional
 * unit. As a compass cell the value is a window of the compass scale, shifted by a fraction of a
 * character and marked in the middle.
 */
public class DataView extends View {
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String label = "";
    private String value = "";
    private String unit;
    private boolean centered;
    private boolean compass;
    private double compassOffset;
    private float labelScale = 1;
    private float valueScale = 1;

    public DataView(Context context) {
        this(context, null);
    }

    public DataView(Context context, AttributeSet attrs) {
        super(context, attrs);
        labelPaint.setColor(Color.DKGRAY);
        valuePaint.setColor(Color.BLACK);
        unitPaint.setColor(Color.DKGRAY);
    }

    /**
     * Null becomes an empty string, so onDraw never measures or draws null text.
     */
    public void setLabel(String label) { this.label = label == null ? "" : label; invalidate(); }
    public void setValue(String value) { this.value = value == null ? "" : value; invalidate(); }
    public void setIntValue(int value) { setValue(Integer.toString(value)); }
    public void setUnit(String unit) { this.unit = unit; invalidate(); }
    public void setCentered(boolean centered) { this.centered = centered; invalidate(); }
    public void setCompass(boolean compass) { this.compass = compass; invalidate(); }
    public void setCompassOffset(double offset) { compassOffset = offset; }
    public void setLabelScale(float scale) { labelScale = scale; invalidate(); }
    public void setValueScale(float scale) { valueScale = scale; invalidate(); }
    public void setLabelColor(int color) { labelPaint.setColor(color); invalidate(); }
    public void setValueColor(int color) { valuePaint.setColor(color); invalidate(); }
    public void setUnitColor(int color) { unitPaint.setColor(color); invalidate(); }

    public void setFont(Typeface typeface) {
        valuePaint.setTypeface(typeface);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        // A view that has not been laid out has nothing to draw.
        if (w == 0 || h == 0) return;
        // The label is 20% of the height or 12% of the width, whichever is less: a 300×100 cell
        // gives 20 px.
        float label_size = Math.min(h * 0.2f, w * 0.12f) * labelScale;
        labelPaint.setTextSize(label_size);
        canvas.drawText(label, label_size * 0.4f, label_size * 1.1f, labelPaint);

        float unit_width = 0;
        if (unit != null && unit.length() > 0) {
            unitPaint.setTextSize(label_size);
            // The unit's width plus a gap is reserved at the right before the value is fitted.
            unit_width = unitPaint.measureText(unit) + label_size * 0.4f;
        }
        // The value takes the space below the label, shrunk until it fits the width.
        float size = (h - label_size * 1.3f) * 0.8f * valueScale;
        valuePaint.setTextSize(size);
        // In the 300×100 cell with no unit, the value starts at (100-26)×0.8=59.2 px with 284 px
        // of room, and a 400 px wide text shrinks to 59.2×284/400≈42 px. The text_width > 0 check
        // keeps an empty value from dividing by zero.
        float room = w - label_size * 0.8f - unit_width;
        float text_width = valuePaint.measureText(value);
        if (text_width > room && text_width > 0) {
            size *= room / text_width;
            valuePaint.setTextSize(size);
            text_width = valuePaint.measureText(value);
        }
        // Centres the value in the space under the label, raised by 15% of its size to leave room
        // below the baseline.
        float base = h - (h - label_size * 1.3f - size) / 2 - size * 0.15f;
        // Centred and compass cells centre the value plus the unit; other cells right-align them
        // with a margin of label_size×0.4.
        float x = centered || compass ? (w - text_width - unit_width) / 2 : w - label_size * 0.4f - unit_width - text_width;
        if (compass) {
            // Shift the scale left by the fraction of one character, so it turns smoothly.
            float char_width = value.length() > 0 ? text_width / value.length() : 0;
            // The average character width is used, which is exact for a monospace font: an offset
            // of 0.5 with 20 px characters moves the strip 10 px left.
            x -= (float)compassOffset * char_width;
            // The centre mark stays fixed in the middle of the cell, so the shifted scale moves
            // under it.
            canvas.drawLine(w / 2f, base - size, w / 2f, base + size * 0.1f, labelPaint);
        }
        canvas.drawText(value, x, base, valuePaint);
        if (unit_width > 0) canvas.drawText(unit, x + text_width + label_size * 0.3f, base, unitPaint);
    }
}
