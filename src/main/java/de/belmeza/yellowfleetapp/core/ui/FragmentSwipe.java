package de.belmeza.yellowfleetapp.core.ui;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.ui.HomeFragment;

/**
 * Basisklasse für alle Fragmente, die einen Swipe der "parent ViewPager" ermöglichen.
 */
@SuppressWarnings("WeakerAccess")
public class FragmentSwipe extends Fragment {

  /** Log tag */
  @NonNull
  private static final String TAG = "FragmentSwipe";

  /**
   * Swipe zur gewünschten Fragment-Seite (ViewPager)
   *
   * @param item gewünschte Seite
   *
   * @return <code>true</code> wenn Swipe erfolgreich
   */
  protected boolean swipeTo(int item) {
    Logger.get().d(TAG, "swipeTo(" + item + ")");
    Fragment parentFragment = getParentFragment();
    // A swipe only happens when this fragment's direct parent is a HomeFragment. With any other
    // parent, nothing moves.
    if (!(parentFragment instanceof HomeFragment))
      return false;
    ViewPager viewPager = ((HomeFragment) parentFragment).getViewPager();
    PagerAdapter pagerAdapter = viewPager == null ? null : viewPager.getAdapter();

    // True means the page really changed. False is returned when there is no pager or adapter,
    // when the target is already shown, or when it is outside 0..count-1.
    if (viewPager == null || pagerAdapter == null || viewPager.getCurrentItem() == item || item < 0 || item >= pagerAdapter.getCount())
      return false;

    viewPager.setCurrentItem(item);
    return true;
  }
}
