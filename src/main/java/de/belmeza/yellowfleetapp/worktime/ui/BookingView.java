/*
 * Runs the work-time booking screen as a fragment that shows one of three panels, chosen by the
 * ViewState the shared model emits: a cost-center list, an activity list, or coming/going buttons.
 * A tap goes through a double-booking check when one driver is booked, or a convoy confirmation
 * when several are, before the model books it. The driver list travels in the arguments bundle and
 * is copied into mPersonList in onAttach. An action-bar header with a search field filters the
 * current list. onStop and onSaveInstanceState record a stop that was not a configuration change,
 * and onStart then navigates to a fresh login UI.
 */
package de.belmeza.yellowfleetapp.worktime.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.belmeza.api.StatisticManager;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.lib.common.yfui.TextManipulation;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.dialogs.BaseInputDialog;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.ui.utils.Contracts;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.YfMenu;
import de.belmeza.yellowfleetapp.core.view.ProgressCircleButton;
import de.belmeza.yellowfleetapp.ui.BaseActivity;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;
import de.belmeza.yellowfleetapp.worktime.Activity;
import de.belmeza.yellowfleetapp.worktime.CostCenter;
import de.belmeza.yellowfleetapp.worktime.Utils;
import de.belmeza.yellowfleetapp.worktime.model.FlowHolder;
import de.belmeza.yellowfleetapp.worktime.model.OnlineLastBooking;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Panels (mCollectionUI, mAreaCGSelf, mAreaCGLastBooking, mAreaProgress), model(), preDispatch,
 * mFetchedLastBooking and the auto-close countdown (setAutoClose, mCurrentAutoCloseDelay) are
 * inherited. Most actions freeze the countdown with setAutoClose(0) and restart it with
 * mCurrentAutoCloseDelay once a dialog is dismissed.
 */
public class BookingView extends BookingViewRoot
{
  public  static final String TAG         = "WorkingTime_UI-Booking-FLEET";

  /**
   * Both keys are prefixed with the class name so they don't collide with other entries in the
   * same Bundle.
   */
  private static final String ARG_DRIVERS_LIST      = BookingView.class.getName() + ".person_key";
  private static final String PARAM_NON_CONFIG_CHANGED    = BookingView.class.getName() + ".non.config.changed";


  /**
   * Selection and preparation are routed to onSelectBarMenu and onPrepareBarMenu; the menu only
   * works after onAttach registers it as a lifecycle observer.
   */
  final private YfMenu mOptionsMenu = new YfMenu(YfMenu.CreateStrategy.CLEAR, R.menu.menu_working_time_booking, this::onSelectBarMenu, this::onPrepareBarMenu);
  /**
   * Drivers being booked. Exactly one entry selects single-booking mode, more selects convoy mode.
   * Several methods read index 0 without a check, so the list must not be empty.
   */
  final private List<Driver.Storage> mPersonList = new ArrayList<>();


  /**
   * Stored double-booking decision for the single driver; any value other than UNKNOWN makes the
   * reset item visible in the menu.
   */
  private Utils.DoNotShowDriverDlg mAutomatismDecision = Utils.DoNotShowDriverDlg.UNKNOWN;

  private TextView mLabelGcLastBooking        = null;
  private TextView mTitleGcLastBooking        = null;
  private ProgressCircleButton mCGUnionComing = null;
  private ProgressCircleButton mCGUnionGoing  = null;
  private TextView mCGUnionLabelComing        = null;
  private TextView mCGUnionLabelGoing         = null;
  private View mBtnCGAnother                  = null;
  private View mImgCGAnotherComing            = null;
  private View mImgCGAnotherGoing             = null;
  private TextView mTextCGAnother             = null;

  private ActionBar mActionBar                = null;
  private CompoundHeader mHeader              = null;
  /**
   * True while the search field fills the action bar. toggleSearchMode compares against this flag
   * and does nothing when the requested mode already matches.
   */
  private boolean mSearchMode                 = false;


  /**
   * Set in onStop when the activity was stopped without a configuration change; restored in
   * onCreate and acted on in onStart.
   */
  private boolean mNonConfigChanged           = false;
  /**
   * Cleared while the history screen is open, so leaving for it is not counted as a
   * non-configuration stop.
   */
  private boolean mEnableNonConfigDetection   = true;


  private TextView mLabelGcComing;
  private TextView mLabelGcGoing;
  private View mEasyCGCostCenterTitle;
  private TextView mEasyCGCostCenterName;

  /**
   * No-argument constructor used when the framework recreates the fragment; the driver list then
   * comes back from the arguments bundle.
   */
  public BookingView()
  {
    super(R.layout.working_time_booking_view);
  }

