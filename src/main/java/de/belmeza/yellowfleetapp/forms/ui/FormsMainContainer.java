/*
 * A fragment that shows three tabs over a ViewPager: selection with FormsDraftFragment, saved with
 * FormsSavedFragment, and the history fragment for custom dialogs, joined by a SlidingTabLayout.
 * It also sets the activity title and restores the page index from saved state.
 */
package de.belmeza.yellowfleetapp.forms.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.utils.DocumentScannerUtils;
import de.belmeza.yellowfleetapp.history.HISTORY_MODULE;
import de.belmeza.yellowfleetapp.history.ui.HistoryFragmentBase;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.ui.BaseActivity;
import de.belmeza.yellowfleetapp.views.SlidingTabLayout;
import de.belmeza.yellowfleetapp.views.ViewPagerAdapter;

public class FormsMainContainer extends Fragment
{
    /**
     * Index of the page shown when the view is built; 0 is the selection tab.
     */
    private int mSelectedPage = 0;

    private static final String TAG = "YFForm-FormsMainContainer";
    private static final String SAVE_SELECTED_PAGE = "save_selected_page";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_tabs, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Logger.get().d(TAG, "onViewCreated()");

        // Called for its effect only; the returned instance is discarded.
        DocumentScannerUtils.instance();

        super.onViewCreated(view, savedInstanceState);

        final BaseActivity baseActivity = (BaseActivity) requireActivity();
        if(savedInstanceState != null)
            mSelectedPage = savedInstanceState.getInt(SAVE_SELECTED_PAGE);
        else
            mSelectedPage = 0;

        baseActivity.setTitle(R.string.forms);
        if(baseActivity.getSupportActionBar() != null)
            baseActivity.getSupportActionBar().setElevation(0);

        final ViewPager viewPager = view.findViewById(R.id.pager);
        // Pages are added in order, so indexes 0, 1 and 2 match selection, saved and history.
        viewPager.setAdapter(new ViewPagerAdapter.Builder(getParentFragmentManager())
                .addPage(R.string.selection, FormsDraftFragment.class)
                .addPage(R.string.saved, FormsSavedFragment.class)
                .addPage(R.string.history, HistoryFragmentBase.findOf(HISTORY_MODULE.CUSTOM_DIALOGS))
                .build());

        final SlidingTabLayout tabs = (SlidingTabLayout) view.findViewById(R.id.tabs);
        // Evenly distributed tabs share the strip width equally.
        tabs.setDistributeEvenly(true);
        tabs.setViewPager(viewPager);

        // The page is selected after the tabs are attached, so the tab strip marks the restored
        // page as well.
        viewPager.setCurrentItem(mSelectedPage);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putInt(SAVE_SELECTED_PAGE, mSelectedPage);
    }
}
