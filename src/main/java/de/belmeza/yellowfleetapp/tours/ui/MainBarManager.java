/*
 * Drives a two-tab bar (in-usage and ready tours) with sort and menu buttons, and can pair one
 * master bar with a second buddy bar built over another view. The master owns the click listeners.
 * The buddy's constructor links the two bars through weak references, and the buddy's buttons look
 * up the master and run its selection and callbacks. Selection, count labels and layout changes
 * made on the master are pushed on to the buddy, and the master keeps the last counts so a buddy
 * made later starts in step. Whether full text fits is measured once per process by the
 * WidthCalculator singleton.
 */
package de.belmeza.yellowfleetapp.tours.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;

import java.lang.ref.WeakReference;

class MainBarManager {

  private final boolean mShowButtonWithText;
  private final int mColorPrimary;
  private final int mColorSecondary;
  /**
   * Index 0 is the in-usage tab and index 1 the ready tab; setSelection and setLabel accept only
   * these two positions.
   */
  private final Button[] mBtn = new Button[2];
  /**
   * Last counts set on the master, which a buddy's constructor copies; on a buddy it stays at
   * zero.
   */
  private final int[] mLastLabels = new int[] {0, 0};
  private final boolean mPortrait;
  /**
   * -1 means no tab is selected yet, so the first setSelection has no previous tab to grey out.
   */
  private int mSelected = -1;

  private final View.OnClickListener mOnClick1, mOnClick2, mOnClickSort, mOnClickMenu;
  /**
   * Set on the master only when a buddy is constructed. The reference is weak, so the master does
   * not keep a dropped buddy alive, and a cleared reference simply stops forwarding.
   */
  private WeakReference<MainBarManager> mBuddy = null;

  /**
   * Creates the master bar which owns the click listeners.
   */
  MainBarManager(View view, int selected, boolean portrait, View.OnClickListener click1,
    View.OnClickListener click2, View.OnClickListener clickSort, View.OnClickListener clickMenu) {

    mOnClick1 = click1;
    mOnClick2 = click2;
    mOnClickSort = clickSort;
    mOnClickMenu = clickMenu;
    mPortrait = portrait;
    // Text labels are never shown in landscape; in portrait they depend on the measured width.
    mShowButtonWithText = !portrait ? false : WidthCalculator.instance().showText();

    TypedArray typedArray =
      view.getContext().obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
    // -1 is the fallback colour when the theme lacks the attribute.
    mColorPrimary = typedArray.getColor(0, -1);
    mColorSecondary = typedArray.getColor(1, -1);
    typedArray.recycle();

    mBtn[0] = new Button(view.findViewById(R.id.label_in_usage_short),//
        (TextView) view.findViewById(R.id.label_in_usage), (TextView) view.findViewById(R.id.label_in_usage_count),
        view.findViewById(R.id.selector1));

    mBtn[1] = new Button(view.findViewById(R.id.label_ready_short),//
        (TextView) view.findViewById(R.id.label_ready), (TextView) view.findViewById(R.id.label_ready_count),
        view.findViewById(R.id.selector2));

    // Runs before any buddy link exists, so it only styles this bar.
    setSelection(selected);

    // The callback fires only when the selection actually changes, so tapping the already selected
    // tab does nothing.
    view.findViewById(R.id.btn_active_tours).setOnClickListener(v -> {
      if(setSelection(0))
        mOnClick1.onClick(v);
    });

    view.findViewById(R.id.btn_ready_tours).setOnClickListener(v -> {
      if(setSelection(1))
        mOnClick2.onClick(v);
    });

    view.findViewById(R.id.btn_sort).setOnClickListener(clickSort);
    view.findViewById(R.id.btn_menu).setOnClickListener(clickMenu);

    // Both counts start at zero; on the master this also resets mLastLabels.
    setLabel(0, 0);
    setLabel(1, 0);

    adjustAtLayout(view.getContext());
  }

