/*
 * Fragment screen for booking one driver's work time: it greets the driver, runs two clocks, and
 * shows either coming/going buttons, a filterable list of cost centres or a list of activities,
 * depending on the FlowHolder view state it observes. Each state change from model().state()
 * passes through dispatch and preDispatch into the dispatchShow* overrides, which switch the areas
 * inherited from BookingViewRoot on and off and fill them. Every direct booking choice ends in
 * launchBooking, which checks for a double booking against the newest online or local booking and
 * books only when the driver confirms. When the flow reaches CLOSE after a successful booking,
 * showSuccessFinal animates from the tapped button before the screen navigates to the login UI.
 */
package de.belmeza.yellowfleetapp.worktime.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.TextClock;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import de.belmeza.api.StatisticManager;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.yfui.CoreUIUtils;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.lib.common.yfui.TextManipulation;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.view.ProgressCircleButton;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;
import de.belmeza.yellowfleetapp.worktime.Activity;
import de.belmeza.yellowfleetapp.worktime.CostCenter;
import de.belmeza.yellowfleetapp.worktime.Utils;
import de.belmeza.yellowfleetapp.worktime.model.FlowHolder;
import de.belmeza.yellowfleetapp.worktime.model.OnlineLastBooking;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * @brief work time booking UI (YTTC)
 */
public class BookingViewYTTC extends BookingViewRoot
{
// tags
public static final String TAG = "WorkingTime_UI-Booking-YTTC";

// persistence
private static final String ARG_DRIVER = BookingView.class.getName() + ".one.person_key";
/**
 * Boolean argument that decides in onViewCreated whether label_dlc is shown; a missing value
 * counts as false.
 */
private static final String ARG_WITH_DRIVER_LICENSE = BookingView.class.getName() + ".nfc.is.dlc";
/**
 * Saved-state key for the chosen layout resource, so a recreated view keeps the variant picked the
 * first time.
 */
private static final String PARAM_CURRENT_LAYOUT_RES = "current.layout.as.res";

/**
 * Layout resource id in use; 0 means none chosen yet, and onCreateView then picks one from the
 * screen size.
 */
private int mCurrentLayout = 0;

// Person
private Driver.Storage mCurrentPerson;

// UI
private View mYttcSearchArea;
/**
 * Search field whose every text change is forwarded to the list adapter's filter through
 * onSearchInput.
 */
private EditText mYttcSearchInput;
/**
 * Shows how many cost centres or activities the current list offers; hidden in the coming/going
 * state.
 */
private TextView mYttcCountingLabel;
/**
 * View that dispatchShowCG never touches; showSuccessFinal moves, scales and fades it, then hides
 * it again.
 */
private View mYttcSuccessArea;
/**
 * Pixel size of 100 dp, set in onCreate; treated as the success area's edge length when computing
 * its centre and scale.
 */
private float mYttcSuccessAreaSize;

/**
 * Inner dialog of the self coming/going area; openCGSelfArea scales it from 0 to 1 while the outer
 * area fades in.
 */
private View mAreaCGSelfDialog;
/**
 * Second close button on the coming/going overlay; hidden while the overlay animates and shown
 * once it has fully opened.
 */
private View mCloseCGOverlay;

private TextView mLabelGcComing, mLabelGcGoing;
/**
 * Coming and going buttons inside the self area; both call onBookCG with a different direction
 * flag.
 */
private ProgressCircleButton mEasyCGComingSelf, mEasyCGGoingSelf;
/**
 * Title and text of the warning in the self area, set per case in dispatchShowCG.
 */
private TextView mEasyCGWarningTitle, mEasyCGWarning;

// if online activities are "pending"
private TextView mLabelGcLastBooking = null;
/**
 * Title above the time since the last online booking; shown only when that booking has a usable
 * timestamp.
 */
private TextView mTitleGcLastBooking = null;
/**
 * Coming and going buttons of the last-booking area; at most one is shown in the pending case,
 * suggesting the next booking.
 */
private ProgressCircleButton mCGUnionComing = null, mCGUnionGoing = null;
/**
 * Names of the coming and going activities shown under the last-booking buttons.
 */
private TextView mCGUnionLabelComing = null, mCGUnionLabelGoing = null;

// data
private View mYttcBookingSourceView = null;
/**
 * True when an online last booking is pending; then the second close button only hides the self
 * area instead of leaving the screen.
 */
private boolean mCGOverlayHideOnly = false;

/**
 * Reused buffers for getLocationOnScreen in showSuccessFinal: the tapped button's screen position
 * and the success area's.
 */
private final int[]  mYttcSourceViewCoordinate = new int[2];
private final int[]  mYttcTargetViewCoordinate = new int[2];
/**
 * Window bounds filled in onCreate; used to centre and size the success animation when no source
 * button is known.
 */
private final Point  mMyMetrics = new Point();

/**
 * Fullscreen helper tied to the fragment lifecycle in onAttach and forced again by
 * hideActionStatusBar.
 */
private final CoreUIUtils.MakeFullScreenHelper mFullscreen = new CoreUIUtils.MakeFullScreenHelper();

//----------------------------------------------------------------------------------------------

// default constructor
public BookingViewYTTC() { }

// constructor with initialization
    BookingViewYTTC(ILoginUiCreator creator, Driver.Storage key, boolean dlc)
    {
        // Stores the driver and the flag in the fragment's arguments so they survive recreation;
        // requireArguments throws unless a Bundle is already set at this point.
        super(creator);

        // When the framework recreates the fragment it uses the default constructor, so onCreate
        // must read the driver back from these arguments, not from a field.
        final Bundle args = requireArguments();
        args.putParcelable(ARG_DRIVER, key);
        args.putBoolean(ARG_WITH_DRIVER_LICENSE, dlc);

        // start fetching the last online booking for this driver - we have only one here...
        OnlineLastBooking.instance().begin(key.Key);
    }

//----------------------------------------------------------------------------------------------

@Override
public void onAttach(@NonNull Context context) {
    // Registering the helper as a lifecycle observer lets it follow the fragment's lifecycle
    // events from here on.
    super.onAttach(context);
    // bind the fullscreen helper to the fragment's lifecycle
    getLifecycle().addObserver(mFullscreen);
}

//----------------------------------------------------------------------------------------------

// Be stealth and try to remove any visible title bars if possible
private void hideActionStatusBar()
{
    // requireActivity throws when the fragment is not attached, so leave early in that case.
    if (!isAdded()) { return; }
    FragmentActivity act = requireActivity();
    // Only an AppCompatActivity exposes a support action bar; other activities skip straight to
    // the fullscreen call.
    if (act instanceof AppCompatActivity)
    {
        AppCompatActivity a = (AppCompatActivity)act;
        if (a.getSupportActionBar() != null) { a.getSupportActionBar().hide(); }
    }
    // Applied from both onCreate and onResume so the fullscreen mode is restored after the screen
    // comes back.
    mFullscreen.force();
}

//----------------------------------------------------------------------------------------------

@Override
public void onCreate(Bundle savedInstanceState)
{
    // Reads the driver back from the arguments; from API 33 the typed getParcelable overload is
    // used, below it the untyped one.
    super.onCreate(savedInstanceState);

    final Bundle args = requireArguments();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        mCurrentPerson = args.getParcelable(ARG_DRIVER, Driver.Storage.class);
    else
        //noinspection deprecation
        mCurrentPerson = args.getParcelable(ARG_DRIVER);

    // Converted once here because showSuccessFinal needs the pixel value for its translation and
    // scale arithmetic.
    mYttcSuccessAreaSize = GraphicHelper.dpToPx(requireContext(), 100);

    CoreUIUtils.extractWindowBounds(requireContext(), true, mMyMetrics);

    hideActionStatusBar();
}

//----------------------------------------------------------------------------------------------

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState)
{
    // re-create the modified view depending on incoming data.
    mCurrentLayout = (savedInstanceState != null) ? savedInstanceState.getInt(PARAM_CURRENT_LAYOUT_RES) : 0;

    // Choose the layout by the longer screen edge in dp: 1920x1200 px at density 1.5 gives 1280
    // dp, above 1050, so the full layout; 1280x800 px at density 2 gives 640 dp, so the low
    // layout.
    if (mCurrentLayout == 0)
    {
        DisplayMetrics digits = requireContext().getResources().getDisplayMetrics();

        mCurrentLayout =
                (Math.max(digits.widthPixels, digits.heightPixels) / digits.density > 1050f) ?
                        R.layout.working_time_booking_yttc_only :
                        R.layout.working_time_booking_yttc_only_low;
    }

    // Not attached to the container here; the fragment manager adds the returned view itself.
    return inflater.inflate(mCurrentLayout, viewGroup, false);
}

