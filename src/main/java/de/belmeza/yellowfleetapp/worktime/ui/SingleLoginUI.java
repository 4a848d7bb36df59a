/*
 * Shows the working-time login screen for one driver and turns a personal key into a booking
 * screen. A key can come from typing, a QR scan, an NFC tag read while the fragment is resumed,
 * the NFC picker, or a key passed in the fragment arguments, and every one of these paths goes
 * through doLogin. doLogin has sureRetrieveName look up the driver's name in the background, then
 * openNextLevel deals with the remembered auto-login person and showBookingUI replaces this
 * fragment with a BookingView. A biometric lock lays an overlay over the screen and changes the
 * menu while locked, and in single-module mode a badge shows running background actions.
 */
package de.belmeza.yellowfleetapp.worktime.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Lifecycle.Event;

import de.belmeza.api.StatisticManager;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.FlowEvent;
import de.belmeza.auth.YfBiometric;
import de.belmeza.lib.apicache.YfApiException;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.async.notify.ActionManager;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.device.Device;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.driver.Driver.Storage;
import de.belmeza.yellowfleetapp.core.driver.DriverLicenseCheck;
import de.belmeza.yellowfleetapp.core.driver.DriverLogin;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.nfc.NfcResultParser;
import de.belmeza.yellowfleetapp.core.ui.utils.Contracts;
import de.belmeza.yellowfleetapp.core.ui.utils.Contracts.PickNfc;
import de.belmeza.yellowfleetapp.core.ui.utils.Contracts.Registration;
import de.belmeza.yellowfleetapp.core.ui.utils.ObservationWrapper;
import de.belmeza.yellowfleetapp.core.utils.InputFilterUtils;
import de.belmeza.yellowfleetapp.core.utils.YfMenu;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.ui.BaseActivity;
import de.belmeza.yellowfleetapp.worktime.Utils;
import de.belmeza.yellowfleetapp.worktime.convoy.ui.ConvoyHelper;
import de.belmeza.yellowfleetapp.worktime.model.FlowHolder;
import de.belmeza.yellowfleetapp.worktime.ui.SettingsContract.SettingResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import static de.belmeza.yellowfleetapp.core.utils.AppUtils.toast;
import static de.belmeza.yellowfleetapp.core.utils.InputFilterUtils.test;
import static de.belmeza.yellowfleetapp.core.utils.YfMenu.CreateStrategy.EXPAND;

public class SingleLoginUI extends Fragment
{
    /**
     * Caps the personal key at 50 characters, both for typed input and for scanned QR text.
     */
    private static final int MAX_INPUT_LENGTH           = 50;
    /**
     * Text keyboard without suggestions, used when numeric key input is switched off in the
     * configuration.
     */
    private static final int INPUT_TYPE_TEXT            = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
    /**
     * Numeric keyboard that also allows a decimal separator; onViewCreated switches to it on
     * resume when the configuration asks for numeric keys.
     */
    private static final int INPUT_TYPE_NUMERIC         = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;

    /**
     * Argument key for a personal key that should be logged in right away on the first resume; it
     * is prefixed with the class name so it cannot clash with other argument keys in the same
     * bundle.
     */
    private final static String ARG_PERSON_KEY          = SingleLoginUI.class.getName() + ".person_key";

    private final static String TAG = "WorkingTime_UI_Login";

    /**
     * One filter chain shared by the EditText and by the QR result handler, so a scanned code is
     * cut and filtered exactly like typed text.
     */
    private final InputFilter[] mInputFilter            = new InputFilter[] {
                                                                    new InputFilterUtils.Length(MAX_INPUT_LENGTH),
                                                                    new InputFilterUtils.PersId(getContext()) };

    /**
     * Opens the settings screen for the model class taken from the arguments and hands the result
     * to onSettingsClosed.
     */
    private final Registration<Class<? extends FlowHolder>, SettingResult> mSettings = new Registration<>(SettingsContract::new, this::onSettingsClosed);
    /**
     * Options menu built from menu_working_time; clicks go to onSelectBarMenu and visibility
     * updates go to onPrepareMenu.
     */
    private final YfMenu                                mOptionsMenu    = new YfMenu(EXPAND, R.menu.menu_working_time, this::onSelectBarMenu, this::onPrepareMenu);
    /**
     * Runs the scanned text through mInputFilter and then waits for the next ON_RESUME before
     * logging in, so the login starts only once this fragment is active again after the scanner
     * has closed. A null result, such as a cancelled scan, does nothing.
     */
    private final Registration<Pair<String, String>, String>    mQrCodeResultLauncher = new Registration<>(() -> new Contracts.PickBarCode(),
                                                                                        result ->
                                                                                        {
                                                                                            if( result != null )
                                                                                            {
                                                                                                String use = test(result, mInputFilter).toString();

                                                                                                ObservationWrapper.observeOnce(getLifecycle(), Event.ON_RESUME, use,
                                                                                                                               r -> doLogin(new Driver.Storage(r, "") ));
                                                                                            }
                                                                                        });

