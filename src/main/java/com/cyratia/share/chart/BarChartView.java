package com.cyratia.share.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * A bar chart: one bar per slot, each with its own colour and a label below it, over a fixed Y
 * range with its labels on the left.
 */
public class BarChartView extends View {
    private static class Bar {
        final float value;
        final int color;

        Bar(float value, int color) {
            this.value = value;
            this.color = color;
        }
    }

    private final ArrayList<ArrayList<Bar>> series = new ArrayList<>();
    private final ArrayList<String> xLabels = new ArrayList<>();
    private final ArrayList<String> yLabels = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int min = 0, max = 100;
    private float margin = 0.1f;
    private float textSize = 0.1f;
    private float barWidth = 1, barGap = 1;

    public BarChartView(Context context) {
        this(context, null);
    }

    public BarChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addSeries(String name, int color, int fill, int width) {
        series.add(new ArrayList<Bar>());
    }

    public void setRange(int min, int max) { this.min = min; this.max = max; }
    /** The left margin for the Y labels, as a fraction of the width. */
    public void setMargin(float margin) { this.margin = margin; }
    /** Text size as a fraction of the height. */
    public void setTextSize(float size) { textSize = size; }
    /** A bar's width against the gap beside it. */
    public void setBarSpacing(float width, float gap) { barWidth = width; barGap = gap; }
    /** Y labels from the top down, spread evenly over the range. */
    public void addYLabel(String label) { yLabels.add(label); }
    public void addXLabel(String label) { xLabels.add(label); }

    /** Keeps the first count bars of every series. */
    public void clear(int count) {
        for (ArrayList<Bar> bars : series)
            while (bars.size() > count) bars.remove(bars.size() - 1);
    }

    public void setBar(int index, int bar, float value, int color) {
        ArrayList<Bar> bars = series.get(index);
        while (bars.size() <= bar) bars.add(new Bar(0, 0));
        bars.set(bar, new Bar(value, color));
    }

    public void setBarLabel(int bar, String label) {
        while (xLabels.size() <= bar) xLabels.add("");
        xLabels.set(bar, label);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        float text = getHeight() * textSize;
        float h = getHeight() - text * 1.3f;
        float left = w * margin;
        if (w == 0 || h <= 0 || max <= min) return;
        paint.setTextSize(text);
        paint.setColor(Color.GRAY);
        for (int n = 0; n < yLabels.size(); n++) {
            float y = yLabels.size() > 1 ? h * n / (yLabels.size() - 1) : h;
            canvas.drawLine(left, y, w, y, paint);
            canvas.drawText(yLabels.get(n), 2, y + text / 3, paint);
        }
        int slots = xLabels.size();
        for (ArrayList<Bar> bars : series) slots = Math.max(slots, bars.size());
        if (slots == 0) return;
        float slot = (w - left) / slots;
        float bar_width = slot * barWidth / (barWidth + barGap);
        for (int n = 0; n < xLabels.size(); n++)
            canvas.drawText(xLabels.get(n), left + slot * n, getHeight() - text * 0.2f, paint);
        for (ArrayList<Bar> bars : series) {
            for (int n = 0; n < bars.size(); n++) {
                float value = Math.max(min, Math.min(max, bars.get(n).value));
                paint.setColor(bars.get(n).color);
                float x = left + slot * n + (slot - bar_width) / 2;
                canvas.drawRect(x, h - (value - min) / (max - min) * h, x + bar_width, h, paint);
            }
        }
    }
}