  /**
   * requireArguments() throws IllegalStateException unless the super constructor has already set
   * an arguments bundle.
   */
  BookingView(final ILoginUiCreator uiCreator, final List<Driver.Storage> personList)
  {
    super(R.layout.working_time_booking_view, uiCreator);
    // A copy is stored, so later changes to the caller's list don't reach this fragment.
    requireArguments().putParcelableArrayList(ARG_DRIVERS_LIST, new ArrayList<>(personList));

    // Starts the online last-booking lookup early for a single driver; launchBooking later reads
    // the result through lookUp with the same key.
    if (personList.size() == 1)
      OnlineLastBooking.instance().begin(personList.get(0).Key);
  }


  @Override
  public void onAttach(@NonNull final Context context)
  {
    super.onAttach(context);
    final Lifecycle lifecycle = getLifecycle();
    lifecycle.addObserver(mOptionsMenu);
    lifecycle.addObserver(mOpenHistory);

    final Bundle params = requireArguments();
    // requireNonNull makes a missing driver list fail at attach time instead of at first use.
    mPersonList.addAll(Objects.requireNonNull(params.getParcelableArrayList(ARG_DRIVERS_LIST)));
  }

  @Override
  public void onCreate(@Nullable final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // False on first creation, because savedInstanceState is null then.
    mNonConfigChanged = savedInstanceState != null && savedInstanceState.getBoolean(PARAM_NON_CONFIG_CHANGED);

    final FragmentActivity activity = requireActivity();
    if (activity instanceof BaseActivity)
    {
      if ((mActionBar = ((BaseActivity) activity).getSupportActionBar()) != null)
      {
        mHeader = new CompoundHeader(requireContext(), this::onSearchInput);
        // Set to true first so the following toggleSearchMode(false, ...) really switches and lays
        // out the header in title mode; with false it would return early.
        mSearchMode = true;
        toggleSearchMode(false, false);
      }
    }
  }

  /**
   * Called on every keystroke and with "" when search closes. Each call restarts the countdown;
   * the filter only reaches adapters that implement IFilter.
   */
  private void onSearchInput(final String string)
  {
    setAutoClose(mCurrentAutoCloseDelay);

    final RecyclerView.Adapter adapter = mCollectionUI.getAdapter();
    if (adapter instanceof IFilter)
      ((IFilter) adapter).setListFilter(string);
  }

  @Override
  public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    //  ***
    //  ***   Common initialization
    //  ***
    mCollectionUI.setLayoutManager(new LinearLayoutManager(getContext()));
    mTitleGcLastBooking = mAreaCGLastBooking.findViewById(R.id.title_last_booking);
    mLabelGcLastBooking = mAreaCGLastBooking.findViewById(R.id.label_last_booking);
    mCGUnionComing      = mAreaCGLastBooking.findViewById(R.id.btn_cg_union_coming);
    mCGUnionComing.setOnClickListener(x -> onBookCG(true));
    mCGUnionGoing       = mAreaCGLastBooking.findViewById(R.id.btn_cg_union_going);
    mCGUnionGoing.setOnClickListener(x -> onBookCG(false));
    mCGUnionLabelComing = mAreaCGLastBooking.findViewById(R.id.label_gen_coming);
    mCGUnionLabelGoing  = mAreaCGLastBooking.findViewById(R.id.label_gen_going);
    mBtnCGAnother       = mAreaCGLastBooking.findViewById(R.id.btn_another);
    mImgCGAnotherComing = mBtnCGAnother.findViewById(R.id.another_img_coming);
    mImgCGAnotherGoing  = mBtnCGAnother.findViewById(R.id.another_img_going);
    mTextCGAnother      = mBtnCGAnother.findViewById(R.id.another_text);

    // hide countdown animation
    mCGUnionGoing.setProgress(1.0f);
    mCGUnionComing.setProgress(1.0f);

    //  ***
    //  ***   Option: Easy C/G
    //  ***
    mLabelGcComing = mAreaCGSelf.findViewById(R.id.label_coming);
    mLabelGcGoing  = mAreaCGSelf.findViewById(R.id.label_going);
    final ProgressCircleButton cgComing = mAreaCGSelf.findViewById(R.id.btn_coming);
    final ProgressCircleButton cgGoing = mAreaCGSelf.findViewById(R.id.btn_going);
    cgComing.setOnClickListener(x -> onBookCG(true));
    cgGoing.setOnClickListener(x -> onBookCG(false));

    // hide countdown animation
    cgComing.setProgress(1.0f);
    cgGoing.setProgress(1.0f);

