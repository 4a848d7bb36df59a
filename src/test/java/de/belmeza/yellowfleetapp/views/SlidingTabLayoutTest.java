/*
 * Builds a three-page ViewPager and attaches a SlidingTabLayout to it, then checks the tab strip
 * from both sides. Taps on tabs move the pager, and moves of the pager move the selected tab.
 */
package de.belmeza.yellowfleetapp.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The tab row of the module screens (fuel, logbook, worktime ...): one tab per page, a tap shows
 * its page, and the tab of the shown page is the selected one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SlidingTabLayoutTest {

    private static final String[] TITLES = {"Entries", "History", "Map"};

    /**
     * Makes a pager whose adapter uses each page's TextView itself as the page key.
     * instantiateItem adds and returns the view, isViewFromObject compares by identity, and
     * destroyItem removes the view again.
     */
    private static ViewPager pagerWithPages(Activity activity) {
        ViewPager pager = new ViewPager(activity);
        pager.setAdapter(new PagerAdapter() {
            @Override public int getCount() { return TITLES.length; }
            @Override public boolean isViewFromObject(@NonNull View view, @NonNull Object object) { return view == object; }
            @NonNull @Override public Object instantiateItem(@NonNull ViewGroup container, int position) {
                TextView page = new TextView(container.getContext());
                container.addView(page);
                return page;
            }
            @Override public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
            // These titles become the tab texts checked below.
            @Override public CharSequence getPageTitle(int position) { return TITLES[position]; }
        });
        return pager;
    }

    @Test
    public void tabsFollowThePagesOfThePager() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewPager pager = pagerWithPages(activity);
        SlidingTabLayout tabs = new SlidingTabLayout(activity);
        tabs.setDistributeEvenly(true);
        // Even distribution is switched on before the pager is attached, and the tabs checked
        // below are those present once setViewPager returns.
        tabs.setViewPager(pager);

        // The layout's first child is taken as the strip that holds one TextView per tab.
        LinearLayout strip = (LinearLayout) tabs.getChildAt(0);
        assertEquals(TITLES.length, strip.getChildCount());
        for (int i = 0; i < TITLES.length; i++) {
            assertEquals(TITLES[i], ((TextView) strip.getChildAt(i)).getText().toString());
            // evenly distributed: every tab takes the same share of the row
            assertEquals(1f, ((LinearLayout.LayoutParams) strip.getChildAt(i).getLayoutParams()).weight, 0f);
        }
        // No page has changed yet, so the pager stands at page 0 and the first tab starts
        // selected.
        assertTrue(strip.getChildAt(0).isSelected());

        // a tap on a tab shows its page and selects it
        strip.getChildAt(2).performClick();
        // The tap sets the pager's current item to the tab's index.
        assertEquals(2, pager.getCurrentItem());
        assertTrue(strip.getChildAt(2).isSelected());
        assertFalse(strip.getChildAt(0).isSelected());

        // paging moves the selection along
        pager.setCurrentItem(1);
        // A page change made on the pager alone moves the selection, turning tab 1 on and tab 2
        // off.
        assertTrue(strip.getChildAt(1).isSelected());
        assertFalse(strip.getChildAt(2).isSelected());
    }
}
