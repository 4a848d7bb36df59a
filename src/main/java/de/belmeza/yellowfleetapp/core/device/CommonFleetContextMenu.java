/*
 * Drives a driver icon and its popup menu for a host that is either a Fragment or a BaseActivity.
 * adjustDriverLogonUI either shows a once-per-second countdown while the driver waits for the
 * portal, or restores the icon with click handlers. A click opens showDriverAndLocaleMenu, which
 * builds one PopupWindow the first time, refreshes which items are visible on every opening and
 * sends taps to selectMenu. attach registers the barcode scan contract and the back-press callback
 * once; the menu calls it itself before showing. The host is held weakly, so each entry point
 * looks it up again and gives up when it is neither kind.
 */
package de.belmeza.yellowfleetapp.core.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.ColorInt;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;

import de.belmeza.api.ApiUtils;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.YFTimer;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.lib.common.yfui.ImageManipulation.BitmapBuilder;
import de.belmeza.lib.common.yfui.ImageManipulation.Scaling;
import de.belmeza.lib.common.yfui.TextManipulation;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.async.notify.ActionManager;
import de.belmeza.yellowfleetapp.async.notify.ModuleIdentifiers;
import de.belmeza.yellowfleetapp.configuration.Automatism;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.driver.DriverLoginDialog;
import de.belmeza.yellowfleetapp.core.ui.utils.Contracts;
import de.belmeza.yellowfleetapp.core.utils.AppGlobalLocale;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.LocalizationUtils;
import de.belmeza.yellowfleetapp.subcontractor.ModeChangeWizard;
import de.belmeza.yellowfleetapp.subcontractor.SCSession;
import de.belmeza.yellowfleetapp.ui.BaseActivity;
import de.belmeza.yellowfleetapp.ui.SettingsActivity;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public class CommonFleetContextMenu<UI extends LifecycleOwner> {

    /**
     * The language item and the flag overlay on the driver icon are used only on API 33 (TIRAMISU)
     * and later.
     */
    private static final boolean USE_LOCALE_FEATURE = Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU;

    /**
     * Draws the driver icon into an iconSize square, tinted green when a driver is present and
     * defaultColor otherwise, with the app-language flag in the lower-left quarter; for iconSize
     * 96 the flag fits 48x48 and is drawn at (0, 48). Below API 33 the chain starts with null, so
     * no flag is drawn.
     */
    private static void combineDriverIconWithLocale(final ImageView target, final int iconSize,
                                                    @ColorInt final int defaultColor) {
        final var appContext = target.getContext().getApplicationContext();

        final var future = USE_LOCALE_FEATURE ? AppGlobalLocale.instance().getAppLanguage()
                : ChainableFuture.<LocalizationUtils.Language>completedFuture(null);

        future.thenApplyAsync(locale -> {
            // A flag id of 0 means no flag, and the chain passes on a null overlay.
            final int localeFlagId = locale != null ? AppGlobalLocale.determineIcon(locale.language()) : 0;

            if (localeFlagId!=0) {
                return new BitmapBuilder(localeFlagId).bounds(iconSize/2, iconSize/2)
                        .scale(Scaling.FIT_CENTER).create(appContext);
            }
            return null;

        }).handleAsync((bitmap, th) -> {
            // Any failure while looking up the language or building the flag becomes a red warning
            // badge, so the driver icon is still drawn.
            if (th!=null) {
                return new BitmapBuilder(R.drawable.ic_warning_mono).bounds(iconSize/2, iconSize/2)
                        .scale(Scaling.FIT_CENTER).tint(android.graphics.Color.RED)
                        .create(appContext);
            }
            return bitmap;
        }, ChainableFuture.de()).thenApplyAsync(overlay -> {
            final var iconBuilder = new BitmapBuilder(R.drawable.ic_driver_vec)
                    .bounds(iconSize, iconSize).padding(GraphicHelper.dpToPx(appContext, 6))
                    .scale(Scaling.FIT_CENTER).tint(Driver.get().hasDriver()
                            ? appContext.getColor(R.color.tour_state_green)
                            : defaultColor);

            // The overlay is painted onto the icon's canvas through the builder callback, offset
            // down by half the icon height.
            if (overlay!=null) iconBuilder.callback(canvas -> canvas.drawBitmap(overlay, 0, iconSize/2f, null));
            return iconBuilder.create(appContext);

        }).thenAcceptUI(apply -> {
            target.setVisibility(View.VISIBLE);
            target.setImageBitmap(apply);

        });
    }

    /**
     * Guards attach so the lifecycle observer and back callback are added only once; selectMenu
     * also needs it before it launches the scanner.
     */
    private boolean                             mScanAdded     = false;
    /**
     * Takes a title/action string pair as input and hands the scanned text to onBarCode; a null
     * result, such as after a cancelled scan, is ignored.
     */
    private final Contracts.Registration<Pair<String, String>, String> mGetBarCode    = new Contracts.Registration<>(Contracts.PickBarCode::new,
            barCode -> { if (null!=barCode) onBarCode(barCode); });
    /**
     * A non-null value means a countdown is running, which stops a second one from starting.
     */
    private YFTimer.Cancelable                  mDriverAuthTimer = null;
    /**
     * Filled from the theme's colorControlNormal in attach; until then it stays light gray.
     */
    @ColorInt private int                       mColorControl  = android.graphics.Color.LTGRAY;


    /**
     * Held weakly so the menu does not keep the fragment or activity alive.
     */
    private final WeakReference<UI> mParent;

    public CommonFleetContextMenu(final UI parent) {
        mParent = new WeakReference<>(parent);
    }

    /**
     * For a fragment host, requireActivity throws if the fragment is not attached to an activity.
     */
    public void    attach() {
        FragmentActivity activity = null;
        UI parent = mParent.get();
        if (parent instanceof Fragment) activity = ((Fragment)parent).requireActivity();
        else if (parent instanceof BaseActivity) activity = (BaseActivity) parent;

        if (null!=activity && !mScanAdded) {
            mScanAdded = true;
            parent.getLifecycle().addObserver(mGetBarCode);

            // The TypedArray is released by try-with-resources once the colour has been read.
            try (final TypedArray a = activity.obtainStyledAttributes(new int[]{ android.R.attr.colorControlNormal })) {
                mColorControl = a.getColor(0, android.graphics.Color.LTGRAY);
            }

            // The callback is created disabled and is only enabled while the popup is open.
            activity.getOnBackPressedDispatcher().addCallback(mBackPress);
        }
    }

    /**
     * Chooses between a portal-wait countdown and the normal clickable driver icon, based on the
     * driver's current authentication state.
     */
    public void    adjustDriverLogonUI(ImageView view, TextView timerView, int iconSize) {
        final Driver.AuthenticationState authState = Driver.get().getAuthState();

        if (authState.mStateOfAuth== Driver.State.WAIT_FOR_PORTAL) {
            // Remaining wait is PORTAL_TIMEOUT minus the time elapsed since waiting started.
            final long waitTime = Driver.PORTAL_TIMEOUT - (System.currentTimeMillis() - authState.mStartWaitTime);

            // A countdown starts only if none is running and more than 2 s remain; otherwise this
            // call leaves the views unchanged.
            if (null==mDriverAuthTimer && waitTime>TimeUnit.SECONDS.toMillis(2)) {
                final SimpleDateFormat dateFmt = new SimpleDateFormat("mm:ss", Locale.getDefault());
                // UTC keeps "mm:ss" a plain duration; for example, 95000 ms is shown as "01:35".
                dateFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                timerView.setVisibility(View.VISIBLE);
                timerView.setText(dateFmt.format(waitTime));
                view.setVisibility(View.GONE);
                view.setOnClickListener(null);
                view.setOnLongClickListener(null);

                // Holds the remaining milliseconds between ticks; each tick subtracts 1000 from
                // it.
                final AtomicLong time = new AtomicLong(waitTime-1000);
                mDriverAuthTimer = YFTimer.instance().scheduleUI( () -> {
                    try {
                        // If this check or the update throws, the countdown is cancelled and the
                        // exception is rethrown.
                        GraphicHelper.ensureActivityBy(mParent.get());

                        time.addAndGet(-1000);
                        timerView.setText(dateFmt.format(time.get()));
                        timerView.setVisibility(View.VISIBLE);
                    } catch (final Throwable e) {
                        cancelDriverCountdown();
                        throw e;
                    }
                    // The countdown stops at one second or less; the icon stays hidden until the
                    // next call takes the other branch.
                    if (time.get()<=1000) {
                        cancelDriverCountdown();
                    }
                }, 1, 1, TimeUnit.SECONDS);
            }

        } else {
            // Any other state stops a running countdown and shows the icon. A long press opens the
            // expanded variant, which selectMenu passes on to the language picker.
            cancelDriverCountdown();

            timerView.setVisibility(View.GONE);
            view.setOnClickListener(v -> showDriverAndLocaleMenu(v, false));
            view.setOnLongClickListener(v -> { showDriverAndLocaleMenu(v, true); return true; });

            combineDriverIconWithLocale(view, iconSize, mColorControl);
        }
    }


    /**
     * Can be called more than once; it does nothing when no countdown is active.
     */
    private void   cancelDriverCountdown() {
        if (null!=mDriverAuthTimer) { mDriverAuthTimer.cancel(); mDriverAuthTimer = null; }
    }


    /**
     * Created on the first opening and reused afterwards; mUseFullMenu records whether the last
     * opening came from a long press.
     */
    private PopupWindow    mContainer = null;
    private boolean        mUseFullMenu = false;
    /**
     * Only enabled after the popup exists, so mContainer is non-null here. It closes the popup,
     * then disables itself after 500 ms on the GUI executor.
     */
    private final OnBackPressedCallback mBackPress = new OnBackPressedCallback(false) {
        @Override public void handleOnBackPressed() {
            if (mContainer.isShowing()) {
                mContainer.dismiss();
            }

            ChainableFuture.runAsync(() -> setEnabled(false), YFTimer.instance()
                    .withDelay(new ChainableFuture.GuiExecutor(), 500, TimeUnit.MILLISECONDS));
        }
    };



    @SuppressLint("ObsoleteSdkInt")
    private void   showDriverAndLocaleMenu(final View anchor, final boolean expanded) {
        BaseActivity parentActivity = null;
        Fragment parentFragment = null;
        Context parentContext = null;
        UI parent = mParent.get();

        if (parent instanceof Fragment) {
            parentFragment = (Fragment)parent;
            parentContext = parentFragment.requireContext();
        } else if (parent instanceof BaseActivity) {
            parentActivity = (BaseActivity)parent;
            parentContext = parentActivity;
        }

        // A host that is neither a Fragment nor a BaseActivity, or one that is no longer alive,
        // gets no menu.
        if (null==parentContext) return;

        // Makes sure the theme colour and the back callback are in place before the menu opens.
        attach();

        // findIn throws IllegalArgumentException if any of these items has no TextView child.
        if (null==mContainer) {
            final View popupView = LayoutInflater.from(parentContext).inflate(R.layout.logon_menu_layout, null);

            findIn(popupView, R.id.action_change_app_language).first.setOnClickListener(this::selectMenu);
            findIn(popupView, R.id.action_driver_set).first.setOnClickListener(this::selectMenu);
            findIn(popupView, R.id.action_driver_donotshow_reset).first.setOnClickListener(this::selectMenu);
            findIn(popupView, R.id.menu_sub_logout).first.setOnClickListener(this::selectMenu);
            findIn(popupView, R.id.action_qr_virtual_binding).first.setOnClickListener(this::selectMenu);
            findIn(popupView, R.id.action_car_connect_disconnect).first.setOnClickListener(this::selectMenu);

            mContainer = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // setTouchModal exists only from API 29 (Q).
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) mContainer.setTouchModal(true);

            mContainer.setOverlapAnchor(true);
            mContainer.setElevation(GraphicHelper.dpToPx(parentContext, 6));
            mContainer.setIgnoreCheekPress();
            mContainer.setAnimationStyle(0);
            // A dismissal by outside touch also turns off the back callback, after the same 500 ms
            // delay.
            mContainer.setOnDismissListener(() -> ChainableFuture.runAsync(() -> mBackPress.setEnabled(false), YFTimer.instance()
                    .withDelay(new ChainableFuture.GuiExecutor(), 500, TimeUnit.MILLISECONDS)));
        }

        final View vCurrent = mContainer.getContentView();

        // The vehicle and driver state can change between openings, so these rows are refreshed
        // every time; the vehicle part updates asynchronously after the popup is shown.
        adjustVirtualCarMenu(vCurrent);
        adjustDriverInfoMenu(parentContext, vCurrent);

        Pair<ViewGroup, TextView> item = findIn(vCurrent, R.id.action_change_app_language);
        if (USE_LOCALE_FEATURE) {
            final ImageView imgCountry = vCurrent.findViewById(R.id.image_locale_flag);

            // A missing or 0 flag resource shows the warning icon instead.
            AppGlobalLocale.instance().getAppLanguage()
                    .thenApplyAsync(locale -> AppGlobalLocale.determineIcon(locale.language()))
                    .whenCompleteUI((resId, th) -> imgCountry.setImageResource(resId!=null &&
                            resId != 0 ? resId : R.drawable.ic_warning_mono));
        } else {
            vCurrent.findViewById(R.id.delimiter1).setVisibility(View.GONE);
            item.first.setVisibility(View.GONE);
        }

        item = findIn(vCurrent, R.id.action_driver_set);
        // The driver-login item and its delimiter are shown together, only when display
        // authentication is in use.
        item.first.setVisibility(Driver.get().useDisplayAuth() ? View.VISIBLE : View.GONE);
        vCurrent.findViewById(R.id.delimiter2).setVisibility(Driver.get().useDisplayAuth() ? View.VISIBLE : View.GONE);

        item = findIn(vCurrent, R.id.action_driver_donotshow_reset);
        item.first.setVisibility(Automatism.UseCase.DO_NOT_SHOW_ON_AUTH.get() ? View.VISIBLE : View.GONE);
        vCurrent.findViewById(R.id.delimiter3).setVisibility(Automatism.UseCase.DO_NOT_SHOW_ON_AUTH.get() ? View.VISIBLE : View.GONE);

        item = findIn(vCurrent, R.id.menu_sub_logout);
        // Only fragment hosts with an active SC session see logout, which matches selectMenu
        // launching the wizard only for fragments.
        item.first.setVisibility(null!=parentFragment && SCSession.isActive(parentContext) ? View.VISIBLE : View.GONE);
        vCurrent.findViewById(R.id.delimiter4).setVisibility(null!=parentFragment && SCSession.isActive(parentContext) ? View.VISIBLE : View.GONE);

        mBackPress.setEnabled(true);
        mUseFullMenu = expanded;

        // The popup opens over its anchor, because overlapAnchor is set when it is created.
        mContainer.showAsDropDown(anchor);
    }

    @SuppressWarnings("PointlessBoolean")
    private void   adjustVirtualCarMenu(@NonNull final View popUpView) {
        final Pair<ViewGroup, TextView> virtualScanMenu = findIn(popUpView, R.id.action_qr_virtual_binding),
                                        virtualDisconnectMenu = findIn(popUpView, R.id.action_car_connect_disconnect);

        VirtualCar.current(false, VirtualCar.easyDisconnect(ApiUtils.CacheDefines.NORMAL)).thenAcceptUI(info -> {
            GraphicHelper.ensureActivityBy(mParent.get());

            if (info.hasVehicle()) virtualScanMenu.second.setText(R.string.virtual_car_do_reconnect);
            virtualDisconnectMenu.first.setVisibility(info.hasVehicle() && info.parameter()==true ? View.VISIBLE : View.GONE);
            popUpView.findViewById(R.id.delimiter6).setVisibility(info.hasVehicle() && info.parameter()==true ? View.VISIBLE : View.GONE);
            if (info.hasVehicle() && info.parameter()==true) virtualDisconnectMenu.second.setText(R.string.virtual_car_do_disconnect_short);
        });
    }

    /**
     * Shows the current driver, or an invalid-driver text, as a disabled row tinted the same way
     * as the driver icon.
     */
    private void   adjustDriverInfoMenu(Context context, @NonNull final View popUpView) {
        final ImageView viewPerson = popUpView.findViewById(R.id.image_user_logon);
        final boolean hasDriver = Driver.get().hasDriver();
        @ColorInt final int useColor = hasDriver ? context.getColor(R.color.tour_state_green) : mColorControl;

        String txtPerson = hasDriver ? Driver.get().getDisplayText(false) : context.getString(R.string.person_driver_invalid);
        viewPerson.setImageTintList(ColorStateList.valueOf(useColor));

        final var item = findIn(popUpView, R.id.action_driver_display);
        item.first.setEnabled(false);
        item.second.setText(TextManipulation.getColoredTextDirect(txtPerson, useColor));
    }

    /**
     * Closes the popup and disables the back callback right away, then picks the action by view
     * id; when the host is a fragment, the fragment-based variant of each call is used.
     */
    private void   selectMenu(View v) {
        mContainer.dismiss();
        mBackPress.setEnabled(false);

        BaseActivity parentActivity = null;
        Fragment parentFragment = null;
        Context parentContext = null;
        UI parent = mParent.get();

        if (parent instanceof Fragment) {
            parentFragment = (Fragment)parent;
            parentContext = parentFragment.requireContext();
        } else if (parent instanceof BaseActivity) {
            parentActivity = (BaseActivity)parent;
            parentContext = parentActivity;
        }

        if (null==parentContext) return;

        // Scanning is offered only after attach has registered the barcode contract.
        if (v.getId()==R.id.action_qr_virtual_binding && mScanAdded) {
            mGetBarCode.launch(Pair.create(parentContext.getString(R.string.virtual_car_qr_scan_title), parentContext.getString(R.string.virtual_car_qr_scan_action)));
        } else if (v.getId()==R.id.action_car_connect_disconnect) {
            if (null!=parentFragment) {
                VirtualCar.askDisconnect(parentFragment, param -> {});
            } else {
                VirtualCar.askDisconnect(parentActivity, param -> {});
            }
        } else if (v.getId()==R.id.action_change_app_language && USE_LOCALE_FEATURE) {
            if (null!=parentFragment) {
                AppGlobalLocale.instance().selectAppLanguage(parentFragment, mUseFullMenu);
            } else {
                AppGlobalLocale.instance().selectAppLanguage(parentActivity, mUseFullMenu);
            }
        } else if (v.getId()==R.id.action_driver_set) {
            if (null!=parentFragment) {
                DriverLoginDialog.show(parentFragment);
            } else {
                DriverLoginDialog.show(parentActivity);
            }
        } else if (v.getId()==R.id.action_driver_donotshow_reset) {
            SettingsActivity.automatismReset(parentContext, Automatism.UseCase.DO_NOT_SHOW_ON_AUTH);
        } else if (v.getId()==R.id.menu_sub_logout) {
            if (null!=parentFragment) {
                ModeChangeWizard.launch(parentFragment, ModeChangeWizard.Goal.SC_FULL_UNREGISTER);
            }
        }
    }

    /**
     * Returns the item container and its first direct TextView child. rootId must exist in
     * vCurrent, or the child loop fails on a null root.
     */
    private static Pair<ViewGroup, TextView>
             findIn(View vCurrent, @IdRes int rootId) {
        final ViewGroup root = vCurrent.findViewById(rootId);

        for (int i=0; i<root.getChildCount(); i++) {
            final View assumeItem = root.getChildAt(i);

            if (assumeItem instanceof TextView) {
                return Pair.create(root, (TextView)assumeItem);
            }
        }
        throw new IllegalArgumentException("A menu item should content a TextView!");
    }

    /**
     * Parses the scanned JSON for "imei" and "hash" on a background executor, and a parse failure
     * reaches VirtualCar.establish through the future. The action cycle is marked as succeeded or
     * failed when it completes.
     */
    private void   onBarCode(final String barCode) {
        final ActionManager.Completer cycle = ActionManager.instance().begin(ModuleIdentifiers.VIRTUAL_CAR_CONNECTION);
        final ChainableFuture<Pair<String, String>> barCodeFuture = ChainableFuture.produceAsync(() -> {
            final JSONObject eventObj = new JSONObject(barCode);

            return Pair.create(eventObj.getString("imei"), eventObj.getString("hash"));

        }, ChainableFuture.de());

        final var establish = VirtualCar.establish(barCodeFuture);

        establish.whenCompleteUI(VirtualCar.onComplete(vi -> {
            cycle.makeSuccess();

            // A reconnect to an already-bound car gets a plain toast; a new connection gets a
            // green success toast.
            if (vi.reconnected()) { AppUtils.toast(R.string.virtual_car_already_connected, true); }
            else {
                AppUtils.successToast(VirtualCar.formatFor(vi, R.string.virtual_car_connected, R.color.tour_state_green), true);
            }
        }, cycle::makeFailed));
    }
}
