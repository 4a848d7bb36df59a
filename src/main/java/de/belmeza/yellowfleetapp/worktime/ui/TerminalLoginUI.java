/*
 * Runs a terminal login screen where a person key is either typed into an input field or read from
 * an NFC card, and both paths end in doLogin. doLogin looks the driver up off the UI thread and
 * shows a checking area if that takes over 600 ms. It then hands the result to
 * performPersonEvaluation, which navigates to BookingViewYTTC or shows a warning or failure
 * message. The mPersonKeyInProgress flag is shared by the keyboard and NFC paths, so only one
 * lookup runs at a time. setUpInputManagement must run in onViewCreated before anything calls
 * mFunCloseInput, and NFC reads are enabled only between onResume and onPause.
 */
package de.belmeza.yellowfleetapp.worktime.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextClock;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import de.belmeza.api.ApiUtils;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.YFTimer;
import de.belmeza.app.libyfapl.graph.PendingPool;
import de.belmeza.auth.AuthenticationDialogs;
import de.belmeza.lib.apicache.YfApiException;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.yfui.CoreUIUtils;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.communication.TunnelStateManager;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.device.CarProperties;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.driver.DriverLicenseCheck;
import de.belmeza.yellowfleetapp.core.driver.DriverLogin;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.nfc.NfcResultParser;
import de.belmeza.yellowfleetapp.core.ui.utils.Contracts;
import de.belmeza.yellowfleetapp.core.ui.utils.TunnelStateAdapter;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.InputFilterUtils;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.ui.BaseActivity;
import de.belmeza.yellowfleetapp.worktime.Utils;
import de.belmeza.yellowfleetapp.worktime.model.FlowHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class TerminalLoginUI extends Fragment implements BaseActivity.NfcBaseListener
{
    private static final String TAG = "WorkingTime_UI_Terminal";
    /**
     * Upper bound on typed key length, enforced by the first filter in mInputFilter.
     */
    private static final int MAX_INPUT_LENGTH = 50;
    /**
     * Used when the configuration asks for numeric key input; adjustInputType chooses between this
     * and INPUT_TYPE_TEXT.
     */
    private static final int INPUT_TYPE_NUMERIC = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
    /**
     * Plain text without suggestions, so the keyboard does not offer completions for person keys.
     */
    private static final int INPUT_TYPE_TEXT = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
    /**
     * Keys are lowercase manufacturer names and each pair holds a model substring with its layout.
     * For example, a "Samsung" device whose model lowercases to "sm-x356b" matches "sm-x356" and
     * gets the Samsung layout. All three "topicon" entries map to the same layout, so set
     * iteration order does not change the result.
     */
    private static final Map<String, Collection<Pair<String, Integer>>> VIEW_LAYOUTS = Map.of(
            "topicon", Set.of(Pair.create("mdt765", R.layout.yttc_login_screen_top_icon),
                              Pair.create("mdt760", R.layout.yttc_login_screen_top_icon),
                              Pair.create("mdt740", R.layout.yttc_login_screen_top_icon)
            ),
            "samsung", Set.of(Pair.create("sm-x356", R.layout.yttc_login_screen_samsungat510))
    );

    /**
     * Applied to the key field in setUpInputManagement: first the MAX_INPUT_LENGTH limit, then the
     * person-id filter.
     */
    private final InputFilter[] mInputFilter = { new InputFilterUtils.Length(MAX_INPUT_LENGTH), new InputFilterUtils.PersId(getContext()) };
    /**
     * Whatever the settings screen returns, the callback re-reads the numeric-input setting and
     * applies it to the current mInputKey, because that setting may have changed.
     */
    private final Contracts.Registration<Class<? extends FlowHolder>, SettingsContract.SettingResult> mSettings = new Contracts.Registration<>(SettingsContract::new, result -> adjustInputType(this.mInputKey));

    /**
     * Bound to the tunnel state view of the current layout and attached to TunnelStateManager in
     * setUpTunnelNotify.
     */
    private TunnelStateAdapter mTunnelObserver = null;
    /**
     * mInputArea is null in layouts without an input overlay; showInputKeyArea and the back
     * handler check for that, and the input controls are then looked up on the root view.
     */
    private View mInputArea, mInputDialog;
    private View mAreaKeyChecking;
    private View mSuccessDLC;
    private EditText mInputKey;
    /**
     * Hides the soft keyboard and clears focus from mInputKey. It is assigned in
     * setUpInputManagement and is null until onViewCreated has run, which is why onPause checks
     * it.
     */
    private Runnable mFunCloseInput;
    /**
     * True while a lookup started by doLogin runs. It blocks further logins and all NFC reads
     * until the lookup completes. A recreated instance starts with it cleared.
     */
    private boolean mPersonKeyInProgress = false;
    /**
     * Cached in onAttach from the module manager. It selects the title text and decides whether an
     * NFC driver license triggers a license check.
     */
    private boolean mDriverLicenceAllowed;
    /**
     * The looping NFC ring animation. It is cancelled and dropped in onDestroyView so the loop
     * stops and a new view builds its own set.
     */
    private AnimatorSet mNfcAnimator = null;
    /**
     * Registered as a lifecycle observer in onAttach; showActionStatusBar calls force on it each
     * time the action bar is hidden.
     */
    private final CoreUIUtils.MakeFullScreenHelper mFullscreen = new CoreUIUtils.MakeFullScreenHelper();

    /**
     * Picks the login layout from the device: only on API 26 and above, an exact lowercase
     * manufacturer match followed by a substring match on the lowercase model. Any miss, or an
     * older API level, yields the general layout. setUpNfcAnimation calls it again to find out
     * whether the Samsung layout is in use.
     */
    @LayoutRes
    private static int determineLayout()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Lowercasing with Locale.ENGLISH keeps letters such as "I" mapping to "i" even when
            // the device locale has different case rules.
            var manufacturer = Build.MANUFACTURER.toLowerCase(Locale.ENGLISH);
            var model        = Build.MODEL.toLowerCase(Locale.ENGLISH);
            var variants     = VIEW_LAYOUTS.get(manufacturer);

            if(variants != null)
                for(var entry : variants)
                    if(model.contains(entry.first))
                        return entry.second;
        }

        return R.layout.yttc_login_screen_general;
    }

    /**
     * Reads the numeric-input setting on every call and only changes the field when the type
     * actually differs. It then queues showActionStatusBar on the UI thread, so the action bar is
     * hidden again afterwards.
     */
    private void adjustInputType(final EditText key)
    {
        final var type = ConfigurationManager.Worktime.isNumericKeyInput() ? TerminalLoginUI.INPUT_TYPE_NUMERIC : TerminalLoginUI.INPUT_TYPE_TEXT;
        if(type != key.getInputType()) key.setInputType(type);
        ChainableFuture.runAsyncUI(this::showActionStatusBar);
    }

    /**
     * Stores the model class in the fragment arguments, where onSelectBarMenu and openNextLevel
     * read it back; the String parameter is never read.
     */
    public TerminalLoginUI(final Class<? extends FlowHolder> clazzModel, @SuppressWarnings("unused") final String privateSwitch)
    {
        this();

        final var args = new Bundle();
        args.putSerializable(MainSurface.ARG_WORKING_TIME_MODEL_CLASS, clazzModel);
        setArguments( args );
    }

    /**
     * Every instance, including those recreated by the framework through this no-argument
     * constructor, inflates the layout chosen by determineLayout.
     */
    public TerminalLoginUI()
    {
        super( determineLayout() );
    }

    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);
        final var lifeCycle = getLifecycle();
        // Both observers are added on every attach, before onCreate runs.
        lifeCycle.addObserver(mSettings);
        lifeCycle.addObserver(mFullscreen);

        // Read once per attach, so a change to module permissions shows up only after the fragment
        // is attached again.
        mDriverLicenceAllowed = ModuleManager.get().isAllowed(ModuleManager.EModule.DRIVER_LICENSE.mask());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final var activity = requireActivity();
        if(activity instanceof BaseActivity) ((BaseActivity) activity).setToastDesign(true);

        // If the global UI theme flag is off, it is switched on and the activity is recreated, so
        // the screen is rebuilt with the theme applied; setup of this instance still continues
        // below.
        if(!ConfigurationManager.GlobalUITheme.get())
        {
            ConfigurationManager.GlobalUITheme.set(true);
            requireActivity().recreate();
        }

        // Always false here: a lookup of a previous instance completes on that instance only.
        mPersonKeyInProgress = false;

        // The accessibility disclaimer is checked only on a fresh start, not when restoring from
        // saved state.
        if(null == savedInstanceState) checkAndShowAccessibilityDisclaimer();

        // The callback is bound to this fragment's lifecycle. Back first closes a visible input
        // overlay and only otherwise finishes the activity.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true)
        {
            @Override
            public void handleOnBackPressed()
            {
                // Layouts without an input overlay have a null mInputArea, so back always finishes
                // the activity there.
                if(mInputArea != null && mInputArea.getVisibility() == View.VISIBLE)
                    showInputKeyArea(true);
                else
                    requireActivity().finish(); // Default handling
            }
        });
    }