//----------------------------------------------------------------------------------------------

//==============================================================================================
// Filter activities and cost centres

private void onSearchInput(String query)
{
    // Each keystroke restarts the auto-close timer, so typing keeps the screen open.
    setAutoClose(mCurrentAutoCloseDelay);
    RecyclerView.Adapter<?> adapter = mCollectionUI.getAdapter();

    // Only adapters implementing IFilter are filtered; any other adapter ignores the query.
    if (adapter instanceof IFilter) { ((IFilter)adapter).setListFilter(query); }
}

//----------------------------------------------------------------------------------------------

@Override
public void onViewCreated(View view, Bundle savedInstanceState)
{
    // Finds the views, wires their listeners and hides every content area; only dispatch, driven
    // by the flow state, makes one visible again.
    super.onViewCreated(view, savedInstanceState);

    // recycler view orientation
    if (requireActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        mCollectionUI.setLayoutManager(new StaggeredGridLayoutManager(2, LinearLayoutManager.VERTICAL));
    else
        mCollectionUI.setLayoutManager(new LinearLayoutManager(getContext()));

    // The inner dialog is what openCGSelfArea scales, while mAreaCGSelf itself fades.
    mAreaCGSelfDialog = mAreaCGSelf.findViewById(R.id.area_dialog);

    // last booking overview
    mTitleGcLastBooking = mAreaCGLastBooking.findViewById(R.id.title_last_booking);
    mLabelGcLastBooking = mAreaCGLastBooking.findViewById(R.id.label_last_booking);

    mCGUnionComing = mAreaCGLastBooking.findViewById(R.id.btn_cg_union_coming);
    mCGUnionComing.setOnClickListener(btn -> onBookCG(btn, true));

    mCGUnionGoing = mAreaCGLastBooking.findViewById(R.id.btn_cg_union_going);
    mCGUnionGoing.setOnClickListener(btn -> onBookCG(btn, false));

    mCGUnionLabelComing = mAreaCGLastBooking.findViewById(R.id.label_gen_coming);
    mCGUnionLabelGoing  = mAreaCGLastBooking.findViewById(R.id.label_gen_going);

    // Progress 1 puts the circle buttons into their full state from the start.
    mCGUnionGoing.setProgress(1f);
    mCGUnionComing.setProgress(1f);

    // Areas
    mLabelGcComing = mAreaCGSelf.findViewById(R.id.label_coming);
    mLabelGcGoing  = mAreaCGSelf.findViewById(R.id.label_going);

    mEasyCGComingSelf = mAreaCGSelf.findViewById(R.id.btn_coming);
    mEasyCGComingSelf.setOnClickListener(btn -> onBookCG(btn, true));

    mEasyCGGoingSelf = mAreaCGSelf.findViewById(R.id.btn_going);
    mEasyCGGoingSelf.setOnClickListener(btn -> onBookCG(btn, false));

    mEasyCGComingSelf.setProgress(1f);
    mEasyCGGoingSelf.setProgress(1f);

    mEasyCGWarningTitle = mAreaCGSelf.findViewById(R.id.warning_title);
    mEasyCGWarning      = mAreaCGSelf.findViewById(R.id.warning_label);

    // initial visibility and close button
    mAreaProgress.setVisibility(View.GONE);
    // Every content area starts hidden; the first state value delivered to dispatch decides which
    // one appears.
    mCollectionUI.setVisibility(View.GONE);
    mAreaCGSelf.setVisibility(View.GONE);
    mAreaCGLastBooking.setVisibility(View.GONE);
    // The close button always steps the flow back, the same as the back key.
    view.findViewById(R.id.btn_close).setOnClickListener(btn -> model().stepBack());

    //----------------------------------------------------------------------------------------------
    // DRIVER LICENSE CHECK

    view.findViewById(R.id.label_dlc).setVisibility(
            requireArguments().getBoolean(ARG_WITH_DRIVER_LICENSE, false) ?
                    View.VISIBLE :
                    View.GONE);

    //----------------------------------------------------------------------------------------------
    // success animation area and counter

    mYttcSuccessArea    = view.findViewById(R.id.area_success);
    mYttcCountingLabel  = view.findViewById(R.id.label_counting);

    //----------------------------------------------------------------------------------------------
    // search filter

    mYttcSearchArea  = view.findViewById(R.id.area_search);
    mYttcSearchInput = view.findViewById(R.id.user_input);
    // onTextChanged fires for programmatic setText as well, so the dispatchShow* methods clearing
    // the field also reset the filter and the timer.
    mYttcSearchInput.addTextChangedListener(new TextWatcher()
    {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void afterTextChanged(Editable s) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) { onSearchInput(s.toString()); }
    });

    //----------------------------------------------------------------------------------------------
    // clocks

    setUpClocks(view);

    //----------------------------------------------------------------------------------------------
    // driver's name

    TextView driverName = view.findViewById(R.id.welcome_title);
    // A blank name, including one made only of spaces, shows the generic welcome instead of an
    // empty greeting.
    driverName.setText(mCurrentPerson.Name.isBlank() ? getString(R.string.wt_yttc_welcome_unknown) : getString(R.string.wt_yttc_welcome_title, mCurrentPerson.Name));

    //----------------------------------------------------------------------------------------------
    // alternative to the main "close" button, but from overlay UI

    mCloseCGOverlay = view.findViewById(R.id.btn_close2);
    // Behaviour depends on mCGOverlayHideOnly, which dispatchShowCG sets each time it runs.
    mCloseCGOverlay.setOnClickListener(btn -> {
         if (mCGOverlayHideOnly)
         {
             // In the pending case the overlay is only a second choice, so closing it restarts the
             // timer and hides it while the last-booking area stays.
             setAutoClose(mCurrentAutoCloseDelay);
             mAreaCGSelf.setVisibility(View.GONE);
         } else {
             model().stepBack();
         }
        });

    //----------------------------------------------------------------------------------------------

    model().state().observe(getViewLifecycleOwner(), this::dispatch);
}

