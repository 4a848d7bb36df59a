/*
 * Shows a full-screen terminal screen where a driver presents a driver-license card over NFC. Each
 * construction picks the layout from the device manufacturer and model. View setup then wires a
 * settings popup, two clocks, a tunnel-state indicator, a looping NFC hint animation and the
 * title. While resumed, the fragment is the activity's NFC listener and claims only plain
 * driver-license reads. Each accepted read is enqueued as a manual driver-license check, and on
 * completion a bounce-and-fade success mark appears. The hint loop is cancelled when the view is
 * destroyed.
 */
package de.belmeza.yellowfleetapp.core.driver.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextClock;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.YFTimer;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.yfui.CoreUIUtils;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.communication.TunnelStateManager;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.driver.DriverLicenseCheck;
import de.belmeza.yellowfleetapp.core.module.ModuleItem;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.nfc.NfcResultParser;
import de.belmeza.yellowfleetapp.core.ui.utils.TunnelStateAdapter;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.ui.BaseActivity;
import de.belmeza.yellowfleetapp.ui.SettingsActivity;
import de.belmeza.yellowfleetapp.worktime.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class DLCTerminalUI extends Fragment implements BaseActivity.NfcBaseListener
{
  // manufacturer -> (model part, layout)
  private static final Map<String, Collection<Pair<String, Integer>>> VIEW_LAYOUTS = Map.of(
    "topicon", Set.of(Pair.create("mdt765", R.layout.yttc_login_screen_top_icon),
                      Pair.create("mdt760", R.layout.yttc_login_screen_top_icon),
                      Pair.create("mdt740", R.layout.yttc_login_screen_top_icon)),
    "samsung", Set.of(Pair.create("sm-x356", R.layout.yttc_login_screen_samsungat510)));

  /**
   * Holds the layout chosen by the most recent constructor call. Being static, it is shared by all
   * instances, and onViewCreated reads it to decide whether the working-time hint is hidden.
   */
  private static int gCurrentLayoutID = 0;

  /**
   * Returns the device-specific layout or the general one. Table keys are lower-case, so
   * manufacturer and model are lower-cased with a fixed English locale to keep matching
   * independent of the user's language. A model matches when it contains the stored model part.
   * For example, "Samsung" / "SM-X356B" become "samsung" / "sm-x356b", which contains "sm-x356"
   * and yields the samsungat510 layout. The lookup runs only on API level O and above; older or
   * unlisted devices get the general layout.
   */
  private static int determineLayout()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      final String sManufacturer = Build.MANUFACTURER.toLowerCase(Locale.ENGLISH);
      final String sModel        = Build.MODEL.toLowerCase(Locale.ENGLISH);
      final Collection<Pair<String, Integer>> cPair  = VIEW_LAYOUTS.get(sManufacturer);

      if (cPair != null)
      {
        for (Pair<String, Integer> pItem : cPair)
        {
          // Entries come from a Set, so when several model parts match, iteration order decides.
          // Every topicon entry maps to the same layout, so the outcome does not depend on that
          // order.
          if (sModel.contains(pItem.first))
            return pItem.second;
        }
      }
    }

    return R.layout.yttc_login_screen_general;
  }

  public DLCTerminalUI()
  {
    // The Fragment(int) constructor makes the base class inflate this layout in onCreateView. The
    // chosen id is stored at the same time so later setup can tell which layout is on screen.
    super((gCurrentLayoutID = determineLayout()));
  }

  private       TunnelStateAdapter                  mTunnelObserver = null;
  private       View                                mSuccessDLC;
  private       AnimatorSet                         mNfcAnimator    = null;
  /**
   * Registered as a lifecycle observer in onAttach, and forced again whenever showActionStatusBar
   * hides the action bar.
   */
  private final CoreUIUtils.MakeFullScreenHelper    mFullscreen     = new CoreUIUtils.MakeFullScreenHelper();

  @Override
  public void onAttach(@NonNull Context pContext)
  {
    super.onAttach(pContext);
    getLifecycle().addObserver(mFullscreen);
  }

  @Override
  public void onCreate(@Nullable Bundle pInstance)
  {
    super.onCreate(pInstance);

    final FragmentActivity fActivity = requireActivity();

    if (fActivity instanceof BaseActivity)
      ((BaseActivity) fActivity).setToastDesign(true);

    // When the global UI theme flag is off, it is switched on and the activity recreated so the
    // theme applies. Because the flag is then set, the recreated activity does not recreate again.
    if (!ConfigurationManager.GlobalUITheme.get())
    {
      ConfigurationManager.GlobalUITheme.set(true);
      requireActivity().recreate();
    }

    // Back press closes the hosting activity instead of popping the fragment. The callback is
    // bound to this fragment's lifecycle, so it is active only while the fragment is started.
    requireActivity().getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true)
    {
      @Override
      public void handleOnBackPressed()
      {
        requireActivity().finish();
      }
    });
  }

  @Override
  public void onViewCreated(@NonNull View pLayout, @Nullable Bundle pInstance)
  {
    mSuccessDLC = pLayout.findViewById(R.id.area_success);

    // Every layout must contain the edit action, since its visibility is set without a null check.
    // The edit area is optional and is hidden only when present.
    final View menuEdit = pLayout.findViewById(R.id.action_edit);
    menuEdit.setVisibility(View.GONE);

    final View vArea = pLayout.findViewById(R.id.area_edit);

    if (vArea != null)
      vArea.setVisibility(View.INVISIBLE);

    // Only the general layout hides the working-time hint; the device-specific layouts keep the
    // visibility their XML sets.
    if (gCurrentLayoutID == R.layout.yttc_login_screen_general)
      pLayout.findViewById(R.id.text_hint_working_time).setVisibility(View.INVISIBLE);

    setUpMenu(pLayout);
    setUpClocks(pLayout);
    setUpTunnelNotify(pLayout);
    setUpNfcAnimation(pLayout.findViewById(R.id.area_nfc));
    setUpTitle(pLayout);
  }

  private void setUpMenu(@NonNull View pLayout)
  {
    final View aSettings = pLayout.findViewById(R.id.action_setting);

    // Each click rebuilds the popup, so the dev entry follows the current configuration. The
    // action bar is hidden and full screen forced again before the popup opens.
    aSettings.setOnClickListener((v) ->
    {
      showActionStatusBar();

      final PopupMenu menu = new PopupMenu(requireContext(), aSettings);
      final Menu      items = menu.getMenu();

      items.add(Menu.NONE, R.id.action_setting_api_terminal, Menu.NONE, R.string.settings);

      if (ConfigurationManager.App.showDevOption())
        items.add(Menu.NONE, R.id.action_open_dev_menu, Menu.NONE, "Dev Menu");

      menu.setOnMenuItemClickListener(this::onSelectBarMenu);
      menu.show();
    });
  }

  /**
   * Hides the support action bar and forces full screen again. The isAdded check matters because
   * onStart calls this after a delay, when the fragment may already be detached and
   * requireActivity would throw.
   */
  private void showActionStatusBar()
  {
    if (!isAdded())
      return;

    final AppCompatActivity compat = (AppCompatActivity)requireActivity();

    if (compat.getSupportActionBar() != null)
      compat.getSupportActionBar().hide();

    mFullscreen.force();
  }

  /**
   * Handles popup selections and returns true when the item was consumed. The dev entry runs the
   * dev-option module's action only if that module is registered; a missing module still counts as
   * handled.
   */
  private boolean onSelectBarMenu(@NonNull MenuItem pItem)
  {
    //----------------------------------------------------------------------------------
    // popup menu
    //----------------------------------------------------------------------------------
    if (pItem.getItemId() == R.id.action_setting_api_terminal)
    {
      startActivity(new Intent(requireContext(), SettingsActivity.class));
      return true;
    }

    if (pItem.getItemId() == R.id.action_open_dev_menu)
    {
      final ModuleItem module = ModuleManager.get().getModule(ModuleManager.EModule.DEV_OPTION.mask());

      if (module != null)
        module.doAction(requireActivity());

      return true;
    }
    return false;
  }

  private void setUpClocks(@NonNull View pLayout)
  {
    TextClock mClockTime = pLayout.findViewById(R.id.text_clock_time);
    TextClock mClockDate = pLayout.findViewById(R.id.text_clock_date);

    // With no 12-hour format set, TextClock falls back to the 24-hour pattern even on devices set
    // to 12-hour time. The time therefore always shows hours and minutes in 24-hour form, ordered
    // as the locale prefers.
    mClockTime.setFormat12Hour(null);
    mClockTime.setFormat24Hour(DateFormat.getBestDateTimePattern(Locale.getDefault(), "HH:mm"));

    mClockDate.setFormat12Hour(null);
    mClockDate.setFormat24Hour(DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEE, dd.MM.yyyy"));
  }

  private void setUpTunnelNotify(@NonNull View pLayout)
  {
    // The adapter drives the tunnel state view inside this layout and is attached to the shared
    // TunnelStateManager instance.
    mTunnelObserver = new TunnelStateAdapter(pLayout, R.id.tunnel_state_view);
    TunnelStateManager.instance().attach(mTunnelObserver);
  }

  /**
   * Builds and starts the looping NFC hint around the rings in the given area; layouts without an
   * NFC area skip it.
   */
  private void setUpNfcAnimation(@Nullable View vArea)
  {
    if (vArea == null)
      return;

    // On the Samsung layout, the NFC symbol and a third ring are shown. Elsewhere both are hidden
    // and only two rings animate.
    final boolean isST510 = determineLayout() == R.layout.yttc_login_screen_samsungat510;

    final View vNfcPic = vArea.findViewById(R.id.nfc_symbol);
    final View vCircle1= vArea.findViewById(R.id.animation_ring_1);
    final View vCircle2= vArea.findViewById(R.id.animation_ring_2);
    final View vCircle3= vArea.findViewById(R.id.animation_ring_3);

    if (!isST510)
    {
      vNfcPic.setVisibility(View.GONE);

      vCircle3.setVisibility(View.GONE);
    }
    else
    {
      vCircle3.setScaleX(0.0f);
      vCircle3.setScaleY(0.0f);
    }

    // All visible rings start at zero scale, so nothing shows before the first frame.
    vCircle1.setScaleX(0.0f);
    vCircle1.setScaleY(0.0f);

    vCircle2.setScaleX(0.0f);
    vCircle2.setScaleY(0.0f);

    final AnimatorSet  aSet    = new AnimatorSet();
    final ValueAnimator anim_1 = ValueAnimator.ofFloat(0.0f, 0.5f).setDuration(1000L);
    final ValueAnimator anim_2 = ValueAnimator.ofFloat(0.5f, 1.2f, 0.0f).setDuration(2000L);
    final ValueAnimator anim_3 = ValueAnimator.ofFloat(1.0f, 0.0f, 0.0f).setDuration(2000L);
    final ValueAnimator anim_4;

    anim_1.setInterpolator(new DecelerateInterpolator());
    anim_1.addUpdateListener(anim ->
    {
      float value = (float) anim.getAnimatedValue();

      vCircle1.setScaleX(value);
      vCircle1.setScaleY(value);
    });

    anim_2.setInterpolator(new AccelerateInterpolator());
    anim_2.addUpdateListener(anim ->
    {
      float value = (float) anim.getAnimatedValue();

      vCircle2.setScaleX(value);
      vCircle2.setScaleY(value);
    });

    anim_3.setInterpolator(new AccelerateInterpolator());
    // anim_3 fades ring 1 while ring 2 expands. The end listener restores ring 1's alpha and scale
    // before the next loop.
    anim_3.addUpdateListener(anim -> vCircle1.setAlpha((float) anim.getAnimatedValue()));

    // One cycle without the Samsung layout: ring 1 grows to half size in 0–1000 ms. Then ring 1
    // grows to full while ring 2 grows to half (1000–2000 ms). From 3000 to 5000 ms, ring 2 swells
    // to 1.2 and collapses while ring 1 fades out.
    final AnimatorSet.Builder build = aSet.play(anim_1);

    if (isST510)
    {
      anim_4 = ValueAnimator.ofFloat(0.0f, 1.0f, 0.0f).setDuration(2000L);
      anim_4.setInterpolator(new DecelerateInterpolator());
      anim_4.addUpdateListener(anim ->
      {
        float value = (float) anim.getAnimatedValue();

        vCircle3.setScaleX(value);
        vCircle3.setScaleY(value);
      });
      aSet.play(anim_4);

      // Builder.after(long) delays anim_1 by 1000 ms, so on the Samsung layout ring 3 pulses 0→1→0
      // over 0–2000 ms first. The ring 1 chain then runs 1000–3000 ms, ending just as the ring 2
      // step begins.
      build.after(1000L);
    }

    // Starts 3000 ms after the set begins, independent of anim_1's chain; anim_3 runs alongside
    // it.
    aSet.play(anim_2).with(anim_3).after(3000L);

    aSet.addListener(new Animator.AnimatorListener()
    {
      private boolean mCancelled = false;

      @Override
      public void onAnimationStart(Animator animation)
      { /*void*/ }

      @Override
      public void onAnimationEnd(Animator animation)
      {
        // A cancelled set ends the loop instead of restarting it.
        if (mCancelled)
          return;

        // After a cycle, ring 1 is the only view left away from its start state, at full scale
        // with alpha 0. Rings 2 and 3 already end at scale 0.
        vCircle1.setScaleX(0.0f);
        vCircle1.setScaleY(0.0f);
        vCircle1.setAlpha(1.0f);

        // Restarting from the end listener makes the animation loop until it is cancelled.
        aSet.start();
      }

      @Override
      public void onAnimationCancel(Animator animation)
      {
        mCancelled = true;
      }

      @Override
      public void onAnimationRepeat(Animator animation)
      { /*void*/ }
    });

    // Runs right after anim_1 for 1000 ms: ring 1 continues from 0.5 to 1.0 while ring 2 follows
    // half a step behind, from 0 to 0.5.
    final ValueAnimator anim5  = ValueAnimator.ofFloat(0.5f, 1.0f).setDuration(1000);

    anim5.setInterpolator(new DecelerateInterpolator());
    anim5.addUpdateListener(anim ->
    {
      float value = (float) anim.getAnimatedValue();

      vCircle2.setScaleX(value - 0.5f);
      vCircle2.setScaleY(value - 0.5f);

      vCircle1.setScaleX(value);
      vCircle1.setScaleY(value);
    });

    build.before(anim5);

    // Kept so onDestroyView can cancel the loop; otherwise the end listener would keep restarting
    // it after the view is gone.
    mNfcAnimator = aSet;
    aSet.start();
  }

  private void setUpTitle(@NonNull View pLayout)
  {
    final TextView textView = pLayout.findViewById(R.id.title);

    textView.setText(R.string.wt_yttc_title_dlc_only);
  }

  @Override
  public void onStart()
  {
    super.onStart();

    // The cast expects the host to be an AppCompatActivity. Disabling home-as-up removes the up
    // arrow, and invalidating the menu makes the host rebuild its options.
    final AppCompatActivity compat = (AppCompatActivity)requireActivity();

    if (compat.getSupportActionBar() != null)
      compat.getSupportActionBar().setDisplayHomeAsUpEnabled(false);

    requireActivity().invalidateMenu();

    // A second pass on the GUI executor hides the action bar 500 ms after start.
    // showActionStatusBar returns early if the fragment has been removed by then.
    ChainableFuture.runAsync(this::showActionStatusBar, YFTimer.instance().withDelay(new ChainableFuture.GuiExecutor(), 500, TimeUnit.MILLISECONDS));
  }

  @Override
  public void onResume()
  {
    super.onResume();

    //------------------------------------------------------------------------------------
    // keep the soft keyboard hidden
    //------------------------------------------------------------------------------------
    requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    // The fragment receives NFC reads only between onResume and onPause, with the host cast to
    // BaseActivity. onPause disables the listener before super.onPause.
    Utils.nfcListenerEnable((BaseActivity)getActivity(), this);
  }

  @Override
  public void onPause()
  {
    Utils.nfcListenerDisable((BaseActivity) getActivity());

    super.onPause();
  }

  @Override
  public void onDestroyView()
  {
    if (mNfcAnimator != null)
    {
      mNfcAnimator.cancel();
      mNfcAnimator = null;
    }

    super.onDestroyView();
  }

  @Override
  public void onNfcBaseDataReceive(int pResult, @NonNull String pNfcData, @Nullable String pIdentificationNumber, @Nullable ArrayList<String> pLogDataList)
  {
    // Reads that fail the parser test or are not a driver license only produce a toast. An
    // accepted card is enqueued as a manual check, and thenAcceptUI shows the success mark once it
    // completes.
    final NfcResultParser parser = new NfcResultParser(pResult, pIdentificationNumber, pLogDataList);

    if (!parser.test(this, true) || !parser.isDriverLicense())
    {
      AppUtils.toastNewDesign(R.string.data_nfc_no_driverlicensecard, false, false);
      return;
    }

    new DriverLicenseCheck.Builder().setDriverLicense(parser.getResult(true))
                                    .setSource(DriverLicenseCheck.Source.MANUAL).build().enqueue()
                                    .thenAcceptUI((dummy) -> {
                                       GraphicHelper.ensureActivityBy(this);
                                       showDLCSuccess();
                                    });
  }

  @Override
  public boolean catchThisNfcData(@NonNull NfcResultParser pCheck, boolean pFlag)
  {
    // Limits the reads this fragment claims to the plain driver-license type.
    return pCheck.isAllowed(List.of("driverlicense/plain"));
  }

  /**
   * Shows the success mark: it scales 0→1 with a bounce over 1000 ms, then fades 1→0 over 500 ms,
   * about 1.5 s in all. The fade's end restores scale and alpha and hides the view, so the next
   * success starts from the same state.
   */
  private void showDLCSuccess()
  {
    final ValueAnimator  anim = ValueAnimator.ofFloat(0.0f, 1.0f);

    anim.setInterpolator(new BounceInterpolator());
    anim.setDuration((1 * 1000));

    anim.addUpdateListener((animation) ->
    {
      float  fValue = (float)animation.getAnimatedValue();

      mSuccessDLC.setScaleX(fValue);
      mSuccessDLC.setScaleY(fValue);
    });

    anim.addListener(new Animator.AnimatorListener()
    {
      @Override
      public void onAnimationStart(Animator animation)
      {
        mSuccessDLC.setVisibility(View.VISIBLE);
      }

      @Override
      public void onAnimationEnd(Animator animation)
      {
        mSuccessDLC.setScaleX(1.0f);
        mSuccessDLC.setScaleY(1.0f);
      }

      @Override
      public void onAnimationCancel(Animator animation)
      {
        // A cancelled pop-in hides the mark at once and resets its scale.
        mSuccessDLC.setVisibility(View.GONE);

        onAnimationEnd(animation);
      }

      @Override
      public void onAnimationRepeat(Animator animation)
      { /*void*/ }
    });


    final ValueAnimator hide = ValueAnimator.ofFloat(1.0f, 0.0f);
    hide.setInterpolator(new AccelerateInterpolator());
    hide.setDuration((500));
    hide.addUpdateListener((animation) ->
    {
      float  fValue = (float)animation.getAnimatedValue();
      mSuccessDLC.setAlpha(fValue);
    });

    hide.addListener(new Animator.AnimatorListener()
    {
      @Override
      public void onAnimationStart(Animator animation)
      { /*void*/ }

      @Override
      public void onAnimationEnd(Animator animation)
      {
        mSuccessDLC.setScaleX(1.0f);
        mSuccessDLC.setScaleY(1.0f);
        mSuccessDLC.setAlpha(1.0f);
        mSuccessDLC.setVisibility(View.GONE);
      }

      @Override
      public void onAnimationCancel(Animator animation)
      {
        onAnimationEnd(animation);
      }

      @Override
      public void onAnimationRepeat(Animator animation)
      { /*void*/ }
    });


    final AnimatorSet aGroup = new AnimatorSet();
    aGroup.play(anim).before(hide);
    aGroup.start();
  }
}