    mEasyCGCostCenterTitle = mAreaCGSelf.findViewById(R.id.text_costcenter);
    mEasyCGCostCenterName  = mAreaCGSelf.findViewById(R.id.costcenter_value);

    // All panels stay hidden until the first state arrives; dispatch and the dispatchShow* methods
    // decide which one becomes visible.
    mAreaProgress.setVisibility(View.GONE);
    mCollectionUI.setVisibility(View.GONE);
    mAreaCGSelf.setVisibility(View.GONE);
    mAreaCGLastBooking.setVisibility(View.GONE);

    // Only checked for a single driver. The decision arrives asynchronously on the UI thread, and
    // the menu is invalidated so onPrepareBarMenu can show the reset item.
    if (mPersonList.size() == 1)
      Utils.hasDoubleBookingDecision(mPersonList.get(0).Key).thenAcceptUI(decision -> {
        mAutomatismDecision = decision;
        ((AppCompatActivity) GraphicHelper.ensureActivityBy(this)).invalidateMenu();
      });


    // Observed with the view lifecycle owner, so states stop arriving once the view is destroyed;
    // every state goes through dispatch.
    model().state().observe(getViewLifecycleOwner(), this::dispatch);
  }

  @Override
  public void onStart()
  {
    super.onStart();
    if (mActionBar != null && mHeader != null)
    {
      // Reapplies the custom header layout for the current search mode each time the fragment
      // starts.
      mHeader.setUpLayout(mSearchMode, mActionBar);
      if (ModuleManager.get().isSingleModule())
        mActionBar.setDisplayHomeAsUpEnabled(true);
    }


    // Set when the last stop was not a configuration change. The screen is then replaced by a
    // fresh login UI, built with true. From API 33 the typed getParcelable overload is used, below
    // it the older untyped one.
    if (mNonConfigChanged)
    {
      final ILoginUiCreator uiCreator = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
          requireArguments().getParcelable(ARG_LOGIN_UI_CREATOR, ILoginUiCreator.class) :
          requireArguments().getParcelable(ARG_LOGIN_UI_CREATOR);
      Utils.navigateUI(requireActivity(), Objects.requireNonNull(uiCreator).createProperlyLoginUI(true), null);
    }
  }

  @Override
  public void onStop()
  {
    // Evaluated before super.onStop. A rotation makes isChangingConfigurations() true, and an open
    // history screen disables detection; both give false.
    mNonConfigChanged = mEnableNonConfigDetection && !requireActivity().isChangingConfigurations();
    super.onStop();
  }

  @Override
  public void onSaveInstanceState(@NonNull final Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Persisted so onCreate can restore the flag when the fragment is recreated.
    outState.putBoolean(PARAM_NON_CONFIG_CHANGED, mNonConfigChanged);
  }


  private void dispatch(final FlowHolder.ViewState state)
  {
    // Any open search is closed before a new state is shown.
    toggleSearchMode(false, false);

    final AtomicBoolean forceClose = new AtomicBoolean();
    // preDispatch may set forceClose and returns the login UI creator used below. The callback
    // only acts when the state is CLOSE.
    final ILoginUiCreator uiCreator = preDispatch(mPersonList, state, forceClose, restart ->
    {
      if (state != FlowHolder.ViewState.CLOSE)
        return;

      // Goes to the main UI only when several modules exist, configuration asks to leave to it and
      // the model reports a last-booking state; otherwise the login UI is restarted with slide
      // animations.
      if (!ModuleManager.get().isSingleModule() && ConfigurationManager.Worktime.leaveToMainUI() && model().lastBookingState())
        Utils.navigateUI(requireActivity(), null, null);
      else
        Utils.navigateUI(requireActivity(), Objects.requireNonNull(restart).createProperlyLoginUI(mNonConfigChanged), fm ->
                                                                            fm.setCustomAnimations(
                                                                                R.anim.enter_from_right, R.anim.exit_to_left,
                                                                                R.anim.enter_from_left, R.anim.exit_to_right));
    });

    // A forced close restarts the login UI without custom animations.
    if (forceClose.get())
      Utils.navigateUI(requireActivity(), Objects.requireNonNull(uiCreator).createProperlyLoginUI(mNonConfigChanged), null);
  }


  /**
   * Builds the title's name part. In SHOW_ACTIVITIES this is the selected cost center's name.
   * Otherwise it is the first driver's display name, plus a count of the others: with three
   * drivers and the first shown as "A", the result is "A + 2".
   */
  private void embellishTitle(final int resource)
  {
    String personName;

    if (model().state().getValue() == FlowHolder.ViewState.SHOW_ACTIVITIES)
      personName = model().selectedCostCenter().getName();
    else
    {
      // get the name of the first driver
      final Driver.Storage first = mPersonList.get(0);
      String driverName = first.getDisplay(false);
      // An unnamed first driver borrows the display of the first named entry in its key's bundle;
      // if none is named, the unnamed display stays.
      if (first.Name.isEmpty())
      {
        // fall back to the first named entry of the driver's bundle
        final List<Driver.Storage> list = model().availableKeys().get(first.Key);
        if (list != null)
        {
          for (final Driver.Storage storage : list)
            if (!storage.Name.isEmpty())
            {
              driverName = storage.getDisplay(false);
              break;
            }
        }
      }

      if (mPersonList.size() > 1)
        personName = driverName + " + " + (mPersonList.size() - 1);
      else
        personName = driverName;
    }

    Utils.setFragmentTitle(this, resource, personName);
  }

  @Override
  protected void dispatchShowCc(final boolean autoClose)
  {
    embellishTitle(R.string.cost_centres);

    mCollectionUI.setVisibility(View.VISIBLE);
    mAreaCGLastBooking.setVisibility(View.GONE);
    mAreaCGSelf.setVisibility(View.GONE);
    mAreaProgress.setVisibility(View.GONE);

    final List<CostCenter> costCenters = model().costCenter();
    // Tapping a cost center with unusable reasons only explains them. A cost center without id
    // that is marked going books a going entry directly. Any other one is opened in the model, in
    // close mode if statistics are running or autoClose is set.
    mCollectionUI.setAdapter(new ListAdapterCc(requireContext(), costCenters, model().recentBookedCostCenterID(), false, costCenter ->
    {
      final List<String> unusables = costCenter.getUnusable();
      if (unusables.isEmpty())
      {
        if (costCenter.getId() == null && costCenter.going())
        {
          // Synthetic going activity with id "0" and no cost center; "0" is the same activity id
          // that dispatchShowCG's last-booking check excludes.
          final Activity fakeGoing = new Activity("0", 0x00).complete(getString(R.string.going), Color.BLACK);
          launchBooking(null, fakeGoing);
        }
        else
        {
          StatisticManager.instance().checkRunning().thenAcceptUI(isRunning -> model().openCostCenter(costCenter, isRunning || autoClose));
        }
      }
      else
        describeDeactivatedCc(unusables);
    }));
    // Replays the layout animation each time a new adapter replaces the list.
    mCollectionUI.startLayoutAnimation();
  }

  @Override
  protected void dispatchShowActs()
  {
    embellishTitle(R.string.activities);

    mCollectionUI.setVisibility(View.VISIBLE);
    mAreaCGLastBooking.setVisibility(View.GONE);
    mAreaCGSelf.setVisibility(View.GONE);
    mAreaProgress.setVisibility(View.GONE);

    final List<Activity> activities = model().activities();
    // A tap books the chosen activity under the cost center currently selected in the model.
    mCollectionUI.setAdapter(new ListAdapterAct(requireContext(), true, activities, false, activity ->
    {
      final CostCenter costCenter = model().selectedCostCenter();
      launchBooking(costCenter, activity);
    }));
    mCollectionUI.startLayoutAnimation();
  }

  @Override
  protected void dispatchShowCG()
  {
    embellishTitle(R.string.activities);

    mCollectionUI.setVisibility(View.GONE);
    mAreaProgress.setVisibility(View.GONE);

    final FlowHolder helper = model();
    final Pair<CostCenter, Activity> c = helper.coming();
    final Pair<CostCenter, Activity> g = helper.going();
    final OnlineLastBooking.RealBookingEntry lastBooking = helper.lastRealBooking();

    // The last-booking panel is used only when configuration waits for the last booking and one
    // exists; otherwise the Easy C/G panel is shown.
    final boolean lastBookingExisting = ConfigurationManager.Worktime.waitForLastBooking() && lastBooking != null;

    // Null activity names become empty strings, so labels never show "null".
    final String title_c = c.second.getName() != null ? c.second.getName() : "";
    final String title_g = g.second.getName() != null ? g.second.getName() : "";

    if (lastBookingExisting)
    {
      mAreaCGSelf.setVisibility(View.GONE);
      mAreaCGLastBooking.setVisibility(View.VISIBLE);

      if (lastBooking.time() > 0 && lastBooking.activityName().get() != null && !lastBooking.act().equals("0"))    // last booking was 'comming' and the jobstatus won't switched to 'going'
      {
        // offer the going button
        mCGUnionComing.setVisibility(View.GONE);
        mCGUnionGoing.setVisibility(View.VISIBLE);
        mCGUnionLabelComing.setVisibility(View.GONE);
        mCGUnionLabelGoing.setVisibility(View.VISIBLE);
        mCGUnionLabelGoing.setText(title_g);

        // Fades in only the button just offered.
        makeInOnView(mCGUnionGoing);

        // The secondary button books the opposite direction: here coming, labeled with the coming
        // title.
        mBtnCGAnother.setOnClickListener(x ->
        {
          setAutoClose(mCurrentAutoCloseDelay);
          onBookCG(true);
        });
        mTextCGAnother.setText(title_c);
        mImgCGAnotherComing.setVisibility(View.VISIBLE);
        mImgCGAnotherGoing.setVisibility(View.GONE);
      }
      else
      {
        // offer the comming button
        mCGUnionComing.setVisibility(View.VISIBLE);
        // Re-enabled explicitly; the coming button may have been disabled elsewhere.
        mCGUnionComing.setEnabled(true);
        mCGUnionGoing.setVisibility(View.GONE);
        mCGUnionLabelComing.setVisibility(View.VISIBLE);
        mCGUnionLabelComing.setText(title_c);
        mCGUnionLabelGoing.setVisibility(View.GONE);

        makeInOnView(mCGUnionComing);

        mBtnCGAnother.setOnClickListener(x ->
        {
          setAutoClose(mCurrentAutoCloseDelay);
          onBookCG(false);
        });
        mTextCGAnother.setText(title_g);
        mImgCGAnotherComing.setVisibility(View.GONE);
        mImgCGAnotherGoing.setVisibility(View.VISIBLE);
      }

      // fill realtime information
      final long now = System.currentTimeMillis();
      // Shown only for a booking time in the past; a zero or future time hides both lines.
      if (lastBooking.time() > 0 && lastBooking.time() <= now)
      {
        // A null activity name means the last booking was a going one.
        final String activities = ((lastBooking.activityName().get() == null) ? getString(R.string.going) : lastBooking.activityName().get());
        mTitleGcLastBooking.setVisibility(View.VISIBLE);
        mTitleGcLastBooking.setText(TextManipulation.formatText(requireContext(), R.string.wt_last_booking_since, phId -> activities,
                                                                (spId, part) -> {
                                                                  // Only part 0 is styled: span id 0 enlarges by 1.14
                                                                  // and span id 1 sets mHitFont. The
                                                                  // TypefaceSpan(Typeface) constructor exists only
                                                                  // from API 28, so older devices return no span.
                                                                  if (part != 0)
                                                                    return null;

                                                                  switch (spId)
                                                                  {
                                                                    case 0:
                                                                      return new RelativeSizeSpan(1.14f);
                                                                    case 1:
                                                                      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                                                                        return new TypefaceSpan(mHitFont);
                                                                      break;
                                                                    default:
                                                                      break;
                                                                  }

                                                                  return null;
                                                                }));

        mLabelGcLastBooking.setVisibility(View.VISIBLE);
        // Elapsed whole seconds; for example 90,500 ms since the booking gives 90.
        final long seconds = (System.currentTimeMillis() - lastBooking.time()) / 1000;
        mLabelGcLastBooking.setText(DateTimeUtils.formatTimeSpan(seconds));
      }
      else
      {
        mTitleGcLastBooking.setVisibility(View.GONE);
        mLabelGcLastBooking.setVisibility(View.GONE);
      }

    }
    else
    {
      mAreaCGSelf.setVisibility(View.VISIBLE);
      mAreaCGLastBooking.setVisibility(View.GONE);

      final CostCenter costCenter = helper.selectedCostCenter();
      if (costCenter == null)
      {
        // INVISIBLE rather than GONE keeps the space, so the panel layout doesn't shift when no
        // cost center is selected.
        mEasyCGCostCenterTitle.setVisibility(View.INVISIBLE);
        mEasyCGCostCenterName.setVisibility(View.INVISIBLE);
      }
      else
      {
        mEasyCGCostCenterTitle.setVisibility(View.VISIBLE);
        mEasyCGCostCenterName.setVisibility(View.VISIBLE);
        mEasyCGCostCenterName.setText(costCenter.getName());
      }
      mLabelGcComing.setText(title_c);
      mLabelGcGoing.setText(title_g);
      mLabelGcGoing.setVisibility(View.VISIBLE);
      mLabelGcComing.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Fades a view from 0 to 1 over 400 ms with deceleration. Start forces alpha 0, and end and
   * cancel force 1, so a cancelled fade never leaves the view partly transparent.
   */
  private void makeInOnView(final View view)
  {
    final ValueAnimator alphaAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
    alphaAnimator.setInterpolator(new DecelerateInterpolator());
    alphaAnimator.setDuration(400);
    alphaAnimator.addUpdateListener(animation -> view.setAlpha((float) animation.getAnimatedValue()));
    alphaAnimator.addListener(new Animator.AnimatorListener()
    {
      @Override
      public void onAnimationStart(final @NonNull Animator animation)
      {
        view.setAlpha(0.0f);
      }

      @Override
      public void onAnimationEnd(final @NonNull Animator animation)
      {
        view.setAlpha(1.0f);
      }

      @Override
      public void onAnimationCancel(final @NonNull Animator animation)
      {
        onAnimationEnd(animation);
      }

      @Override
      public void onAnimationRepeat(final @NonNull Animator animation)
      {
      }
    });
    alphaAnimator.start();
  }


  /**
   * Ignored unless the state is SHOW_COMING_GOING, so clicks on buttons of a panel that has just
   * been replaced do nothing. Each pair holds the cost center first and the activity second.
   */
  private void onBookCG(final boolean coming)
  {
    final FlowHolder holder = model();
    if (holder.state().getValue() == FlowHolder.ViewState.SHOW_COMING_GOING)
    {
      if (coming)
        launchBooking(holder.coming().first, holder.coming().second);
      else
        launchBooking(holder.going().first, holder.going().second);
    }
  }

  private void launchBooking(final CostCenter costCenter, final Activity activity)
  {
    final FlowHolder holder = model();
    final FlowHolder.ViewState state = holder.state().getValue();
    // Bookings are accepted only from the three selection states.
    if (state != FlowHolder.ViewState.SHOW_COST_CENTERS && state != FlowHolder.ViewState.SHOW_ACTIVITIES && state != FlowHolder.ViewState.SHOW_COMING_GOING)
      return;

    setAutoClose(0);      // freeze the countdown timer

    if (mPersonList.size() == 1)
    {
      // single booking mode
      mFetchedLastBooking.compareAndSet(null, OnlineLastBooking.instance().lookUp(mPersonList.get(0).Key));
      final OnlineLastBooking.RealBookingEntry lastOnline = mFetchedLastBooking.get();

      final Utils.LastBookings lastBookings = holder.lastBookings().get(mPersonList.get(0).Key);
      // Without an online entry, an entry is built from the locally stored last booking, or from
      // an empty pair when none is stored.
      final OnlineLastBooking.RealBookingEntry lastLocal = (lastOnline == null ? new OnlineLastBooking.RealBookingEntry((lastBookings == null ? Pair.create(null, null) : lastBookings.lastBooking())) : lastOnline);
      Utils.askForDoubleBooking(this, mPersonList.get(0).Key, false, lastLocal, costCenter, activity, mYfColor, (view, doubleConfirmed) ->
      {
        // A declined double booking only restarts the countdown; a confirmed one books for all
        // listed drivers.
        if (!doubleConfirmed)
        {
          view.setAutoClose(view.mCurrentAutoCloseDelay);
          return;
        }

        view.bookingWithConfirmation(view.mPersonList, costCenter, activity, true);
      });
    }
    else
    {
      // multi driver booking mode -> ask for convoy
      Utils.confirmConvoy(this, mPersonList, (view, convoy) ->
      {
        // A null convoy means the dialog was cancelled.
        if (convoy != null)
          view.model().book(convoy, costCenter, activity, true);
        else
          view.setAutoClose(view.mCurrentAutoCloseDelay);
      });
    }
  }


  @Override
  protected void onBackPressed()
  {
    // Back first closes an open search; only when no search was open does the model step back.
    if (!toggleSearchMode(false, true))
      model().stepBack();
  }

  private void onPrepareBarMenu(final Menu menu)
  {
    final FlowHolder.ViewState state = model().state().getValue();

    // A state not yet set is treated as INITIAL, which hides the history item.
    final FlowHolder.ViewState sm = (state != null ? state : FlowHolder.ViewState.INITIAL);

    boolean historyVisible = true;
    boolean czcVisible = false;
    boolean search = false;
    boolean resetDoubleBDecision = (mAutomatismDecision != Utils.DoNotShowDriverDlg.UNKNOWN);

    // In the list states the create item is shown only outside search, and that value then decides
    // the search item. Falling through, the create item is replaced by model().settings().second
    // in all three booking states. In SHOW_COMING_GOING search therefore stays false. Example:
    // SHOW_ACTIVITIES while searching gives search false.
    switch (sm)
    {
      case SHOW_COST_CENTERS:
      case SHOW_ACTIVITIES:
        czcVisible = !mSearchMode;
        // fall through
      case SHOW_COMING_GOING:
        search = czcVisible;
        czcVisible = model().settings().second;
        break;

      default:
        historyVisible = false;
        break;
    }

    menu.findItem(R.id.action_create_cc).setVisible(czcVisible);
    menu.findItem(R.id.action_reset_double_b_decision).setVisible(resetDoubleBDecision);
    menu.findItem(R.id.action_history).setVisible(historyVisible);
    menu.findItem(R.id.search).setVisible(search);
  }

  private boolean onSelectBarMenu(@NonNull final MenuItem item)
  {
    // Returns true for every handled id; false passes unknown items on to other handlers.
    if (item.getItemId() == android.R.id.home)
      onBackPressed();
    else if (item.getItemId() == R.id.action_create_cc)
      onCreateNewCostCenter();
    else if (item.getItemId() == R.id.action_reset_double_b_decision)
      onDoubleDecision();
    else if (item.getItemId() == R.id.action_history)
      openHistory();
    else if (item.getItemId() == R.id.search)
    {
      toggleSearchMode(true, true);
    }
    else
      return false;

    return true;
  }


  /**
   * Returns true only when the mode really changed. A missing action bar or header makes it return
   * false, so back presses go to the model instead.
   */
  private boolean toggleSearchMode(final boolean enable, final boolean restartAutoClose)
  {
    if (mSearchMode == enable || mActionBar == null || mHeader == null)
      return false;

    mSearchMode = enable;
    requireActivity().invalidateMenu();
    mHeader.toggle(requireContext(), mSearchMode, mActionBar);
    if (restartAutoClose)
      setAutoClose(mCurrentAutoCloseDelay);
    return true;
  }


  @NonNull
  private Driver.Storage lookingFor(int index)
  {
    if (mPersonList.get(index).Name.isEmpty())
    {
      final List<Driver.Storage> list = model().availableKeys().get(mPersonList.get(index).Key);
      if (list != null)
      {
        for (final Driver.Storage storage : list)
          if (storage.Key.equals(mPersonList.get(index).Key) && !storage.Name.isEmpty())
            return storage;
      }
    }

    return mPersonList.get(index);
  }


  /**
   * Several drivers get a selection dialog first; a single driver opens the history directly.
   */
  private void openHistory()
  {
    setAutoClose(0);

    if (mPersonList.size() > 1)
    {
      List<String> displays = new ArrayList<>();
      for (final Driver.Storage storage : mPersonList)
        displays.add(storage.getDisplay(false));

      final BaseDialog.Builder selectUser = new BaseDialog.Builder(this)
          .setTitle(R.string.bookings)
          .setAutoClose(false)
          .setCancelable(false)
          .setSingleChoiceList(false, displays.toArray(new String[0]), -1)
          .setNegativeButton(android.R.string.cancel);

      final int HISTORY_CHOOSE_USER = 1;
      BaseDialogInline.advance(this, HISTORY_CHOOSE_USER, selectUser, (view, dialogResult) ->
      {
        // ACTION_INPUT with a row index of 0 or more means a driver was chosen. The list starts
        // with nothing selected (-1).
        if (dialogResult.action() == BaseDialog.ACTION_INPUT && dialogResult.result() >= 0)
          view.openHistory(view.lookingFor(dialogResult.result()));
        else
          view.setAutoClose(view.mCurrentAutoCloseDelay);
      }).showForResult(this, HISTORY_CHOOSE_USER);

    }
    else
      openHistory(lookingFor(0));
  }

  private void openHistory(final Driver.Storage driver)
  {
    // Without a bundle for the key, no history opens and the countdown restarts.
    final List<Driver.Storage> driverBundle = model().availableKeys().get(driver.Key);
    if (driverBundle == null)
    {
      setAutoClose(mCurrentAutoCloseDelay);
      return;
    }

    setAutoClose(0);

    // Passes the keys of every entry in the driver's bundle, in bundle order.
    final ArrayList<String> bundleKeys = new ArrayList<>();
    for (final Driver.Storage e : driverBundle)
      bundleKeys.add(e.Key);

    // Leaving for the history screen must not count as a non-configuration stop; the result
    // callback below turns detection back on.
    mEnableNonConfigDetection = false;
    mOpenHistory.launch(new HistoryContract.Input(HistoryFragment.class, bundleKeys, driver));
  }

  /**
   * Created at field initialization, so it already exists when onAttach adds it as a lifecycle
   * observer. The result carries nothing; on return, detection and the countdown are restored.
   */
  private final Contracts.Registration<HistoryContract.Input, Void> mOpenHistory = new Contracts.Registration<>(HistoryContract::new, result ->
  {
    mEnableNonConfigDetection = true;
    setAutoClose(mCurrentAutoCloseDelay);
  });



  /**
   * Asks for a project name of 1 to 100 characters, typed or read as plain text from NFC or a
   * barcode. The countdown stays frozen while the dialog is open.
   */
  private void onCreateNewCostCenter()
  {
    setAutoClose(0);

    final int RETURN_INPUT = 1;
    final BaseInputDialog.Builder inputDialog = (BaseInputDialog.Builder) new BaseInputDialog.Builder(this)
        .setMessage(R.string.project_input)
        .setInputShowSoftKeyboard(false)
        .setInputCanBeEmpty(false)
        .setInputHint(R.string.project)
        .setInputMaxLength(100)
        .addNfcMime("text/plain")
        .setNfcTitle(R.string.project, R.string.put_on_nfc_reader)
        .setNfcReturn(false)
        .setBarcodeTitle(R.string.project, R.string.put_on_code_scanner)
        .setScanButtons(-1)
        .setAutoClose(true)
        .setCancelable(false)
        .setPositiveButton(android.R.string.ok)
        .setNegativeButton(android.R.string.cancel)
        .setTitle(R.string.project_create);

    BaseDialogInline.advance(this, RETURN_INPUT, inputDialog, (view, dialogResult) ->
    {
      // Only ACTION_POSITIVE with non-empty text creates a cost center. Any other result just
      // resumes the countdown.
      if (dialogResult.action() != BaseDialog.ACTION_POSITIVE || dialogResult.content().isEmpty())
      {
        view.setAutoClose(view.mCurrentAutoCloseDelay);
        return;
      }

      // The new cost center is created for all listed drivers.
      view.model().createCostCenter(dialogResult.content(), view.mPersonList);
    }).showForResult(this, RETURN_INPUT);
  }

  /**
   * Restarts the countdown and resets the stored decision for the first driver. On success the
   * field goes back to UNKNOWN, the menu hides the reset item and a toast confirms; on failure
   * nothing changes.
   */
  private void onDoubleDecision()
  {
    setAutoClose(mCurrentAutoCloseDelay);
    Utils.resetDoubleBookingAsking(mPersonList.get(0).Key).thenAcceptUI(success ->
    {
      if (!success)
        return;

      mAutomatismDecision = Utils.DoNotShowDriverDlg.UNKNOWN;
      ((AppCompatActivity) GraphicHelper.ensureActivityBy(this)).invalidateMenu();

      AppUtils.toastNewDesign(R.string.automatism_reset_all_result_single, true, true);
    });
  }


  /**
   * Action-bar header made of an inflated layout with a search field. Every text change is
   * forwarded to the consumer, and exceptions the consumer throws are swallowed so typing cannot
   * crash the screen.
   */
  private static class CompoundHeader
  {
    final private EditText mSearchInput;
    final private View mSurface;
    final private Consumer<String> mTextChanged;

    private CompoundHeader(final Context context, final Consumer<String> textChanged)
    {
      mTextChanged = textChanged;
      // Inflated without a parent; setUpLayout supplies the layout parameters through
      // setCustomView.
      mSurface = LayoutInflater.from(context).inflate(R.layout.countdown_logout, null);
      mSearchInput = mSurface.findViewById(R.id.search_field);
      mSearchInput.addTextChangedListener(new TextWatcher()
      {
        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) { }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
        {
          try
          {
            mTextChanged.consume(s.toString());
          }
          catch (Throwable t)
          {
            // ignore
          }
        }

        @Override
        public void afterTextChanged(final Editable s) { }
      });
    }

    /**
     * Entering search clears the field, shows and focuses it and opens the keyboard. Leaving hides
     * the keyboard and the field, then sends "" so the list filter is reset.
     */
    private void toggle(final Context context, final boolean toSearch, final ActionBar actionBar)
    {
      setUpLayout(toSearch, actionBar);

      final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
      if (toSearch)
      {
        mSearchInput.getText().clear();
        mSearchInput.setVisibility(View.VISIBLE);
        mSearchInput.requestFocus();
        imm.showSoftInput(mSearchInput, 0);
      }
      else
      {
        imm.hideSoftInputFromWindow(mSearchInput.getWindowToken(), 0);
        mSearchInput.clearFocus();
        mSearchInput.setVisibility(View.GONE);

        try
        {
          mTextChanged.consume("");
        }
        catch (Throwable t)
        {
          // ignore
        }
      }
    }

    /**
     * In search mode the custom view fills the whole bar and the title is hidden. Otherwise the
     * title shows and the custom view wraps its content at the end.
     */
    private void setUpLayout(final boolean toSearch, final ActionBar actionBar)
    {
      if (toSearch)
      {
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(mSurface, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
      }
      else
      {
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(mSurface, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.END));
      }
    }
  }
}