//----------------------------------------------------------------------------------------------

@Override
public void onResume()
{
    super.onResume();
    hideActionStatusBar();
}

//----------------------------------------------------------------------------------------------

@Override
public void onSaveInstanceState(@NonNull Bundle args)
{
    // The layout is saved only once chosen, so a 0 is never written and a recreated view falls
    // back to choosing again.
    super.onSaveInstanceState(args);
    if (mCurrentLayout != 0)
        { args.putInt(PARAM_CURRENT_LAYOUT_RES, mCurrentLayout); }
}

//----------------------------------------------------------------------------------------------

@Override
protected void onBackPressed()
{
    // Back navigation moves the flow one step back rather than finishing the screen directly.
    model().stepBack();
}

//----------------------------------------------------------------------------------------------

private void setUpClocks(View v)
{
    // With the 12-hour format null, TextClock falls back to the 24-hour format, so both system
    // clock modes show these locale-adapted patterns.
    final TextClock time = v.findViewById(R.id.text_clock_time);
    final TextClock date = v.findViewById(R.id.text_clock_date);

    time.setFormat12Hour(null);
    // getBestDateTimePattern keeps the requested fields but orders them and adds separators the
    // way the default locale expects.
    time.setFormat24Hour(DateFormat.getBestDateTimePattern(Locale.getDefault(), "HH:mm"));

    date.setFormat12Hour(null);
    date.setFormat24Hour(DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEE, dd.MM.yyyy"));
}

//----------------------------------------------------------------------------------------------

private void dispatch(FlowHolder.ViewState state)
{
    // preDispatch may set this flag to ask for a plain restart as login UI; it is checked after
    // the call returns.
    AtomicBoolean relaunchAsLogin = new AtomicBoolean();
    // The list always holds only the one driver this screen was opened for.
    ILoginUiCreator creator = preDispatch(
            Collections.singletonList(mCurrentPerson),
            state,
            relaunchAsLogin,
            ref -> {
                switch(state)
                {
                    case CLOSE:
                        // lastBookingState decides whether the success animation plays first;
                        // either way the login UI replaces this screen with the same slide
                        // animations.
                        if (model().lastBookingState())
                            { showSuccessFinal(() -> Utils.navigateUI(requireActivity(), Objects.requireNonNull(ref).createProperlyLoginUI(false), trans -> trans.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right))); }
                        else
                            { Utils.navigateUI(requireActivity(), Objects.requireNonNull(ref).createProperlyLoginUI(false), trans -> trans.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)); }
                        break;

                    case SHOW_COMING_GOING:
                    case SHOW_COST_CENTERS:
                    case SHOW_ACTIVITIES:
                        // Clearing the source button on each list or coming/going state keeps a
                        // later success animation from starting at a button from an earlier
                        // screen.
                        mYttcBookingSourceView = null;
                        break;

                    default:
                        break;
                }
            });

    // Restart without custom animations, using the creator preDispatch returned.
    if (relaunchAsLogin.get())
        { Utils.navigateUI(requireActivity(), creator.createProperlyLoginUI(false), null); }
}

