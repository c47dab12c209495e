/*
 * One DataSetObserver keeps pageCount current. setAdapter moves it from the old adapter to the new
 * one and runs it once, so the count is right before any change is reported. Size changes pass to
 * a single listener after ViewPager has handled them. While disabled, both touch hooks return
 * false without consulting ViewPager.
 */
package com.cyratia.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * The main screen's pager. It stops swiping while disabled, reports size changes, and keeps
 * pageCount equal to the adapter's count, which grows when the pages wrap around.
 */
public class MyViewPager extends ViewPager {

    public interface OnSizeChangedListener {
        void onSizeChanged(int w, int h, int oldW, int oldH);
    }

    /**
     * Public and writable, and 0 while no adapter is set.
     */
    public int pageCount;
    private OnSizeChangedListener sizeListener;
    private final DataSetObserver countObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            pageCount = getAdapter() != null ? getAdapter().getCount() : 0;
        }
    };

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // Unregistering first stops the replaced adapter from changing pageCount later.
        if (getAdapter() != null) getAdapter().unregisterDataSetObserver(countObserver);
        super.setAdapter(adapter);
        if (adapter != null) adapter.registerDataSetObserver(countObserver);
        // Run directly because registering does not fire the observer; with a null adapter this
        // resets the count to 0.
        countObserver.onChanged();
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        // Holds one listener: a later call replaces it, and null stops the reports.
        sizeListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        // super runs first, so ViewPager has taken the new size before the listener hears of it.
        super.onSizeChanged(w, h, oldW, oldH);
        if (sizeListener != null) sizeListener.onSizeChanged(w, h, oldW, oldH);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The && short-circuits, so a disabled pager never passes the event on, and no intercept
        // or drag starts.
        return isEnabled() && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return isEnabled() && super.onTouchEvent(event);
    }
}
