/*
 * Draws curves as paths, optionally filled down to the plot bottom, over a gray grid with X labels
 * along the bottom and Y labels either inline or in a linked ChartViewVerticalLabels. Each added
 * value widens the shared xMin/xMax/yMin/yMax range through include. Visibility, grid and clearing
 * changes rebuild that range from all stored values with updateRanges. Value methods and onDraw
 * synchronize on the view and request redraws with postInvalidate.
 */
package com.cyratia.share.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A line chart of several curves over distance. Values are added per curve; the X range spans
 * the values, and the Y range is the set range widened to the values in whole grid steps. Zoom
 * is the chart's width, with vertical grid lines every step width.
 */
public class LineChartView extends View {

    /**
     * One curve: stroke colour and width, a fill colour where 0 means no fill, whether it is drawn
     * and counted in the range, and its points as {x, y} pairs in insertion order.
     */
    static class Series {
        final int color;
        int fill;
        final float width;
        boolean visible;
        final ArrayList<double[]> values = new ArrayList<>();

        Series(int color, int fill, float width) {
            this.color = color;
            this.fill = fill;
            this.width = width;
            this.visible = true;
        }
    }

    final ArrayList<Series> series = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ChartViewVerticalLabels labelsView;
    /**
     * Fraction of the view height used for text; the plot leaves 1.4 times this at the bottom for
     * the X labels.
     */
    private float textSize = 0.1f;
    private boolean scrollable;
    private int xLines = 10;
    /**
     * Y grid spacing in value units; include rounds the Y range out to multiples of it.
     */
    private int yStep = 10;
    int labelCount = 11;
    /**
     * When positive, vertical grid lines fall every six times this many pixels instead of
     * splitting the width into xLines parts.
     */
    private int stepWidth;
    /**
     * The factors scale values only when they are formatted as labels; positions use the raw
     * values.
     */
    double xFactor = 1;
    double yFactor = 1;
    /**
     * NaN means no fixed Y range has been set.
     */
    private double rangeMin = Double.NaN, rangeMax = Double.NaN;
    double xMin, xMax, yMin, yMax;
    /**
     * True until the first visible value, so the first include replaces the default range instead
     * of widening it.
     */
    private boolean xEmpty = true, yEmpty = true;