//=====================================================================================================

    private void checkAndShowAccessibilityDisclaimer()
    {
        final var appContext  = requireContext().getApplicationContext();
        final var accessState = ConfigurationManager.App.getStateAccessibility();
        // Only a negative stored state leads to the dialog. The dialog text is prepared in the
        // background, and the dialog itself runs through PendingPool when the main UI starts.
        if(accessState < 0)
            ChainableFuture.produceAsync( () -> AuthenticationDialogs.prepareAccessibilityDisclaimer(appContext) )
            .thenAcceptAsync(d -> PendingPool.instance().addOrExecute(PendingPool.Occasion.MAIN_UI_START, (ui, pending) -> BaseDialogInline.advance(ui, 1,
                    new BaseDialog.Builder((AppCompatActivity) ui)
                            .setTitle(d.first).setMessage(d.second)
                            .setBlockNfc(true).setCancelableByNav(false).setCancelable(false)
                            .setNeutralButton(R.string.text_decline).setPositiveButton(R.string.text_concent),
                    (activity, button) -> {},
                    (activity, event)  ->
                    {
                        // The dialog can be neither cancelled nor dismissed by navigation, so one
                        // of its buttons closes it. The positive button stores true and any other
                        // action stores false; the pending entry is then completed.
                        ConfigurationManager.App.setStateAccessibility(event.action() == BaseDialog.ACTION_POSITIVE);
                        pending.complete(null);
                    }
            ).showForResult(1)));
    }