    /**
     * Result of the NFC picker screen, handed to openNfc.
     */
    private final Registration<PickNfc.Input, NfcResultParser>  mGetNfc =
                                                                    new Registration<>(Contracts.PickNfc::new, this::openNfc);

    /**
     * Progress indicator inside the badge; it spins only while actions are running.
     */
    private ProgressBar                                 mNotifyProgress;
    /**
     * Count text of the badge, limited to "9+" by the ActionManager listener in onStart.
     */
    private TextView                                    mNotifySpot;
    /**
     * Badge root; tapping it opens the booking state, and it is only shown while actions are
     * running.
     */
    private View                                        mNotifyRoot;
    /**
     * Biometric lock overlay, shown or hidden by onLockScreenState.
     */
    private View                                        mAreaAuth;
    /**
     * Handle returned by ActionManager.attach in onStart and passed to detach in onStop; it stays
     * 0 when onStart returns early because the app is not in single-module mode.
     */
    private long                                        mNotificator    = 0;

    private CheckBox                                    mBtnAutoLogin;

    /**
     * Person loaded from the auto-login configuration on the first resume; it stays null unless
     * auto-login was on then. openNextLevel compares each new login against it.
     */
    private Storage                                     mAutoLoginSession = null;
    /**
     * Person whose key, once it is in the input field, turns the login button into "log in as
     * <name>"; it starts as an empty Storage so reading its Key before the first resume is
     * possible.
     */
    private Storage                                     mCurrentDriver  = new Storage();

    /**
     * The first callback is an unbound reference to an instance method, so YfBiometric supplies
     * the fragment instance together with the visibility flag; the second launches the enrolment
     * screen through mOpenBiometricEnroll.
     */
    private final YfBiometric<SingleLoginUI>                            mYfBiometric =
                                                                            new YfBiometric<>(SingleLoginUI::onLockScreenState,
                                                                                              this::onLaunchAuthEnroll,
                                                                                              R.string.worktime, R.string.wt_single_do_authenticate_detail);


    /**
     * Whatever result the enrolment screen returns, the biometric helper is notified on the UI
     * thread, with this fragment, that enrolment is finished.
     */
    private final Registration<Intent, ActivityResult>                  mOpenBiometricEnroll =
                                                                            new Registration<>( () -> new ActivityResultContracts.StartActivityForResult(),
                                                                                                result -> ChainableFuture.runAsyncUI(
                                                                                                            () -> mYfBiometric.onBiometricEnrollCompleted(this)));



    // ##############################################################


    public SingleLoginUI()
    {
        // No-argument constructor used by the framework when it recreates the fragment; it only
        // sets the layout, and the arguments bundle is restored separately.
        super(R.layout.fragment_worktime_v3_login);
    }


    /**
     * Convenience form that leaves the biometric helper's back-from-another-activity state
     * unchanged.
     */
    public SingleLoginUI(@NonNull final Class<? extends FlowHolder> modelType,
                         @Nullable final String personKey)
    {
        this(modelType, personKey, null);
    }


    /**
     * Person key and model class go into the arguments so they survive recreation. The back flag
     * is passed straight to the biometric helper and is not stored in the arguments, so a fragment
     * rebuilt through the no-argument constructor does not get it again.
     */
    public SingleLoginUI(@NonNull final Class<? extends FlowHolder> modelType,
                         @Nullable final String personKey,
                         @Nullable final Boolean backFromAnotherActivity)
    {
        this();

        Bundle arguments = new Bundle();
        arguments.putString(ARG_PERSON_KEY, personKey);
        arguments.putSerializable(MainSurface.ARG_WORKING_TIME_MODEL_CLASS, modelType);

        setArguments(arguments);

        // A null flag leaves the helper in its default state.
        if( backFromAnotherActivity != null )
            mYfBiometric.onBackFromAnotherActivity(backFromAnotherActivity);
    }


    // ##############################################################


