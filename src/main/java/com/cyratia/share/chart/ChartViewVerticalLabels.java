/*
 * Draws the Y labels of a LineChartView in a separate view, reading the chart's range, label
 * count, factor and formatter straight from its package-private fields. The chart links itself
 * through setLabelsView, which fills the chart field; until then, or while the chart has no
 * height, nothing is drawn.
 */
package com.cyratia.share.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The Y labels of a line chart, drawn beside the chart's scroller so they stay in place while the
 * chart scrolls.
 */
public class ChartViewVerticalLabels extends View {
    LineChartView chart;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ChartViewVerticalLabels(Context context) {
        this(context, null);
    }

    public ChartViewVerticalLabels(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GRAY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (chart == null || chart.getHeight() == 0) return;
        // Text height is a third of this view's width or 8% of the chart's height, whichever is
        // smaller; width 60 and chart height 500 give min(20, 40) = 20.
        float text = Math.min(getWidth() / 3f, chart.getHeight() * 0.08f);
        paint.setTextSize(text);
        int h = chart.plotHeight();
        for (int n = 0; n < chart.labelCount; n++) {
            // Labels are spread evenly from yMin to yMax, and Math.max keeps a single label from
            // dividing by zero; yMin 0, yMax 100 and 11 labels put label n at 10·n.
            double y = chart.yMin + (chart.yMax - chart.yMin) * n / Math.max(1, chart.labelCount - 1);
            // Adding a third of the text height to the baseline centres the label on the chart's
            // grid line, using the chart's own plot height for the position.
            canvas.drawText(chart.format(y * chart.yFactor), 2, chart.yPixel(y, h) + text / 3, paint);
        }
    }
}