    public LineChartView(Context context) {
        this(context, null);
    }

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        resetXRange();
        resetYRange();
    }

    public void setLabelsView(ChartViewVerticalLabels view) {
        labelsView = view;
        // While a labels view is linked, onDraw leaves the Y labels to it.
        view.chart = this;
    }

    /** Text size as a fraction of the chart's height. */
    public void setTextSize(float size) { textSize = size; }
    public void setScrollable(boolean scrollable) { this.scrollable = scrollable; }
    public void setLabelCount(int count) { labelCount = count; }
    public void setStepWidth(int pixels) { stepWidth = pixels; invalidate(); }
    public void setXFactor(double factor) { xFactor = factor; invalidate(); }
    public void setYFactor(double factor) { yFactor = factor; invalidate(); }

    public void addSeries(String name, int color, int fill, float width) {
        series.add(new Series(color, fill, width));
    }

    public void setSeriesVisible(int index, boolean visible) {
        series.get(index).visible = visible;
        // Hiding a series has to drop its values from the range, which only a full rebuild can do.
        updateRanges();
    }

    public void setSeriesBackground(int index, int color) { series.get(index).fill = color; }

    /** Vertical grid lines across the width, and the Y grid step in values. */
    public void setGrid(int x_lines, int y_step) {
        xLines = x_lines;
        yStep = y_step;
        updateRanges();
    }

    /** The Y range shown at least, whatever the values. */
    public void setRange(int min, int max) {
        rangeMin = min;
        rangeMax = max;
        // Only Y is reset to the set range; stored values count again at the next include or
        // updateRanges.
        resetYRange();
    }

    public synchronized void addValue(int index, double x, double y) {
        series.get(index).values.add(new double[] {x, y});
        include(series.get(index), x, y);
        // include has already run, so x >= xMax holds only for a new or tied rightmost value; the
        // scroller is then told to scroll fully right from its own message queue.
        if (scrollable && getParent() instanceof HorizontalScrollView && x >= xMax) {
            final HorizontalScrollView scroller = (HorizontalScrollView)getParent();
            scroller.post(new Runnable() {
                @Override
                public void run() {
                    scroller.fullScroll(View.FOCUS_RIGHT);
                }
            });
        }
        postInvalidate();
    }

    /** Replaces the curve's last value, or adds it to an empty curve. */
    public synchronized void setLastValue(int index, double x, double y) {
        ArrayList<double[]> values = series.get(index).values;
        if (values.isEmpty()) values.add(new double[] {x, y});
        else values.set(values.size() - 1, new double[] {x, y});
        include(series.get(index), x, y);
        postInvalidate();
    }

    public synchronized void clearCurve(int index) {
        series.get(index).values.clear();
        // Clearing can shrink the range, which include cannot, so it is rebuilt from the remaining
        // values.
        updateRanges();
    }

    public synchronized void clear() {
        for (Series s : series) s.values.clear();
        updateRanges();
    }

    public void resetXRange() {
        xEmpty = true;
        xMin = 0;
        xMax = 1;
    }

    public void resetYRange() {
        // Without a set range Y starts at 0..yStep and is marked empty, so the first value
        // replaces it; with one, the set range is the start that values can only widen.
        yEmpty = Double.isNaN(rangeMin);
        yMin = yEmpty ? 0 : rangeMin;
        yMax = yEmpty ? yStep : rangeMax;
        postInvalidate();
    }

    private void include(Series s, double x, double y) {
        if (!s.visible) return;
        if (xEmpty || x < xMin) xMin = x;
        if (xEmpty || x > xMax) xMax = x;
        xEmpty = false;
        // Y grows in whole grid steps so the grid lines stay on round values.
        double low = Math.floor(y / yStep) * yStep;
        double high = Math.ceil(y / yStep) * yStep;
        // A value on a grid line gives low == high, so one step is added: step 10 turns y 20 into
        // 20..30, y 23 into 20..30 and y -3 into -10..0.
        if (high == low) high += yStep;
        if (yEmpty || low < yMin) yMin = low;
        if (yEmpty || high > yMax) yMax = high;
        yEmpty = false;
        // The labels view depends on yMin and yMax, so it is redrawn too.
        if (labelsView != null) labelsView.postInvalidate();
    }

    private synchronized void updateRanges() {
        resetXRange();
        resetYRange();
        for (Series s : series)
            for (double[] v : s.values) include(s, v[0], v[1]);
        postInvalidate();
    }

    float xPixel(double x) {
        // With one X value or none the span falls back to 1, avoiding a division by zero; xMin
        // maps to 0 and xMax to the full width.
        double span = xMax > xMin ? xMax - xMin : 1;
        return (float)((x - xMin) / span * getWidth());
    }

    int plotHeight() {
        // With textSize 0.1 the plot gets 86% of the height, so 500 px leaves 430 px above the X
        // labels.
        return (int)(getHeight() * (1 - textSize * 1.4f));
    }

    float yPixel(double y, int height) {
        // Flips the axis so yMin lands at the bottom and yMax at 0; yMin 0, yMax 100 and height
        // 430 put y 25 at 322.5.
        return (float)(height - (y - yMin) / (yMax - yMin) * height);
    }

    String format(double value) {
        // One decimal only for non-whole values below 10 in size: 2.5 gives "2.5", 12.4 gives
        // "12", 3.0 gives "3"; Locale.US keeps the point a dot.
        return String.format(Locale.US, Math.abs(value) < 10 && value != Math.rint(value) ? "%.1f" : "%.0f", value);
    }

    /** In its horizontal scroller, measured unspecified, the chart takes the width that the code sets. */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Only a positive layout width is forced, because MATCH_PARENT and WRAP_CONTENT are
        // negative.
        if (MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED && getLayoutParams().width > 0)
            widthSpec = MeasureSpec.makeMeasureSpec(getLayoutParams().width, MeasureSpec.EXACTLY);
        super.onMeasure(widthSpec, heightSpec);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        int w = getWidth();
        float text = getHeight() * textSize;
        int h = plotHeight();
        // Nothing is drawn before layout, or when the text band leaves no plot height.
        if (w == 0 || h <= 0) return;
        paint.setTextSize(text);
        paint.setStrokeWidth(1);
        paint.setColor(Color.GRAY);
        paint.setStyle(Paint.Style.STROKE);
        for (double y = yMin; y <= yMax; y += yStep)
            canvas.drawLine(0, yPixel(y, h), w, yPixel(y, h), paint);
        // Width 1000 with 10 lines gives a 100 px step, so lines fall at 0, 100, …, 1000.
        float step = stepWidth > 0 ? stepWidth * 6 : (float)w / xLines;
        paint.setStyle(Paint.Style.FILL);
        // A label that would come within half a text height of the one before it, or past the
        // chart's end, is left out.
        float labelEnd = -text;
        for (float x = 0; x <= w; x += step) {
            canvas.drawLine(x, 0, x, h, paint);
            // The label is the X value at this pixel, interpolated between xMin and xMax and then
            // scaled by xFactor.
            String label = format((xMin + x / w * (xMax - xMin)) * xFactor);
            float width = paint.measureText(label);
            if (x + 2 < labelEnd + text / 2 || x + 2 + width > w) continue;
            canvas.drawText(label, x + 2, getHeight() - text * 0.3f, paint);
            labelEnd = x + 2 + width;
        }
        // Without a labels view the Y labels are drawn here, 2 px above their grid lines.
        if (labelsView == null) {
            for (int n = 0; n < labelCount; n++) {
                double y = yMin + (yMax - yMin) * n / Math.max(1, labelCount - 1);
                canvas.drawText(format(y * yFactor), 2, yPixel(y, h) - 2, paint);
            }
        }
        // Series are drawn in the order added, so later curves cover earlier ones.
        for (Series s : series) {
            if (!s.visible || s.values.isEmpty()) continue;
            Path path = new Path();
            for (int n = 0; n < s.values.size(); n++) {
                double[] v = s.values.get(n);
                if (n == 0) path.moveTo(xPixel(v[0]), yPixel(v[1], h));
                else path.lineTo(xPixel(v[0]), yPixel(v[1], h));
            }
            // The fill runs from the curve down to the plot bottom under its last and first
            // points, and it is drawn before the line so the line stays on top.
            if (s.fill != 0) {
                Path area = new Path(path);
                area.lineTo(xPixel(s.values.get(s.values.size() - 1)[0]), h);
                area.lineTo(xPixel(s.values.get(0)[0]), h);
                area.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(s.fill);
                canvas.drawPath(area, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            // Widths below 1 are drawn 1 px wide.
            paint.setStrokeWidth(Math.max(1, s.width));
            paint.setColor(s.color);
            canvas.drawPath(path, paint);
        }
    }
}