    @Override
    public void onAttach(@NonNull Context context)
    {
        // Adds every lifecycle-aware helper in onAttach, before onCreate, so each of them follows
        // the fragment's lifecycle from its creation.
        super.onAttach(context);

        Lifecycle lifecycle = getLifecycle();
        lifecycle.addObserver(mOptionsMenu);
        lifecycle.addObserver(mQrCodeResultLauncher);
        lifecycle.addObserver(mGetNfc);
        lifecycle.addObserver(mSettings);
        lifecycle.addObserver(mOpenBiometricEnroll);
        lifecycle.addObserver(mYfBiometric);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        // Publishes an event with the hosting activity so the main UI provides an app bar for this
        // child screen.
        super.onCreate(savedInstanceState);

        Flow.instance().surePublish(FlowEvent.MAIN_UI_CHILD_REQUIRE_BAR, requireActivity());
    }


    // ##############################################################


    private void onLockScreenState(final boolean visible)
    {
        // Rebuilds the menu so onPrepareMenu can hide or show the lock-dependent items for the new
        // state.
        requireActivity().invalidateMenu();

        View area_auth = mAreaAuth;
        // Showing is instant. Hiding is animated only when the overlay is visible at the moment,
        // so a second hide call does nothing.
        if( visible )
        {
            area_auth.setVisibility( View.VISIBLE );
        }
        else
        {
            if( area_auth.getVisibility() == View.VISIBLE )
            {
                // After a 200 ms delay the overlay shrinks and fades together from 1 to 0 with
                // slowing speed.
                ValueAnimator animator = ValueAnimator.ofFloat(1f, 0f);
                animator.setStartDelay(200);
                animator.setInterpolator(new DecelerateInterpolator());
                animator.addUpdateListener(animation ->
                                           {
                                               float value = (float) animation.getAnimatedValue();
                                               mAreaAuth.setScaleX(value);
                                               mAreaAuth.setScaleY(value);
                                               mAreaAuth.setAlpha(value);
                                           });

                animator.addListener(new Animator.AnimatorListener()
                                     {
                                         @Override
                                         public void onAnimationStart(@NonNull Animator animator)
                                         {
                                         }


                                         @Override
                                         public void onAnimationEnd(@NonNull Animator animator)
                                         {
                                             // Once the overlay is gone, scale and alpha go back
                                             // to 1, so showing it again later displays it at full
                                             // size without setting them first.
                                             mAreaAuth.setVisibility(View.GONE);
                                             mAreaAuth.setScaleX(1f);
                                             mAreaAuth.setScaleY(1f);
                                             mAreaAuth.setAlpha(1f);
                                         }


                                         @Override
                                         public void onAnimationCancel(@NonNull Animator animator)
                                         {
                                             // Cancelling ends in the same state as finishing, so
                                             // an interrupted hide still leaves the overlay gone
                                             // and reset.
                                             onAnimationEnd(animator);
                                         }


                                         @Override
                                         public void onAnimationRepeat(@NonNull Animator animator)
                                         {
                                         }
                                     });
                animator.start();
            }
        }
    }


    // ##############################################################


    private void onLaunchAuthEnroll(final Intent intent)
    {
        // Called by YfBiometric when enrolment is needed; the enrolment result comes back through
        // mOpenBiometricEnroll.
        mOpenBiometricEnroll.launch(intent);
    }


    // ##############################################################


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        Utils.setFragmentTitle(this, R.string.worktime, null);

        mAreaAuth = view.findViewById(R.id.area_authenticate);
        // An empty click listener makes the overlay clickable, so while it is shown, taps land on
        // it and do not reach the login controls underneath.
        mAreaAuth.setOnClickListener( v -> { } );
        mAreaAuth.findViewById(R.id.action_unlock)
                 .setOnClickListener(v -> mYfBiometric.onGUICreated(this, null));
        mAreaAuth.findViewById(R.id.action_biometric_auth_reset)
                 .setOnClickListener(v -> mYfBiometric.unlockWithPin(this));
        // The overlay starts visible only when the biometric setup reports a locked state; any
        // saved biometric state from onSaveInstanceState is handed in here.
        mAreaAuth.setVisibility(mYfBiometric.onGUICreated(this, savedInstanceState) ? View.VISIBLE : View.GONE);

        mNotifyRoot = view.findViewById(R.id.action_notify_counter_root);
        mNotifyRoot.setOnClickListener(v -> showBookingState());
        mNotifyProgress = mNotifyRoot.findViewById(R.id.running_booking);
        mNotifySpot     = mNotifyRoot.findViewById(R.id.text_count);