//----------------------------------------------------------------------------------------------

@Override
protected void dispatchShowCc(boolean fromHistory)
{
    // Shows the cost-centre list with counter and search, and hides the coming/going and progress
    // areas.
    mCollectionUI.setVisibility(View.VISIBLE);
    mAreaCGLastBooking.setVisibility(View.GONE);
    mAreaCGSelf.setVisibility(View.GONE);
    mAreaProgress.setVisibility(View.GONE);

    List<CostCenter> ccList = model().costCenter();

    // Entries without an id are not counted as bookable: five entries, one of them without id,
    // show a count of 4.
    int soBookable = ccList.size();
    for (CostCenter cc : ccList)
    {
        if (cc.getId() == null)
            { soBookable--; }
    }

    mYttcCountingLabel.setVisibility(View.VISIBLE);
    mYttcCountingLabel.setText(getResources().getQuantityString(R.plurals.cnt_cost_centres, soBookable, soBookable));

    mYttcSearchArea.setVisibility(View.VISIBLE);
    // Clearing the search runs through the text watcher while the old adapter is still attached,
    // then the keyboard is closed.
    mYttcSearchInput.setText("");
    GraphicHelper.keyboardHide(requireActivity(), null);

    mCollectionUI.setAdapter(new ListAdapterCc(requireContext(), ccList, model().recentBookedCostCenterID(), true, cc -> {
        // A non-empty unusable list means the cost centre cannot be chosen; its reasons are shown
        // instead.
        final List<String> unusable = cc.getUnusable();

        if (unusable.isEmpty())
        {
            // "Going" without an activity
            if ((cc.getId() == null) && cc.going())
            {
                // The entry without an id that reports going() books going at once, with a
                // placeholder activity "0" named by the going string.
                launchBooking(null, new Activity("0", 0).complete(getString(R.string.going), Color.BLACK));
                return;
            }

            // Whether statistics are running is checked asynchronously; the cost centre opens on
            // the UI thread with the flag set if that check is true or this list came from
            // history.
            StatisticManager.instance().checkRunning().thenAcceptUI(running -> model().openCostCenter(cc, running || fromHistory));
        }
        else
        {
            describeDeactivatedCc(unusable);
        }
    }));

    // Replays the list's layout animation for the new adapter.
    mCollectionUI.startLayoutAnimation();
}

//----------------------------------------------------------------------------------------------

