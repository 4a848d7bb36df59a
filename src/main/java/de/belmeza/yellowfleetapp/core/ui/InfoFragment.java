/*
 * Builds a pager page with a title that carries a tinted warning icon, two message panels handed
 * to ConnectivityActivityManager, and a back image. The panels are registered with the manager
 * each time the view is created. Tapping the back image asks FragmentSwipe to move the parent
 * pager to page 0.
 */
package de.belmeza.yellowfleetapp.core.ui;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.belmeza.lib.common.yfui.ImageManipulation;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.ui.ConnectivityActivityManager;

/**
 * Fragment mit dem Layout für die Info-Daten
 */
public class InfoFragment extends FragmentSwipe implements View.OnClickListener {

  /** Log tag */
  @NonNull
  private static final String TAG = "InfoFragment";

  @SuppressLint("UseCompatLoadingForDrawables")
  @Override
  @Nullable
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    if (Logger.get().isEnabled()) Logger.get().d(TAG, "onCreateView()");
    View rootView = inflater.inflate(R.layout.fragment_info, container, false);
    //-- title requires internet --------------
    TextView title = rootView.findViewById(R.id.tvTitleInternet);
    // The icon is tinted with a transparent yellow. It may be null, and then the title is shown
    // without a left drawable.
    Drawable img = ImageManipulation.getColoredDrawable(requireContext(), R.drawable.ic_warning_grey600_24dp, R.color.yellow_transparent, false);
    // setCompoundDrawables uses the bounds already set on the drawable, so they are set to its
    // intrinsic size here or the icon would not get a usable size.
    if (img != null) img.setBounds(0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight());
    title.setCompoundDrawables(img, null, null, null);
    //-- message no internet --------------
    LinearLayout llNoInternet = rootView.findViewById(R.id.llNoInternet);
    // Registers the panel with the manager singleton; this fragment never changes the panel's
    // visibility itself.
    ConnectivityActivityManager.get().setInternetView(llNoInternet);
    //-- message airplain --------------
    LinearLayout llAirplain = rootView.findViewById(R.id.llAirplainMode);
    ConnectivityActivityManager.get().setAirPlainView(llAirplain);
    //-- back click --------------
    ImageView imgBack = rootView.findViewById(R.id.ivBack);
    imgBack.setOnClickListener(this);

    return rootView;
  }

  @Override
  public void onClick(View v) {
    if (Logger.get().isEnabled()) Logger.get().d(TAG, "onClick()");
    // Only the back image uses this listener. swipeTo(0) does nothing and returns false if the
    // parent is not a HomeFragment, the pager or its adapter is missing, or page 0 is already
    // showing.
    if (v.getId() == R.id.ivBack) swipeTo(0);
  }
}