        mBtnAutoLogin = view.findViewById(R.id.remember_login_check);
        // The checkbox shows the configured auto-login flag; after that onAutoLoginClick keeps the
        // configuration in step with it.
        mBtnAutoLogin.setChecked(ConfigurationManager.Worktime.isAutoLogin());

        EditText input = view.findViewById(R.id.user_input);
        // The filters have to be set before any text is put in, because the resume handler below
        // and onAutoLoginClick fill the field with setText.
        input.setFilters(mInputFilter);

        Button loginBtn = view.findViewById(R.id.login_btn);
        // The login button stays hidden until the field holds a key.
        loginBtn.setVisibility(View.INVISIBLE);

        Lifecycle lifecycle = getLifecycle();

        // Runs once, on the first resume, with the currently logged driver. A key in the arguments
        // wins and logs in at once; otherwise the remembered auto-login person is used when
        // auto-login is on, and the logged driver is used when it is off.
        ObservationWrapper.observeOnce(lifecycle,
                                       Event.ON_RESUME,
                                       Driver.get().getDriver(),
                                       loggedDriver ->
                                       {
                                           String personKey = requireArguments().getString(ARG_PERSON_KEY);
                                           if( (personKey != null) && !personKey.isEmpty() )
                                           {
                                               doLogin(new Storage(personKey, ""));
                                               return;
                                           }
                                           else if( ConfigurationManager.Worktime.isAutoLogin() )
                                           {
                                               loggedDriver = new Storage(ConfigurationManager.Worktime.getAutoLoginPersonKey(),
                                                                          ConfigurationManager.Worktime.getAutoLoginPersonName() );

                                               // Sets the remembered session and the current driver
                                               // to the same Storage, so openNextLevel later
                                               // compares new logins against this person.
                                               mAutoLoginSession = mCurrentDriver = loggedDriver;
                                           }
                                           else
                                               mCurrentDriver = loggedDriver;


                                           // mCurrentDriver is set before setText, so the text
                                           // watcher, which fires during setText, already sees the
                                           // matching key and shows the personal button text.
                                           if( !mCurrentDriver.Key.isEmpty() )
                                           {
                                               input.setText(mCurrentDriver.Key);
                                               loginBtn.setVisibility(View.VISIBLE);
                                               loginBtn.setText(getString(R.string.login_as_name, mCurrentDriver.getDisplay(false)));
                                           }
                                       });

        // Checks the keyboard type again on every resume, so a numeric-key setting changed on
        // another screen takes effect when the user comes back. The type is only set when it
        // differs from the current one.
        ObservationWrapper.observe(lifecycle, new Object(), (event, observe) ->
                {
                    if( event == Event.ON_RESUME )
                    {
                        int new_type = ConfigurationManager.Worktime.isNumericKeyInput() ? INPUT_TYPE_NUMERIC : INPUT_TYPE_TEXT;
                        if( new_type != input.getInputType() )
                            input.setInputType(new_type);
                    }

                    return false;
                });

        input.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
                // Leading and trailing spaces are ignored. For example, "  42 " with current
                // driver key "42" shows "log in as <name>", while "43" shows the plain login text
                // and a blank field hides the button.
                String text = charSequence.toString().trim();
                loginBtn.setVisibility( text.isEmpty() ? View.INVISIBLE : View.VISIBLE);

                if( !text.isEmpty() )
                {
                    if( mCurrentDriver.Key.equals(text) )
                        loginBtn.setText(getString(R.string.login_as_name, mCurrentDriver.getDisplay(false)));
                    else
                        loginBtn.setText(R.string.action_login);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        // The keyboard's Done action logs in the same way as the button; other editor actions are
        // left to the default handling.
        input.setOnEditorActionListener((v, actionId, e) ->
                                        {
                                            if( actionId == EditorInfo.IME_ACTION_DONE )
                                            {
                                                onDonePersonalKey(input);
                                                return true;
                                            }

                                            return false;
                                        });

        loginBtn.setOnClickListener( v -> onDonePersonalKey(input) );

        mBtnAutoLogin.setOnClickListener( v -> onAutoLoginClick(input, loginBtn));

        // Opens the NFC picker screen with the working-time title and action text; its result goes
        // to openNfc.
        view.findViewById(R.id.nfc_symbol)
            .setOnClickListener(v -> mGetNfc.launch(new PickNfc.Input().title(getString(R.string.worktime))
                    .action(getString(R.string.wt_ttc_use_case_nfc_wt_only))));

        View symbol = view.findViewById(R.id.qrcode_symbol);

        // Without a camera the QR symbol is removed entirely; with one, it opens the barcode
        // scanner with its title and hint texts.
        if( !Device.get().hasCamera() )
            symbol.setVisibility(View.GONE);
        else
            symbol.setOnClickListener(v -> mQrCodeResultLauncher.launch(Pair.create(getString(R.string.barcode_scan),
                                                                                    getString(R.string.put_on_code_scanner))));
    }