  /**
   * Creates a buddy bar that forwards its clicks to the given master.
   */
  MainBarManager(View view, MainBarManager barManager) {
    // Null listeners make master() false, so this bar never forwards updates back to the master,
    // which would loop.
    mOnClick1 = mOnClick2 = mOnClickSort = mOnClickMenu = null;
    mPortrait = barManager.mPortrait;
    mShowButtonWithText = !barManager.mPortrait ? false : WidthCalculator.instance().showText();

    TypedArray typedArray =
      view.getContext().obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
    mColorPrimary = typedArray.getColor(0, -1);
    mColorSecondary = typedArray.getColor(1, -1);
    typedArray.recycle();

    mBtn[0] = new Button(view.findViewById(R.id.label_in_usage_short),//
        (TextView) view.findViewById(R.id.label_in_usage), (TextView) view.findViewById(R.id.label_in_usage_count),
        view.findViewById(R.id.selector1));

    mBtn[1] = new Button(view.findViewById(R.id.label_ready_short),//
        (TextView) view.findViewById(R.id.label_ready), (TextView) view.findViewById(R.id.label_ready_count),
        view.findViewById(R.id.selector2));

    mBuddy = new WeakReference<>(barManager);
    // Links the master back to this bar; a newer buddy replaces any earlier one.
    barManager.mBuddy = new WeakReference<>(this);

    // Buddy clicks change the selection on the master, which then forwards it to this bar so both
    // stay in step; once the master is gone, nothing happens.
    view.findViewById(R.id.btn_active_tours).setOnClickListener(v -> {
      MainBarManager manager = mBuddy.get();
      if((manager != null) && manager.setSelection(0))
        manager.mOnClick1.onClick(v);
    });

    view.findViewById(R.id.btn_ready_tours).setOnClickListener(v -> {
      MainBarManager manager = mBuddy.get();
      if((manager != null) && manager.setSelection(1))
        manager.mOnClick2.onClick(v);
    });

    view.findViewById(R.id.btn_sort).setOnClickListener(v -> {
      MainBarManager manager = mBuddy.get();
      if(manager != null)
        manager.mOnClickSort.onClick(v);
    });

    view.findViewById(R.id.btn_menu).setOnClickListener(v -> {
      MainBarManager manager = mBuddy.get();
      if(manager != null)
        manager.mOnClickMenu.onClick(v);
    });

    setLabel(0, barManager.mLastLabels[0]);
    setLabel(1, barManager.mLastLabels[1]);

    // Copies the master's state; on the buddy setLabel and setSelection do not forward, since it
    // is not master.
    setSelection(barManager.mSelected);
    adjustAtLayout(view.getContext());
  }

  /**
   * @return true if the manager is the master of both
   */
  private boolean master() {
    // Only the first constructor can set these listeners non-null, so a buddy always returns
    // false.
    return (mOnClick1 != null) && (mOnClick2 != null);
  }

  void adjustAtLayout(Context context) {
    // Short buttons show in portrait when the full labels do not fit, or in landscape when the map
    // collapse state is FULL or later in order; otherwise the full text buttons show.
    if((mPortrait && !mShowButtonWithText) ||//
      (!mPortrait && UIConfig.MapCollapseState.get(context).ordinal() >= UIConfig.MapCollapseState.FULL.ordinal())) {

      mBtn[0].shortBtn().setVisibility(View.VISIBLE);
      mBtn[1].shortBtn().setVisibility(View.VISIBLE);
      mBtn[0].mainBtn().setVisibility(View.GONE);
      mBtn[1].mainBtn().setVisibility(View.GONE);
    }
    else {
      mBtn[0].shortBtn().setVisibility(View.GONE);
      mBtn[1].shortBtn().setVisibility(View.GONE);
      mBtn[0].mainBtn().setVisibility(View.VISIBLE);
      mBtn[1].mainBtn().setVisibility(View.VISIBLE);
    }

    // The master repeats the layout change on its buddy; the buddy never calls back.
    if(master()) {
      if(mBuddy != null) {
        MainBarManager manager = mBuddy.get();
        if(manager != null)
          manager.adjustAtLayout(context);
      }
    }
  }

