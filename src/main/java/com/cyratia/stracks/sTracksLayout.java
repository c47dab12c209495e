/*
 * Builds, fills and recolors the field pages of the main tracking screen, and keeps its status
 * bar, bottom buttons, pager and map controls in step with track and sensor state held in the
 * superclass chain. buildPage inflates a grid for a page, sizes its rows from pagerHeight and
 * records one PageCell per cell. applyPageColors styles those cells, and fillPage writes a
 * formatted value into each one according to its field id in pageFields. refreshLayout is the
 * central entry point: it moves to the UI thread, updates the buttons and status bar, then fills
 * only currentPage. saveLayout writes the layout choices to shared preferences, and resetLayout
 * and resetPage restore the defaults.
 */
package com.cyratia.stracks;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cyratia.share.chart.BarChartView;
import com.cyratia.widgets.DataView;
import com.cyratia.widgets.MyViewPager;

import dialogs.DialogBuilder;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import util.HtmlUtil;
import map.MapGestureHandler;
import geo.LocationCorrector;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Adds layout and display behaviour on top of sTracksAccount; the fields used here, such as
 * pageViews, pageFields, viewPager and mapView, are not declared in this class and come from the
 * superclass chain.
 */
public abstract class sTracksLayout extends sTracksAccount {

    /**
     * Returns a new top-to-bottom gradient for a page cell or header, with fieldRadius corners and
     * a border whose color contrasts with the lower gradient color.
     */
    private GradientDrawable makeBackground(int[] cols, int border_size) {
        // Cloned so replacing a zero entry below never writes into the caller's array, which is
        // usually a live pageColors row.
        int[] new_cols = cols.clone();
        // A zero color means the page has no color set, so a fixed fallback is used for that end
        // of the gradient.
        if (new_cols[0] == 0)
            new_cols[0] = 0xFF303030;
        if (new_cols[1] == 0)
            new_cols[1] = 0xFFA0A0A0;
        GradientDrawable cell_bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new_cols);
        cell_bg.setCornerRadius(dpToPx(fieldRadius));
        // Brightness test on the lower color: red plus green plus blue above 400 counts as light
        // and gets the dark border. For example 0xFFA0A0A0 sums to 160 * 3 = 480, so the border is
        // 0xFF303030.
        if (Color.red(new_cols[1]) + Color.green(new_cols[1]) + Color.blue(new_cols[1]) > 400)
            cell_bg.setStroke(border_size, 0xFF303030);
        else
            cell_bg.setStroke(border_size, 0xFFC0C0C0);
        return cell_bg;
    }

    /**
     * Writes a one-line or two-line label onto a bottom button; the second line is drawn smaller
     * and in bottom_color.
     */
    void setButtonText(Button button, int button_color, String top_str, int bottom_color, String bottom_str) {
        button.setTextColor(button_color);
        // Removes any icon a previous call or layout put on the button, so only text is shown.
        button.setCompoundDrawables(null, null, null, null);
        if (bottom_str.equals("")) {
            button.setText(top_str);
        }
        else {
            // actionNone is replaced by a placeholder dash string so the second line is never left
            // blank.
            if (bottom_str.equals(actionNone)) bottom_str = "---";
            String str = top_str + "\n" + bottom_str;
            SpannableString spannableString = new SpannableString(str);
            float text_size = 0.66f;
            // Long second lines shrink further: more than 12 characters drops the relative size
            // from 0.66 to 0.5, which is why updateButtons cuts page names to 12 characters.
            if (bottom_str.length() > 12) text_size = 0.5f;
            // The spans start at top_str.length(), so they also cover the newline, and end at the
            // end of the whole string.
            spannableString.setSpan(new RelativeSizeSpan(text_size), top_str.length(), str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(bottom_color), top_str.length(), str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            button.setText(spannableString);
        }
    }

    /**
     * Shows the compass strip in the cell stored in compassView; it does nothing when the current
     * page has no compass cell.
     */
    public void updateCompass() {
        if (compassView == null) return;
        DataView compass_field = (DataView)compassView;
        // Label is the compass field label followed by the heading with one decimal and a degree
        // sign.
        String heading = fieldLabels[21] + format("  %5.1f", compassHeading);
        heading += HtmlUtil.fromHtml("&deg;").toString();
        compass_field.setLabel(heading);
        // The strip moves in steps of 3.75 degrees, 96 steps per full turn, and compass_index
        // picks the step. For example heading 100.0 gives step 26 (97.5 degrees) and index 26.
        int compass_step = (int)((double)compassHeading / 3.75);
        int compass_index = compass_step % 96;
        // The remainder within the current step, as a fraction from 0 to 1, lets DataView shift
        // the strip smoothly. For heading 100.0 that is (100 - 97.5) / 3.75 = 0.667.
        compass_field.setCompassOffset(((double)compassHeading - (double)compass_step * 3.75) / 3.75);
        // Shows a 23-character window of compassScale starting at the step index, so compassScale
        // needs at least compass_index + 23 characters or substring throws.
        compass_field.setValue(compassScale.substring(compass_index, compass_index + 23));
        compass_field.invalidate();
    }

    /**
     * Returns a new ARGB bitmap of the drawable in which every pixel takes the color (r, g, b) and
     * keeps its shape through alpha.
     */
    public Bitmap tintBitmap(int drawable_id, int r, int g, int b, float factor) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), drawable_id);
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        // Matrix rows replace red, green and blue with the constants r, g and b whatever the
        // source color. The last row scales source alpha by factor, and the result is clamped to
        // 255. For example factor 2.5 turns alpha 100 into 250.
        float[] array = {
                0, 0, 0, 0, r,
                0, 0, 0, 0, g,
                0, 0, 0, 0, b,
                0, 0, 0, factor, 0
        };
        ColorMatrix cm = new ColorMatrix(array);
        ColorMatrixColorFilter colorfilter = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(colorfilter);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        // The resource is decoded again on every call, and the caller receives a fresh bitmap each
        // time.
        return result;
    }

    /**
     * Connects the pager to the page views, reacts to page changes and height changes, and finally
     * shows it at its start position through showPager.
     */
    @Override
    public void initPager() {
        viewPager = findViewById(R.id.myviewpager);
        PageAdapter adapter = new PageAdapter(pageViews);
        viewPager.setAdapter(adapter);
        viewPager.setSaveEnabled(false);     // disable auto saving
        // Keeps up to three pages on each side of the current one attached, so neighbouring pages
        // are not destroyed while swiping.
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int num_page) {
                // num_page is a pager position, not a page number; pageIndex turns it into the
                // index into pageViews before the layout is refreshed.
                currentPage = pageIndex(num_page);
                refreshLayout();
            }
            @Override
            public void onPageScrolled(int page, float positionOffset, int positionOffsetPixels) { }
            @Override
            public void onPageScrollStateChanged(int state) { }
        });
        // Row heights in buildPage depend on pagerHeight, so a changed pager height needs every
        // built page to be rebuilt.
        viewPager.setOnSizeChangedListener(new MyViewPager.OnSizeChangedListener() {
            @Override
            public void onSizeChanged(int w, int h, int w_old, int h_old) {
                log("");
                log(format("VIEWPAGER HEIGHT: %d ---> %d", h_old, h));
                // Only a real change in height triggers the rebuild, so repeated callbacks with
                // the same height cost nothing.
                if (h != pagerHeight) {
                    pagerHeight = h;
                    // Pages whose view was never created are skipped, because buildPage reads from
                    // pageViews[page].
                    for (int page = 0; page < pageViews.length; page++) {
                        if (pageViews[page] != null) buildPage(page);
                    }
                    // The pages change inside this layout pass, so the pager places them again
                    // after it.
                    viewPager.post(viewPager::requestLayout);
                }
            }
        });
        // Called last, because showPager reads the adapter that was just set.
        showPager();
    }

    /**
     * Restyles every cell of the page by passing null colors and field index -1; it does not touch
     * the values.
     */
    public void refreshPage(int num_page) {
        applyPageColors(num_page, null, -1);
    }

    /**
     * Changes the width of the current chart. A factor of 0 resets it to the display width minus
     * 30 dp, and any other factor multiplies the current width.
     */
    public void applyZoom(float factor) {
        if (chartView == null) return;
        ViewGroup.LayoutParams params = chartView.getLayoutParams();
        // Returns early when refreshLayout has not set chartView, which happens on every page
        // other than the chart pages 5 to 8.
        if (factor == 0) {
            params.width = displayWidth - dpToPx(30);
        }
        else {
            params.width = (int)(factor * params.width);
        }
        chartView.setLayoutParams(params);
        // The chart's step width follows its width in 60 parts; for example a width of 1200 px
        // gives a step of 20 px.
        chartView.setStepWidth(params.width / 60);
        // A chart narrower than the display cannot scroll, so scrolling is switched off, the view
        // is scrolled back to its start and the pager is enabled again. A wider chart enables
        // scrolling and locks the pager.
        if (params.width < displayWidth) {
            chartScrollView.setEnabled(false);
            // Posted so the scroll runs after the new layout params have been applied.
            chartScrollView.post(new Runnable() {
                @Override
                public void run() {
                    chartScrollView.smoothScrollTo(0, 0);
                }
            });
            if (!viewPager.isEnabled()) viewPager.setEnabled(true);
        }
        else {
            chartScrollView.setEnabled(true);
            if (viewPager.isEnabled()) {
                viewPager.setEnabled(false);
                showToast("Pager locked.");
            }
        }
    }

    /**
     * Inflates the grid for one page, sizes every row from pagerHeight, creates the PageCell
     * objects and click handlers, then colors and refreshes the page. resetPage, resetColors and
     * the pager height callback all call it.
     */
    @Override
    public void buildPage(int num_page) {
        // compute the pager height once
        if (pagerHeight == 0) {
            // A measured pager height is preferred. Before the first measure pass it is 0, and the
            // height is instead worked out from the display height minus the top bar and the
            // bottom bar.
            int measured_height = viewPager != null ? viewPager.getMeasuredHeight() : 0;
            int computed_height = displayHeight - topBarHeight - dpToPx(bottomBarDp);
            // When the navigation bar is hidden, the difference between displayHeight and
            // fullDisplayHeight is subtracted from the computed height.
            if ((rootView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0)
                computed_height -= displayHeight - fullDisplayHeight;
            // isInMultiWindowMode exists only from API 24 (N), hence the version check before
            // multiWindowOffset is added.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode())
                computed_height += multiWindowOffset;
            // Stored once; later calls reuse it until the size listener in initPager replaces it.
            pagerHeight = measured_height > 0 ? measured_height : computed_height;   // store computed height as global field
            log("");
            log("MEASURED  HEIGHT: " + measured_height);
            log("COMPUTED  HEIGHT: " + computed_height);
            log("");
            log("COMPUTE VIEW_PAGER_HEIGHT");
            log("height = " + pagerHeight);
        }
        LinearLayout page_grid;
        LinearLayout page_container;
        // Pages 3 and above put their grid into the R.id.mapfields container inside the page view,
        // while lower pages use the page view itself as the container.
        if (num_page >= 3) {    // maps
            int layout_id = 0;
            // pageLayout must be 0 to 4 for these pages; any other value leaves layout_id at 0 and
            // the inflate call fails.
            switch (pageLayout[num_page]) {
                case 0: layout_id = R.layout.map_2cols; break;
                case 1: layout_id = R.layout.map_3cols; break;
                case 2: layout_id = R.layout.map_4cols; break;
                case 3: layout_id = R.layout.map_5cols; break;
                case 4: layout_id = R.layout.map_6cols; break;
            }
            page_grid = (LinearLayout) inflater.inflate(layout_id, null);
            page_container = (LinearLayout)pageViews[num_page].findViewById(R.id.mapfields);
        }
        else {     // normal pages
            // Lower pages accept pageLayout values 0 to 12, each selecting one grid layout
            // resource.
            int layout_id = 0;
            switch (pageLayout[num_page]) {
                case 0: layout_id = R.layout.grid_fields_2cols; break;
                case 1: layout_id = R.layout.grid_fields_3cols; break;
                case 2: layout_id = R.layout.grid_fields_4cols; break;
                case 3: layout_id = R.layout.grid_fields_5cols; break;
                case 4: layout_id = R.layout.grid_fields_6cols; break;
                case 5: layout_id = R.layout.grid_fields_7cols; break;
                case 6: layout_id = R.layout.grid_fields_8cols; break;
                case 7: layout_id = R.layout.grid_fields_9cols; break;
                case 8: layout_id = R.layout.grid_fields_10cols; break;
                case 9: layout_id = R.layout.grid_fields_11cols; break;
                case 10: layout_id = R.layout.grid_fields_12cols_a; break;
                case 11: layout_id = R.layout.grid_fields_12cols_b; break;
                case 12: layout_id = R.layout.grid_fields_12cols_c; break;
            }
            page_grid = (LinearLayout)inflater.inflate(layout_id, null);
            page_container = (LinearLayout)pageViews[num_page];
        }
        // Kept so applyPageColors and fillPage can walk the rows and cells of this grid later.
        pageGrids[num_page] = page_grid;
        // Removes the previous grid, so rebuilding a page replaces its fields instead of stacking
        // them.
        page_container.removeAllViews();
        page_container.addView(page_grid);
        // The params exist only after addView, so the grid is resized to fill its container here,
        // after it was added.
        page_grid.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        page_grid.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

        // set height of all rows
        int h = dpToPx(3.5f);       // bottom margin of grid
        // Space left for the rows after the small bottom margin. For example pagerHeight 1190 with
        // h = 10 gives 1180, and four rows give 295 each with no remainder.
        int row_height = pagerHeight - h;
        int num_rows = page_grid.getChildCount();
        // Integer division loses the remainder, and excess_height keeps it so the loop below can
        // hand one extra pixel to each of the first rows. For example 1181 over 4 rows gives 295
        // with 1 left over, so row 0 gets 296.
        int avg_row_height = row_height / num_rows;
        int excess_height = row_height - avg_row_height * num_rows;
        int border_size = fieldBorder;
        // Map pages always split the height as if there were six rows, whatever their grid holds,
        // so their field rows keep the height of a six-row page.
        if (num_page >= 3) {
            avg_row_height = row_height / 6;
            excess_height = row_height - avg_row_height * 6;
        }
        // rowHeights needs at least num_rows entries; it is shared by all pages and overwritten on
        // each build.
        for (int row = 0; row < num_rows; row++) {
            rowHeights[row] = avg_row_height - fieldMargin;
            if (row < excess_height) rowHeights[row]++;     // compensate rounding error
            // Every row except the last is made border_size taller, and the next row's top margin
            // below is border_size smaller. Height plus following margin therefore stays
            // avg_row_height - fieldMargin + fieldMargin, and adjacent borders overlap.
            if (row < num_rows - 1) rowHeights[row] += border_size;
        }

        // cell_index runs across all rows in reading order, so it matches the field slot index
        // used by pageFields, pageCells, fillPage and applyPageColors.
        int cell_index = 0;
        for (int row = 0; row < num_rows; row++) {
            LinearLayout row_container = (LinearLayout)page_grid.getChildAt(row);
            int cols = row_container.getChildCount();
            for (int col = 0; col < cols; col++) {
                View cell = row_container.getChildAt(col);
                // Each cell's margins are set from scratch, so values left by an earlier build or
                // by the layout resource do not add up.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cell.getLayoutParams();
                params.height = rowHeights[row];
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.leftMargin = 0;
                params.rightMargin = 0;
                params.topMargin = 0;
                params.bottomMargin = 0;
                // The first row gets half a margin above it; later rows get the full margin minus
                // the border that overlaps the row above.
                if (row == 0) {
                    params.topMargin = fieldMargin / 2;
                }
                else {
                    params.topMargin = fieldMargin - border_size;
                }
                if (row == num_rows - 1)
                    params.bottomMargin = fieldMargin;
                // The second cell of a row is separated from the first by fieldMargin minus the
                // overlapping border.
                if (col == 1) params.leftMargin = fieldMargin - border_size;
                // A new PageCell replaces any old one for this slot, so pageCells always describes
                // the grid that is currently attached.
                final PageCell page_cell = pageCells[num_page][cell_index] = new PageCell(this, num_page, cell_index, cell);
                // Taps are ignored outside layout edit mode; in edit mode they open the field
                // picker for that cell.
                cell.setOnClickListener(v -> { if (editMode) pickField(page_cell); });
                cell_index++;
            }
        }

        // Colors are applied to the fresh cells before refreshLayout fills the current page.
        applyPageColors(num_page, null, -1);
        refreshLayout();
    }

    /**
     * Fills one satellite bar chart and its header. system_id 0 takes all satellites, a positive
     * id takes only that system and a negative id takes every system except the one given by its
     * magnitude.
     */
    void updateBarChart(BarChartView chart_view,
                        TextView title_label, TextView count_label, String system_name, int system_id) {
        // update header view
        int gps_visible = 0;
        // Counts the visible and used satellites that pass the system filter, for the "used /
        // visible" header.
        int gps_used = 0;
        int satellites_size = satelliteCount;
        for (int i = 0; i < satellites_size; i++) {
            // negative id excludes that system, positive id selects only that system
            if ((system_id < 0) && (satelliteSystem[i] == -system_id) || (system_id > 0) && (satelliteSystem[i] != system_id)) continue;
            gps_visible++;
            if (satelliteUsedInFix[i]) gps_used++;
        }
        // num_bars is still 0 here, so the chart is cleared before any bar is set.
        int num_bars = 0;
        chart_view.clear(num_bars);
        title_label.setText(system_name);
        count_label.setText(format("%d / %d", gps_used, gps_visible));

        // add bars for signal strength
        for (int i = 0; i < satellites_size; i++) {
            // Same filter as the counting loop, so the bars match the header counts.
            if ((system_id < 0) && (satelliteSystem[i] == -system_id) || (system_id > 0) && (satelliteSystem[i] != system_id)) continue;
            float snr = satelliteSnr[i];
            // SNR is rounded to a whole level and capped at snrLevels, so every bar color stays
            // within the ramp below.
            int level = (int)(snr + 0.5f);
            if (level > snrLevels) level = snrLevels;
            // The color ramp goes from red toward green as the level rises, with blue climbing
            // twice as fast. For example snrLevels 32 gives factor 8, and level 20 gives red 95,
            // green 160 and blue 320.
            int factor = 256 / snrLevels;
            int color = Color.rgb(255 - factor * level, factor * level, factor * 2 * level);
            // Once blue would reach 256 it folds back down. In the same example blue becomes 512 -
            // 320 = 192.
            if (factor * 2 * level >= 256)
                color = Color.rgb(255 - factor * level, factor * level, 512 - factor * 2 * level);
            // Satellites not used in the fix are grey, whatever their signal level.
            if (!satelliteUsedInFix[i]) color = Color.rgb(150, 150, 150);   // not used for fix: grey
            String label = format("%d", satelliteId[i]);
            // A signal of 0.1 or less is drawn red, and this also overrides the grey of an unused
            // satellite.
            chart_view.setBar(0, num_bars, snr, (snr <= 0.1f) ? 0xFFFF0000 : color);
            chart_view.setBarLabel(num_bars, label);
            num_bars++;
        }
        // Slots after the last real bar up to maxSatelliteBars are reset to an empty black bar
        // with no label, so bars from an earlier update do not remain.
        for (int i = num_bars; i < maxSatelliteBars; i++) {
            chart_view.setBar(0, i, 0, 0xFF000000);
            chart_view.setBarLabel(i, "");
        }
        chart_view.invalidate();
    }

    /**
     * Leaves layout edit mode, restores the map on page 3, refreshes, optionally saves, and
     * enables the pager that startLayoutEdit disabled.
     */
    @Override
    public void stopLayoutEdit(boolean auto_save) {
        // Calling it twice is harmless: the second call returns at once.
        if (!editMode) return;
        editMode = false;

        // On the map page the controller is unlocked and the map recentred on the current
        // location, or on the first location when there is no current one, before its display mode
        // is restored from mapState.
        if (currentPage == 3) {
            mapController.setLocked(false);
            if (currentLocation != null) mapController.moveTo(currentLocation, true);
            else if (firstLocation != null) mapController.moveTo(firstLocation, true);
            mapView.setDisplayMode(mapState);
            mapView.postInvalidate();
        }

        // The layout is refreshed before saving, so the buttons and fields leave their edit-mode
        // look.
        refreshLayout();
        if (auto_save) saveLayout();

        viewPager.setEnabled(true);
    }

    /**
     * Sets the status bar gradient. Only the three exact colors listed get their own gradient; any
     * other value, including 0xFFFFFFFF used by updateStatusBar, gets the default grey gradient.
     */
    public void setHeaderColor(int hsv_color) {
        int[] colors = { 0xFF808080, 0xFF505050, 0xFF606060 };
        switch (hsv_color) {
            case 0xFFFF0000: colors = new int[]{ 0xFFDD3344, 0xFF880A15, 0xFFA11D30 }; break;
            case 0xFF00FF00: colors = new int[]{ 0xFF50A870, 0xFF005030, 0xFF208040 }; break;
            case 0xFF0000FF: colors = new int[]{ 0xFF3388DD, 0xFF0A3088, 0xFF1A50A1 }; break;
        }
        // A new drawable is made on each call, so headers never share gradient state.
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        statusBar.setBackground(gradient);
    }

    /**
     * Restores margins, radius, border, every page, page visibility and button actions to their
     * defaults. Nothing is written to preferences here.
     */
    @Override
    public void resetLayout() {
        log("reset layout");
        // The margins and border are reset first because resetPage rebuilds built pages, and
        // buildPage reads these values.
        fieldMargin = 0;
        fieldRadius = 0;
        fieldBorder = defaultFieldBorder;
        for (int page = 0; page < pageViews.length; page++) {
            resetPage(page);
            pageVisible[page] = defaultPageVisible[page];
        }
        for (int action = 0; action < buttonActions.length; action++) {
            buttonActions[action] = defaultButtonActions[action];
        }

        // The buttons are redrawn because the actions shown on them may have changed.
        updateButtons();
    }

    /**
     * Begins a loading phase: resets the progress bar, shows the message while in the foreground
     * and schedules the loading view. A second call while loading is active does nothing.
     */
    public void startLoading(String msg) {
        if (loadingActive) return;
        loadingActive = true;
        // Progress is reset before updateStatusBar so the bar does not show stale progress.
        progressBar.setProgress(0);
        updateStatusBar();

        if (!inBackground) {
            handler.post(new ShowLoadingMessage(this, msg));
        }
        // The loading view appears one second later and dims the screen to brightness level 1,
        // unless stopLoading ran in between. The runnable is posted even in the background.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!loadingActive) return;     // stopLoading came first
                loadingView.setVisibility(View.VISIBLE);
                setScreenBrightness(1);
            }
        }, 1000);
    }

    /**
     * Restores the default colors of every page and rebuilds the pages that exist.
     */
    @Override
    public void resetColors() {
        log("reset layout colors");
        for (int page = 0; page < pageViews.length; page++) {
            // Cloned so later color edits on a page never change the default array.
            pageColors[page] = defaultPageColors[page].clone();
            if (pageViews[page] != null) buildPage(page);
        }
    }

    /**
     * Shows a length in meters, or in feet when unitSystem is 1. -9999 means no value and shows a
     * centered dash. Besides altitudes it also serves accuracy and altitude differences.
     */
    void setAltitudeField(DataView field, double altitude) {
        // A real reading that happens to be exactly -9999 is shown as missing.
        if (altitude != -9999) {
            field.setUnit(unitSystem == 0 ? "m" : "ft");
            // Feet are meters divided by 0.3048. For example 100 m becomes 328.08 and shows as
            // 328.
            double value = unitSystem == 1 ? altitude / 0.3048 : altitude;
            field.setValue(format("%.0f", value));
        } else {
            // Only the missing case forces centering; otherwise the centering set earlier by
            // fillPage stays.
            field.setCentered(true);
            field.setValue("---");
        }
    }

    /**
     * Restores one page to its default layout, colors and field ids, then rebuilds it if its view
     * exists.
     */
    @Override
    public void resetPage(int num_page) {
        // The layout default is loaded first and then overridden for pages 0 to 8 below. Any
        // higher page keeps defaultPageLayout and only empty field slots.
        pageLayout[num_page] = defaultPageLayout[num_page];
        pageColors[num_page] = defaultPageColors[num_page].clone();
        // All 12 slots are cleared to 0, the empty field in fillPage, so slots not named below
        // stay blank.
        for (int field = 0; field < 12; field++) pageFields[num_page][field] = 0;
        // Each case picks a layout index and fills the first slots with field ids. Slot order is
        // reading order across the grid, as counted by buildPage.
        switch (num_page) {
            case 0:
                pageLayout[0] = 8;
                pageFields[0][0] = 2;
                pageFields[0][1] = 1;
                pageFields[0][2] = 6;
                pageFields[0][3] = 7;
                pageFields[0][4] = 9;
                pageFields[0][5] = 10;
                pageFields[0][6] = 30;
                pageFields[0][7] = 22;
                break;
            case 1:
                pageLayout[1] = 8;
                pageFields[1][0] = 2;
                pageFields[1][1] = 1;
                pageFields[1][2] = 55;
                pageFields[1][3] = 54;
                pageFields[1][4] = 59;
                pageFields[1][5] = 58;
                pageFields[1][6] = 60;
                pageFields[1][7] = 27;
                break;
            case 2:
                // Page 2 has two default sets, chosen by altPage2Layout: ten fields on layout 10
                // or eleven fields on layout 11.
                if (!altPage2Layout) {
                    pageLayout[2] = 10;
                    pageFields[2][0] = 22;
                    pageFields[2][1] = 46;
                    pageFields[2][2] = 52;
                    pageFields[2][3] = 53;
                    pageFields[2][4] = 48;
                    pageFields[2][5] = 49;
                    pageFields[2][6] = 51;
                    pageFields[2][7] = 50;
                    pageFields[2][8] = 23;
                    pageFields[2][9] = 24;
                }
                else {
                    pageLayout[2] = 11;
                    pageFields[2][0] = 21;
                    pageFields[2][1] = 2;
                    pageFields[2][2] = 1;
                    pageFields[2][3] = 63;
                    pageFields[2][4] = 64;
                    pageFields[2][5] = 68;
                    pageFields[2][6] = 69;
                    pageFields[2][7] = 71;
                    pageFields[2][8] = 72;
                    pageFields[2][9] = 18;
                    pageFields[2][10] = 73;
                }
                break;
            case 3:
                pageLayout[3] = 0;
                pageFields[3][0] = 9;
                pageFields[3][1] = 10;
                break;
            case 4:
                pageLayout[4] = 2;
                pageFields[4][0] = 63;
                pageFields[4][1] = 17;
                pageFields[4][2] = 64;
                pageFields[4][3] = 66;
                break;
            case 5:
                pageLayout[5] = 2;
                pageFields[5][0] = 10;
                pageFields[5][1] = 11;
                pageFields[5][2] = 12;
                pageFields[5][3] = 13;
                break;
            case 6:
                pageLayout[6] = 2;
                pageFields[6][0] = 25;
                pageFields[6][1] = 24;
                pageFields[6][2] = 23;
                pageFields[6][3] = 44;
                break;
            case 7:
                pageLayout[7] = 2;
                pageFields[7][0] = 31;
                pageFields[7][1] = 32;
                break;
            case 8:
                pageLayout[8] = 2;
                pageFields[8][0] = 7;
                pageFields[8][1] = 8;
                break;
        }
        // Pages whose view has not been created yet get their values only, without a rebuild.
        if (pageViews[num_page] != null) buildPage(num_page);
    }

    /**
     * Shows a plain number with one decimal, centered and with no unit; -9999 shows a dash.
     */
    void setDecimalField(DataView field, double data) {
        field.setUnit(null);
        field.setCentered(true);
        if (data != -9999) {
            String value = format("%.1f", data);
            field.setValue(value);
        } else {
            field.setValue("---");
        }
    }

    /**
     * Writes margins, radius, border, each page's colors, layout, visibility and 12 field ids, and
     * every button action into the private preferences file.
     */
    @Override
    public void saveLayout() {
        log("save layout");
        // The keys below carry the page or action index in their names, so the number of pages and
        // actions written follows pageViews.length and buttonActions.length.
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("data_field_margin", fieldMargin);
        editor.putInt("data_field_radius", fieldRadius);
        editor.putInt("data_field_border", fieldBorder);

        for (int page = 0; page < pageViews.length; page++) {
            // Only the two gradient colors of each page are stored, under clr1 and clr2 keys.
            editor.putInt("data_bg_clr1_" + page, pageColors[page][0]);
            editor.putInt("data_bg_clr2_" + page, pageColors[page][1]);
            editor.putInt("data_fields_" + page, pageLayout[page]);
            editor.putBoolean("view_visible_" + page, pageVisible[page]);
            // Field keys look like field-2-10 for page 2, slot 10; all 12 slots are written,
            // including empty ones.
            for (int field = 0; field < 12; field++) {
                String key = format("field-%d-%d", page, field);
                editor.putInt(key, pageFields[page][field]);
            }
        }
        for (int action = 0; action < buttonActions.length; action++) {
            String key = "button_action_" + action;
            editor.putInt(key, buttonActions[action]);
        }

        // commit writes synchronously on the calling thread; its boolean result is not checked.
        editor.commit();
    }

    /**
     * Shows a heart rate in bpm as a whole number, padded to three characters with a trailing
     * space. Zero, negative and NaN values show a dash because the test data > 0 is false for
     * them.
     */
    void setHeartRateField(DataView field, double data) {
        field.setCentered(true);
        if (data > 0) {
            field.setUnit("bpm");
            // Adding 0.49 before truncating rounds up only above x.51: 72.5 gives 72, while 72.51
            // gives 73.
            field.setValue(format("%3d ", (int)(data + 0.49f)));
        } else {
            field.setValue("---");
        }
    }

    /**
     * Styles page cells and, on pages 4 to 8, the info headers. Text colors follow the brightness
     * of the lower page color. num_field -1 restyles every cell, and any other value restyles only
     * that slot.
     */
    @Override
    public void applyPageColors(int num_page, int[] cols, int num_field) {
        int[] page_colors = pageColors[num_page];
        // Same brightness test as makeBackground: a sum above 400 switches to dark text on a light
        // background.
        int bg_intens = Color.red(page_colors[1]) + Color.green(page_colors[1]) + Color.blue(page_colors[1]);
        int text_col = Color.rgb(255, 255, 255);
        int num_col = Color.rgb(200, 200, 200);
        if (bg_intens > 400) {
            text_col = Color.rgb(50, 50, 50);
            num_col = Color.rgb(80, 80, 80);
        }

        // color the info header of chart and map pages
        if (num_page >= 4 && num_page <= 8) {
            // Page 4 has two headers; pages 5 to 8 have one. A header not found is skipped.
            LinearLayout header = (LinearLayout) pageViews[num_page];
            LinearLayout header_0 = null;
            LinearLayout header_1 = null;
            if (num_page == 4) {
                header_0 = header.findViewById(R.id.info_header_0);
                header_1 = header.findViewById(R.id.info_header_1);
            }
            else {
                header_0 = header.findViewById(R.id.info_header);
            }

            // header_0 and header_1 on page 4 receive the same drawable object.
            GradientDrawable custom_bg = makeBackground(page_colors, fieldBorder);
            if (header_0 != null) header_0.setBackground(custom_bg);
            if (header_1 != null) header_1.setBackground(custom_bg);
        }

        // Nothing else can be styled before buildPage has created the grid for this page.
        if (pageGrids[num_page] == null) return;
        // field counts slots in reading order, like cell_index in buildPage, so it indexes
        // pageCells for the same cell.
        int field = 0;
        LinearLayout page_grid = pageGrids[num_page];
        for (int m = 0; m < page_grid.getChildCount(); m++) {
            ViewGroup row = (ViewGroup)page_grid.getChildAt(m);
            int field_count = row.getChildCount();
            for (int n = 0; n < field_count; n++) {
                // Since && binds tighter than ||, a slot is skipped when a single field was
                // requested and this is not it, or whenever its cell is highlighted. A highlighted
                // cell keeps its look even when all cells are restyled.
                if ((num_field != -1) && (field != num_field) || pageCells[num_page][field].highlighted) {
                    field++;
                }
                else {
                    // The cast needs every grid child to be a DataView.
                    DataView cell = (DataView)row.getChildAt(n);
                    // must set background properties for each individual cell
                    GradientDrawable cell_bg = makeBackground(page_colors, fieldBorder);
                    // Each cell gets its own drawable from makeBackground, as the comment above
                    // requires.
                    cell.setBackground(cell_bg);
                    cell.setLabelColor(num_col);
                    cell.setValueColor(text_col);
                    cell.setUnitColor(num_col);
                    field++;
                }
            }
        }
    }

    /**
     * Shows power in watts as a whole number, rounded like setHeartRateField; zero or negative
     * power shows a dash.
     */
    void setPowerField(DataView field, double data) {
        field.setCentered(true);
        if (data > 0) {
            field.setUnit("Watt");
            field.setValue(format("%d", (int)(data + 0.49f)));
        }
        else {
            field.setValue("---");
        }
    }

    /**
     * Switches among three map orientation modes and updates the compass button icon and the
     * orientation sensor registration. Values other than 0, 1 and 2 only store sensorMode and
     * redraw.
     */
    @Override
    public void setSensorMode(int new_mode) {
        // Sensor callbacks and tasks may call this off the main thread; the call is re-posted to
        // the UI thread because it changes views.
        if (Looper.myLooper() != Looper.getMainLooper()) { runOnUiThread(() -> setSensorMode(new_mode)); return; }
        sensorMode = new_mode;
        // Mode 1 stops map rotation and turns the map to the last compassAngle. The orientation
        // sensor is released, so the heading stays fixed.
        if (new_mode == 1) {
            mapController.setRotationMode(false);
            mapView.setHeading((float)compassAngle);
            mapView.setCompassHeading((float)compassAngle);
            Drawable drawable = getDrawableCompat(R.drawable.compass_gold);
            compassButton.setImageDrawable(drawable);
            if (orientationSensor != null) sensorManager.unregisterListener(sensorListener, orientationSensor);
        }
        // Mode 2 lets the controller rotate the map and registers the orientation sensor with a
        // 10000 microsecond sampling period.
        if (new_mode == 2) {
            mapController.setRotationMode(true);
            Drawable drawable = getDrawableCompat(R.drawable.rotation_lock_locked_grey);
            compassButton.setImageDrawable(drawable);
            // The sampling period argument of registerListener is in microseconds, so 10000 asks
            // for readings about every 10 ms.
            if (orientationSensor != null) sensorManager.registerListener(sensorListener, orientationSensor, 10000);
        }
        // Mode 0 clears the angle, puts north up and releases the sensor.
        if (new_mode == 0) {
            mapController.setRotationMode(false);
            compassAngle = 0;
            mapView.setHeading(0);
            mapView.setCompassHeading(0);
            Drawable drawable = getDrawableCompat(R.drawable.ab_app_compass);
            compassButton.setImageDrawable(drawable);
            if (orientationSensor != null) sensorManager.unregisterListener(sensorListener, orientationSensor);
        }
        // The map is redrawn and the controller updated in every mode, so the new heading shows at
        // once.
        mapView.postInvalidate();
        mapController.update();
    }

    /**
     * Shows air pressure. It needs a pressure sensor and a non-zero value, otherwise a dash is
     * shown. high_resolution, which fillPage passes as small_field, gives two decimals without a
     * unit instead of whole hPa.
     */
    void setPressureField(DataView field, double data, boolean high_resolution) {
        if ((pressureSensor != null) && (data != 0))
        {
            if (high_resolution) {
                field.setUnit(null);
                field.setCentered(true);
                field.setValue(format("%.2f", data));
            }
            else {
                field.setUnit("hPa");
                field.setValue(format("%.0f", data));
            }
        }
        else {
            field.setCentered(true);
            field.setValue("---");
        }
    }

    /**
     * Enters or leaves the mode for picking SRTM3 elevation tiles on the map. Entering forces the
     * map page, locks the pager and the map controller and hides the three bottom buttons; leaving
     * undoes this.
     */
    @Override
    public void setSrtmMode(boolean srtm_mode) {
        // Repeated calls with the same mode do nothing.
        if (srtmMode == srtm_mode) return;
        srtmMode = srtm_mode;
        // A hidden map page is made visible and the pager rebuilt, because the search below must
        // be able to reach page 3.
        if (srtm_mode) {
            if (!pageVisible[3]) {     // map page hidden: rebuild pager
                pageVisible[3] = true;
                initPager();
                refreshLayout();
            }
            // The loop below walks forward from the current position until pageIndex returns 3. It
            // ends only because page 3 is visible now.
            int pos = viewPager.getCurrentItem();
            while (pageIndex(pos) != 3) pos++;   // choose next matching slot
            // Jumps without animation, then locks the pager so the user stays on the map.
            viewPager.setCurrentItem(pos, false);
            lockPager();

            // Bottom buttons are hidden while picking tiles.
            leftButton.setVisibility(View.GONE);
            middleButton.setVisibility(View.GONE);
            rightButton.setVisibility(View.GONE);

            // The controller is locked and reset while in this mode.
            mapController.setLocked(true);
            mapController.reset();
        }
        else {
            // pageVisible[3] stays true after leaving; showPager unlocks the pager and jumps to
            // its start position.
            mapController.setLocked(false);
            mapView.setRotation(0);
            mapView.postInvalidate();

            leftButton.setVisibility(View.VISIBLE);
            middleButton.setVisibility(View.VISIBLE);
            rightButton.setVisibility(View.VISIBLE);
            showPager();
        }
    }

    /**
     * Redraws the status bar: sensor icons, the pager lock indicator, the progress bar and a
     * colored label that describes the GPS or track state.
     */
    public void updateStatusBar() {

        // In test mode the bar is only painted a flat color and nothing else changes.
        if (testMode) {
            statusBar.setBackgroundColor(0xFFCCCCCC);
            return;
        }

        // When both a power and a heart rate sensor are named, the status text is made a little
        // smaller.
        if (!powerSensorName.isEmpty() && !heartrateSensorName.isEmpty())
            statusText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, statusTextSize / 1.95f);
        else
            statusText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, statusTextSize / 1.8f);

        Date now = new GregorianCalendar().getTime();
        String date_str = new SimpleDateFormat("dd.MM.yyyy").format(now);
        String time_str = new SimpleDateFormat("HH:mm:ss").format(now);
        // Icon opacity reflects the sensor state string: full when tracking, dimmer when
        // searching, faint when dead. Any other state leaves the previous opacity.
        if (heartrateSensorName.isEmpty()) {
            heartRateIcon.setVisibility(View.GONE);
        }
        else {
            heartRateIcon.setVisibility(View.VISIBLE);
            if (heartRateSensorState.equals("TRACKING")) heartRateIcon.setAlpha(1);
            if (heartRateSensorState.equals("SEARCHING")) heartRateIcon.setAlpha(0.6f);
            if (heartRateSensorState.equals("DEAD")) heartRateIcon.setAlpha(0.3f);
        }
        if (powerSensorName.isEmpty()) {
            powerIcon.setVisibility(View.GONE);
        }
        else {
            powerIcon.setVisibility(View.VISIBLE);
            if (powerSensorState.equals("TRACKING")) powerIcon.setAlpha(1);
            if (powerSensorState.equals("SEARCHING")) powerIcon.setAlpha(0.6f);
            if (powerSensorState.equals("DEAD")) powerIcon.setAlpha(0.3f);
        }
        // The lock indicator is not touched on the map page, which has its own lock button.
        if (viewPager != null && currentPage != 3) {
            if (viewPager.isEnabled()) {
                if (pagerLockIndicator != null) pagerLockIndicator.setVisibility(View.INVISIBLE);
            }
            else {
                if (pagerLockIndicator != null) pagerLockIndicator.setVisibility(View.VISIBLE);
            }
        }

        // The progress bar shows elapsed time against trackDuration only for an active track with
        // a positive duration.
        if (trackActive) {
            long max = trackDuration;
            // Elapsed time is clamped to the range 0 to trackDuration. For example a duration of
            // 3600000 ms with 4000000 ms elapsed shows a full bar.
            long progress = trackDuration > 0 ? currentTime - startTime : 0;
            if (progress > max) progress = max;
            if (progress < 0) progress = 0;
            if (trackDuration > 0) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setMax((int)max);
                progressBar.setProgress((int)progress);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }
        else {
            progressBar.setVisibility(View.GONE);
        }

        // Edit mode replaces the whole label with the edit mode text and the current page name,
        // and returns before the GPS and track cases.
        if (editMode) {
            // White is not one of the special colors of setHeaderColor, so this gives the default
            // grey gradient.
            setHeaderColor(0xFFFFFFFF);
            statusText.setTextColor(0xFFFFFFFF);
            String status;
            status = editModeLabel + ":  ";
            status += pageNames[currentPage];
            statusText.setText(status);
            return;
        }

        // bg_color stays white, which means the default gradient, unless GPS mode or a track
        // without fix picks green or red.
        String label;
        int bg_color = 0xFFFFFFFF;
        int text_color = 0xFFFFFFFF;
        // SRTM tile mode shows a fixed label on the default gradient.
        if (srtmMode) {
            label = "SRTM3 Tiles";
        }
        else {
            // An empty track name means no track is loaded, and the bar shows GPS status: green
            // with used and visible satellites when there is a fix, red otherwise.
            if (trackName.equals("")) {            // GPS mode
                if (gpsFix) {
                    text_color = 0xFFFFFFFF;
                    bg_color = 0xFF00FF00;
                    label = format("%s    %2d / %2d", gpsLabel, satellitesUsed, satelliteCount);
                    // With a fix and a known location, the horizontal accuracy in whole meters is
                    // appended.
                    if (gpsLocation != null) {
                        double acc = gpsLocation.getAccuracy();
                        label += format("     %.0f m", acc);
                    }
                }
                else {
                    text_color = 0xFFFFFFFF;
                    bg_color = 0xFFFF0000;
                    label = format("%s    %d / %d", gpsLabel, satellitesUsed, satelliteCount);
                }
            }
            else {
                // With a track name the label starts with that name and gains a suffix or prefix
                // that shows the track state.
                label = trackName;
                // An inactive track is either a finished track still shown, when finishedTrack
                // exists, or is marked finished.
                if (!trackActive) {
                    if (finishedTrack != null)
                        label = finishedTrackLabel + "  " + label;
                    else
                        label += "   finished";
                    text_color = Color.rgb(255, 255, 255);
                }
                else {
                    // An active track whose timer is not running is shown as stopped in light red.
                    if (!timerRunning) {
                        label += "   stopped";
                        text_color = Color.rgb(255, 128, 128);
                    }
                    else {
                        // trackingMode 1 marks the label as indoor, with no point count.
                        if (trackingMode == 1) {    // indoor mode
                            label = "Indoor " + label;
                            text_color = 0xFFFFFFA0;
                        } else {
                            // The lap count is appended only after the first lap; the point count
                            // is always appended. Losing the fix turns the bar red.
                            if (lapCount > 0) label += format("/%d", lapCount);
                            label += format("    %d", pointCount);
                            if (gpsFix) {
                                text_color = Color.rgb(128, 255, 128);
                            } else {
                                text_color = Color.rgb(255, 255, 255);
                                bg_color = 0xFFFF0000;
                            }
                        }
                    }
                }
            }
        }
        // The header color is set last, after every branch has chosen bg_color.
        setHeaderColor(bg_color);
        statusText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        statusText.setTextColor(text_color);
        statusText.setText(label);
    }

    // In layout edit mode a tap on a cell picks its field type from the list of all types.
    void pickField(PageCell cell) {
        // pageFields is indexed by page and then slot elsewhere, so here cell.row serves as the
        // page and cell.col as the slot. The dialog title is the label of the current field.
        DialogBuilder d = new DialogBuilder(this, fieldLabels[pageFields[cell.row][cell.col]]);
        ListView list = d.createListView();
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, fieldLabels));
        // List position and field id are the same, so values is an identity table: row i selects
        // field id i.
        int[] values = new int[fieldLabels.length];
        for (int i = 0; i < values.length; i++) values[i] = i;
        // The listener receives the cell, the table and the dialog, and handles the chosen field.
        list.setOnItemClickListener(new ItemSelectListener(cell, values, d));
        d.setView(list);
        d.show();
    }

    /**
     * Enters layout edit mode. The pager is disabled so taps and swipes act on the current page
     * only; a second call does nothing.
     */
    @Override
    public void startLayoutEdit() {
        if (editMode) return;
        // The pager is disabled before editMode is set; stopLayoutEdit enables it again.
        viewPager.setEnabled(false);
        showToast(editModeMessage);

        editMode = true;
        // Restyles the current page and then refreshes, so the buttons and status bar switch to
        // their edit labels.
        refreshPage(currentPage);
        refreshLayout();
    }

    /**
     * Writes the current value of each field of a page into its cell. The field id comes from
     * pageFields by slot, and every id has its own formatting rule.
     */
    void fillPage(int num_page) {
        // Colors are applied first; applyPageColors returns early by itself when the grid is
        // missing.
        applyPageColors(num_page, null, -1);
        LinearLayout page_grid = pageGrids[num_page];
        // Pages that were never built have no cells to fill.
        if (page_grid == null) return;

        // field counts slots in reading order, matching the slot numbering used by buildPage and
        // pageFields.
        int field = 0;
        for (int m = 0; m < page_grid.getChildCount(); m++) {
            ViewGroup row = (ViewGroup)page_grid.getChildAt(m);
            int field_count = row.getChildCount();
            for (int n = 0; n < field_count; n++) {
                DataView cell = (DataView)row.getChildAt(n);
                int id = pageFields[num_page][field];

                // A cell alone in its row is a wide cell; it gets a larger value, centering and
                // longer formats in several cases below.
                boolean small_field = (field_count == 1);
                String label = fieldLabels[id];
                // Field 22 (heart rate), 30 (power) and 33 (cadence) show the connected sensor
                // name in their label. Field 9 shows its elevation source.
                if (id == 22 && !heartrateSensorName.isEmpty()) label += " (" + heartrateSensorName + ")";
                if (id == 30 && !powerSensorName.isEmpty()) label += "  (" + powerSensorName + ")";
                if (id == 33 && !cadenceSensorName.isEmpty()) label += "  (" + cadenceSensorName + ")";
                if (id == 9) {      // elevation data source
                    if (altitudeSource == 0) label += "  (gps)";
                    else if (altitudeSource == 1) label += "  (srtm3)";
                    else if (altitudeSource == 2) label += "  (baro)";
                }
                // Every cell property is reset below before the switch, so a unit or centering
                // from the previous field type never stays on a reused cell.
                cell.setFont(dataTypeface);

                // Labels can be hidden per page; the compass and countdown cases set their own
                // label anyway.
                if (showFieldLabels[num_page])
                    cell.setLabel(label);
                else
                    cell.setLabel("");

                cell.setUnit(null);       // measurement unit
                cell.setCentered(false);
                cell.setCompass(false);
                cell.setLabelScale(1);
                cell.setValueScale(1);
                if (small_field) {
                    cell.setValueScale(1.2f);
                    cell.setCentered(true);
                }

                // Ids not listed below only get the reset properties and keep their previous value
                // text.
                switch (id) {
                    case 0:         // empty field
                        cell.setValue("");
                        break;
                    case 1:
                    case 27:
                    case 37:
                    case 54:
                    case 55:
                    case 60:
                    case 62:
                        // Distance fields: the value is in meters and -9999 means unknown.
                        double shown_distance = adjustedDistance;
                        double distance_choice = distance;
                        // Field 37 subtracts the distance at the last waypoint, 54 is distance
                        // since lap start, 55 is the last lap, and 60 adds the day's distance plus
                        // the running track.
                        if (id == 37) distance_choice -= waypointDistance;
                        if (id == 54) distance_choice = distance - lapStartDistance;
                        if (id == 55) distance_choice = lastLapDistance;
                        if (id == 60) distance_choice = dayDistance + (trackActive ? distance : 0);
                        // Every id except 27 shows the chosen variant of distance; 27 keeps
                        // adjustedDistance and 62 switches to rawDistance.
                        if (id != 27) shown_distance = distance_choice;
                        if (id == 62) shown_distance = rawDistance;
                        // An unknown distance ends the case with a centered dash.
                        if (shown_distance == -9999) {
                            cell.setCentered(true);
                            cell.setValue("---");
                            break;
                        }
                        // Imperial values are converted to feet before the 1000 threshold is
                        // tested, so the unit switch happens at 1000 ft, not 1000 m. For example
                        // 400 m is 1312 ft and is shown in miles.
                        if (unitSystem == 1) shown_distance /= 0.3048;
                        // Short distances are whole meters or feet.
                        if (shown_distance < 1000) {
                            cell.setUnit(unitSystem == 0 ? "m" : "ft");
                            cell.setValue(format("%.0f", shown_distance));
                        }
                        else {
                            // Longer distances become km, or miles at 5279.987 ft each. For
                            // example 12345 m gives 12.3 km, or 40502 ft and 7.7 mi in imperial.
                            shown_distance /= (unitSystem == 0 ? 1000.0 : 5279.987);
                            cell.setUnit(unitSystem == 0 ? "km" : "mi");
                            String value_string;
                            // A wide cell under 10 units gets two decimals. Both formats end in
                            // spaces that pad the value away from the unit.
                            if (shown_distance < 10 && small_field)
                                value_string = format("%.2f  ", shown_distance);
                            else
                                value_string = format("%.1f ", shown_distance);
                            cell.setValue(value_string);
                        }
                        break;
                    case 2:     // moving time plus pause time
                        // Field 2 shows moving time as the value and, as its unit, the pause total
                        // with a plus sign.
                        long total_time_in_motion = movingTime;
                        long pause = currentBreak;
                        // A pause shorter than breakThreshold counts as moving time. A longer one
                        // is added to the pause total shown as the unit.
                        if (pause < breakThreshold) total_time_in_motion += pause;
                        long total_pause = breakTime;
                        if (pause >= breakThreshold) total_pause += pause;
                        // Pause totals under an hour (3600000 ms) use the short time format,
                        // longer ones the full format.
                        String left_time = formatTime(total_time_in_motion);
                        String right_time = total_pause < 3600000 ? formatShortTime(total_pause) : formatTime(total_pause);
                        // Narrow cells drop the last three characters of the moving time.
                        if (!small_field) left_time = left_time.substring(0, left_time.length() - 3);
                        cell.setCentered(true);
                        // The plus part appears only after some pause has been counted.
                        if (total_pause > 0) cell.setUnit("+" + right_time);
                        cell.setValue(left_time);
                        break;
                    case 3:     // pause time
                        // Field 3 is the pause total alone. The running break counts once it
                        // reaches breakThreshold, as in field 2.
                        total_pause = breakTime;
                        if (currentBreak >= breakThreshold) total_pause += currentBreak;
                        cell.setCentered(true);
                        if (total_pause < 3600000)
                            cell.setValue(formatShortTime(total_pause));
                        else
                            cell.setValue(formatTime(total_pause));
                        break;
                    case 4:     // local time
                        // Wide cells show seconds, narrow cells only hours and minutes.
                        Date now = new GregorianCalendar().getTime();
                        cell.setCentered(true);
                        if (small_field) {
                            String small_str = new SimpleDateFormat("HH:mm:ss").format(now);
                            cell.setValue(small_str);
                        }
                        else {
                            String small_str = new SimpleDateFormat("HH:mm").format(now);
                            cell.setValue(small_str);
                        }
                        break;
                    case 5:     // date
                        now = new GregorianCalendar().getTime();
                        String date_label = new SimpleDateFormat("dd.MM.yyyy").format(now);
                        cell.setCentered(true);
                        cell.setValue(date_label);
                        break;
                    case 6:
                    case 7:
                    case 8:
                    case 39:
                    case 61:
                        // Speeds are stored in m/s. Times 3.6 gives km/h, and times 0.621371192
                        // more gives mph. For example 5 m/s is 18 km/h or 11.2 mph.
                        cell.setUnit(unitSystem == 0 ? "km/h" : "mph");
                        if (id == 6) {
                            double shown_speed = speed;
                            shown_speed *= 3.6;
                            if (unitSystem == 1) shown_speed *= 0.621371192;
                            // Field 6 rounds to the nearest whole number and goes through
                            // setIntValue; the other speed fields format text.
                            cell.setIntValue((int) (shown_speed + 0.5));
                        }
                        else if (id == 61) {
                            double shown_speed = gpsSpeed;
                            shown_speed *= 3.6;
                            if (unitSystem == 1) shown_speed *= 0.621371192;
                            String str = format("%.0f", shown_speed);
                            cell.setValue(str);
                        }
                        else if (id == 7) {
                            // Field 7, the average speed, is shown with one decimal.
                            double shown_speed = avgSpeed;
                            shown_speed *= 3.6;
                            if (unitSystem == 1) shown_speed *= 0.621371192;
                            String str = format("%.1f", shown_speed);
                            cell.setValue(str);
                        }
                        else if (id == 39) {
                            // Field 39 is the average speed since the last waypoint, from distance
                            // and moving time gained since then.
                            long delta_time = movingTime - waypointMovingTime;
                            // Less than one second since the waypoint leaves the cell empty
                            // instead of dividing by a tiny interval.
                            if (delta_time < 1000) {
                                cell.setValue("");
                                break;
                            }
                            // Meters times 3600 divided by milliseconds gives km/h. For example
                            // 500 m in 120000 ms gives 15.0 km/h.
                            double shown_speed = (distance - waypointDistance) * 3600.0;
                            shown_speed /= (double) delta_time;
                            if (unitSystem == 1) shown_speed *= 0.621371192;
                            String str = format("%.1f", shown_speed);
                            cell.setValue(str);
                        }
                        else {
                            // Field 8, the maximum speed, is shown rounded to a whole number.
                            double shown_speed = maxSpeed;
                            shown_speed *= 3.6;
                            if (unitSystem == 1) shown_speed *= 0.621371192;
                            String str = format("%.0f", shown_speed);
                            cell.setValue(str);
                        }
                        break;
                    case 9:
                        // Fields 9 to 11 are altitudes from three sources and share the meter or
                        // foot formatting.
                        setAltitudeField(cell, currentAltitude());
                        break;
                    case 10:
                        setAltitudeField(cell, srtmAltitude());
                        break;
                    case 11:
                        setAltitudeField(cell, baroAltitude());
                        break;
                    // Slopes are fractions; times 100 gives a whole percent. For example 0.045
                    // shows as 5.
                    case 12: // slope
                        cell.setUnit("%");
                        cell.setValue(format("%.0f", currentSlope() * 100.0));
                        break;
                    case 13: // averaged slope
                        cell.setUnit("%");
                        cell.setValue(format("%.0f", averageSlope * 100.0));
                        break;
                    case 14:
                        cell.setUnit("%");
                        cell.setValue(format("%.0f", smoothedSlope * 100.0));
                        break;
                    case 15: // latitude
                        // Latitude and longitude get six decimals in a wide cell and four
                        // otherwise; with no GPS location a dash is shown.
                        cell.setCentered(true);
                        if (gpsLocation == null)
                            cell.setValue("---");
                        else
                            if (small_field) cell.setValue(format("%.6f", gpsLocation.getLatitude() ));
                            else cell.setValue(format("%.4f", gpsLocation.getLatitude() ));
                        break;
                    case 16: // longitude
                        cell.setCentered(true);
                        if (gpsLocation == null)
                            cell.setValue("---");
                        else
                            if (small_field) cell.setValue(format("%.6f", gpsLocation.getLongitude() ));
                            else cell.setValue(format("%.4f", gpsLocation.getLongitude() ));
                        break;
                    case 17: // accuracy
                        // Accuracy is a length in meters and uses the altitude formatting, so it
                        // is converted to feet in imperial units and shows a dash without a
                        // location.
                        double accuracy = gpsLocation != null ? gpsLocation.getAccuracy() : -9999;
                        setAltitudeField(cell, accuracy);
                        break;
                    case 18: // air pressure
                        // Wide cells get the two-decimal pressure format.
                        setPressureField(cell, airPressure, small_field);
                        break;
                    case 19:
                        setPressureField(cell, airPressureAverage, small_field);
                        break;
                    case 20: // heading
                    {
                        // HtmlUtil turns the degree entity into a degree sign after the
                        // one-decimal heading.
                        String orient = HtmlUtil.fromHtml(format("%.1f&deg;", compassHeading)).toString();
                        cell.setCentered(true);
                        cell.setValue(orient);
                    } break;
                    // The compass cell keeps its label even when the page hides labels, and draws
                    // a scaled-down strip.
                    case 21: // compass
                        cell.setLabel(label);
                        cell.setCompass(true);
                        cell.setCentered(true);
                        cell.setValueScale(0.75f);
                        // Only the first compass cell on the page is connected. refreshLayout
                        // clears compassView before filling, so the cell is connected again on
                        // each refresh.
                        if (compassView == null) {
                            compassView = cell;
                            // Registers the orientation sensor with a 50000 microsecond sampling
                            // period, then draws the strip at once.
                            if (orientationSensor != null) sensorManager.registerListener(sensorListener, orientationSensor, 50000);
                            updateCompass();
                        }
                        break;
                    case 22:        // heart rate
                        setHeartRateField(cell, heartRate);
                        break;
                    case 23:
                        setHeartRateField(cell, heartRateRecent);
                        break;
                    case 24:        // avg
                        setHeartRateField(cell, heartRateAvg);
                        break;
                    case 25:        // max
                        setHeartRateField(cell, heartRateMax);
                        break;
                    case 26:
                        cell.setUnit("%");
                        cell.setValue(format("%.0f", pedalBalance * 100.0));
                        break;
                    case 28:        // altitude relative to start
                        // The altitude relative to the start is unknown when either altitude is
                        // -9999.
                        double relative_altitude = startAltitude == -9999 || currentAltitude() == -9999 ? -9999 : currentAltitude() - startAltitude;
                        setAltitudeField(cell, relative_altitude);
                        break;
                    case 29:        // torque
                        // Torque, power and heart rate fields show a dash for zero, because no
                        // reading and a resting value cannot be told apart.
                        if (torque > 0) {
                            cell.setUnit("Nm");
                            String value = format("%.1f", torque);
                            cell.setValue(value);
                        }
                        else {
                            cell.setValue("---");
                        }
                        break;
                    case 30:    // power
                        setPowerField(cell, power);
                        break;
                    case 31:
                        setPowerField(cell, powerRecent);
                        break;
                    case 32:    // power avg
                        setPowerField(cell, powerAvg);
                        break;
                    case 33:    // cadence
                        cell.setUnit("rpm");
                        cell.setValue(format("%.0f", cadence));
                        break;
                    case 34:
                        cell.setUnit("rpm");
                        cell.setValue(format("%.0f", cadenceRecent));
                        break;
                    case 35:
                        cell.setUnit("rpm");
                        cell.setValue(format("%d", 0));
                        break;
                    case 36:
                    case 56:
                    case 57:
                        // Fields 36, 56 and 57 are durations tied to waypoints; 56 and 57 show the
                        // same waypointPeriod.
                        long trip_time = 0;
                        // Field 36 adds the running break only while it is shorter than
                        // breakThreshold, as field 2 does.
                        if (id == 36) {
                            trip_time = movingTime - waypointMovingTime;
                            if (currentBreak < breakThreshold) trip_time += currentBreak;
                        }
                        if (id == 56) trip_time = waypointPeriod;
                        if (id == 57) trip_time = waypointPeriod;
                        String waypoint_label = formatTime(trip_time);
                        // Narrow cells keep only the first five characters of the formatted time.
                        if (!small_field) waypoint_label = waypoint_label.substring(0, 5);
                        cell.setCentered(true);
                        cell.setValue(waypoint_label);
                        break;
                    case 38:
                        setAltitudeField(cell, srtmAltitude() - waypointAltitude);
                        break;
                    case 40:    // heart rate average since waypoint
                        // The heart rate average since the waypoint divides the beat sum gained by
                        // the elapsed period, which includes the whole running break. A zero
                        // period gives NaN, which shows a dash.
                        long period = movingTime - waypointMovingTime + currentBreak;
                        setHeartRateField(cell, (heartBeatSum - waypointHeartBeatSum) / (double) period);
                        break;
                    case 41:    // power average since waypoint
                        // The power average counts the running break only below breakThreshold,
                        // unlike fields 40 and 42.
                        period = movingTime - waypointMovingTime;
                        if (currentBreak < breakThreshold) period += currentBreak;
                        setPowerField(cell, (energySum - waypointEnergySum) / (double) period);
                        break;
                    case 42:    // cadence average since waypoint
                        period = movingTime - waypointMovingTime + currentBreak;
                        cell.setUnit("rpm");
                        cell.setValue(format("%.0f", (revolutionSum - waypointRevolutionSum) / (double) period));
                        break;
                    case 43:    // countdown
                        // Without a countdown name the case ends and the cell keeps its previous
                        // value text.
                        if (countdownName.equals("")) break;
                        long now_millis = System.currentTimeMillis();
                        // Time left in the current interval. When it runs out, a new interval
                        // starts now and CountdownTask is started.
                        long time_left = countdownStart + countdownInterval - now_millis;
                        if (time_left <= 0) {
                            countdownStart = now_millis;
                            new CountdownTask(this).start();
                            time_left = 0;
                        }
                        // Seconds left are shown rounded up: 4500 ms gives 5, and 0 ms gives 1.
                        label += format("  %2d", time_left / 1000 + 1);
                        cell.setLabel(label);
                        cell.setCentered(true);
                        cell.setValue(countdownText);
                        break;
                    case 44:        // heart rate in percent of maximum
                        // Heart rate as a percentage of maxHeartRate. For example 150 of 190 gives
                        // 78.9 and shows as 79. Zero heart rate shows a dash.
                        float percent = heartRate * 100.0f / maxHeartRate;
                        if (percent > 0) {
                            cell.setUnit("%");
                            cell.setValue(format("%3.0f ", percent));
                        }
                        else {
                            cell.setValue("---");
                        }
                        break;
                    case 45:
                        cell.setCentered(true);
                        cell.setValue(format("%.0f", compassBearing));
                        break;
                    case 46:
                        // Latency is shown only when positive; wide cells spell out the unit.
                        if (latencyMillis > 0) {
                            cell.setUnit(small_field ? "msec" : "ms");
                            cell.setValue(format("%.0f", latencyMillis));
                        }
                        else {
                            cell.setCentered(true);
                            cell.setValue("---");
                        }
                        break;
                    case 47:
                        cell.setCentered(true);
                        cell.setUnit(null);
                        if (acceleration >= 0) {
                            cell.setValue(format("%.1f", acceleration));
                        }
                        else {
                            cell.setValue("---");
                        }
                        break;
                    case 48:
                    case 49:
                        cell.setCentered(true);
                        cell.setUnit(null);
                        // Fields 48 and 49 both depend on accelerationRange being non-negative;
                        // field 49 shows the average instead.
                        if (accelerationRange >= 0) {
                            double acc = accelerationRange;
                            if (id == 49) acc = accelerationAverage;
                            cell.setValue(format("%.1f", acc));
                        }
                        else {
                            cell.setValue("---");
                        }
                        break;
                    case 50:
                        cell.setCentered(true);
                        cell.setUnit(null);
                        if (accelerationRangeY >= 0) {
                            cell.setValue(format("%.1f", accelerationRangeY));
                        }
                        else {
                            cell.setValue("---");
                        }
                        break;
                    case 51:
                        cell.setCentered(true);
                        cell.setUnit(null);
                        if (accelerationRangeZ >= 0) {
                            cell.setValue(format("%.1f", accelerationRangeZ));
                        }
                        else {
                            cell.setValue("---");
                        }
                        break;
                    case 52:
                        cell.setCentered(true);
                        cell.setUnit("");
                        // Negative sensor values in fields 47 to 53 mean no data and show a dash.
                        if (activeTime >= 0) {
                            String clock = formatShortTime(activeTime);
                            cell.setValue(clock);
                        }
                        else {
                            cell.setValue("---");
                        }
                        break;
                    case 53:
                        cell.setCentered(true);
                        cell.setUnit(null);
                        if (activeCount >= 0) {
                            String clock = format("%d", activeCount);
                            cell.setValue(clock);
                        }
                        else {
                            cell.setValue("---");
                        }
                        break;
                    case 58:
                        setAltitudeField(cell, minAltitude);
                        break;
                    case 59:
                        setAltitudeField(cell, maxAltitude);
                        break;
                    case 63:
                        // Fields 63, 68 and 71 read sensorValues slots 0 to 2, and 64, 69 and 72
                        // read temperatureValues slots 0 to 2, all with one decimal.
                        setDecimalField(cell, sensorValues[0]);
                        break;
                    case 64:
                        setDecimalField(cell, temperatureValues[0]);
                        break;
                    case 65:
                        cell.setValue(format("%d", badGpsCount));
                        break;
                    case 66:        // raw speed
                        // Raw GPS speed is converted from m/s to km/h whatever unitSystem is set.
                        double raw_speed = gpsLocation != null ? gpsLocation.getSpeed() : 0;
                        cell.setUnit("km/h");
                        cell.setValue(format("%.1f", raw_speed * 3.6));
                        break;
                    case 67:        // position
                        cell.setCentered(true);
                        // Position shows latitude and longitude separated by a semicolon, with
                        // eight decimals in wide cells and six otherwise.
                        if (gpsLocation == null)
                            cell.setValue("---");
                        else
                            if (small_field) cell.setValue(format("%12.8f;%12.8f", gpsLocation.getLatitude(), gpsLocation.getLongitude() ));
                            else             cell.setValue(format("%9.6f;%9.6f", gpsLocation.getLatitude(), gpsLocation.getLongitude() ));
                        break;
                    case 68:
                        setDecimalField(cell, sensorValues[1]);
                        break;
                    case 69:
                        setDecimalField(cell, temperatureValues[1]);
                        break;
                    case 70:
                        setDecimalField(cell, temperature);
                        break;
                    case 71:
                        setDecimalField(cell, sensorValues[2]);
                        break;
                    case 72:
                        setDecimalField(cell, temperatureValues[2]);
                        break;
                    case 73:        // tacks
                        cell.setValue(format("%d", tackCount));
                        break;
                    case 74:        // time since start
                        // Wall-clock time since startTime, including pauses.
                        long time = System.currentTimeMillis() - startTime;
                        cell.setCentered(true);
                        cell.setValue(formatShortTime(time));
                        break;
                }
                // Each cell is redrawn after its properties change.
                cell.invalidate();
                // The slot counter advances for every cell, so the next cell reads the next
                // pageFields entry.
                field++;
            }
        }
    }

    /**
     * Stops page swiping and map scrolling together; the lock icon change is posted to the UI
     * thread. Does nothing when already locked.
     */
    @Override
    public void lockPager() {
        if (!viewPager.isEnabled()) return;      // already locked
        viewPager.setEnabled(false);
        mapController.setScrollEnabled(false);

        // Posted so the icon can be changed from callers that may not be on the UI thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Drawable drawable = getDrawableCompat(R.drawable.pager_lock_grey);
                lockButton.setImageDrawable(drawable);
            }
        });
        showToast("Pager locked.");
    }

    /**
     * Unlocks the pager, moves it to its start position and redraws the adapter.
     */
    @Override
    public void showPager() {
        unlockPager();

        // With more than two visible pages the adapter has a large virtual count, and starting at
        // 50 times the page count leaves room to swipe backwards.
        int page_count = visiblePageCount();

        if (page_count > 2)
            viewPager.setCurrentItem(50 * page_count, false);
        else {
            // With two or fewer pages the count is small. Setting position 0 may not raise
            // onPageSelected, so currentPage and the layout are updated here.
            viewPager.setCurrentItem(0, false);
            currentPage = pageIndex(0);
            refreshLayout();
        }
        viewPager.setVisibility(View.VISIBLE);
        // getCount depends on visiblePageCount, so the adapter is told that the data changed.
        viewPager.getAdapter().notifyDataSetChanged();
    }

    /**
     * Like the other margin and size helpers below, this edits the LinearLayout params in place
     * and takes effect at the next layout pass; nothing here requests one. The view must sit in a
     * LinearLayout or the cast throws.
     */
    @Override
    public void setBottomMargin(View view, int margin) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view.getLayoutParams();
        params.bottomMargin = dpToPx(margin);
    }

    @Override
    void setScreenBrightness(int brightness) {
        // brightness <= 0 restores the default, 1 ... 100 sets it quadratically
        float value = 1.0f;
        if (brightness > 0) {
            // Quadratic curve with a floor of 0.05. For example 50 gives 0.30, 1 gives 0.0501, and
            // 100 gives 1.05, which is above 1 and so leaves value at 1.0.
            float level = brightness * brightness / 10000.0f + 0.05f;
            if (!(level > 1)) value = level;
        }
        else {
            // -1 is the window value for no brightness override, so the system setting applies
            // again.
            value = -1;
        }
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = value;
        getWindow().setAttributes(params);
    }

    @Override
    public void setWeight(View view, float weight) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view.getLayoutParams();
        params.weight = weight;
    }

    @Override
    public void setWidth(View view, int dpi_width) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view.getLayoutParams();
        params.width = dpToPx(dpi_width);
    }

    @Override
    public void setLeftMargin(View view, int dpi_margin) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view.getLayoutParams();
        params.leftMargin = dpToPx(dpi_margin);
    }

    @Override
    public void setMargins(View view, int l, int t, int r, int b) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view.getLayoutParams();
        params.leftMargin   = dpToPx(l);
        params.topMargin    = dpToPx(t);
        params.rightMargin  = dpToPx(r);
        params.bottomMargin = dpToPx(b);
    }

    @Override
    public void setRightMargin(View view, int dpi_margin) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view.getLayoutParams();
        params.rightMargin = dpToPx(dpi_margin);
    }

    @Override
    public void setTopMargin(View view, int dpi_margin) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view.getLayoutParams();
        params.topMargin = dpToPx(dpi_margin);
    }

    /**
     * The left button is red for EXIT and blue for anything else. Its second line shows the action
     * in buttonActions[3].
     */
    @Override
    public void setLeftButton(String top_str) {
        int button_color =  top_str.equals("EXIT") ? 0xFFA00000 : 0xFF0000A0;
        int act = buttonActions[3];
        String txt = actionNames[act];
        // Action 10 shows the current page name instead of the action name.
        String bottom_str = act == 10 ? pageNames[currentPage] : txt;
        setButtonText(leftButton, button_color, top_str, 0xFF111111, bottom_str);
    }

    /**
     * The right button is red for STOP and green otherwise, with the action in buttonActions[5] on
     * its second line.
     */
    @Override
    public void setRightButton(String top_str) {
        int button_color =  top_str.equals("STOP") ? 0xFFA00000 : 0xFF008020;
        int act = buttonActions[5];
        String txt = actionNames[act];
        String bottom_str = act == 10 ? pageNames[currentPage] : txt;
        setButtonText(rightButton, button_color, top_str, 0xFF111111, bottom_str);
    }

    /**
     * Stores the map type, passes it to the map view, then picks the track color: yellow on a dark
     * map, trackColor otherwise.
     */
    @Override
    public void setMapType(String map_type) {
        log("set_map_type: " + map_type);

        mapType = map_type;
        mapView.setMapType(map_type);
        if (mapController != null) {
            if (mapView.isDark()) mapController.setTrackColor(Color.YELLOW);
            else mapController.setTrackColor(trackColor);
        }
    }

    /**
     * Ends the loading phase: resets progress, restores the user's brightness and hides the
     * loading view. Does nothing when no loading is active.
     */
    @Override
    public void stopLoading() {
        // Clearing loadingActive also stops the delayed runnable of startLoading from showing the
        // view, if it has not run yet.
        if (!loadingActive) return;
        loadingActive = false;
        progressBar.setProgress(0);
        updateStatusBar();

        setScreenBrightness(screenBrightness);
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Enables page swiping and map scrolling again and posts the normal lock icon. Does nothing
     * when already unlocked.
     */
    @Override
    public void unlockPager() {
        if (viewPager.isEnabled()) return;      // already unlocked
        viewPager.setEnabled(true);
        mapController.setScrollEnabled(true);

        handler.post(new Runnable() {
            @Override
            public void run() {
                Drawable drawable = getDrawableCompat(R.drawable.pager_lock);
                lockButton.setImageDrawable(drawable);
            }
        });
    }

    /**
     * Sets the text of the three bottom buttons from the track state, edit mode and the configured
     * actions.
     */
    @Override
    public void updateButtons() {
        // Track tasks call this from their own threads; the views are changed on the UI thread.
        if (Looper.myLooper() != Looper.getMainLooper()) { runOnUiThread(this::updateButtons); return; }
        // Nothing is drawn while the activity is in the background.
        if (inBackground) return;

        // The left button's second line shows buttonActions[3]; its first line is EXIT, LAP while
        // the timer runs or FINISH for a paused track.
        String bottom_str = actionNames[buttonActions[3]];
        if (buttonActions[3] == 10) bottom_str = pageNames[currentPage];
        String top_str = "EXIT";
        int top_color = 0xFFA00000;
        // Edit mode replaces both lines of the left button with the layout minus label and Reset.
        if (editMode) {
            top_str = layoutLabel + " -";
            bottom_str = "Reset";
            top_color = 0xFFA00000;
        } else {
            if (trackActive) {
                if (timerRunning) {
                    top_str = "LAP";
                    top_color = 0xFF0000A0;
                }
                else {
                    top_str = "FINISH";
                    top_color = 0xFFA00000;
                }
            }
        }
        setButtonText(leftButton, top_color, top_str, 0xFF111111, bottom_str);

        // The middle button's lines come from buttonActions[1] and buttonActions[4].
        top_str = actionNames[buttonActions[1]];
        bottom_str = actionNames[buttonActions[4]];
        if (buttonActions[4] == 10) {
            bottom_str = pageNames[currentPage];
            // The page name is cut to 12 characters so setButtonText keeps the larger 0.66 size.
            if (bottom_str.length() > 12) bottom_str = bottom_str.substring(0, 12);
        }
        if (editMode) {
            top_str = yesLabel;
            bottom_str = editModeButtonLabel;
        }
        setButtonText(middleButton, 0xFF111111, top_str, 0xFF0000A0, bottom_str);

        // The right button's second line shows buttonActions[5]; its first line is START, or STOP
        // while the timer runs.
        bottom_str = actionNames[buttonActions[5]];
        if (buttonActions[5] == 10) bottom_str = pageNames[currentPage];
        top_str = "START";
        top_color = 0xFF008020;
        // Edit mode shows the layout plus label and editRightLabel on the right button.
        if (editMode) {
            top_str = layoutLabel + " +";
            bottom_str = editRightLabel;
            top_color = 0xFF008020;
        }  else {
            if (timerRunning) {
                top_str = "STOP";
                top_color = 0xFFA00000;
            }
        }
        setButtonText(rightButton, top_color, top_str, 0xFF111111, bottom_str);
    }

    // Asks "Exit ?" first; yes leaves the screen, and a recording goes on in the service.
    void exitApp() {
        // The dialog has a yes button handled by DialogConfirmListener and a no button without a
        // listener.
        DialogBuilder dialog = new DialogBuilder(this, confirmTitle);
        dialog.setMessage(confirmMessage);
        dialog.setPositiveButton(yesLabel, new DialogConfirmListener(this));
        dialog.setNegativeButton(noLabel, null);
        dialog.show();
    }

    /**
     * Runs the action bound to a bottom button; num_button indexes buttonActions, and unknown
     * action ids do nothing.
     */
    @Override
    public void runAction(int num_button) {
        // While actionBusy is set, taps are dropped.
        if (actionBusy) return;     // prevent re-entrance
        int action = buttonActions[num_button];
        switch (action) {
            case 2:
                helpViewer.open(1, -1, R.style.MainDialog);
                break;
            case 5:
                addWaypoint("Waypoint " + waypointNumber, true);
                break;
            case 0:
                if (timerRunning)  pauseTrack();
                else     resumeTrack();
                break;
            // Action 1 adds a lap while the timer runs, starts a new track when none is active,
            // and otherwise finishes a paused track through a dialog.
            case 1:
                if (timerRunning) {
                    newLap(0);
                }
                else if (!trackActive) {
                    newTrack();
                }
                else {
                    // The timer is stopped and the pending raw location taken out and cleared
                    // before the dialog opens. Both no buttons hand that location to
                    // SetLocationDialogListener.
                    timerRunning = false;
                    Location current_raw_location = pendingLocation;
                    pendingLocation = null;
                    // A track with fewer than 10 points gets a simple yes/no dialog showing its
                    // name, without the upload form.
                    if (pointCount < 10) {
                        DialogBuilder dialog = new DialogBuilder(sTracksLayout.this, finishTitle);
                        dialog.setMessage(trackName);
                        dialog.setPositiveButton(yesLabel, new FinishConfirmListener(this));
                        dialog.setNegativeButton(noLabel, new SetLocationDialogListener(this, current_raw_location));
                        dialog.show();
                    }
                    else {
                        DialogBuilder dialog = new DialogBuilder(sTracksLayout.this, finishTitle);
                        // The full form asks for track name, notes, weight and account details,
                        // and offers two upload checkboxes, both unchecked.
                        View dialog_view = dialog.setLayout(R.layout.track_finished_dialog);
                        TextView message_view = (TextView) dialog_view.findViewById(R.id.message);
                        message_view.setText(finishMessage);
                        EditText name_field = (EditText) dialog_view.findViewById(R.id.edit_meno);
                        name_field.setText(trackName);    // track name

                        TextView notes_view = (TextView) dialog_view.findViewById(R.id.edit_notes);
                        notes_view.setText(notesLabel);

                        EditText weight_field = (EditText) dialog_view.findViewById(R.id.edit_weight);
                        // Focus goes to the weight field, and the dialog opens with the keyboard
                        // shown.
                        weight_field.requestFocus();

                        EditText account_field = (EditText) dialog_view.findViewById(R.id.edit_account);
                        // The account name is the part of the user name before '@', or the whole
                        // string when there is no '@'.
                        int at_index = userName.indexOf("@");
                        if (at_index == -1) at_index = userName.length();
                        String account = userName.substring(0, at_index);
                        account_field.setText(account);
                        account_field.setSelection(account.length());
                        ImageButton edit_button = (ImageButton) dialog_view.findViewById(R.id.account_edit_button);
                        edit_button.setOnClickListener(new AccountEditListener(this, account_field));

                        EditText password_field = (EditText) dialog_view.findViewById(R.id.edit_password);
                        // The password field starts empty, with the cursor at the start.
                        password_field.setText("");
                        password_field.setSelection(0);
                        ImageButton key_button = (ImageButton) dialog_view.findViewById(R.id.password_key_button);
                        key_button.setOnClickListener(new PasswordShowListener(this, password_field));

                        CheckBox send_sTracks = dialog.getCheckBox(R.id.auto_on_sTracks);
                        send_sTracks.setText("  sTracks (" + userName + ")");
                        send_sTracks.setChecked(false);

                        CheckBox send_Strava = dialog.getCheckBox(R.id.auto_on_strava);
                        if (stravaAccountName.equals("")) {
                            send_Strava.setText("  Strava");
                        } else {
                            send_Strava.setText("  Strava  (" + stravaAccountName + ")");
                        }
                        send_Strava.setChecked(false);

                        // An upload checkbox is hidden when there is no user name or no token for
                        // that service.
                        if (userName.equals("")) send_sTracks.setVisibility(View.GONE);
                        if (stravaToken.equals("")) send_Strava.setVisibility(View.GONE);
                        dialog.setPositiveButton(yesLabel, new FinishUploadListener(this, send_sTracks, send_Strava, account_field, password_field, name_field, weight_field));
                        dialog.setNegativeButton(noLabel, new SetLocationDialogListener(this, current_raw_location));
                        dialog.showWithKeyboard();
                    }
                }
                break;
            case 3:
                quitApp();
                break;
            case 7:
                openTrackList();
                break;
            case 8:
                openSettings();
                break;
            case 9:
                exitApp();
                break;
            case 10:
                if (editMode) stopLayoutEdit(true);
                else    startLayoutEdit();
                break;
            case 11:
                if (trackActive) finishTrack();
                else    newTrack();
                break;
            case 12:
                if (loadingActive) stopLoading();
                else startLoading(loadingMessage);
                break;
            // Action 13 opens the indoor start dialog with a speed field; it is ignored while a
            // track is active.
            case 13:       // start indoor mode
                if (trackActive) break;
                String indoor_text = " " + indoorMessage;
                DialogBuilder indoor_dialog = new DialogBuilder(this, "Indoor Track");
                indoor_dialog.setMessage(indoor_text);

                addHelpButton(indoor_dialog, "indoor.html");

                LinearLayout indoor_layout = new LinearLayout(this);
                indoor_layout.setOrientation(LinearLayout.HORIZONTAL);
                // setPadding takes pixels and the one-argument setTextSize takes sp, so these
                // sizes are not scaled like dpToPx values.
                indoor_layout.setPadding(30, 30, 30, 30);
                TextView label = indoor_dialog.newTextView();
                label.setTextSize(19);
                label.setText("Speed (km/h)");
                EditText number = indoor_dialog.newEditText();
                number.setTextSize(19);
                number.setKeyListener(new DigitsKeyListener());
                // The field is prefilled with indoorSpeed at one decimal and the cursor placed at
                // its end.
                String speed_str = format("%.1f", indoorSpeed);
                number.setText(speed_str);
                number.setSelection(speed_str.length());
                indoor_layout.addView(label);
                indoor_layout.addView(number);
                // The params are read after addView, which converts the view's params to
                // LinearLayout.LayoutParams, so the cast holds.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)number.getLayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                setLeftMargin(number, 7);
                indoor_dialog.setView(indoor_layout);

                // IndoorStartListener receives the number field and reads the speed from it.
                indoor_dialog.setPositiveButton("START", new IndoorStartListener(this, number));
                indoor_dialog.setNegativeButton(noLabel, null);
                indoor_dialog.show();
                break;
            // Actions 14 and 15 move one pager position with animation; ViewPager clamps positions
            // outside its range, so nothing moves at either end.
            case 14:        // next page
                int position = viewPager.getCurrentItem();
                int dest = position + 1;
                viewPager.setCurrentItem(dest, true);
                break;
            case 15:        // previous page
                position = viewPager.getCurrentItem();
                dest = position - 1;
                viewPager.setCurrentItem(dest, true);
                break;
        }
    }

    /**
     * The central refresh: it fills only the current page, plus charts or map controls for the
     * special pages.
     */
    @Override
    public void refreshLayout() {           // update all fields of the current page
        // It may be called from tracking threads, so the call is re-posted to the UI thread.
        if (Looper.myLooper() != Looper.getMainLooper()) { runOnUiThread(this::refreshLayout); return; }
        // Nothing is drawn in the background or before layoutReady is set.
        if (inBackground) return;
        if (!layoutReady) return;
        // These references are cleared and then set again only by the current page's case, so
        // applyZoom and updateCompass act on the visible page alone.
        chartView = null;
        chartScrollView = null;
        compassView = null;

        // Buttons are updated first, on every page.
        updateButtons();

        // Only page 3 keeps the map view active.
        if (mapView != null) mapView.setActive(currentPage == 3);
        // The status bar is not updated while a map gesture is running.
        if (!gestureActive) updateStatusBar();
        switch (currentPage) {
            case 0: fillPage(0); break;
            case 1: fillPage(1); break;
            case 2: fillPage(2); break;
            case 3:         // map page
                fillPage(3);
                // Map button icons are tinted grey, or black on a dark map. go_to gets its alpha
                // multiplied by 2.5.
                int r = 80, g = 80, b = 80;
                if (mapView.isDark()) {
                    r = 0; g = 0; b = 0;
                }
                goToButton.setImageBitmap(tintBitmap(R.drawable.go_to, r, g, b, 2.5f));
                nextButton.setImageBitmap(tintBitmap(R.drawable.next, r, g, b, 1));
                // The auto-center icon is red while auto center is on.
                if (mapView.isAutoCenter()) {
                    centerButton.setImageBitmap(tintBitmap(R.drawable.auto_center, 230, 0, 0, 1));
                }
                else {
                    centerButton.setImageBitmap(tintBitmap(R.drawable.auto_center, r, g, b, 1));
                }
                mapHomeButton.setImageBitmap(tintBitmap(R.drawable.home, r, g, b, 1));
                // While the pager is locked the lock button shows the grey locked icon untinted.
                if (viewPager.isEnabled())
                    lockButton.setImageBitmap(tintBitmap(R.drawable.pager_lock, r, g, b, 1));
                else {
                    Drawable drawable = getDrawableCompat(R.drawable.pager_lock_grey);
                    lockButton.setImageDrawable(drawable);
                }
                switch (sensorMode) {
                    case 0:
                        compassButton.setImageBitmap(tintBitmap(R.drawable.ab_app_compass, r, g, b, 1));
                        break;
                    case 1:
                        compassButton.setImageBitmap(tintBitmap(R.drawable.compass_gold, r, g, b, 1));
                        break;
                    case 2:
                        compassButton.setImageBitmap(tintBitmap(R.drawable.rotation_lock_locked_grey, r, g, b, 1));
                        break;
                }
                // The map heading follows compassAngle only in sensor mode 1 with the pager
                // enabled; otherwise it is reset to 0.
                if (viewPager.isEnabled() && sensorMode == 1) mapView.setHeading((float)compassAngle);
                else                            mapView.setHeading(0);
                break;
            // The satellite page draws two charts: system id 1 labelled GPS, and one using
            // satelliteFilter as system id, where 0 means all satellites.
            case 4: {
                fillPage(4);           // satellites
                updateBarChart(gpsBarChart, gpsTitle, gpsCount, "GPS", 1);
                String label = "";
                switch (satelliteFilter) {
                    case 0: label = "ALL"; break;
                    case 1: label = "GPS"; break;
                    case 2: label = "SBAS"; break;
                    case 3: label = "\u0413\u041b\u041e\u041d\u0410\u0421\u0421"; break;      // ГЛОНАСС
                    case 4: label = "QZSS"; break;
                    case 5: label = "Beidou"; break;
                    case 6: label = "Galileo"; break;
                }
                updateBarChart(filterBarChart, filterTitle, filterCount, label, satelliteFilter);
                break;
            }
            // The altitude page shows profile series 0 to 2 one at a time, or all of them when
            // altitudeProfile is -1, and names the choice in its title.
            case 5:
                chartView = altitudePage.findViewById(R.id.Chart_LineHist);
                chartTitle = altitudePage.findViewById(R.id.chart_writings);
                String header_text = altitudeTitle;
                if (altitudeProfile == -1) header_text += "  (all)";
                else if (altitudeProfile == 0) header_text += "  (gps)";
                else if (altitudeProfile == 1) header_text += "  (srtm3)";
                else if (altitudeProfile == 2) header_text += "  (baro)";

                chartTitle.setText(header_text);
                chartView.setSeriesVisible(0, altitudeProfile == 0 || altitudeProfile == -1);    // set gps, srtm, barometer profile visibility
                chartView.setSeriesVisible(1, altitudeProfile == 1 || altitudeProfile == -1);
                chartView.setSeriesVisible(2, altitudeProfile == 2 || altitudeProfile == -1);
                chartView.invalidate();
                chartScrollView = altitudePage.findViewById(R.id.scroll_view);
                fillPage(5);
                break;
            case 6:
                chartView = pulsePage.findViewById(R.id.Chart_LineHist);
                chartTitle = pulsePage.findViewById(R.id.chart_writings);
                chartView.invalidate();
                chartScrollView = pulsePage.findViewById(R.id.scroll_view);
                fillPage(6);
                break;
            case 7:
                chartView = powerPage.findViewById(R.id.Chart_LineHist);
                chartTitle = powerPage.findViewById(R.id.chart_writings);
                chartView.invalidate();
                chartScrollView = powerPage.findViewById(R.id.scroll_view);
                fillPage(7);
                break;
            case 8:
                chartView = speedPage.findViewById(R.id.Chart_LineHist);
                chartTitle = speedPage.findViewById(R.id.chart_writings);
                chartView.invalidate();
                chartScrollView = speedPage.findViewById(R.id.scroll_view);
                fillPage(8);
                break;
        }
    }

    /**
     * Uses Context.getDrawable on API 21 and newer, and the Resources method on older versions.
     */
    @Override
    public Drawable getDrawableCompat(int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return getDrawable(id);
        }
        else {
            return getResources().getDrawable(id);
        }
    }

    /**
     * Serves the same page views at many positions: one view per page, reused wherever pageIndex
     * maps a position to it.
     */
    private class PageAdapter extends PagerAdapter {

        /**
         * The array passed in by initPager, pageViews.
         */
        View[] pages;
        PageAdapter(View[] pages) {
            this.pages = pages;
        }

        @Override
        public int getCount() {
            // Two or fewer visible pages give a plain count; more pages give pageViews.length *
            // 100 positions for wrapping around.
            if (visiblePageCount() <= 2) return visiblePageCount();
            else          return pageViews.length * 100;
        }

        /**
         * The title reports the virtual position, not the page number.
         */
        @Override
        public CharSequence getPageTitle(int position) {
                return "Page " + position;
            }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            MyViewPager pager = (MyViewPager)container;
            // The same view can be requested for a new position while still attached at an old
            // one, so it is detached first.
            int page_index = pageIndex(position);
            View view = pages[page_index];
            if (view.getParent() == pager) pager.removeView(view);
            pager.addView(view, 0);
            // The tag records which position the view currently stands for; destroyItem checks it.
            view.setTag(position);
            return view;
        }

        // A shared view is removed only while it still stands at this position.
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The tag test stops a position that is being destroyed from removing a view already
            // shown again at a newer position.
            View view = (View) object;
            if (Integer.valueOf(position).equals(view.getTag())) container.removeView(view);
        }
        /**
         * instantiateItem returns the view itself, so the key and the view are the same object.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Handles touch gestures on the map: pinch zoom and rotation, flings, and taps that pick SRTM3
     * tiles or update the map.
     */
    class MapGestureListener extends com.cyratia.stracks.MapGestureListener
    {
        MapGestureListener() { super(sTracksLayout.this); }

        /**
         * Start values captured in onGestureStart; moves and zoom end are measured against them.
         */
        double startAngle;
        double lastAngle;
        double startRotation;
        double startSpan;
        /**
         * -1 marks that no pinch is running; onGestureStart sets it and onZoomEnd clears it.
         */
        int startZoom = -1;
        float scale = 1;

        @Override
        public int getPageCount() {
            return viewPager.pageCount;
        }
        @Override
        public int getCurrentPage() {
            return viewPager.getCurrentItem();
        }
        /**
         * The fling is handed to DelayedPostTask with its two directions.
         */
        @Override
        public void onFling(int xdir, int ydir) {
            new DelayedPostTask(this, xdir, ydir).start();
        }
        /**
         * Ends a pinch by turning the visual scale into a whole zoom level and clearing
         * gestureActive.
         */
        @Override
        public boolean onZoomEnd(int zoom) {
            gestureActive = false;
            // startZoom holds the zoom level captured at gesture start. A pinch scale becomes zoom
            // levels through log2. For example, start 12 with scale 1.5 gives 12 + 0.585 + 0.6 =
            // 13.185, so zoom 13. Scale 0.8 gives 12 - 0.322 + 0.4 = 12.078, so zoom 12.
            double scaledZoom = startZoom + Math.log(scale) / Math.log(2);
            // The bias differs by direction: 0.6 when zooming in and 0.4 when zooming out, before
            // the value is truncated.
            scaledZoom += scale > 1 ? 0.6 : 0.4;
            int zoomLevel = (int)scaledZoom;
            mapView.setZoom(zoomLevel);
            // Marks the gesture as finished for the next onGestureStart.
            startZoom = -1;
            return true;
        }
        @Override
        public void onPress(int x, int y) {
        }
        /**
         * Locks the pager before recording the start state, so a two-finger gesture cannot also
         * flip pages.
         */
        @Override
        public void onGestureStart(double angle, double span) {
            lockPager();
            startAngle = angle;
            lastAngle = angle;
            startSpan = span;
            // Zoom and rotation at gesture start are the base for the relative changes in
            // onGestureMove.
            startZoom = mapView.getZoom();
            startRotation = mapView.getRotation();
            // While gestureActive is set, refreshLayout skips the status bar.
            gestureActive = true;
        }
        @Override
        public void onGestureMove(double angle, double span) {
            // Rotation follows the change of finger angle since the start, converted to degrees
            // and added to the start rotation.
            double totalRotation = Math.toDegrees(startAngle - angle);
            // Scale is the span relative to the start span. For example a span going from 200 to
            // 300 gives 1.5.
            scale = (float)(span / startSpan);
            mapView.setScale(scale);
            lastAngle = angle;
            double rotation = startRotation + totalRotation;
            mapView.setRotation((float)rotation);
        }
        @Override
        public void onFocusChanged(boolean has_focus) {

        }

        /**
         * In SRTM mode a tap toggles the tile under the finger, deleting it when present and
         * downloading it otherwise. Outside that mode it posts a MapUpdater.
         */
        @Override
        public void onTap(int x, int y) {
            if (srtmMode) {       // SRTM3 mode
                // The tapped screen point is converted to a geographic location.
                Location l = mapView.getLocationAt(x, y);
                double lat = l.getLatitude();
                double lon = l.getLongitude();
                // tile name from the integer degrees of the tapped point
                int lat_deg = (int)lat;
                // Negative coordinates are moved one degree down after truncation toward zero, so
                // -33.4 becomes -34, the tile south of it.
                if (lat < 0) lat_deg--;
                int lon_deg = (int)lon;
                if (lon < 0) lon_deg--;
                String tileName;
                // Tile names take hemisphere letters and absolute degrees. For example latitude
                // 47.6 with longitude -122.3 gives lat_deg 47 and lon_deg -123, so N47W123.
                if (lat_deg >= 0) {
                    if (lon_deg >= 0) tileName = format("N%02dE%03d", lat_deg, lon_deg);
                    else tileName = format("N%02dW%03d", lat_deg, -lon_deg);
                }
                else if (lon_deg >= 0) tileName = format("S%02dE%03d", -lat_deg, lon_deg);
                else tileName = format("S%02dW%03d", -lat_deg, -lon_deg);
                // The tile file is the name plus .hgt.zip in srtmDirectory.
                File f = new File(srtmDirectory, tileName + ".hgt.zip");
                // The tapped tile is stored and the map redrawn before the file work starts.
                srtmTile = tileName;

                mapController.update();
                mapView.postInvalidate();

                LocationCorrector downloader = new SrtmDownloader(sTracksLayout.this, srtmDirectory, currentLocation, srtmServer);
                // An existing tile is deleted; the result of delete is not checked.
                if (f.exists()) {
                    showToast("Delete " + f.getName());
                    f.delete();
                }
                else {
                    showToast("Download " + f.getName());
                    // A failed download shows a message and returns before SrtmUpdateTask is
                    // started.
                    if (!downloader.download(f, downloadProgress)) {
                        showMessage(f.getName(), "Download failed.", 0);
                        return;
                    }
                }
                // Runs after both a delete and a successful download.
                new SrtmUpdateTask(sTracksLayout.this).start();
                return;
            }
            // A normal tap posts a map update to the handler.
            handler.post(new MapUpdater(this));
        }
    }

    /** Animates the map to the last known position while the loading indicator shows. */
    static class LayoutTask {
        /**
         * The owning activity, set once by the constructor.
         */
        final sTracksLayout owner;

        LayoutTask(sTracksLayout owner) { this.owner = owner; }
    }
}
