/*
 * Fragment for the convoy login screen: it lets the user edit the convoy list or book for the
 * whole convoy, and it treats an NFC scan of a personal id or driver license as a person key.
 * After the view is created it loads the convoy through ConvoyManager; if the list is empty it
 * offers the current driver as master, otherwise a person key from the arguments is handled like a
 * scan. Editing and booking share the mLockConvoyButtons flag, which is set before async work
 * starts and cleared when a dialog closes or a contract result arrives, so only one flow runs at a
 * time. Booking opens BookingView once the first convoy entry, the master, is authenticated.
 */
package de.belmeza.yellowfleetapp.worktime.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.FlowEvent;
import de.belmeza.lib.common.yfui.CoreUIUtils;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.driver.DriverLicenseCheck;
import de.belmeza.yellowfleetapp.core.driver.DriverLogin;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.nfc.NfcResultParser;
import de.belmeza.yellowfleetapp.core.ui.utils.Contracts;
import de.belmeza.yellowfleetapp.core.ui.utils.Guide;
import de.belmeza.yellowfleetapp.core.ui.utils.GuideConvoy;
import de.belmeza.yellowfleetapp.core.ui.utils.ObservationWrapper;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.YfMenu;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.ui.BaseActivity;
import de.belmeza.yellowfleetapp.worktime.Utils;
import de.belmeza.yellowfleetapp.worktime.convoy.ConvoyManager;
import de.belmeza.yellowfleetapp.worktime.convoy.ui.ConvoyContract;
import de.belmeza.yellowfleetapp.worktime.convoy.ui.ConvoyContractParam;
import de.belmeza.yellowfleetapp.worktime.convoy.ui.ConvoyFragment;
import de.belmeza.yellowfleetapp.worktime.convoy.ui.ConvoyHelper;
import de.belmeza.yellowfleetapp.worktime.model.FlowHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConvoyLoginUI extends Fragment {

    /**
     * Log tag for the NFC trace in onNfcReceive.
     */
    private static final String TAG = "WorkingTime_UI_LoginConvoy";

    /**
     * Prefixed with the class name so it cannot clash with other keys in the same arguments
     * bundle, such as MainSurface's model-class key.
     */
    private static final String ARG_PERSON_KEY      = ConvoyLoginUI.class.getName() + ".person_key";

    /**
     * Launched from the menu with the model class; a null result means nothing was reported, and
     * otherwise onSettingsClosed decides whether to leave this screen.
     */
    private final Contracts.Registration<Class<? extends FlowHolder>, SettingsContract.SettingResult> mSettings = new Contracts.Registration<>(SettingsContract::new, result -> {
        if (result == null) return;
        onSettingsClosed(result.convoyChanged());
    });
    /**
     * Set while a convoy check, edit or booking is pending; convoyEdit and convoyBook return at
     * once while it is true.
     */
    private       boolean          mLockConvoyButtons;
    /**
     * Always releases the lock first, because convoyBook(true) below would otherwise return
     * without doing anything. A non-null result stores the edited convoy; OPEN_BOOKING goes
     * straight to booking as already verified, so the master key is not asked for again.
     */
    private final Contracts.Registration<ConvoyContractParam.In, ConvoyContractParam.Out>  mConvoyEdit = new Contracts.Registration<>(ConvoyContract::new, out -> {
        mLockConvoyButtons = false;

        if (out != null) {
            ConvoyManager.instance().set(out.convoy());

            if (out.forwarding() == ConvoyContractParam.Forwarding.OPEN_BOOKING)
                convoyBook(true); // Auth confirmed
        }
    });

    /**
     * Inflates the working-time menu and sends prepare and select callbacks to onPrepareMenu and
     * onSelectBarMenu; it follows the lifecycle from onAttach.
     */
    private final YfMenu           mOptionsMenu;

    /**
     * No-argument constructor that the fragment framework uses when it recreates the fragment; the
     * state comes back through the arguments bundle.
     */
    public ConvoyLoginUI() {
        super(R.layout.fragment_convoy_login);
        mLockConvoyButtons = false;
        mOptionsMenu       = new YfMenu(YfMenu.CreateStrategy.EXPAND, R.menu.menu_working_time, this::onSelectBarMenu, this::onPrepareMenu);
    }

    /**
     * Keeps the model class and person key in the arguments so they survive recreation; the key
     * may be null, and checkConvoyConsistency then skips it.
     */
    public ConvoyLoginUI(@NonNull Class<? extends FlowHolder> clazz, String pPersonKey) {
        this();

        Bundle lArgs = new Bundle();
        lArgs.putString(ARG_PERSON_KEY, pPersonKey);
        lArgs.putSerializable(MainSurface.ARG_WORKING_TIME_MODEL_CLASS, clazz);
        setArguments(lArgs);
    }

    @Override
    public void onAttach(@NonNull Context pContext) {
        super.onAttach(pContext);

        // The menu and both contract registrations are added here, before onCreate, so they
        // observe the whole lifecycle from creation on.
        final Lifecycle lLifecycle = getLifecycle();
        lLifecycle.addObserver(mOptionsMenu);
        lLifecycle.addObserver(mSettings);
        lLifecycle.addObserver(mConvoyEdit);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks the hosting main UI, through the Flow event bus, to show its action bar for this
        // child.
        Flow.instance().surePublish(FlowEvent.MAIN_UI_CHILD_REQUIRE_BAR, requireActivity());
    }

    @Override
    public void onViewCreated(@NonNull View pView, Bundle savedInstanceState) {
        Utils.setFragmentTitle(this, R.string.worktime, getString(R.string.convoy_title));
        // Each button first shows a guide caption and continues only if the callback flag is true;
        // edit opens with no preselected master, and direct booking starts unverified, so
        // forwardToBooking checks the master's key.
        pView.findViewById(R.id.btn_convoy_edit).setOnClickListener(pB -> Guide.instance(Guide.Area.CONVOY).showCaption(this, GuideConvoy.OPEN_CONVOY_CONTROL, (u, b) -> { if (b) u.convoyEdit(null); }));
        pView.findViewById(R.id.btn_convoy_book).setOnClickListener(pB -> Guide.instance(Guide.Area.CONVOY).showCaption(this, GuideConvoy.DIRECT_BOOKING,  (u, b) -> { if (b) u.convoyBook(false);  }));
        // Runs on every view creation, including after returning to this fragment.
        checkConvoyConsistency();
    }

    @Override
    public void onPause() {
        ((BaseActivity) requireActivity()).setNfcListener(null);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((BaseActivity) requireActivity()).setNfcListener(this::onNfcReceive);
    }

    /// Suggest the current driver as convoy master if the convoy is empty,
    /// otherwise handle a person key passed in the arguments
    private void checkConvoyConsistency() {
        // The buttons stay locked while the convoy list loads, so they cannot start a flow on
        // stale data.
        mLockConvoyButtons = true;

        // Check consistency of convoy list
        ConvoyManager.instance().get().whenCompleteUI((l, e) -> {
            final Activity lActivity = GraphicHelper.ensureActivityBy(this);
            // The driver storage is consumed once, tied to this fragment's ON_RESUME event.
            ObservationWrapper.observeOnce(getLifecycle(), Lifecycle.Event.ON_RESUME, Driver.get().getDriver(), lStorage -> {

                // Only a loaded but empty list with a logged-in driver key triggers the
                // suggestion; a null list from a failed load falls through to the argument
                // handling.
                if (l != null && l.isEmpty() && !lStorage.Key.isEmpty()) {
                    // The dialog is dismissed on ON_STOP if it is still showing. Its dismiss
                    // listener releases the lock for yes, no and cancel alike.
                    ObservationWrapper.observeOnce(getLifecycle(), Lifecycle.Event.ON_STOP,
                            new AlertDialog.Builder(lActivity)
                                    .setTitle(R.string.convoy_title)
                                    .setMessage(lActivity.getString(R.string.convoy_master_suggestion, Driver.get().getDisplayText(false)))
                                    .setCancelable(true)
                                    .setPositiveButton(R.string.yes, (dl, w) -> ConvoyManager.instance().set(Collections.singletonList(new ConvoyManager.Item(lStorage))))
                                    .setNegativeButton(R.string.no, null)
                                    .setOnDismissListener( dl -> mLockConvoyButtons = false)
                                    .show(),
                            dlg -> { if (dlg.isShowing()) dlg.dismiss(); });
                    // Returns while still locked; the dialog's dismiss listener unlocks, and the
                    // person key argument is not handled in this case.
                    return;
                }

                // Unlocks before handleNfc, which can call convoyEdit and would be blocked by the
                // lock.
                mLockConvoyButtons = false;
                String  lKey = requireArguments().getString(ARG_PERSON_KEY);
                if (lKey == null || lKey.isEmpty()) return;             // No person was received in the bundle

                handleNfc(lKey);
            });
        });
    }

    private void onNfcReceive(int pId, String pTechnology, @NonNull String pTag, ArrayList<String> pData) {
        Logger.get().d(TAG, String.format("onNfcBaseDataReceive() - tag: %s data: %s", pTag, pData));

        NfcResultParser lParser = new NfcResultParser(pId, pTag, pData);
        // Returns when the parser rejects the scan; the fragment is passed in so the parser can
        // report to the user.
        if (!lParser.test(this, true)) return;

        // Check driver licenses
        final boolean lIsLicense = lParser.isDriverLicense();
        // The license check is queued only in multi-module setups with the DRIVER_LICENSE module
        // allowed; a license scan still goes on to handleNfc below.
        if (lIsLicense && !ModuleManager.get().isSingleModule() && ModuleManager.get().isAllowed(ModuleManager.EModule.DRIVER_LICENSE.mask())) {
            new DriverLicenseCheck.Builder()
                    .setDriverLicense(lParser.getResult(true))
                    .setNotification(DriverLicenseCheck.NotificationType.FULL)
                    .build()
                    .enqueue();
        }

        // Data is neither a personal id nor a driver license
        if (!lParser.isPersId() && !lIsLicense) {
            AppUtils.toast(R.string.data_nfc_wrong_format, false);
            return;
        }

        // The parsed id or license value is used as the person key.
        handleNfc(lParser.getResult(true));
    }

    private void handleNfc(@NonNull String pPersonKey) {

        // Locate master in convoy:
        // We need (1) current convoy list
        //         (2) storage of current person
        ConvoyManager.instance().get().thenAcceptBothUI(DriverLogin.determineDriver(pPersonKey, true, false), (lList, lStorages) -> {
            final Activity lActivity = GraphicHelper.ensureActivityBy(this);
            // Index 0 is treated as the convoy master, so only the master's card can open the
            // editor this way.
            Driver.Storage lMaster = lList.isEmpty() ? null : DriverLogin.lookForMe(lList.get(0).person().Key, lStorages);

            if (lMaster != null) { convoyEdit(lMaster); return; }
            if (!lList.isEmpty()) AppUtils.toast(R.string.convoy_not_master_id, true);
        });
    }

    /// Method is called when the settings activity closes
    private void onSettingsClosed(boolean p_bConvoyChanged) {
        // When settings changed the convoy and ConvoyHelper.ability() is false, the screen
        // switches to SingleLoginUI for the WTv4 single model, using the same slide animations as
        // the booking view.
        if (p_bConvoyChanged && !ConvoyHelper.ability()) {
            ChainableFuture.runAsyncUI(() -> Utils.navigateUI(requireActivity(), new SingleLoginUI(FlowHolder.WTv4SingleModel.class, null, false), lTrans -> lTrans.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)));
        }
    }

    /// Hide unnecessary menu items
    private void onPrepareMenu(@NonNull Menu m) {
        m.findItem(R.id.action_biometric_auth_reset).setVisible(false);
        // Information and settings items are hidden only when the menu contains them.
        MenuItem lMenu = m.findItem(R.id.action_information);
        if (lMenu != null) lMenu.setVisible(false);
        lMenu = m.findItem(R.id.action_setting);
        if (lMenu != null) lMenu.setVisible(false);
    }

    private boolean onSelectBarMenu(MenuItem menuItem) {
        // Home goes back, the API v3 settings item launches the settings contract with the model
        // class from the arguments, and history shows the global booking state; any other id
        // returns false so other handlers can take it.
        if (menuItem.getItemId() == android.R.id.home) requireActivity().onBackPressed(); else
        if (menuItem.getItemId() == R.id.action_setting_api_v3) mSettings.launch(CoreUIUtils.getSerializableFrom(MainSurface.ARG_WORKING_TIME_MODEL_CLASS, requireArguments(), Class.class)); else
        if (menuItem.getItemId() == R.id.action_history) Utils.showGlobalBookingState(this, false);  else
            return false;
        return true;
    }

    private void convoyEdit(@Nullable Driver.Storage pMaster) {
        // The lock is released only on a load error here, or later in the mConvoyEdit result
        // callback.
        if (mLockConvoyButtons) return;
        mLockConvoyButtons = true;

        ConvoyManager.instance().get().whenCompleteUI((l, e) -> {
            final Activity lActivity = GraphicHelper.ensureActivityBy(this);
            // A null pMaster opens the editor without a preselected master.
            if (e == null) mConvoyEdit.launch(new ConvoyContractParam.In(l, pMaster));
                      else mLockConvoyButtons = false;
        } );
    }

    /**
     * p_bVerified is true only when the edit contract returned OPEN_BOOKING, which skips the
     * master key check in forwardToBooking.
     */
    private void convoyBook(final boolean p_bVerified) {
        if (mLockConvoyButtons) return;
        mLockConvoyButtons = true;


        // forwardToBooking and openNextLevel treat index 0 of this list as the master, so the
        // order of the list matters.
        final ChainableFuture<List<Driver.Storage>> lAwait = ConvoyManager.instance().getForBooking();
        lAwait.whenCompleteUI((l, e) -> {
            final Activity lActivity = GraphicHelper.ensureActivityBy(this);
            // A builder exists only for an error, a null list or an empty list; a null builder
            // means booking can continue.
            AlertDialog.Builder lBuilder = ((e != null) || (l == null) || l.isEmpty()) ?
                    new AlertDialog.Builder(lActivity).setTitle(R.string.convoy_title)
                                                      .setCancelable(true)
                        : null;

             // Build dialog for case of error
            if ((e != null) || (l == null))
                lBuilder.setMessage(R.string.booking_not_possible)
                        .setPositiveButton(android.R.string.ok, null);
            else

            // Build for dialog no person is available
            if (l.isEmpty())
                lBuilder.setMessage(R.string.convoy_not_available)
                        .setPositiveButton(R.string.yes, (dl, w) -> {
                            // Unlocks before convoyEdit, which would otherwise return at once.
                            mLockConvoyButtons = false;
                            convoyEdit(null);
                        })
                        .setNegativeButton(R.string.no, null);

            // Show the dialog or continue with the booking
            if (lBuilder != null) ObservationWrapper.observeOnce(getLifecycle(), Lifecycle.Event.ON_STOP, lBuilder.setOnDismissListener( dl -> mLockConvoyButtons = false).show(), dlg -> { if(dlg.isShowing()) dlg.dismiss(); });
            else {
                // The lock is released before forwarding, since the key dialog and navigation do
                // not release it.
                mLockConvoyButtons = false;
                forwardToBooking(l, p_bVerified);
            }
        });
    }

    private void forwardToBooking(@NonNull List<Driver.Storage> p_lSorted, boolean p_bTrusted) {
        if (!p_bTrusted) {
            // In single-module mode or without a logged-in driver, the key saved under
            // ConvoyFragment.PREF_AUTH_KEY is compared; otherwise the current driver's key is
            // compared.
            String lAuthKey =  ModuleManager.get().isSingleModule() || !Driver.get().hasDriver() ? // use the stored key in single mode or without a driver
                PreferenceManager.getDefaultSharedPreferences(requireContext())
                        .getString(ConvoyFragment.PREF_AUTH_KEY, "") :
                Driver.get().getDriver().Key;

            // If the master's key does not match, the master must enter it: only a positive action
            // with exactly that key opens booking, a different key shows a toast, and cancelling
            // does nothing.
            if (!p_lSorted.get(0).Key.equals(lAuthKey)) { // The master needs to authenticate
                ConvoyHelper.openPersonalKeyDialog(this, R.string.authentication, R.string.convoy_authentication, (ui, result) -> {
                    if (result.action() == BaseDialog.ACTION_POSITIVE) {
                        if (result.content().equals(p_lSorted.get(0).Key)) ui.openNextLevel(p_lSorted);
                                                                      else AppUtils.toast(R.string.convoy_not_master_id, true);
                    }
                });
                return;
            }
        }

        openNextLevel(p_lSorted);
    }

    private void openNextLevel(@NonNull List<Driver.Storage> p_lSorted) {
        // The model class read from the arguments goes into a MyCreator, which lets BookingView
        // rebuild this login screen for the same model.
        Bundle lArgs = requireArguments();
        Class<? extends FlowHolder> lClazz = CoreUIUtils.getSerializableFrom(MainSurface.ARG_WORKING_TIME_MODEL_CLASS, lArgs, Class.class);
        Utils.navigateUI(requireActivity(), new BookingView(new MyCreator(lClazz), p_lSorted), lTrans -> lTrans.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right));
    }

    //==========================================================================================
    //==========================================================================================

    private static class MyCreator implements ILoginUiCreator {

        /**
         * Model class, written to and read from the parcel as a Serializable value.
         */
        private final Class<? extends FlowHolder> mClazz;

        // Constructor
        private MyCreator(Class<? extends FlowHolder> p_Clazz) { mClazz = p_Clazz; }

        /**
         * Reads the single value in the same order writeToParcel writes it.
         */
        private MyCreator(@NonNull Parcel in) { mClazz = (Class<? extends FlowHolder>) in.readSerializable(); }

        //==========================================================================================
        //==========================================================================================

        @Override public void writeToParcel   (@NonNull Parcel dest, int flags) { dest.writeSerializable(mClazz); }
        @Override public boolean confirmationDefault()                          { return true; }
        @Override public int describeContents()                                 { return 0;    }

        @Override public boolean useEnforceImmediateResult()                    { return false;}
        @Override public Class<? extends FlowHolder> currentModel()             { return mClazz;}

        /**
         * p_bEnforce is ignored; the new screen always gets a null person key, so no key is
         * handled on its creation.
         */
        @NonNull @Override public Fragment createProperlyLoginUI(boolean p_bEnforce) { return new ConvoyLoginUI(mClazz, null); }

        /**
         * Static CREATOR field that Android requires to rebuild a Parcelable from a Parcel.
         */
        public static final Parcelable.Creator<MyCreator> CREATOR = new Parcelable.Creator<MyCreator>() {
            @NonNull @Override public MyCreator createFromParcel(@NonNull Parcel in) { return new MyCreator(in); }
            @NonNull @Override public MyCreator[] newArray(int size)                { return new MyCreator[0]; }
        };
    }
}
