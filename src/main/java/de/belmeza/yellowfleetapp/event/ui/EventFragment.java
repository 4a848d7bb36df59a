/*
 * Shows the events screen as two swipeable tabs. The view is inflated from the tab layout and the
 * host activity's title is set. A pager gets an adapter with an events list page and an event
 * history page, and a sliding tab strip is bound to that pager.
 */
package de.belmeza.yellowfleetapp.event.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.history.HISTORY_MODULE;
import de.belmeza.yellowfleetapp.history.ui.HistoryFragmentBase;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.ui.BaseActivity;
import de.belmeza.yellowfleetapp.views.SlidingTabLayout;
import de.belmeza.yellowfleetapp.views.ViewPagerAdapter;

import java.util.Objects;

public class EventFragment extends Fragment {
    private static final String TAG = "EventUI_Base";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passes false for attachToRoot, since a fragment returns its view unattached.
        return inflater.inflate(R.layout.fragment_tabs, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Logger.get().d(TAG, "onViewCreated()");

        ((BaseActivity)requireActivity()).setTitle(R.string.events);

        // Pager adapter setup

        ViewPagerAdapter adapter  = new ViewPagerAdapter.Builder(getParentFragmentManager())
                .addPage(R.string.events, EventListFragment.class)
                .addPage(R.string.history, HistoryFragmentBase.findOf(HISTORY_MODULE.EVENT), Objects.requireNonNull(HistoryFragmentBase.argumentsOf(HISTORY_MODULE.EVENT, "events")))
                .build();

        // View finding and setting up view pager & tabs
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.pager);
        // The host activity must be a BaseActivity, or the title cast throws. The history page's
        // arguments pass through Objects.requireNonNull, so a null result from argumentsOf fails
        // with a NullPointerException.
        viewPager.setAdapter(adapter);

        SlidingTabLayout tabs = (SlidingTabLayout) view.findViewById(R.id.tabs);
        tabs.setDistributeEvenly(true);
        // Bound after the adapter is set and even distribution is enabled, so the strip links to a
        // pager that already has its pages.
        tabs.setViewPager(viewPager);
    }
}