//=====================================================================================================

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState)
    {
        mSuccessDLC      = view.findViewById(R.id.area_success);
        mAreaKeyChecking = view.findViewById(R.id.area_check);
        mInputArea       = view.findViewById(R.id.area_input);
        mInputDialog     = view.findViewById(R.id.area_dialog);
        mInputKey        = view.findViewById(R.id.user_input);

        // Must come first, because it assigns mFunCloseInput, which the call below and later
        // handlers use. Without an input overlay the root view serves as the container for the
        // input controls.
        setUpInputManagement(view, mInputArea == null ? view : mInputArea);
        setUpMenu(view);
        setUpClocks(view);
        setUpTunnelNotify(view);
        // area_nfc may be absent from a layout; setUpNfcAnimation then returns and mNfcAnimator
        // stays null.
        setUpNfcAnimation(view.findViewById(R.id.area_nfc));
        setUpTitle(view);

        // Starts with the keyboard hidden and nothing focused.
        mFunCloseInput.run();
    }

//=====================================================================================================

    private void setUpTunnelNotify(final View view)
    {
        mTunnelObserver = new TunnelStateAdapter(view, R.id.tunnel_state_view);
        TunnelStateManager.instance().attach( mTunnelObserver );
    }

//=====================================================================================================

    private void setUpClocks(final View view)
    {
        // Both clocks are TextClock views and update themselves; only their patterns are set here.
        final var key  = (TextClock) view.findViewById(R.id.text_clock_time);
        final var date = (TextClock) view.findViewById(R.id.text_clock_date);

        // With the 12-hour format null, TextClock falls back to the 24-hour pattern, so the clock
        // shows 24-hour time whatever the system setting.
        key.setFormat12Hour(null);
        // getBestDateTimePattern adapts the "HH:mm" skeleton to the current locale's ordering and
        // separators.
        key.setFormat24Hour(DateFormat.getBestDateTimePattern(Locale.getDefault(), "HH:mm"));

        date.setFormat12Hour(null);
        date.setFormat24Hour(DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEE, dd.MM.yyyy"));
    }

//=====================================================================================================

    private void setUpInputManagement(final View root, final View container)
    {
        // Uses the window token of mInputKey, so it only works once the view is attached.
        mFunCloseInput = () ->
        {
            ((InputMethodManager) requireContext().getSystemService( Context.INPUT_METHOD_SERVICE )).hideSoftInputFromWindow( mInputKey.getWindowToken(), 0 );
            mInputKey.clearFocus();
        };

        final var key   = mInputKey;
        final var hint  = container.findViewById(R.id.login_btn_hint);
        final var login = container.findViewById(R.id.login_btn);

        // Focus starts on the login button rather than the key field, which keeps the keyboard
        // from opening on its own.
        login.requestFocus();
        login.setOnClickListener(v ->
        {
            mFunCloseInput.run();
            // The text is read before it is cleared. Clearing fires onTextChanged, which swaps the
            // login button back to the hint.
            final var log = key.getText().toString();
            key.getText().clear();
            // Typed logins never show the driver license success indicator.
            doLogin(log, false);
        });

        final var edit = container.findViewById(R.id.area_edit);
        edit.setSelected( false );
        // Initial state matches an empty field: the hint is shown and the login button hidden.
        hint.setVisibility( View.VISIBLE );
        login.setVisibility( View.GONE );

        key.setFilters( mInputFilter );
        adjustInputType(key);
        key.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
            {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
            {
                // Whitespace-only input counts as empty, so "  " keeps the hint visible and the
                // login button hidden.
                final var isEmpty = s.toString().trim().isBlank();
                edit.setSelected( !isEmpty );
                hint.setVisibility( isEmpty ? View.VISIBLE : View.GONE );
                login.setVisibility( isEmpty ? View.GONE : View.VISIBLE );
            }

            @Override
            public void afterTextChanged(final Editable s)
            {
            }
        });

        // IME "Done" submits exactly like the login button. Other actions return false and keep
        // their default handling.
        key.setOnEditorActionListener((v, actionId, event) ->
        {
            if(actionId == EditorInfo.IME_ACTION_DONE)
            {
                var log = key.getText().toString();
                key.getText().clear();
                doLogin(log, false);

                return true;
            }

            return false;
        });

        final var edit2 = root.findViewById(R.id.action_edit);
        // action_edit is looked up on the root view, not the container, and opens the input
        // overlay.
        edit2.setOnClickListener(p -> showInputKeyArea(false));

        final var close = (ViewGroup) container.findViewById(R.id.btn_close);
        // The close button is optional in the layouts.
        if(close != null) close.setOnClickListener(p -> showInputKeyArea(true));
    }

