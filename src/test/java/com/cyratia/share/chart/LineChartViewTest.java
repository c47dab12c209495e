/*
 * Builds LineChartView directly and checks how its axis ranges and its x-to-pixel mapping follow
 * the series, the values added and the view's size.
 */
package com.cyratia.share.chart;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The charts as sTracksInit sets them up and sTracksTimer feeds them (that package is still excluded). */
@RunWith(RobolectricTestRunner.class)
public class LineChartViewTest {

    @Test
    public void rangesFollowTheValuesInGridSteps() {
        LineChartView chart = new LineChartView(RuntimeEnvironment.getApplication());
        chart.addSeries("Current Speed", 0xFF2050F0, 0x80FFFFFF, 2);
        chart.addSeries("Average Speed", 0xFFFFFF00, 0, 4);
        chart.setGrid(12, 5);
        chart.setRange(0, 60);
        // addValue takes the series index, then x, then y.
        chart.addValue(0, 0.0, 12);
        chart.addValue(0, 3.2, 71.3);
        chart.addValue(1, 3.2, 30);
        assertEquals(0, chart.xMin, 0);
        assertEquals(3.2, chart.xMax, 0);
        assertEquals(0, chart.yMin, 0);
        assertEquals(75, chart.yMax, 0);      // 71.3 widens the set range to the next step
        chart.setSeriesVisible(0, false);     // a hidden curve leaves the ranges
        assertEquals(60, chart.yMax, 0);
        chart.setSeriesVisible(0, true);
        chart.clearCurve(0);
        chart.clearCurve(1);
        // Once both curves are empty, yMax falls back to the set 60 instead of keeping 75.
        assertEquals(60, chart.yMax, 0);
        chart.setRange(500, 600);
        chart.addValue(0, 1, 480);
        // A value below the set range lowers yMin to 480 itself, while the larger value above was
        // widened to 75.
        assertEquals(480, chart.yMin, 0);
    }

    @Test
    public void zoomWidensTheChartOverTheSameRange() {
        LineChartView chart = new LineChartView(RuntimeEnvironment.getApplication());
        chart.addSeries("Elev-GPS", 0xFFFFFF77, 0, 2);
        chart.addValue(0, 0, 500);
        chart.addValue(0, 2.0, 600);
        for (int width : new int[] {600, 900}) {    // applyZoom(1.5f)
            chart.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
            chart.layout(0, 0, width, 300);
            chart.setStepWidth(width / 60);
            // x of 1.0 is half of the range 0 to 2.0, so it maps to 300 px at width 600 and to 450
            // px at width 900. The step width goes from 10 to 15, and xMax stays the same.
            assertEquals(width / 2f, chart.xPixel(1.0), 0.01);
            assertEquals(2.0, chart.xMax, 0);
        }
    }
}