    /**
     * Unchecking clears the remembered key and name and falls back to the logged driver. Checking
     * without a remembered session builds a person from the field, keeping the current name only
     * when the key matches: with current driver "42"/"Ann", input "42" gives "42"/"Ann" and input
     * "43" gives "43" with an empty name. With a session, that session is taken and written back
     * to the configuration.
     */
    private void onAutoLoginClick(@NonNull final EditText input, @NonNull final Button confirm)
    {
        if( !mBtnAutoLogin.isChecked() )
        {
            ConfigurationManager.Worktime.setAutoLoginPersonKey(null);
            ConfigurationManager.Worktime.setAutoLoginPersonName(null);

            mCurrentDriver = Driver.get().getDriver();
        }
        else
        {
            String in_value = input.getText().toString();
            mCurrentDriver = (mAutoLoginSession == null) ? new Storage(in_value, in_value.equals(mCurrentDriver.Key) ? mCurrentDriver.Name : "")
                                                         : mAutoLoginSession;

            if( mAutoLoginSession != null )
            {
                ConfigurationManager.Worktime.setAutoLoginPersonKey(mAutoLoginSession.Key);
                ConfigurationManager.Worktime.setAutoLoginPersonName(mAutoLoginSession.Name);
            }
        }

        // Same button rule as the text watcher. An empty key also clears the field, so the field
        // and the button always show the chosen person after the click.
        confirm.setVisibility(mCurrentDriver.Key.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        if( !mCurrentDriver.Key.isEmpty() )
        {
            input.setText(mCurrentDriver.Key);
            confirm.setText(getString(R.string.login_as_name, mCurrentDriver.getDisplay(false)));
        }
        else
        {
            input.setText("");
            confirm.setText(R.string.action_login);
        }
    }


    private void onDonePersonalKey(@NonNull final EditText input)
    {
        // Hides the soft keyboard first, which is only possible when some view holds focus.
        FragmentActivity activity = requireActivity();

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocusedView = activity.getCurrentFocus();

        if( currentFocusedView != null )
            imm.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);

        // The key is read before the field might be cleared below.
        String key = input.getText().toString();

        // With auto-login checked the key stays in the field, because it becomes the remembered
        // person once the login goes through.
        if( !mBtnAutoLogin.isChecked() )
            input.getText().clear();

        doLogin(new Storage(key, ""));
    }


    // ##############################################################


    @Override
    public void onStart()
    {
        super.onStart();

        // Refreshes the options menu each time the fragment becomes visible.
        requireActivity().invalidateOptionsMenu();

        // Everything below applies only when the app runs a single module: the Up arrow is hidden
        // because this screen is the root, and the action badge is attached.
        if( ! ModuleManager.get().isSingleModule() )
            return;

        AppCompatActivity m = (AppCompatActivity) requireActivity();

        if( m.getSupportActionBar() != null )
            m.getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        mNotificator = ActionManager.instance().attach((count, state, title) ->
                                                       {
                                                           // The badge is visible only while actions run.
                                                           // Counts from 0 to 9 are shown as they are and
                                                           // larger counts as "9+": 7 shows "7", 12 shows "9+".
                                                           boolean isRunning = (state == ActionManager.State.RUNNING);

                                                           mNotifyRoot.setVisibility( isRunning ? View.VISIBLE : View.GONE );
                                                           mNotifyProgress.setIndeterminate( isRunning );

                                                           if( isRunning )
                                                               mNotifySpot.setText( count < 10 ? String.valueOf(count) : "9+");
                                                       });
    }


    @Override
    public void onStop()
    {
        // Detaching in onStop matches attaching in onStart, so the listener never touches the
        // views of a stopped fragment; the handle is reset to 0 afterwards.
        ActionManager.instance().detach(mNotificator);
        mNotificator = 0;

        super.onStop();
    }


    @Override
    public void onResume()
    {
        super.onResume();

        // Keeps the soft keyboard closed whenever the screen resumes, so it opens only when the
        // user taps the field.
        requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Uns für den NFC-Reader registrieren
        ((BaseActivity) requireActivity()).setNfcListener(this::onNfcReceive);
    }