@Override
protected void dispatchShowActs()
{
    // Same area switching as the cost-centre list, but all activities count and a tap books
    // directly.
    mCollectionUI.setVisibility(View.VISIBLE);
    mAreaCGLastBooking.setVisibility(View.GONE);
    mAreaCGSelf.setVisibility(View.GONE);
    mAreaProgress.setVisibility(View.GONE);

    List<Activity> actList = model().activities();

    mYttcCountingLabel.setVisibility(View.VISIBLE);
    mYttcCountingLabel.setText(getResources().getQuantityString(R.plurals.cnt_activities, actList.size(), actList.size()));

    mYttcSearchArea.setVisibility(View.VISIBLE);
    mYttcSearchInput.setText("");
    GraphicHelper.keyboardHide(requireActivity(), null);

    // Tapping an activity books it together with the cost centre the model currently has selected.
    mCollectionUI.setAdapter(new ListAdapterAct(requireContext(), true, actList, true, act -> launchBooking(model().selectedCostCenter(), act)));

    mCollectionUI.startLayoutAnimation();
}

//----------------------------------------------------------------------------------------------

@Override
protected void dispatchShowCG()
{
    // Shows the coming/going choice: the list, counter and search are hidden and the keyboard
    // closed before the two areas are set up.
    mCollectionUI.setVisibility(View.GONE);
    mAreaProgress.setVisibility(View.GONE);
    mYttcCountingLabel.setVisibility(View.GONE);

    GraphicHelper.keyboardHide(requireActivity(), null);
    mYttcSearchArea.setVisibility(View.GONE);

    FlowHolder model = model();

    Pair<CostCenter, Activity> comingPair = model.coming();
    Pair<CostCenter, Activity> goingPair = model.going();
    OnlineLastBooking.RealBookingEntry lastOnline = model.lastRealBooking();
    // Pending means the configuration waits for the last online booking and one was actually
    // received.
    boolean waitForLastBooking = ConfigurationManager.Worktime.waitForLastBooking();
    boolean isPending = waitForLastBooking && (lastOnline != null);

    // A null activity name becomes an empty label rather than null text.
    String comName = ((comingPair.second.getName() != null) ? comingPair.second.getName() : "");
    String goName = ((goingPair.second.getName() != null) ? goingPair.second.getName() : "");

    mLabelGcComing.setText(comName);
    mLabelGcGoing.setText(goName);

    // The last-booking area is made visible up front; only the self-booking branch without waiting
    // hides it again below.
    mAreaCGLastBooking.setVisibility(View.VISIBLE);
    mCGUnionLabelComing.setText(comName);
    mCGUnionLabelGoing.setText(goName);

    // The "more" button opens the self area from the last-booking area; its listener is replaced
    // or removed in each branch.
    View btnMore = mAreaCGLastBooking.findViewById(R.id.btn_more);

    if (isPending)
    {
        // In the pending case the self area starts closed and is opened only through the "more"
        // button.
        mAreaCGSelf.setVisibility(View.GONE);

        mEasyCGWarningTitle.setText(R.string.wt_cg_select_both_alternate_title);
        mEasyCGWarning.setText(R.string.wt_yttc_another_activity_action);

        // A last booking with a timestamp, a name and an activity other than "0" counts as coming,
        // so the suggested button is going; otherwise coming is suggested.
        if ((lastOnline.time() > 0) && (lastOnline.activityName().get() != null) && !lastOnline.act().equals("0"))
        {
            mCGUnionComing.setVisibility(View.GONE);
            mCGUnionGoing.setVisibility(View.VISIBLE);

            mCGUnionLabelComing.setVisibility(View.GONE);
            mCGUnionLabelGoing.setVisibility(View.VISIBLE);

            // Fades the suggested button in; the self area keeps the opposite direction as the
            // alternative.
            makeInOnView(mCGUnionGoing);

            mEasyCGGoingSelf.setVisibility(View.GONE);
            mEasyCGComingSelf.setVisibility(View.VISIBLE);

            mLabelGcGoing.setVisibility(View.GONE);
            mLabelGcComing.setVisibility(View.VISIBLE);
        } else {
            mCGUnionComing.setVisibility(View.VISIBLE);
            // Re-enabled here because the non-pending branch disables this button.
            mCGUnionComing.setEnabled(true);
            mCGUnionGoing.setVisibility(View.GONE);

            mCGUnionLabelComing.setVisibility(View.VISIBLE);
            mCGUnionLabelGoing.setVisibility(View.GONE);

            makeInOnView(mCGUnionComing);

            mEasyCGGoingSelf.setVisibility(View.VISIBLE);
            mEasyCGComingSelf.setVisibility(View.GONE);

            mLabelGcGoing.setVisibility(View.VISIBLE);
            mLabelGcComing.setVisibility(View.GONE);
        }

        // From here the second close button only hides the self area.
        mCGOverlayHideOnly = true;
        btnMore.setOnClickListener(v -> {
            setAutoClose(mCurrentAutoCloseDelay);
            openCGSelfArea(false);
        });

        // Elapsed time is shown only for a timestamp that is positive and not in the future; other
        // values hide the title and label.
        if ((lastOnline.time() > 0) && (lastOnline.time() <= System.currentTimeMillis()))
        {
            // label for actual fetched activity
            String secondPart = (lastOnline.activityName().get() == null) ?
                                                            getString(R.string.going) :
                                                            lastOnline.activityName().get();

            mTitleGcLastBooking.setVisibility(View.VISIBLE);
            mTitleGcLastBooking.setText(TextManipulation.formatText(
                    requireContext(),
                    R.string.wt_last_booking_since,
                    data -> secondPart,
                    (index, flag) -> {
                        // Only spans for flag 0 are built; any other flag gets no span.
                        if (flag != 0) { return null; }

                        // Placeholder 0 is enlarged by 1.14; placeholder 1 gets mHitFont from API
                        // 28, where TypefaceSpan accepts a Typeface.
                        return switch (index)
                                {
                                    case 0 -> new RelativeSizeSpan(1.14f);
                                    case 1 -> ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? new TypefaceSpan(mHitFont) : null);
                                    default -> null;
                                };
                    }));

            mLabelGcLastBooking.setVisibility(View.VISIBLE);

            // Whole seconds since the booking: a booking 90500 ms ago gives 90.
            final long duration = (System.currentTimeMillis() - lastOnline.time()) / 1000;
            mLabelGcLastBooking.setText(DateTimeUtils.formatTimeSpan(duration));
        } else {
            mTitleGcLastBooking.setVisibility(View.GONE);
            mLabelGcLastBooking.setVisibility(View.GONE);
        }
    } else {
        // Without a pending booking the second close button leaves the screen, and both self
        // buttons are offered.
        mCGOverlayHideOnly = false;
        btnMore.setOnClickListener(null);

        mEasyCGGoingSelf.setVisibility(View.VISIBLE);
        mEasyCGComingSelf.setVisibility(View.VISIBLE);
        mLabelGcGoing.setVisibility(View.VISIBLE);
        mLabelGcComing.setVisibility(View.VISIBLE);

        mCGUnionComing.setVisibility(View.VISIBLE);
        mCGUnionGoing.setVisibility(View.GONE);

        // The last-booking coming button stays visible but disabled, with both union labels
        // hidden.
        mCGUnionComing.setEnabled(false);
        mCGUnionLabelComing.setVisibility(View.GONE);
        mCGUnionLabelGoing.setVisibility(View.GONE);

        // Waiting was configured but nothing arrived: a failure title is shown in the last-booking
        // area, and the self area rolls open after a delay.
        if (waitForLastBooking)
        {
            mEasyCGWarningTitle.setText(R.string.wt_cg_select_both_failure_title);
            mEasyCGWarning.setText(R.string.wt_cg_select_both_failure);

            mTitleGcLastBooking.setVisibility(View.VISIBLE);
            mTitleGcLastBooking.setText(R.string.wt_last_booking_failure);
            mLabelGcLastBooking.setVisibility(View.GONE);
            openCGSelfArea(true);
        } else {
            // Not waiting at all: the last-booking area is hidden and the self area opens at once.
            mEasyCGWarningTitle.setText(R.string.wt_cg_select_both_self_title);
            mEasyCGWarning.setText(R.string.wt_cg_select_both_self);
            mAreaCGSelf.setVisibility(View.VISIBLE);

            mAreaCGLastBooking.setVisibility(View.GONE);
            openCGSelfArea(false);
        }
    }
}

