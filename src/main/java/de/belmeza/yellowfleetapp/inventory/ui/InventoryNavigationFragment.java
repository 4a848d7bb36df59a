/*
 * Shows an inventory asset's last known position and starts navigation to it. When the base class
 * hands over an Entity through loadInventory, refresh fills the date and coordinate fields from
 * the stored last position in the inactive colour, then launchLastGPS asks for a live position
 * and, once that completes, refreshes again in the active colour. The GPS button repeats that
 * request after greying the fields. The coordinates refresh caches in mLat and mLon are the ones
 * onClick hands to Navigator when the action row is tapped. The options menu is supplied by a
 * lifecycle observer added in onAttach.
 */
package de.belmeza.yellowfleetapp.inventory.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.lib.inventory.Entity;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.navigator.Navigator;
import de.belmeza.yellowfleetapp.core.utils.YfMenu;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;
import de.belmeza.yellowfleetapp.utils.YFErrorHandler;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Locale;

public class InventoryNavigationFragment extends    InventoryDetailBaseFragment
                                         implements View.OnClickListener {
  //region LOG TAG
  private final static String TAG = "Inventory-NavigationUI";
  //endregion

  private static final DecimalFormat DF = new DecimalFormat("#0.0000");

  //region MEMBERS
  private double mLat = 0d;
  private double mLon = 0d;
  private TextView mTvDate;
  private TextView mTvLatLon;
  private LinearLayout mLlAction;
  private TextView mTvNoPosData;
  private TableLayout mTlData;

  private int mColorInactive;
  private int mColorActive;

  /**
   * Long date and medium time in the locale current when the fragment is constructed; only
   * formatTime uses it.
   */
  private final DateFormat LABEL_TIME = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM, Locale.getDefault());
  //endregion

  //region CONSTRUCTOR
  public InventoryNavigationFragment() {
    super(R.layout.fragment_inventory_navigation);
  }
  //endregion

  //region LIFECYCLE
  @Override
  public void onAttach(@NonNull Context context) {
    super.onAttach(context);

    // Colours are read by their index in the attribute array: index 0 is the inactive colour (gray
    // if the theme lacks it), index 1 the active one (white if missing); try-with-resources closes
    // the TypedArray.
    try (TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.yfColorTourInactive, R.attr.yfMaxLightTextColor})) {
      mColorInactive  = a.getColor(0, Color.GRAY);
      mColorActive    = a.getColor(1, Color.WHITE);
    }
    // Supplies menu_send with its send item hidden by the second lambda; Home finishes the
    // activity, and every other item returns false so it is handled elsewhere.
    getLifecycle().addObserver(new YfMenu(YfMenu.CreateStrategy.CLEAR, R.menu.menu_send, item -> {
      //noinspection SwitchStatementWithoutDefaultBranch
      switch (item.getItemId()) {
        case android.R.id.home:
          requireActivity().finish();
          return true;
      }
      return false;
    }, item -> item.findItem(R.id.action_send).setVisible(false)));
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    mTvDate     = view.findViewById(R.id.inv_nav_tv_datetime);
    // Fields start in the inactive colour and only turn active after a live position arrives.
    mTvDate.setTextColor(mColorInactive);
    mTvLatLon   = view.findViewById(R.id.inv_nav_tv_latlon);
    mTvLatLon.setTextColor(mColorInactive);
    mLlAction   = view.findViewById(R.id.llAction);
    mTvNoPosData = view.findViewById(R.id.inv_nav_tv_no_pos);
    mTlData      = view.findViewById(R.id.inv_nav_tl_data);

    View gpsButton = view.findViewById(R.id.action_gps);
    GraphicHelper.setRippleEffect(gpsButton);
    // Greying first means the switch back to the active colour in refresh signals that the new
    // request has answered.
    gpsButton.setOnClickListener(v -> {
      mTvDate.setTextColor(mColorInactive);
      mTvLatLon.setTextColor(mColorInactive);
      launchLastGPS(mCurrentInventory);
    });

    mLlAction.setOnClickListener(this);
  }
  //endregion

  //region OVERRIDES
  @Override
  protected void loadInventory(@NonNull Entity inventory) {
    Logger.get().d(TAG, "loadInventory() " + inventory);
    refresh(inventory, false);
    launchLastGPS(inventory);
  }
  //endregion

  //region PRIVATE METHODS
  private String formatTime(long ts) {
    // A timestamp of 0 and any formatting failure both yield an empty string.
    String time = "";
    if (ts != 0) {
      try {
        time = LABEL_TIME.format(ts);
      } catch (Throwable ignored) {
      }
    }
    return time;
  }
  //endregion

  //region Get last GPS from inventory asset
  @SuppressLint("SetTextI18n")
  private void refresh(@NonNull Entity inventory, boolean withActiveFont) {
    boolean existGPS = false;
    try {
      Entity.LastPosition pos = inventory.lastPosition();
      String timeString = DateTimeUtils.toLogString(pos.timestamp());
      mLat = pos.latitude();
      mLon = pos.longitude();
      // TIME
      mTvDate.setText((timeString != null) ? timeString : "");
      mTvDate.setTextColor((withActiveFont) ? mColorActive : mColorInactive);

      // LAT/LON
      mTvLatLon.setText(String.format("%s, %s", DF.format(mLat).replace(",","."), DF.format(mLon).replace(",",".")));
      // Only the exact pair 0,0 counts as missing; a position with just one zero coordinate is
      // still shown.
      existGPS = !((mLat == 0) && (mLon == 0));
      mTvLatLon.setTextColor((withActiveFont) ? mColorActive : mColorInactive);
    } catch (Exception e) {
      Logger.get().e(TAG, "loadInventory()",  e);
    }
    mTvNoPosData.setVisibility((existGPS) ? View.GONE     : View.VISIBLE);
    mTlData.     setVisibility((existGPS) ? View.VISIBLE  : View.GONE);
    mLlAction.   setVisibility((existGPS) ? View.VISIBLE  : View.GONE);
  }

  private void launchLastGPS(@NonNull Entity inventory) {
    // The delivered address is ignored; refresh re-reads the entity's last position and paints it
    // in the active colour.
    inventory.getLiveLastPos().thenAcceptUI(localAddress -> {
      refresh(inventory, true);
    });
  }
  //endregion

  @Override
  public void onClick(View aView) {
    if (aView.getId() == R.id.llAction) {
      Logger.get().d(TAG, "startNavigation() - lat: " + mLat + " lon: " + mLon + " Asset: " + mCurrentInventory.title());
      try {
        // The asset title labels the destination; without a current entity the generic inventory
        // string is used.
        if (mCurrentInventory != null) {
          Navigator.get().location((AppCompatActivity) getActivity(), mLat, mLon, mCurrentInventory.title());
        } else{
          Navigator.get().location((AppCompatActivity) getActivity(), mLat, mLon, getString(R.string.inventory));
        }
      } catch (Exception e) {
        Logger.get().a(TAG, "startNavigation()", e);
        // On failure a non-cancelable dialog that blocks NFC is shown with request code 1; its
        // result callback finishes the activity, and the exception is then passed to the error
        // handler with code 2003.
        BaseDialogInline.advance(this, 1, new BaseDialog.Builder(this)
                .setTitle(requireActivity().getTitle().toString())
                .setMessage(R.string.navigation_start_error)
                .setPositiveButton(android.R.string.ok)
                .setCancelable(false)
                .setBlockNfc(true), (fragment, ignore) -> fragment.requireActivity().finish()).showForResult(1);
        YFErrorHandler.handleError(e, 2003);
      }
    }
  }
}