//=====================================================================================================

    private void setUpMenu(final View root)
    {
        final var menu = root.findViewById(R.id.action_setting);
        // The popup is rebuilt on each click, so the developer entry follows the current setting.
        menu.setOnClickListener(p ->
        {
            // Re-hides the action bar and forces fullscreen before the popup appears.
            showActionStatusBar();

            final var pMenu = new PopupMenu(requireContext(), menu);
            final var pInfl = pMenu.getMenu();
            pInfl.add( Menu.NONE, R.id.action_check_failed        , Menu.NONE, R.string.bookings);
            pInfl.add( Menu.NONE, R.id.action_setting_api_terminal, Menu.NONE, R.string.settings);

            if(ConfigurationManager.App.showDevOption())
                pInfl.add( Menu.NONE, R.id.action_open_dev_menu, Menu.NONE, "Dev Menu");

            pMenu.setOnMenuItemClickListener(this::onSelectBarMenu);
            pMenu.show();
        });
    }

//=====================================================================================================

    private void showInputKeyArea(boolean closeArea)
    {
        // Does nothing unless the fragment is resumed. closeArea true clears the text and hides
        // the overlay; false shows the overlay with an animation and then opens the keyboard.
        if(getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
        {
            final var imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            mFunCloseInput.run();
            if(!closeArea)
            {
                showActionStatusBar();
                if(mInputArea != null)
                {
                    mInputArea.setVisibility( View.VISIBLE );

                    // A single 0-to-1 value drives both the dialog scale and the overlay alpha,
                    // using the default duration.
                    final var anim = ValueAnimator.ofFloat( 0, 1 );
                    anim.setInterpolator( new DecelerateInterpolator() );
                    anim.addUpdateListener(animation ->
                    {
                        float value = (float) animation.getAnimatedValue();

                        mInputDialog.setScaleX( value );
                        mInputDialog.setScaleY( value );
                        mInputArea.setAlpha( value );
                    });
                    anim.addListener(new Animator.AnimatorListener()
                    {
                        @Override
                        public void onAnimationStart(Animator animation)
                        {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            // Values are pinned to exactly 1 before focusing and opening the
                            // keyboard. Cancellation routes here too, so the overlay never stays
                            // partly scaled.
                            mInputDialog.setScaleX( 1 );
                            mInputDialog.setScaleY( 1 );
                            mInputArea.setAlpha( 1 );

                            mInputKey.requestFocus();
                            imm.showSoftInput(mInputKey, 0);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation)
                        {
                            onAnimationEnd(animation);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation)
                        {

                        }
                    });
                    anim.start();
                }
                else
                {
                    // Without an overlay the field sits on the main layout, so it only needs focus
                    // and the keyboard.
                    mInputKey.requestFocus();
                    imm.showSoftInput(mInputKey, 0);
                }
            }
            else
            {
                // Clearing the text also resets the hint and login button through the text
                // watcher.
                mInputKey.setText( "" );
                if(mInputArea != null) mInputArea.setVisibility( View.GONE );
            }
        }
    }

//=====================================================================================================

    private void setUpNfcAnimation(final View root)
    {
        if(root == null) return;

        // Equals 1 only for the Samsung layout, which shows the NFC symbol and animates a third
        // ring; every other layout uses two rings.
        final int layout500 = determineLayout() == R.layout.yttc_login_screen_samsungat510 ? 1 : 0;

        final var symbol = root.findViewById(R.id.nfc_symbol);
        final var ring_1 = root.findViewById(R.id.animation_ring_1);
        final var ring_2 = root.findViewById(R.id.animation_ring_2);
        final var ring_3 = root.findViewById(R.id.animation_ring_3);
        // The symbol and ring 3 are hidden here; every ring that is used starts at scale 0.
        if(layout500 == 0)
        {
            symbol.setVisibility( View.GONE );
            ring_3.setVisibility( View.GONE );
        }
        else
        {
            ring_3.setScaleX( 0 );
            ring_3.setScaleY( 0 );
        }
        ring_1.setScaleX( 0 );
        ring_1.setScaleY( 0 );
        ring_2.setScaleX( 0 );
        ring_2.setScaleY( 0 );

        final var set = new AnimatorSet();

        final var anim1 = ValueAnimator.ofFloat( 0, 0.5f);
        anim1.setDuration( 1000 );
        anim1.setInterpolator( new DecelerateInterpolator() );
        anim1.addUpdateListener( v ->
        {
            final var value = (float) v.getAnimatedValue();
            ring_1.setScaleX( value );
            ring_1.setScaleY( value );
        });


        // Grows ring 2 from 0.5 past full size to 1.2 and shrinks it to 0, so it is invisible when
        // the loop restarts.
        final var anim2 = ValueAnimator.ofFloat( 0.5f, 1.2f, 0 );
        anim2.setDuration( 2000 );
        anim2.setInterpolator( new AccelerateInterpolator() );
        anim2.addUpdateListener( v ->
        {
            final var value = (float) v.getAnimatedValue();
            ring_2.setScaleX( value );
            ring_2.setScaleY( value );
        });

        // With keyframes 1, 0, 0 the alpha of ring 1 falls to 0 in the first half of the fraction
        // range and then stays there.
        final var anim4 = ValueAnimator.ofFloat( 1, 0, 0 );
        anim4.setDuration( 2000 );
        anim4.setInterpolator( new AccelerateInterpolator() );
        anim4.addUpdateListener( v ->
        {
            ring_1.setAlpha( (float) v.getAnimatedValue() );
        });


        final var playSet = set.play( anim1 );

        if(layout500 > 0)
        {
            final var anim3 = ValueAnimator.ofFloat( 0, 1, 0);
            anim3.setDuration( 2000 );
            anim3.setInterpolator( new DecelerateInterpolator() );
            anim3.addUpdateListener( v ->
            {
                var value = (float) v.getAnimatedValue();
                ring_3.setScaleX( value );
                ring_3.setScaleY( value );
            });
            set.play( anim3 );

            // On the Samsung layout anim3 runs 0 to 2000 ms while anim1 is pushed to 1000 to 2000
            // ms. Otherwise anim1 starts at 0.
            playSet.after( 1000 );
        }

        // Carries ring 1 from 0.5 to full size while ring 2 follows 0.5 behind it, going from 0 to
        // 0.5. That is why anim2 starts ring 2 at 0.5.
        final var anim5 = ValueAnimator.ofFloat( 0.5f, 1.f );
        anim5.setDuration( 1000 );
        anim5.setInterpolator( new DecelerateInterpolator() );
        anim5.addUpdateListener( v ->
        {
            var value = (float) v.getAnimatedValue();

            ring_2.setScaleX( value - 0.5f );
            ring_2.setScaleY( value - 0.5f );

            ring_1.setScaleX( value );
            ring_1.setScaleY( value );
        });

        playSet.before( anim5 );
        // Timeline without the Samsung layout: anim1 0 to 1000 ms, anim5 1000 to 2000 ms, then
        // anim2 together with anim4 3000 to 5000 ms. With the Samsung layout, anim1 and anim5 are
        // each shifted by 1000 ms.
        set.play( anim2 ).with( anim4 ).after( 3000 );

        set.addListener(new Animator.AnimatorListener()
        {
            private boolean mCancelled = false;

            @Override
            public void onAnimationStart(Animator animation)
            {

            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                // A cancelled set ends the loop instead of restarting it.
                if(mCancelled) return;

                // anim4 leaves ring 1 at alpha 0 and anim5 at scale 1, so both are reset before
                // the set restarts.
                ring_1.setScaleX( 0 );
                ring_1.setScaleY( 0 );
                ring_1.setAlpha( 1 );

                set.start();
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
                // AnimatorSet.cancel calls onAnimationCancel before onAnimationEnd, so the flag is
                // already set when the restart check runs.
                mCancelled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {

            }
        });

        mNfcAnimator = set;
        set.start();
    }

//=====================================================================================================

    private void setUpTitle(final View root)
    {
        final var title = (TextView) root.findViewById(R.id.title);
        // The title also mentions driver licenses only when that module is allowed.
        title.setText( mDriverLicenceAllowed ? R.string.wt_yttc_title_dlc_wt_both : R.string.action_worktime_booking );
    }

//=====================================================================================================

    @Override
    public void onStart()
    {
        super.onStart();

        final var supAct = (AppCompatActivity) requireActivity();
        // Turns off the up arrow and rebuilds the activity menu each time the fragment starts.
        if(supAct.getSupportActionBar() != null) supAct.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        requireActivity().invalidateMenu();

        final var executor = new ChainableFuture.GuiExecutor();
        // The action bar is hidden again 500 ms after start, on the GUI executor.
        final var chained  = YFTimer.instance().withDelay(executor, 500, TimeUnit.MILLISECONDS);

        ChainableFuture.runAsync(this::showActionStatusBar, chained);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Keeps the keyboard hidden when the screen resumes.
        requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // NFC reads reach onNfcBaseDataReceive only between here and onPause.
        Utils.nfcListenerEnable((BaseActivity) getActivity(), this);
    }

    @Override
    public void onPause()
    {
        // Skipped while mFunCloseInput is still null, that is before onViewCreated has run.
        if(mFunCloseInput != null) mFunCloseInput.run();
        Utils.nfcListenerDisable((BaseActivity) getActivity());
        super.onPause();
    }

    @Override
    public void onDestroyView()
    {
        if(mNfcAnimator != null)
        {
            // Cancelling ends the self-restarting loop through its mCancelled flag.
            mNfcAnimator.cancel();
            mNfcAnimator = null;
        }
        super.onDestroyView();
    }

//=====================================================================================================

    @Override
    public void onNfcBaseDataReceive(int dataPattern, String dataFormat, String tag, ArrayList<String> dataList)
    {
        Logger.get().d(TAG, String.format("onNfcBaseDataReceive() - tag: %s data: %s", tag, dataList));

        // Reads that arrive while a lookup runs are dropped entirely, with no message.
        if(mPersonKeyInProgress) return;

        final var nfc = new NfcResultParser(dataPattern, tag, dataList);
        // The data must pass the parser's test and be either a person id or a driver license;
        // anything else gives the wrong-format toast.
        if(nfc.test(this, true) && (nfc.isPersId() || nfc.isDriverLicense()))
        {
            if(nfc.isDriverLicense())
            {
                // For license cards, a car property decides whether the license check notifies;
                // the callback runs on the UI thread.
                CarProperties.acquire(ApiUtils.CacheDefines.NORMAL, CarProperties.Property.DLC_USE_WORKTIME).whenCompleteUI((p,e) ->
                {
                    // notify is false only when the property is present and its value is 0. A
                    // missing result, a missing key or any other value keeps full notifications.
                    final var notify = p==null || !p.containsKey(CarProperties.Property.DLC_USE_WORKTIME) || p.get(CarProperties.Property.DLC_USE_WORKTIME).asInt() != 0;

                    var dlcAllowed = false;
                    // When the license module is allowed, a license check is queued and dlcAllowed
                    // is passed on to doLogin as showDlc.
                    if(mDriverLicenceAllowed)
                    {
                        dlcAllowed = true;
                        final var dlc = new DriverLicenseCheck.Builder().setDriverLicense( nfc.getResult(true) )
                                .setNotification( notify ? DriverLicenseCheck.NotificationType.FULL : DriverLicenseCheck.NotificationType.NOTHING)
                                .build();

                        dlc.enqueue().thenAcceptUI(p2 ->
                        {
                            GraphicHelper.ensureActivityBy(TerminalLoginUI.this);
                            // In the silent case the success animation gives the only visual
                            // confirmation.
                            if(!notify) { showDLCSuccess(); }
                        });
                    }
                    else if(!notify)
                        AppUtils.toastNewDesign(R.string.driver_license_module_disabled, true, false);

                    // A license card logs in when it also carries a person id or when notify is
                    // true. With the property at 0 and no person id, only the silent license check
                    // runs.
                    if(nfc.isPersId() || notify) doLogin(nfc.getResult(true), dlcAllowed);
                });
            }
            else doLogin(nfc.getResult(true), false);
        }
        else
            AppUtils.toastNewDesign(R.string.data_nfc_wrong_format, false, false);
    }

    @Override
    public boolean catchThisNfcData(NfcResultParser nfcResultParser, boolean b)
    {
        // Any offered NFC data closes the keyboard; only plain person id and plain driver license
        // formats are accepted.
        mFunCloseInput.run();
        return nfcResultParser.isAllowed( Arrays.asList("persid/plain", "driverlicense/plain") );
    }

//=====================================================================================================

    private boolean onSelectBarMenu(final MenuItem menu)
    {
        if(menu.getItemId() == R.id.action_setting_api_terminal)
        {
            // The settings result comes back through mSettings, which reapplies the key input
            // type.
            mSettings.launch(CoreUIUtils.getSerializableFrom(MainSurface.ARG_WORKING_TIME_MODEL_CLASS, requireArguments(), Class.class));
        }
        else if(menu.getItemId() == R.id.action_check_failed)
            Utils.showGlobalBookingState(this, false);
        else if(menu.getItemId() == R.id.action_open_dev_menu)
        {
            final var item = ModuleManager.get().getModule( ModuleManager.EModule.DEV_OPTION.mask() );
            // A missing developer module makes the click do nothing, though it is still reported
            // as handled.
            if(item != null) item.doAction( requireActivity() );
        }
        else
            return false;

        return true;
    }

    private void showActionStatusBar()
    {
        // Returns early once the fragment is detached, because this also runs from delayed and
        // queued callbacks.
        if(!isAdded()) return;

        final var supportWrapper = (AppCompatActivity) requireActivity();
        if(supportWrapper.getSupportActionBar() != null) supportWrapper.getSupportActionBar().hide();
        // Hides the support action bar and reapplies fullscreen through mFullscreen.
        mFullscreen.force();
    }

//=====================================================================================================

    private void doLogin(final String pid, final boolean showDlc)
    {
        mFunCloseInput.run();

        // Null or empty keys are rejected with the not-found toast, and no lookup starts.
        if(pid == null || pid.isEmpty())
        {
            AppUtils.toastNewDesign(R.string.person_not_found, false, false);
            return;
        }

        // A second login while one runs is ignored; the flag is set here and cleared only in the
        // completion handler below.
        if(mPersonKeyInProgress) return;

        mPersonKeyInProgress = true;

        // Whichever side sets this first wins. If the lookup completes at 300 ms, the 600 ms
        // timer's compareAndSet fails and the checking area never appears. If it completes at 900
        // ms, the area shows at 600 ms and is hidden on completion.
        final var progressClosed = new AtomicBoolean(false);
        new Timer().schedule( new TimerTask()
        {
            @Override
            public void run()
            {
                ChainableFuture.runAsyncUI(() -> { if(progressClosed.compareAndSet(false, true)) mAreaKeyChecking.setVisibility( View.VISIBLE ); });
            }
        }, 600);

        // Runs in the background: reads the strict-authentication flag, then blocks on the driver
        // lookup for pid.
        ChainableFuture.produceAsync(() ->
        {
            final var strictAuth = Utils.retrieveStrictAuthentication();
            try
            {
                return new PersonPayload(DriverLogin.determineDriver(pid, false, true).get(), strictAuth);
            }
            catch (final Throwable error)
            {
                final var root = ChainableFuture.extractOriginException(error);
                // An HTTP 404 becomes an empty list, meaning the person is unknown. Any other
                // failure becomes a null list, meaning the check failed.
                if(root instanceof final YfApiException yfError && yfError.httpResponse() == 404) return new PersonPayload(Collections.emptyList(), strictAuth);
                return new PersonPayload(null, strictAuth);
            }
        }).whenCompleteUI((response, t) ->
        {
            // Marking the progress closed before hiding keeps a later timer tick from showing the
            // checking area again.
            progressClosed.set(true);
            mAreaKeyChecking.setVisibility( View.GONE );

            // Cleared before evaluation, so NFC reads and logins are accepted again while the
            // result is handled.
            mPersonKeyInProgress = false;

            // response is null only when the background step failed outside its try block, for
            // example when reading the strict flag throws; that failure is passed on to the
            // logging step below.
            if(response != null) performPersonEvaluation(response.allKeys(), response.strictAuth(), pid, showDlc);

        }).whenCompleteAsync( Logger.onFailedResult(TAG, "doLogin() failed") );
    }

    /**
     * Decides the next step: a null list shows a failure dialog that closes itself after 10
     * seconds. An empty list goes on with pid as a new driver if strict authentication is off, and
     * otherwise shows a warning. A non-empty list goes on with its first entry.
     */
    private void performPersonEvaluation(final List<Driver.Storage> allKeys, final boolean hasStrictAuth, final String pid, final boolean showDlc)
    {
        if(allKeys != null)
        {
            final Consumer<Driver.Storage> perfNext = selection -> openNextLevel(selection, showDlc);

            if(allKeys.isEmpty() && !hasStrictAuth) // Driver unknown, but strict authentication is off
                ChainableFuture.runAsyncUI( () -> perfNext.consume( new Driver.Storage(pid, "") ) );
            else if(!allKeys.isEmpty())
            {
                // When several drivers match, only the first is used.
                final var key = allKeys.get(0);
                ChainableFuture.runAsyncUI( () -> perfNext.consume( key ) );
            }
            else
                warningOnStrictAuth(showDlc);
        }
        else
            BaseDialogInline.advance(this, 1,
                    new BaseDialog.Builder(this).setTitle(R.string.worktime).setMessage(R.string.workingtime_person_check_failed)
                            .setAutoClose(TimeUnit.SECONDS.toMillis(10)).setBlockNfc( true ).setPositiveButton(android.R.string.ok),
                    (ui, btn) -> {}
        ).showForResult(1);
    }

    private void warningOnStrictAuth(final boolean showDlc)
    {
        // The warning appears even for license scans; the license check already ran, so its
        // success animation is still shown when showDlc is set.
        AppUtils.toastNewDesign( R.string.strict_authentication_on, true, false );
        if(showDlc) showDLCSuccess();
    }

    private void openNextLevel(final Driver.Storage driver, final boolean showDlc)
    {
        final var args      = requireArguments();
        // Without a model class in the arguments, only an error is logged and the screen stays.
        final var modelClzz = CoreUIUtils.getSerializableFrom(MainSurface.ARG_WORKING_TIME_MODEL_CLASS, args, Class.class );
        if(modelClzz == null)
            Logger.get().e(TAG, "Model class not defined");
        else
        {
            showActionStatusBar();
            Utils.navigateUI(
                    requireActivity(), new BookingViewYTTC(new MyCreator(modelClzz), driver, showDlc), t ->
                    {
                        // Forward navigation slides in from the right; returning slides back from
                        // the left.
                        t.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
                    }
            );
        }
    }

//=====================================================================================================

    private void showDLCSuccess()
    {
        // Bounces the success view in over 1000 ms and fades it out over 500 ms. Each end handler
        // restores scale and alpha, so the next run starts from a clean state.
        final var anim_in  = ValueAnimator.ofFloat( 0.f , 1.f );
        anim_in.setInterpolator( new BounceInterpolator() );
        anim_in.setDuration( 1000 );
        anim_in.addUpdateListener(animator ->
        {
            var value = (float) animator.getAnimatedValue();
            mSuccessDLC.setScaleX( value );
            mSuccessDLC.setScaleY( value );
        });
        anim_in.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
                mSuccessDLC.setVisibility( View.VISIBLE );
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                mSuccessDLC.setScaleX( 1 );
                mSuccessDLC.setScaleY( 1 );
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
                // A cancelled entry hides the view at once instead of leaving it half scaled.
                mSuccessDLC.setVisibility( View.GONE );
                onAnimationEnd( animation );
            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {

            }
        });

        final var anim_out = ValueAnimator.ofFloat( 1.f, 0.f );
        anim_out.setInterpolator( new AccelerateInterpolator() );
        anim_out.setDuration( 500 );
        anim_out.addUpdateListener(animator ->
        {
            var value = (float) animator.getAnimatedValue();
            mSuccessDLC.setAlpha( value );
        });
        anim_out.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {

            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                mSuccessDLC.setScaleX( 1 );
                mSuccessDLC.setScaleY( 1 );
                mSuccessDLC.setAlpha( 1 );

                // The view ends hidden with scale and alpha back at 1.
                mSuccessDLC.setVisibility( View.GONE );
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
                onAnimationEnd( animation );
            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {

            }
        });

        final var set = new AnimatorSet();
        // The fade-out starts only after the bounce finishes, about 1500 ms in total.
        set.play( anim_in ).before( anim_out );
        set.start();
    }