//----------------------------------------------------------------------------------------------

private void makeInOnView(View btn)
{
    // Fades the given button in over 400 ms; start and end listeners force alpha to 0 and 1.
    ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
    anim.setInterpolator(new DecelerateInterpolator());
    anim.setDuration(400);
    anim.addUpdateListener(a -> btn.setAlpha((float)a.getAnimatedValue()));
    anim.addListener(new Animator.AnimatorListener()
        {
            @Override public void onAnimationStart(Animator animation) { btn.setAlpha(0f); }
            @Override public void onAnimationEnd(Animator animation) { btn.setAlpha(1f); }
            // A cancelled fade jumps to full alpha, so the button is never left transparent.
            @Override public void onAnimationCancel(Animator animation) { onAnimationEnd(animation); }
            @Override public void onAnimationRepeat(Animator animation) {}
        });

    anim.start();
}

//----------------------------------------------------------------------------------------------

//----------------------------------------------------------------------------------------------
// Animate the "Coming" "Going" area

private void openCGSelfArea(boolean rollup)
{
    // With rollup the area stays hidden until the delayed animation starts; otherwise it shows at
    // once.
    mAreaCGSelf.setVisibility(rollup ? View.GONE : View.VISIBLE);
    // The second close button stays hidden until the opening animation ends, so it cannot be
    // tapped mid-animation.
    mCloseCGOverlay.setVisibility(View.GONE);

    ValueAnimator animOpenWnd = ValueAnimator.ofFloat(0f, 1f);
    animOpenWnd.setInterpolator(new DecelerateInterpolator());

    // One value drives both the dialog's scale and the area's alpha, so they grow and fade in
    // together.
    animOpenWnd.addUpdateListener(anim -> {
        float v = (float)anim.getAnimatedValue();
        mAreaCGSelfDialog.setScaleX(v);
        mAreaCGSelfDialog.setScaleY(v);
        mAreaCGSelf.setAlpha(v);
    });

    // End and cancel both apply the final scale 1, alpha 1 and visibility, so an interrupted
    // animation still leaves the area fully open.
    animOpenWnd.addListener(new Animator.AnimatorListener()
    {
        @Override
            public void onAnimationStart(Animator animation) { mAreaCGSelf.setVisibility(View.VISIBLE); }

            @Override
            public void onAnimationEnd(Animator animation) {
                mAreaCGSelfDialog.setScaleX(1f);
                mAreaCGSelfDialog.setScaleY(1f);
                mAreaCGSelf.setAlpha(1f);
                mAreaCGSelf.setVisibility(View.VISIBLE);
                mCloseCGOverlay.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) { onAnimationEnd(animation); }

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });

    // Rollup delays the start by 300 ms through an AnimatorSet; the area becomes visible only when
    // the animation starts.
    if (rollup)
    {
        AnimatorSet myAnimator = new AnimatorSet();
        myAnimator.play(animOpenWnd).after(300);
        myAnimator.start();
    } else {
        animOpenWnd.start();
    }
}

