/*
 * Checks that MyViewPager's pageCount follows its adapter's count, also after a data change, and
 * that a disabled pager does not intercept touches. The anonymous PagerAdapter reads the field
 * visible, so changing that field and calling notifyDataSetChanged changes the count the pager
 * sees.
 */
package com.cyratia.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The pager with an adapter like sTracksLayout's PageAdapter (that package is still excluded). */
@RunWith(RobolectricTestRunner.class)
public class MyViewPagerTest {
    /**
     * Read by the adapter's getCount: up to 2 it is the count itself; above 2 the count becomes 9
     * * 100 = 900.
     */
    int visible = 2;

    @Test
    public void pageCountFollowsTheWrapAroundAdapter() {
        MyViewPager pager = new MyViewPager(RuntimeEnvironment.getApplication());
        PagerAdapter adapter = new PagerAdapter() {
            @Override
            public int getCount() { return visible <= 2 ? visible : 9 * 100; }
            @Override
            public boolean isViewFromObject(View view, Object object) { return view == object; }
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = new View(container.getContext());
                container.addView(view);
                return view;
            }
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View)object);
            }
        };
        pager.setAdapter(adapter);
        assertEquals(2, pager.pageCount);
        visible = 5;
        adapter.notifyDataSetChanged();     // as showPager does
        // With visible = 5, which is above 2, the refreshed count is 900, and pageCount follows
        // it.
        assertEquals(900, pager.pageCount);
        pager.setEnabled(false);            // locked pager: no swipes
        // When disabled, the pager returns false from onInterceptTouchEvent even for ACTION_DOWN,
        // so it does not claim the gesture.
        assertFalse(pager.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
    }
}
