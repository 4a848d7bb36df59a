/*
 * Builds the worktime screen as a tabbed pager. The layout is inflated first, and once the view
 * exists the host activity gets its title and a flat action bar. A ViewPager is then filled with a
 * bookings page and, unless configuration hides it, a worktime history page. The SlidingTabLayout
 * is bound to the pager only after the adapter has been set.
 */
package de.belmeza.yellowfleetapp.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.history.HISTORY_MODULE;
import de.belmeza.yellowfleetapp.history.ui.HistoryFragmentBase;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.views.SlidingTabLayout;
import de.belmeza.yellowfleetapp.views.ViewPagerAdapter;

import java.util.Objects;

public class WorktimeFragment extends Fragment {
    private static final String TAG = "WorktimeF";

    // --------------------------------------------------------------------
    // Lifecycle
    // --------------------------------------------------------------------

    @Override
    public View onCreateView(final LayoutInflater aInflater, final ViewGroup aContainer, final Bundle aState) {
        // attachToRoot is false because the fragment manager attaches the returned view to
        // aContainer itself.
        return aInflater.inflate(R.layout.fragment_tabs, aContainer, false);
    }

    @Override
    public void onViewCreated(final View aView, final Bundle aState) {
        super.onViewCreated(aView, aState);

        Logger.get().d(TAG, "onCreate()");

        // requireActivity throws if the fragment is detached, and the cast fails with
        // ClassCastException unless the host is a BaseActivity.
        BaseActivity lActivity = (BaseActivity)requireActivity();
        lActivity.setTitle(R.string.worktime);

        // Throws NullPointerException if the host activity has no support action bar.
        Objects.requireNonNull(lActivity.getSupportActionBar()).setElevation(0);

        ViewPagerAdapter.Builder lBuilder = new ViewPagerAdapter.Builder(getParentFragmentManager())
                .addPage(R.string.entries, WorktimeBookingFragment.class);

        // The pager therefore holds one page or two; the bookings page is always first.
        if (!ConfigurationManager.Worktime.getHideHistory())
            lBuilder.addPage(R.string.history, HistoryFragmentBase.findOf(HISTORY_MODULE.WORKTIME));

        // Pager and tabs are looked up in the activity's view hierarchy rather than in aView, so
        // both ids must be reachable from the activity.
        ViewPager lViewPager = lActivity.findViewById(R.id.pager);
        lViewPager.setAdapter(lBuilder.build());

        SlidingTabLayout lTabs = lActivity.findViewById(R.id.tabs);
        lTabs.setDistributeEvenly(true);
        lTabs.setViewPager(lViewPager);
    }
}