//----------------------------------------------------------------------------------------------

private void onBookCG(@Nullable View btn, boolean coming)
{
    // Cleared first so an ignored tap leaves no stale source button behind.
    mYttcBookingSourceView = null;

    FlowHolder l = model();

    // Taps count only while the flow shows the coming/going choice; in any other state the button
    // does nothing.
    if (l.state().getValue() != FlowHolder.ViewState.SHOW_COMING_GOING)
        { return; }

    // Remembered so the success animation can start from this button.
    mYttcBookingSourceView = btn;

    // Each pair holds the cost centre in first and the activity in second.
    if (coming)
        { launchBooking(l.coming().first, l.coming().second); }
    else
        { launchBooking(l.going().first, l.going().second); }
}

//----------------------------------------------------------------------------------------------

private void launchBooking(@Nullable CostCenter cc, @NonNull Activity act)
{
    // Checks for a double booking against the newest known booking and books only after
    // confirmation.
    FlowHolder l = model();
    FlowHolder.ViewState state = l.state().getValue();

    // Only the three selection states may start a booking; any other state drops the request.
    if ((state != FlowHolder.ViewState.SHOW_COST_CENTERS) && (state != FlowHolder.ViewState.SHOW_ACTIVITIES) && (state != FlowHolder.ViewState.SHOW_COMING_GOING))
    {
        return;
    }

    // Auto-close is paused while the confirmation is open and restarted only if the driver
    // declines.
    setAutoClose(0); // pause auto close
    // The online lookup result is stored only when nothing is stored yet, so later bookings reuse
    // the first result.
    mFetchedLastBooking.compareAndSet(null, OnlineLastBooking.instance().lookUp(mCurrentPerson.Key));

    final OnlineLastBooking.RealBookingEntry lastOnline = mFetchedLastBooking.get();
    final Utils.LastBookings lastLocally = l.lastBookings().get(mCurrentPerson.Key);
    // Prefers the online booking; without one, the local last booking is wrapped, or a null pair
    // when the driver has no local entry.
    final OnlineLastBooking.RealBookingEntry drMostRecent =
            (lastOnline == null) ?
                    new OnlineLastBooking.RealBookingEntry((lastLocally == null) ? Pair.create(null, null) : lastLocally.lastBooking()) :
                    lastOnline;

    // The callback receives the fragment as ref and uses it instead of this; a confirmed choice
    // books the single driver with the same cost centre and activity.
    Utils.askForDoubleBooking(this, mCurrentPerson.Key, true, drMostRecent, cc, act, mYfColor, (ref, confirmed) -> {
        if (confirmed)
            { ref.bookingWithConfirmation(Collections.singletonList(ref.mCurrentPerson), cc, act, false); }
        else
            { ref.setAutoClose(ref.mCurrentAutoCloseDelay); }
    });
}

//----------------------------------------------------------------------------------------------