    @Override
    public void onPause()
    {
        // Registrierungen für den NFC-Reader aufheben
        ((BaseActivity) requireActivity()).setNfcListener(null);

        super.onPause();
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Stores the biometric state so onGUICreated can restore it in onViewCreated after
        // recreation.
        mYfBiometric.onSaveInstanceState(outState);
    }


    // ##############################################################


    private void onPrepareMenu(@NonNull final Menu menu)
    {
        // While the app is locked, history and settings are hidden and only the biometric reset
        // item is offered; these three items must exist in the menu, because they are used without
        // a null check.
        boolean isAppLocked = mYfBiometric.isLocked();

        menu.findItem(R.id.action_history).setVisible(!isAppLocked);
        menu.findItem(R.id.action_setting_api_v3).setVisible(!isAppLocked);
        menu.findItem(R.id.action_biometric_auth_reset).setVisible(isAppLocked);

        MenuItem item;
        // Information and general settings are always hidden; they are null-checked because
        // findItem returns null when the menu has no such id.
        item = menu.findItem(R.id.action_information);
        if( item != null )
            item.setVisible(false);

        item = menu.findItem(R.id.action_setting);
        if( item != null )
            item.setVisible(false);
    }


    private boolean onSelectBarMenu(MenuItem item)
    {
        // The Up arrow goes through the back-pressed dispatcher, so any registered back handlers
        // run. Settings are opened for the model class taken from the arguments.
        if( item.getItemId() == android.R.id.home )
            requireActivity().getOnBackPressedDispatcher().onBackPressed();
        else if( item.getItemId() == R.id.action_setting_api_v3 )
            mSettings.launch((Class<? extends FlowHolder>) requireArguments().getSerializable(MainSurface.ARG_WORKING_TIME_MODEL_CLASS));
        else if( item.getItemId() == R.id.action_history )
            showBookingState();
        else if( item.getItemId() == R.id.action_biometric_auth_reset )
            mYfBiometric.unlockWithPin(this);
        else
            return false;

        // True marks the item as handled; any other id returns false above.
        return true;
    }


    private void showBookingState()
    {
        // Entferne die Notifikation bereits hier
        ActionManager.instance().dismissTop();
        // Opens the global booking state overview from this fragment; used by both the badge and
        // the history menu item.
        Utils.showGlobalBookingState(this, false);
    }


    // ##############################################################


    private void onSettingsClosed(@Nullable final SettingsContract.SettingResult result)
    {
        // Wenn der Konvoi freigeschaltet ist und die Einstellungen eine Konfigurationsänderung beinhalten
        if( (result != null) && result.convoyChanged() && ConvoyHelper.ability() )
        {
            // Switches to the convoy login on the UI thread, with slide animations for entering,
            // leaving and going back.
            ChainableFuture.runAsyncUI( () -> Utils.navigateUI(requireActivity(),
                                                               new ConvoyLoginUI(FlowHolder.WTv4ConvoyModel.class, null),
                                                               fragmentTransaction -> fragmentTransaction.setCustomAnimations( R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)) );
        }
        else
            mYfBiometric.onBackFromAnotherActivity(result == null || result.nonConfigChanged());
    }


    // ##############################################################


    private void onNfcReceive( int type, @Nullable String id, @Nullable String tag, @Nullable ArrayList<String> dat )
    {
        Logger.get().d(TAG, String.format("onNfcBaseDataReceive() - tag: %s data: %s", tag, dat));

        // Parses the raw tag type, tag and data lines from the NFC reader of the hosting activity.
        NfcResultParser nfcParser = new NfcResultParser(type, tag, dat);

        // Only data that passes the parser's check is used; anything else is ignored here.
        if( nfcParser.test(this, true) )
        {
            boolean isDrvLic = nfcParser.isDriverLicense();

            if( isDrvLic && ModuleManager.get().isAllowed(ModuleManager.EModule.DRIVER_LICENSE.mask()) )
            {
                // Prüfe Originalität des Führerscheins
                new DriverLicenseCheck.Builder().setDriverLicense(nfcParser.getResult(true))
                                                .setNotification(DriverLicenseCheck.NotificationType.FULL)
                                                .build().enqueue();
            }

            // A driver license is both checked and used for login with the parser's result; a
            // personal ID is used for login directly; any other valid tag only shows a
            // wrong-format toast.
            if( !nfcParser.isPersId() && !isDrvLic )
                toast(R.string.data_nfc_wrong_format, false);
            else
                doLogin(new Storage(nfcParser.getResult(true), "")); // Starte den Login
        }
    }


