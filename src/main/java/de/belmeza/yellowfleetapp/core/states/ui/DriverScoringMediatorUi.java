/*
 * Hosts a tabbed driver scoring screen: a ViewPager2 with one page per Range and a TabLayout
 * titled from each range's string resource, where each page is a ranking or evaluation
 * sub-fragment depending on the Source. DriverScoringSurface builds it with a source and a launch
 * range. The source survives recreation through the saved-state bundle, while the launch range
 * only picks the first page of a fresh view. Range ordinals serve as page positions and as the
 * integers stored in intents and bundles, so enum order ties these together.
 */
package de.belmeza.yellowfleetapp.core.states.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import de.belmeza.app.libyfapl.Flow;
import de.belmeza.lib.apicache.CacheTTL;
import de.belmeza.yellowfleetapp.activities.R;

import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class DriverScoringMediatorUi extends Fragment {

  static final String TAG = "DriverRankingBase-MediatorUI";
  /**
   * Concatenating a Class uses its toString form, so the key is "class " followed by the full
   * class name and ".range".
   */
  static final String PARAM_RANGE = DriverScoringMediatorUi.class + ".range";

  private DriverScoringSurface.Source mSrc = DriverScoringSurface.Source.RANKING;
  private Range mRangeOnLaunch = Range.CURRENT_DAY;
  private TabLayoutMediator mMediator = null;

  /**
   * Zero or negative scores show a placeholder; otherwise one decimal in the default locale, e.g.
   * 7.46 gives "7.5 / 10", or "7,5 / 10" under a German locale.
   */
  static String formatScore(double score) {
    return score <= 0 ? "-- / 10" : String.format(Locale.getDefault(), "%.1f / 10", score);
  }

  /**
   * Returns the child fragment of type clazz whose compareTo(match) is 0, or null. Only the first
   * DriverScoringMediatorUi among the activity's fragments is searched because of the break. A
   * dialog without an owner activity throws, and the owner must be an AppCompatActivity for the
   * cast.
   */
  static <F extends Fragment, C> F findMe(@NonNull Class<F> clazz, @NonNull Dialog from, @NonNull C match) {
    for (var one : ((AppCompatActivity) Objects.requireNonNull(from.getOwnerActivity())).getSupportFragmentManager().getFragments()) {
      if (!(one instanceof DriverScoringMediatorUi)) continue;
      for (var sub : ((DriverScoringMediatorUi) one).getChildFragmentManager().getFragments()) {
        if (clazz.isInstance(sub) && sub instanceof Comparable) {
          if (((Comparable) sub).compareTo(match) == 0)
            return clazz.cast(sub);
        }
      }
      break;
    }
    return null;
  }

  /**
   * Each range pairs a tab title resource, the range name sent to the API and its cache usage;
   * declaration order fixes the tab order and the stored ordinals.
   */
  public enum Range {

    CURRENT_DAY(R.string.state_info_current_day, "current_day", new CacheTTL.InPlaceCacheUsage(15, 1, TimeUnit.MINUTES, TimeUnit.DAYS)),

    LAST_7(R.string.state_info_last_7, "last_7", new CacheTTL.InPlaceCacheUsage(30, 1, TimeUnit.MINUTES, TimeUnit.DAYS)),
    PRE_LAST_7(R.string.state_info_pre_last_7, "pre_last_7", new CacheTTL.InPlaceCacheUsage(1, 1, TimeUnit.HOURS, TimeUnit.DAYS)),

    CURRENT_WEEK(R.string.state_info_current_week, "current_week", new CacheTTL.InPlaceCacheUsage(10, 1, TimeUnit.MINUTES, TimeUnit.DAYS)),
    LAST_WEEK(R.string.state_info_last_week, "last_week", new CacheTTL.InPlaceCacheUsage(1, 1, TimeUnit.HOURS, TimeUnit.DAYS)),
    PRE_LAST_WEEK(R.string.state_info_pre_last_week, "pre_last_week", new CacheTTL.InPlaceCacheUsage(1, 1, TimeUnit.HOURS, TimeUnit.DAYS)),

    CURRENT_MONTH(R.string.state_info_current_month, "current_month", new CacheTTL.InPlaceCacheUsage(2, 2, TimeUnit.HOURS, TimeUnit.DAYS)),
    PREV_MONTH(R.string.state_info_last_month, "previous_month", new CacheTTL.InPlaceCacheUsage(4, 7, TimeUnit.HOURS, TimeUnit.DAYS));

    private final int mName;
    private final String mApiRange;
    private final CacheTTL.CacheUsage mApiCaching;

    Range(int name, String apiRange, CacheTTL.CacheUsage apiCaching) {
      mName = name;
      mApiRange = apiRange;
      mApiCaching = apiCaching;
    }

    int getName() {
      return mName;
    }

    String apiRange() {
      return mApiRange;
    }

    CacheTTL.CacheUsage apiCaching() {
      return mApiCaching;
    }

    static Range from(@Nullable Bundle bundle) {
      return from(bundle != null ? bundle.getInt(PARAM_RANGE, 0) : 0);
    }

    static Range from(Intent launch) {
      var bundle = launch.getExtras();
      return from(bundle != null ? bundle.getInt(DriverScoringSurface.EXTRA_PARAM_RANGE_ON_LAUNCH, 0) : 0);
    }

    /**
     * A missing key reads as 0, which is CURRENT_DAY, and any ordinal outside 0 to 7 also falls
     * back to CURRENT_DAY.
     */
    private static Range from(int ord) {
      for (var choice : Range.values())
        if (choice.ordinal() == ord) return choice;
      return CURRENT_DAY;
    }

    void to(@NonNull Bundle bundle) {
      bundle.putInt(PARAM_RANGE, ordinal());
    }
  }

  public DriverScoringMediatorUi() {
    super(R.layout.general_tab_page_modern);
  }

  DriverScoringMediatorUi(DriverScoringSurface.Source src, Range rangeOnLaunch) {
    this();
    mSrc = src;
    mRangeOnLaunch = rangeOnLaunch;
  }

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    // Framework recreation calls the no-argument constructor, so the source has to come back from
    // the state written in onSaveInstanceState.
    if (state != null) mSrc = DriverScoringSurface.Source.from(state);
    var activity = requireActivity();
    if (activity instanceof AppCompatActivity) {
      var tab = ((AppCompatActivity) activity);
      if (tab.getSupportActionBar() != null)
        tab.getSupportActionBar().setTitle(mSrc.getName());
    }
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle bundle) {
    super.onViewCreated(view, bundle);
    var pager = (ViewPager2) view.findViewById(R.id.pager);
    var tabbar = (TabLayout) view.findViewById(R.id.tabs);

    tabbar.setTabMode(TabLayout.MODE_SCROLLABLE);
    pager.setAdapter(new PageAdapter(this, mSrc));
    pager.setOffscreenPageLimit(3);

    // Applied only to a fresh view, so a restored pager is not forced back to the launch range.
    if (bundle == null)
      pager.setCurrentItem(mRangeOnLaunch.ordinal());

    // The tab at position p gets the title of the Range with ordinal p, e.g. position 3 shows
    // CURRENT_WEEK's title.
    mMediator = new TabLayoutMediator(tabbar, pager, true, true, (t, p) -> t.setText(Range.from(p).getName()));
    mMediator.attach();
  }

  @Override
  public void onDestroyView() {
    // Detaching releases the mediator's hold on the pager and adapter of the view being destroyed;
    // the next onViewCreated attaches a new one.
    if (mMediator != null && mMediator.isAttached()) {
      mMediator.detach();
    }
    super.onDestroyView();
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle state) {
    super.onSaveInstanceState(state);
    mSrc.to(state);
  }

  enum DSFlow implements Flow.Occurrence {
    LANGUAGE_CHANGED,
    ;

    @NonNull
    @Override
    public String event() {
      // No separator is inserted, so LANGUAGE_CHANGED yields the full class name directly followed
      // by "LANGUAGE_CHANGED".
      return DriverScoringMediatorUi.class.getName() + this;
    }
  }

  private static class PageAdapter extends FragmentStateAdapter {

    private final DriverScoringSurface.Source mSrc;

    private PageAdapter(Fragment host, DriverScoringSurface.Source src) {
      super(host);
      mSrc = src;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
      // The position becomes the Range with the same ordinal; RANKING yields a ranking
      // sub-fragment and any other source an evaluation one.
      return mSrc == DriverScoringSurface.Source.RANKING ?
          new DriverSubRankingUi(Range.from(position)) :
          new DriverSubEvaluationUi(Range.from(position));
    }

    @Override
    public int getItemCount() {
      // One page per Range, so adding a constant adds a page and a tab.
      return Range.values().length;
    }
  }
}