private void showSuccessFinal(Runnable onDone)
{
    // Taken and cleared at once, so one source button serves a single animation only.
    final View sourceBooking = mYttcBookingSourceView;
    mYttcBookingSourceView = null;

    //----------------------------------------------------------------------------------------------
    // animation

    final float       successEndScale;
    final float       successTransToX;
    final float       successTransToY;

    // Without a source button the success area is centred on the window bounds and grows large.
    if (sourceBooking == null)
    {
        // For 1080x1920 bounds and a size of 262.5 px, the offset is 540 - 131.25 = 408.75 px
        // horizontally.
        successTransToX = mMyMetrics.x / 2f - mYttcSuccessAreaSize / 2f;
        successTransToY = mMyMetrics.y / 2f - mYttcSuccessAreaSize / 2f;

        // Both values are 100 dp-based, so the end scale is 3 when mMyMetrics.x is below 1050 and
        // 5 otherwise.
        successEndScale = GraphicHelper.dpToPx(requireContext(), (mMyMetrics.x < 1050) ? 300 : 500) / mYttcSuccessAreaSize;
    } else {
        mYttcSuccessArea.getLocationOnScreen(mYttcTargetViewCoordinate);
        sourceBooking.getLocationOnScreen(mYttcSourceViewCoordinate);

        // The success area ends at 80 % of the button width: a 200 px button and 262.5 px size
        // give about 0.61.
        float baseScale = sourceBooking.getWidth() / mYttcSuccessAreaSize * 0.8f;

        float left    = mYttcSourceViewCoordinate[0];
        float top     = mYttcSourceViewCoordinate[1];
        float halfCSZ = sourceBooking.getWidth() / 2f;

        float myLeft = mYttcTargetViewCoordinate[0];
        float myTop  = mYttcTargetViewCoordinate[1];
        float halfPBS = mYttcSuccessAreaSize / 2f;

        // Offset from the success area's centre to the button's centre on screen; the button's
        // half width is used for both axes.
        successTransToX = left + halfCSZ - (myLeft + halfPBS);
        successTransToY = top + halfCSZ - (myTop + halfPBS);
        successEndScale = baseScale;
    }

    // The flag makes the cleanup run only once, even when a cancel and an end both reach it.
    final AtomicBoolean done = new AtomicBoolean(false);
    Runnable makeDone = () -> {
        if (done.compareAndSet(false, true))
        {
            // The source button is restored to scale 1 but left invisible, keeping its place in
            // the layout.
            if (sourceBooking != null)
            {
                sourceBooking.setScaleX(1f);
                sourceBooking.setScaleY(1f);
                sourceBooking.setVisibility(View.INVISIBLE);
            }
            // Scale, alpha and translation are reset before the area is hidden, ready for the next
            // animation.
            mYttcSuccessArea.setScaleX(1f);
            mYttcSuccessArea.setScaleY(1f);
            mYttcSuccessArea.setAlpha(1f);
            mYttcSuccessArea.setTranslationX(0f);
            mYttcSuccessArea.setTranslationY(0f);
            mYttcSuccessArea.setVisibility(View.GONE);
            // onDone, the navigation from dispatch, runs only after this cleanup.
            onDone.run();
        }
    };

    //----------------------------------------------------------------------------------------------

    ValueAnimator sourceAnim = (sourceBooking != null) ? ValueAnimator.ofFloat(1f, 0f) : null;

    // The source button shrinks from 1 to 0 in 200 ms before the success area appears.
    if (sourceAnim != null)
    {
        sourceAnim.setInterpolator(new AccelerateInterpolator());
        sourceAnim.setDuration(200);
        sourceAnim.addUpdateListener(anim -> {
            float v = (float)anim.getAnimatedValue();
            sourceBooking.setScaleY(v);
            sourceBooking.setScaleX(v);
        });
        sourceAnim.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation) { }

            @Override
            public void onAnimationEnd(Animator animation) { }

            // Only a cancel finishes early; a normal end hands over to the success animation.
            @Override
            public void onAnimationCancel(Animator animation) { makeDone.run(); }

            @Override
            public void onAnimationRepeat(Animator animation) { }
        });
    }

    ValueAnimator successAnim = ValueAnimator.ofFloat(0f, 1f);
    successAnim.setInterpolator(new BounceInterpolator());
    successAnim.setDuration(500);
    successAnim.addUpdateListener(anim -> {
        // Scales from 0 to the end scale with a bounce over 500 ms.
        float v = (float)anim.getAnimatedValue() * successEndScale;
        mYttcSuccessArea.setScaleX(v);
        mYttcSuccessArea.setScaleY(v);
    });
    successAnim.addListener(new Animator.AnimatorListener()
    {
        @Override
        public void onAnimationStart(Animator animation) {
            // Translation and visibility are applied when this animation starts, after the source
            // button has shrunk.
            mYttcSuccessArea.setTranslationX(successTransToX);
            mYttcSuccessArea.setTranslationY(successTransToY);

            mYttcSuccessArea.setScaleX(successEndScale);
            mYttcSuccessArea.setScaleY(successEndScale);
            mYttcSuccessArea.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            mYttcSuccessArea.setScaleX(successEndScale);
            mYttcSuccessArea.setScaleY(successEndScale);
        }

        // A cancelled bounce still cleans up and navigates through makeDone.
        @Override
        public void onAnimationCancel(Animator animation) { makeDone.run(); }

        @Override
        public void onAnimationRepeat(Animator animation) { }
    });

    // The final fade-out over 250 ms; its end is the normal path to makeDone.
    ValueAnimator successResetAnim = ValueAnimator.ofFloat(1f, 0f);
    successResetAnim.setInterpolator(new AccelerateInterpolator());
    successResetAnim.setDuration(250);
    successResetAnim.addUpdateListener(anim -> {
        float v = (float)anim.getAnimatedValue();
        mYttcSuccessArea.setAlpha(v);
    });
    successResetAnim.addListener(new Animator.AnimatorListener()
    {
        @Override
            public void onAnimationStart(Animator animation) { }

            @Override
            public void onAnimationEnd(Animator animation) { makeDone.run(); }

            @Override
            public void onAnimationCancel(Animator animation) { onAnimationEnd(animation); }

            @Override
            public void onAnimationRepeat(Animator animation) { }
        });

    AnimatorSet myAnimator = new AnimatorSet();

    // With a source button the order is shrink, bounce, fade, about 950 ms; without one, bounce
    // then fade, about 750 ms.
    if (sourceAnim != null)
    {
        myAnimator.play(sourceAnim).before(successAnim);
        myAnimator.play(successResetAnim).after(successAnim);
    } else {
        myAnimator.play(successAnim).before(successResetAnim);
    }

    //----------------------------------------------------------------------------------------------

    myAnimator.start();
}

//----------------------------------------------------------------------------------------------

}