//=====================================================================================================

    private static class MyCreator implements ILoginUiCreator
    {
        /**
         * Rebuilds a MyCreator from the serialized model class written by writeToParcel.
         */
        public static final Creator<MyCreator> CREATOR = new Creator<MyCreator>()
        {
            @Override
            public MyCreator createFromParcel(Parcel parcel)
            {
                return new MyCreator(parcel);
            }

            @Override
            public MyCreator[] newArray(int i)
            {
                return new MyCreator[0];
            }
        };

        private final Class<? extends FlowHolder> mClazz;

        private MyCreator(final Class<? extends FlowHolder> clazzModel)
        {
            mClazz = clazzModel;
        }

        private MyCreator(final Parcel data)
        {
            // Reads the single serializable value that writeToParcel writes.
            mClazz    = (Class<? extends FlowHolder>) data.readSerializable();
        }

        @Override
        public Class<? extends FlowHolder> currentModel()
        {
            return mClazz;
        }

        @Override
        public Fragment createProperlyLoginUI(boolean sec)
        {
            // Builds a new login screen for the stored model class; the boolean argument is not
            // used.
            return new TerminalLoginUI(mClazz, null);
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeSerializable(mClazz);
        }

        @Override
        public boolean confirmationDefault()
        {
            return false;
        }

        @Override
        public boolean useEnforceImmediateResult()
        {
            return false;
        }
    }
}
