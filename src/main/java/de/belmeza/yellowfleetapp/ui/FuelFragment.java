/*
 * Hosts the fuel screen as two swipeable tabs under the fuel data title: recording, backed by
 * FuelDataFragment, and history, backed by the fuel module's history fragment.
 */
package de.belmeza.yellowfleetapp.ui;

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
import de.belmeza.yellowfleetapp.views.SlidingTabLayout;
import de.belmeza.yellowfleetapp.views.ViewPagerAdapter;

public class FuelFragment extends Fragment{

    private static final String TAG = "FuelFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tabs, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.get().d(TAG,"onViewCreated()");

        BaseActivity activity = (BaseActivity)requireActivity();

        // Sets the title and, when an action bar exists, drops its elevation so no shadow sits
        // above the tabs.
        activity.setTitle(R.string.fuel_data);
        if( activity.getSupportActionBar() != null)
            activity.getSupportActionBar().setElevation(0);

        ViewPager vpPager = view.findViewById(R.id.pager);
        // Pages are given as fragment classes, and the adapter uses the parent fragment manager.
        vpPager.setAdapter(new ViewPagerAdapter.Builder(getParentFragmentManager())
                .addPage(R.string.recording, FuelDataFragment.class)
                .addPage(R.string.history, HistoryFragmentBase.findOf(HISTORY_MODULE.FUEL))
                .build());

        SlidingTabLayout tabs = view.findViewById(R.id.tabs);
        // Tabs share the width evenly and follow the pager's current page.
        tabs.setDistributeEvenly(true);
        tabs.setViewPager(vpPager);
    }


}