  /**
   * @return true if selection changed.
   */
  boolean setSelection(int position) {
    boolean result = false;

    // Out-of-range or unchanged positions leave the views untouched and return false.
    if((mSelected != position) && (position >= 0) && (position < 2)) {
      if(mSelected >= 0) {
        mBtn[mSelected].mainBtn().setTextColor(mColorSecondary);
        mBtn[mSelected].label().setTextColor(mColorSecondary);
        mBtn[mSelected].selector().setVisibility(View.INVISIBLE);
      }
      mSelected = position;
      mBtn[mSelected].mainBtn().setTextColor(mColorPrimary);
      mBtn[mSelected].label().setTextColor(mColorPrimary);
      mBtn[mSelected].selector().setVisibility(View.VISIBLE);
      result = true;
    }

    // The buddy gets the position even when this call changed nothing, and its own return value is
    // ignored.
    if(mBuddy != null && master()) {
      MainBarManager manager = mBuddy.get();
      if(manager != null)
        manager.setSelection(position);
    }

    return result;
  }

  void setLabel(int position, int overdueCount) {
    if(position >= 0 && position < 2 && overdueCount >= 0) {
      // store the last label, so a buddy created later can show it
      if(master()) {
        mLastLabels[position] = overdueCount;
      }

      // Counts above nine are capped in the text: 7 shows "7", 12 shows "9+".
      String label = overdueCount > 9 ? "9+" : String.valueOf(overdueCount);
      mBtn[position].label().setText(label);
    }

    // Forwarded even for invalid input, which the buddy then ignores the same way.
    if(master()) {
      if(mBuddy != null) {
        MainBarManager manager = mBuddy.get();
        if(manager != null)
          manager.setLabel(position, overdueCount);
      }
    }
  }

  /**
   * Decides once whether both tab labels fit beside the other bar elements. The result lives in a
   * lazily created static instance and is never recomputed, not even when the orientation changes.
   */
  private final static class WidthCalculator {

    private static WidthCalculator gInstance = null;
    private final boolean mShowText;

    private static WidthCalculator instance() {
      if(gInstance == null)
        return (gInstance = new WidthCalculator());
      return gInstance;
    }

    private WidthCalculator() {
      Context context = YellowFleetApp.getAppContext();
      DisplayMetrics metrics = context.getResources().getDisplayMetrics();

      // screen width minus a fixed budget of 120dp
      int availableWidth = metrics.widthPixels - GraphicHelper.dpToPx(context, 120);

      // fixed width of the other bar elements
      int requiredWidth = GraphicHelper.dpToPx(context, 76);
      String[] labels = new String[] {context.getString(R.string.label_in_usage), context.getString(R.string.open)};
      // the size of the main labels is 14sp and will be printed up case

      Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
      p.setTextSize(GraphicHelper.spToPx(context, 14));
      StringBuilder text = new StringBuilder();
      // Measures both labels as one upper-cased string, the way they are displayed.
      for(String s : labels)
        text.append(s.toUpperCase());
      float textWidth = p.measureText(text.toString());

      requiredWidth += Math.round(textWidth);
      // Text shows only when the fixed width plus the measured text is strictly below the
      // available width; for example, 720 px available and 228 px fixed leave room for text under
      // 492 px.
      mShowText = requiredWidth < availableWidth;
    }

    private boolean showText() {
      return mShowText;
    }
  }

  /**
   * Views of one tab: the compact button, the full text button, the count label and the selection
   * indicator.
   */
  private record Button(View shortBtn, TextView mainBtn, TextView label, View selector) {
  }
}
