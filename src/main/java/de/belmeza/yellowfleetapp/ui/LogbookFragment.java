/*
 * Builds the logbook screen with two swipeable tabs, the entries list and the logbook history,
 * under the logbook title, and on first creation shows an information dialog that can only be
 * dismissed with OK.
 */
package de.belmeza.yellowfleetapp.ui;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.history.HISTORY_MODULE;
import de.belmeza.yellowfleetapp.history.ui.HistoryFragmentBase;
import de.belmeza.yellowfleetapp.views.SlidingTabLayout;
import de.belmeza.yellowfleetapp.views.ViewPagerAdapter;

public class LogbookFragment extends Fragment {

    public LogbookFragment() {
        super(R.layout.fragment_tabs);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((BaseActivity)requireActivity()).setTitle(R.string.logbook);

        // Add the pages to the adapter
        final ViewPagerAdapter adapter = new ViewPagerAdapter.Builder(getParentFragmentManager())
                                                             .addPage(R.string.entries, LogbookEntriesFragment.class)
                                                             .addPage(R.string.history, HistoryFragmentBase.findOf(HISTORY_MODULE.LOGBOOK))
                                                             .build();

        // Set up the ViewPager with the adapter
        final ViewPager pager = view.findViewById(R.id.pager);
        // The adapter has to be set before the tabs are linked to the pager.
        pager.setAdapter(adapter);

        // Connect the tabs to the ViewPager after its adapter is set
        SlidingTabLayout tabs = view.findViewById(R.id.tabs);
        // Tabs share the available width equally.
        tabs.setDistributeEvenly(true);
        tabs.setViewPager(pager);

        // Only on a fresh creation, so the information dialog does not reappear after the fragment
        // is recreated.
        if (savedInstanceState == null) {
            // Show dialog for entries when initial call
            BaseDialogInline.advance(this,
                                     1,
                                     new BaseDialog.Builder(this).setMessage(R.string.logbook_information)
                                                                 .setPositiveButton(android.R.string.ok)
                                                                 .setCancelable(false),
                                     (f, r)->{})
                            .showForResult(this, 1);
        }
    }
}