    private void openNfc(@Nullable final NfcResultParser nfcParser)
    {
        // A null result from the picker skips everything. Accepted data follows the same
        // personal-ID or driver-license rule as onNfcReceive, but without starting the license
        // check.
        if( (nfcParser != null) && nfcParser.test(this, true, true, R.string.worktime, R.string.wt_ttc_use_case_nfc_wt_only) )
        {
            if( !nfcParser.isDriverLicense() && !nfcParser.isPersId() )
                toast(R.string.data_nfc_wrong_format, false);
            else
                doLogin(new Storage(nfcParser.getResult(true), ""));
        }
    }


    // ##############################################################

    private void doLogin(@Nullable final Storage driver )
    {
        // A missing or empty key shows "person not found". Every caller in this class passes an
        // empty name, so openNextLevel always looks the name up first, with the no-wait setting as
        // the non-exclusive flag.
        if( (driver == null) || driver.Key.isEmpty() )
            toast(R.string.person_not_found, false);
        else
            openNextLevel(driver, true, ConfigurationManager.Worktime.doNotWaitForResponses());
    }


    // ##############################################################


    private ChainableFuture<Pair<Boolean, List<Storage>>> typedRetrieveName(@NonNull final Storage driverKey,
                                                                            final boolean handleNotExcusive)
    {
        // Checks first whether statistics are running, then looks up the driver by key in the
        // async stage and waits for that lookup with get(). The running flag is ORed into the
        // non-exclusive flag and returned as the pair's first value; only the list in second is
        // read below.
        return StatisticManager.instance().checkRunning()
                                          .thenApplyAsync(e -> Pair.create(e, DriverLogin.determineDriver(driverKey.Key, false, e || handleNotExcusive).get()));
    }


    private void sureRetrieveName(@NonNull final Storage driverKey, final boolean handleNotExcusive)
    {
        typedRetrieveName(driverKey, handleNotExcusive)
                .whenCompleteAsync((result, error ) ->
                                    {
                                        // The lookup's own exception arrives wrapped by get(), so
                                        // it is unwrapped to check its HTTP status.
                                        if( error instanceof ExecutionException )
                                            error = error.getCause();

                                        List<Storage> cacheName = (result == null) ? null : result.second;

                                        // A 404 means the key is unknown to the server, which is
                                        // treated like an empty result and not as a failure; any
                                        // other error leaves the list null and shows "person not
                                        // found".
                                        if( (error instanceof YfApiException) && ((YfApiException)error).httpResponse() == 404)
                                            cacheName = Collections.emptyList();

                                        if( cacheName != null )
                                        {
                                            // Auf TOP-Level setzen
                                            GraphicHelper.ensureActivityBy(this);

                                            // A found person continues with the first match. With
                                            // strict authentication on, an unknown key stops with
                                            // a toast, and both cases return here.
                                            if( !cacheName.isEmpty() || Utils.retrieveStrictAuthentication() )
                                            {
                                                if( !cacheName.isEmpty() )
                                                {
                                                    Storage device = cacheName.get(0);

                                                    ChainableFuture.runAsyncUI(() -> openNextLevel(device, false, handleNotExcusive));
                                                }
                                                else
                                                    toast(R.string.strict_authentication_on, true);

                                                return;
                                            }

                                            // Ohne bekannten Namen weitermachen
                                            ChainableFuture.runAsyncUI( () -> openNextLevel(new Storage(driverKey.Key,
                                                                                                        "<" + YellowFleetApp.getAppContext().getString(R.string.unknown) + ">"),
                                                                                            false, handleNotExcusive));
                                        } else
                                            toast(R.string.person_not_found, false);
                                    })
                .whenCompleteAsync(Logger.onFailedResult(TAG, "sureRetrieveName() failed"));
    }


    // ##############################################################


    private void openNextLevel( @NonNull final Storage driver, boolean retrieveName, boolean handleNotExcusive )
    {
        // An empty name means the person still has to be looked up, and the lookup calls back into
        // this method with retrieveName false.
        if( retrieveName && driver.Name.isEmpty() )
        {
            sureRetrieveName(driver, handleNotExcusive);
            return;
        }

        if(mBtnAutoLogin.isChecked())
        {
            // When auto-login is on and a different person was remembered at resume, the user is
            // asked before that person is replaced. Only ACTION_POSITIVE stores the new person.
            // ACTION_POSITIVE and ACTION_NEGATIVE both go on to booking, and any other result
            // stops. The callback uses the fragment it receives as ui, not this.
            if( (mAutoLoginSession != null) && !mAutoLoginSession.Key.equals(driver.Key) )
            {
                // Frage, ob ggf. die automatisch angemeldete Person geändert werden soll
                BaseDialogInline.advance(this, 1, new BaseDialog.Builder(this).setTitle(R.string.worktime)
                                                                  .setMessage(getString(R.string.wt_replace_logged_person, driver.getDisplay(false)))
                                                                  .setPositiveButton(R.string.yes)
                                                                  .setNegativeButton(R.string.no),
                                         (ui, result) ->
                                         {
                                             if( result.action() == BaseDialog.ACTION_POSITIVE )
                                             {
                                                 ConfigurationManager.Worktime.setAutoLoginPersonKey(driver.Key);
                                                 ConfigurationManager.Worktime.setAutoLoginPersonName(driver.Name);
                                             }

                                             if( (result.action() == BaseDialog.ACTION_POSITIVE) || (result.action() == BaseDialog.ACTION_NEGATIVE) )
                                                 ui.showBookingUI(driver);
                                         }).showForResult(this, 1);
                return;
            }

            // Reached when there was no remembered session or it is the same person, so the
            // configuration is updated without asking. A person reached through the unknown-name
            // fallback is stored with that bracketed name.
            ConfigurationManager.Worktime.setAutoLoginPersonKey(driver.Key);
            ConfigurationManager.Worktime.setAutoLoginPersonName(driver.Name);
        }
        showBookingUI(driver);
    }


    private void showBookingUI(@NonNull final Storage driver)
    {
        // The model class from the arguments decides which booking model is used; without it the
        // error is logged and nothing happens.
        Class<? extends FlowHolder> cls = (Class<? extends FlowHolder>) requireArguments().getSerializable(MainSurface.ARG_WORKING_TIME_MODEL_CLASS);
        if( cls == null )
        {
            Logger.get().e(TAG, "Model class not defined");
            return;
        }

        // Replaces this fragment with a BookingView for this one driver, with slide animations for
        // entering, leaving and going back.
        Utils.navigateUI(requireActivity(),
                         new BookingView(new MyCreator(cls, driver.Key),
                                         Collections.singletonList(driver)),
                                         fragmentTransaction -> fragmentTransaction.setCustomAnimations( R.anim.enter_from_right,
                                                                                                        R.anim.exit_to_left,
                                                                                                        R.anim.enter_from_left,
                                                                                                        R.anim.exit_to_right));
    }


    // ##############################################################


    private static class MyCreator implements ILoginUiCreator
    {
        /**
         * Model class handed on to the booking screen and to any new login screen it creates.
         */
        private final Class<? extends FlowHolder>   mClazz;
        /**
         * Key of the driver who logged in; parcelled along with the model class.
         */
        private final String                        mMasterKey;

        private MyCreator(@NonNull final Class<? extends FlowHolder> clazz, @NonNull final String masterKey)
        {
            mClazz      = clazz;
            mMasterKey  = masterKey;
        }


        /**
         * Reads the fields in the same order writeToParcel writes them: class first, then key.
         */
        private MyCreator(@NonNull final Parcel in)
        {
            mClazz      = (Class<? extends FlowHolder>) in.readSerializable();
            mMasterKey  = in.readString();
        }


        @Override
        public boolean useEnforceImmediateResult()
        {
            // Always asks the booking screen to enforce an immediate result for this login type.
            return true;
        }


        @Override
        public boolean confirmationDefault()
        {
            // The confirmation setting starts as off for this login type.
            return false;
        }


        @Override
        public Class<? extends FlowHolder> currentModel()
        {
            return mClazz;
        }


        @Override
        public Fragment createProperlyLoginUI(boolean backFromAnotherActivity)
        {
            // A fresh login screen gets no person key, so it does not log in automatically from
            // the arguments, but the back flag is passed on to its biometric helper.
            return new SingleLoginUI(mClazz, null, backFromAnotherActivity);
        }


        // ##################################################

        public static final Parcelable.Creator<MyCreator> CREATOR = new Parcelable.Creator<MyCreator>()
        {
            @Override
            public MyCreator createFromParcel(Parcel in)
            {
                // Rebuilds a creator from a parcel through the private parcel constructor.
                return new MyCreator(in);
            }


            @Override
            public MyCreator[] newArray(int size)
            {
                return new MyCreator[0];
            }
        };

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            // The write order must match the parcel constructor: class, then key.
            out.writeSerializable(mClazz);
            out.writeString(mMasterKey);
        }


        @Override
        public int describeContents()
        {
            // No file descriptors or other special objects are written to the parcel.
            return 0;
        }
    }
}
