package de.belmeza.yellowfleetapp.worktime.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.Keep;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.jetbrains.annotations.NotNull;

import de.belmeza.api.StatisticManager;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Cupboard;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.virtual.fun.Executable;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.lib.common.yfui.TextManipulation;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.view.ProgressCircleButton;
import de.belmeza.yellowfleetapp.core.view.StraightProgressBar;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.ui.BaseActivity;
import de.belmeza.yellowfleetapp.worktime.Activity;
import de.belmeza.yellowfleetapp.worktime.CostCenter;
import de.belmeza.yellowfleetapp.worktime.Utils;
import de.belmeza.yellowfleetapp.worktime.model.FlowHolder;
import de.belmeza.yellowfleetapp.worktime.model.OnlineLastBooking;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Base fragment of the booking flow. It resolves its model class from the ILoginUiCreator in the
 * arguments and swallows NFC tags while resumed. It runs an auto-close countdown that ticks every
 * 33 ms on a timer thread, which is why the counters are atomic and UI work is posted.
 */
public abstract class BookingViewRoot extends Fragment
{
  /** Diagnostics */
  protected static final String TAG = "WorkingTime_UI-Booking";

  /** Parameter naming */
  protected static final String PARAM_LAST_REAL_BOOKING_INSTANCE = "last.real.booking.instance";

  /** The used ui creator */
  protected static final String ARG_LOGIN_UI_CREATOR = BookingViewRoot.class.getName() + ".login_creator";


  /** The hit font (normal is r_condensed_semi_b) */
  protected @Nullable Typeface mHitFont;
  /** The progress bar for delayed auto-close */
  private @Nullable StraightProgressBar mCountdownProgress;
  /** Indicator to wait */
  protected @Nullable View mProgress;

  /** The message view on the progress area */
  protected @Nullable TextView mMessage;
  /** The item list for activities */
  protected @Nullable RecyclerView mCollectionUI;

  /** The area for actions at coming and going */
  protected @Nullable View mAreaCGSelf, mAreaProgress, mAreaCGLastBooking;


  /** Color by android system for selected indicator */
  protected int mYfColor;
  /** The previous nfc listener, restored on pause */
  private @Nullable BaseActivity.NfcBaseListener mNfcCallbackPrev = null;


  /** Our nfc catcher is an empty impl */
  private final BaseActivity.NfcBaseListener mNfcCatcher = (uid, uid2, identifier, technologies) -> { };

  /** Interceptor to hold the auto-close while the collection is touched */
  private final RecyclerView.OnItemTouchListener mItemTouchObserver = new RecyclerView.SimpleOnItemTouchListener()
  {
    @Override
    public boolean onInterceptTouchEvent(@NonNull @NotNull final RecyclerView rv, @NonNull @NotNull final MotionEvent e) {
      // The listener is only ever added to mCollectionUI, so a RecyclerView arrives here and the
      // result is false: items still receive their touches, and only the countdown is paused and
      // resumed.
      return BookingViewRoot.this.onTouchIntercept(rv, e);
    }
  };

  ////////////////////////////////////////////////////////////////////////////////////////////////////
  // FlowModel
  ////////////////////////////////////////////////////////////////////////////////////////////////////

  /** The class type of the model */
  private @Nullable Class<? extends FlowHolder> mClazz = null;

  /** Timer for auto-close */
  private java.util.Timer mCountdownLapse = null;

  /** The delay for the current auto-close */
  protected long mCurrentAutoCloseDelay = 0;
  /** The max count */
  private final AtomicLong mMaxCount = new AtomicLong(0);
  /** Counter for auto-close, -1 to set up for next run */
  private final AtomicLong mCountDown = new AtomicLong(-1);

  /** The fetched real booking, always a new instance */
  protected final AtomicReference<OnlineLastBooking.RealBookingEntry> mFetchedLastBooking = new AtomicReference<>(null);


  protected BookingViewRoot() { super(); }

  protected BookingViewRoot(@LayoutRes final int contentLayoutId) {
    super(contentLayoutId);
  }

  protected BookingViewRoot(final @Nullable ILoginUiCreator creator)
  {
    super();
    final Bundle arg = new Bundle();
    arg.putParcelable(ARG_LOGIN_UI_CREATOR, creator);

    // Register
    setArguments(arg);
  }

  protected BookingViewRoot(@LayoutRes final int contentLayoutId, final @Nullable ILoginUiCreator creator)
  {
    super(contentLayoutId);
    final Bundle arg = new Bundle();
    arg.putParcelable(ARG_LOGIN_UI_CREATOR, creator);

    // Register
    setArguments(arg);
  }




  /** Interception happens for outside touches. */
  private <V extends View> boolean onTouchIntercept(final @NonNull V widget, final @NonNull MotionEvent evt)
  {
    // Interception, force reset of the auto-close?
    switch (evt.getActionMasked()) {
      // Releasing a touch restarts the full countdown of the current state, while pressing halts
      // it, so the view never closes under a finger.
      case MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> setAutoClose(mCurrentAutoCloseDelay);
      case MotionEvent.ACTION_DOWN -> setAutoClose(0);
    }

    // Closing permitted means, it was NO recycler-view /  button
    return !(widget instanceof RecyclerView) && !(widget instanceof ProgressCircleButton)
           && !(widget instanceof FrameLayout) && !(widget instanceof ImageView);
  }

  /**
   * Sets a new amount for auto-close.
   * @param delay The delay in milliseconds, if &lt;= 0 no auto-close.
   **/
  protected void setAutoClose(final long delay)
  {
    // Measure here to ensure, we have a final state
    final long ticks = delay / 33;

    // Delay converted to 33 ms ticks, e.g. 30000 ms gives 909 and 60000 ms gives 1818. Delays
    // below 33 ms, zero or negative give a count the ticker never decrements to 0, so no
    // auto-close happens.
    mMaxCount.set(ticks);
    mCountDown.set(ticks);
  }

  /** Called on timer tick. */
  private void onTimerTick()
  {
    // Ensure proper path
    final long c = mCountDown.decrementAndGet();

    // Check if value is reached through this specific one-time action
    if (c == 0) {
      // To close requires that we are inside of the activity
      ChainableFuture.runAsyncUI(() -> {
        // Ensure the activity is available
        GraphicHelper.ensureActivityBy(this);

        // Back-Press
        model().stepBack();
      });
    }
    // If the value is beyond initialized, or we are at it, set progress
    else if (c > 0 || (c == -1)) {
      ChainableFuture.runAsyncUI(this::ensureCountdownVisibility);
    }
  }

  /** Ensures the progress of the countdown. */
  private void ensureCountdownVisibility()
  {
    // Abort
    if (mCountdownProgress == null) return;

    // Fetch
    final double c = mCountDown.get();
    // Doubles, so the ratio is fractional, e.g. 454 of 909 ticks left gives about 0.5. m == 0
    // guards the division.
    final double m = mMaxCount.get();

    // If we reached a state of unpredictable or terminals
    if (m == 0 || c <= 0)
      mCountdownProgress.setProgress(0);
    // Adjust
    else
      mCountdownProgress.setProgress(c / m);
  }


  ////////////////////////////////////////////////////////////////////////////////////////////////////
  // Fragment
  ////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Receives the ui-callback and the model.
   * @return The related model.
   **/
  protected FlowHolder model()
  {
    // The class is resolved once and cached. A missing creator is logged and rethrown as
    // RuntimeException.
    if (mClazz == null) {
      try {
        final Bundle arg = requireArguments();
        final ILoginUiCreator creator = Objects.requireNonNull(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? arg.getParcelable(ARG_LOGIN_UI_CREATOR, ILoginUiCreator.class)
            : (ILoginUiCreator) arg.getParcelable(ARG_LOGIN_UI_CREATOR));

        mClazz = creator.currentModel();
      }
      catch (final Throwable t) {
        Logger.get().e(TAG, "Model-Class could not be found", t);
        throw new RuntimeException(t);
      }
    }

    // Scoped to this fragment, so every call returns the same model instance for its lifetime.
    return new ViewModelProvider(this).get(mClazz);
  }

  @Override
  public void onCreate(@Nullable final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Fetch the typeface from cache
    mHitFont = ResourcesCompat.getFont(requireContext(), R.font.r_condensed_semi_b);


    // Restore the last fetched booking
    final Cupboard.Token token = Cupboard.fromSafe(PARAM_LAST_REAL_BOOKING_INSTANCE, savedInstanceState);
    // Brings back the booking parked by onSaveInstanceState after recreation.
    if (token != null)
      mFetchedLastBooking.set((OnlineLastBooking.RealBookingEntry) token.getSafe());


    // Fetch color
    try (final TypedArray arr = requireContext().obtainStyledAttributes(new int[] {R.attr.yfSolidColor})) {
      mYfColor = arr.getColor(0, Color.YELLOW);

      // Init of auto-confirmation only on first creation
      if (savedInstanceState == null)
        ConfigurationManager.Worktime.confirmationInit(() -> Objects.requireNonNull(
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? requireArguments().getParcelable(ARG_LOGIN_UI_CREATOR, ILoginUiCreator.class)
                    : (ILoginUiCreator) requireArguments().getParcelable(ARG_LOGIN_UI_CREATOR)).confirmationDefault()
        );
    }


    // Use timer
    mCountdownLapse = new java.util.Timer("WTv4:auto.close");
    // First tick after 33 ms, then every 33 ms until onDestroy cancels it. A new timer is created
    // on every creation.
    mCountdownLapse.schedule(new TimerTask()
    {
      @Override
      public void run() {
        BookingViewRoot.this.onTimerTick();
      }
    }, 33, 33);
  }

  protected abstract void onBackPressed();

  /** The back-press executable. */
  private Executable mBackPressHandler = null;

  /**
   * Registers the back-press handler and collects the view references.
   */
  @CallSuper
  @Override
  public void onViewCreated(@NonNull @NotNull final View v, @Nullable final Bundle savedInstanceState)
  {
    // The returned executable unregisters the callback; onDestroyView runs it.
    mBackPressHandler = ((BaseActivity) requireActivity()).addOnBackPressedCallback(this::onBackPressed);


    // Extract references
    mAreaProgress = v.findViewById(R.id.area_progress_msg);
    // Views may be null if the layout lacks an id; only the countdown bar is checked before use.
    mCountdownProgress = v.findViewById(R.id.progress_countdown);
    mProgress = v.findViewById(R.id.content_loading_indicator);
    mMessage = v.findViewById(R.id.message);
    mCollectionUI = v.findViewById(R.id.collection);
    mAreaCGLastBooking = v.findViewById(R.id.area_coming_going_live);
    mAreaCGSelf = v.findViewById(R.id.area_coming_going_offline);
  }

  @CallSuper
  @Override
  public void onDestroyView()
  {
    if (mBackPressHandler != null) {
      // Unregistering must not break teardown, so any failure is ignored.
      try { mBackPressHandler.run(); } catch (final Throwable ignored) {}
      mBackPressHandler = null;
    }

    super.onDestroyView();
  }

  @CallSuper
  @Override
  public void onResume()
  {
    super.onResume();

    // Overwritten, so that we only continue own
    final BaseActivity ba = (BaseActivity) requireActivity();
    // Captured before replacing, so onPause can hand NFC back to whoever had it.
    mNfcCallbackPrev = ba.getNfcListener();

    // Now only known to me
    ba.setNfcListener(mNfcCatcher);
  }

  @CallSuper
  @Override
  public void onPause()
  {
    // Restore the others listener
    ((BaseActivity) requireActivity()).setNfcListener(mNfcCallbackPrev);

    // The previous listener is restored before pausing, so tags are only swallowed while this
    // fragment is resumed.
    super.onPause();
  }

  @CallSuper
  @Override
  public void onSaveInstanceState(@NonNull final Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Parked in Cupboard, and only its token goes into the bundle; onCreate resolves it again.
    final OnlineLastBooking.RealBookingEntry e = mFetchedLastBooking.get();
    if (e != null)
      Cupboard.to(PARAM_LAST_REAL_BOOKING_INSTANCE, outState, Cupboard.instance().put(e));
  }

  @Override
  public void onDestroy()
  {
    if (mCountdownLapse != null) {
      // Cancel stops further ticks and purge drops the cancelled task. Nulling prevents a second
      // cancel.
      mCountdownLapse.cancel();
      mCountdownLapse.purge();
      mCountdownLapse = null;
    }

    super.onDestroy();
  }




  /** The dispatcher to UI */
  protected abstract void dispatchShowCc(final boolean immediate);

  /** The dispatcher to UI */
  protected abstract void dispatchShowActs();

  /** The dispatcher to UI */
  protected abstract void dispatchShowCG();



  /**
   * Called before dispatching on the particular state.
   *
   * @param l The drivers to dispatch for.
   * @param state The state to be.
   * @param errored Resulted consumer state on error.
   * @param cUi The consumer of the ui creator.
   **/
  @Keep @UiThread
  @CallSuper
  protected ILoginUiCreator preDispatch(final List<Driver.Storage> l, final FlowHolder.ViewState state, final AtomicBoolean errored, final Consumer<ILoginUiCreator> cUi)
  {
    // Diagnostics
    Logger.get().d(TAG, "Dispatch for " + state);

    // Auto-close delay
    long millis = 0;


    // Next reset of errored state
    errored.set(false);


    // Auto-close delay by state
    millis = switch (state) {
      // Countdown per state: 1 minute is 1818 ticks, 30 seconds is 909 and 5 minutes is 9090. Any
      // other state gets no auto-close.
      case SHOW_COST_CENTERS -> TimeUnit.MINUTES.toMillis(1);
      case SHOW_COMING_GOING, SHOW_ACTIVITIES -> TimeUnit.SECONDS.toMillis(30);
      case ERROR -> TimeUnit.MINUTES.toMillis(5);
      default -> 0;
    };


    // Collect
    mCurrentAutoCloseDelay = millis;

    // Apply for current
    setAutoClose(0);


    // Always the current group-indication
    final ILoginUiCreator c = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        ? requireArguments().getParcelable(ARG_LOGIN_UI_CREATOR, ILoginUiCreator.class)
        : (ILoginUiCreator) requireArguments().getParcelable(ARG_LOGIN_UI_CREATOR);

    // Immediate from given enforcement
    final boolean immediate = Objects.requireNonNull(c).useEnforceImmediateResult()
                           && ConfigurationManager.Worktime.doNotWaitForResponses();


    // Process according to state
    try {
      // Common part of handling
      switch (state) {
        // The error state reuses the fetching layout but hides the spinner and shows the error
        // text.
        case FETCH_COST_CENTERS, FETCH_ACTIVITIES, ERROR -> dispatchFetching(state == FlowHolder.ViewState.ERROR);
        case SHOW_COST_CENTERS -> dispatchShowCc(immediate);
        case SHOW_ACTIVITIES -> dispatchShowActs();
        case SHOW_COMING_GOING -> dispatchShowCG();
        // cUi below is only called when dispatching did not throw.
        case INITIAL -> dispatchInit(l, immediate);
      }

      // Hand out the ui creator
      cUi.consume(c);


      // Specific actions
      if (state != FlowHolder.ViewState.CLOSE) {
        // Enable or disable the observer of raw-touch on us
        if (state == FlowHolder.ViewState.SHOW_COST_CENTERS || state == FlowHolder.ViewState.SHOW_ACTIVITIES)
          mCollectionUI.addOnItemTouchListener(mItemTouchObserver);
        else
          mCollectionUI.removeOnItemTouchListener(mItemTouchObserver);


        // Re-validate menu, in any case
        requireActivity().invalidateMenu();


        // Next ensure auto-close is in place, if applicable
        setAutoClose(mCurrentAutoCloseDelay);
      }
    }

    // Ensure errored state
    catch (final Throwable t) {
      // A failing dispatch is only logged and flagged through errored; the creator is still
      // returned, and the countdown stays halted because the re-arming above was skipped.
      errored.set(true);
      Logger.get().e(TAG, "Dispatching for " + state + " failed", t);
    }

    return c;
  }

  @Keep @UiThread
  private void dispatchInit(final List<Driver.Storage> l, final boolean immediate)
  {
    // A running statistic signal forces the load to use the immediate result as well.
    StatisticManager.instance().checkRunning()

        // Fetch data
        .thenAcceptUI(isSig -> model().loadFor(
            l,
            isSig || immediate,
            ConfigurationManager.Worktime.waitForLastBooking()
        ));
  }

  @Keep @UiThread
  private void dispatchFetching(final boolean error)
  {
    // Hide others
    mCollectionUI.setVisibility(View.GONE);
    // Only the progress area stays visible while fetching or on error.
    mAreaCGLastBooking.setVisibility(View.GONE);
    mAreaCGSelf.setVisibility(View.GONE);
    mAreaProgress.setVisibility(View.VISIBLE);
    mProgress.setVisibility(error ? View.GONE : View.VISIBLE);


    // Handle message according to error-state
    if (error) {
      final Context ctx = requireContext();

      // Fetch error message
      final String m = model().errorMessage();


      // With error, show additional information separated by a line feed
      final CharSequence cs = TextManipulation.formatText(
          "{0}\n\n{1}",

          // General text of error information
          i -> {
            // Placeholder 0 takes the general network error, 1 the model's message.
            if (i == 0)
              return ctx.getString(R.string.general_network_error);
            else
              return m;
          },

          (i, l) -> {
            // The first text is bold, the second gets 70 % size and gray. Null ends the spans for
            // a placeholder.
            if (l == 0 && i == 0)
              return new StyleSpan(Typeface.BOLD);
            else if (l == 1 && i < 2) {
              if (i == 0) return new RelativeSizeSpan(0.7f);
              else return new ForegroundColorSpan(Color.GRAY);
            }

            return null;
          }
      );

      mMessage.setText(cs);
    }

    // By progress, we likely wait for server response
    else
      mMessage.setText(R.string.worktime_not_synchronized);
  }

  /**
   * The dialog shows only the first driver, but the booking is made for the whole list. Declining
   * restarts the countdown with the current delay. The callback works on the fragment handed in as
   * self.
   */
  @Keep @UiThread
  protected void bookingWithConfirmation(final List<Driver.Storage> l, @NonNull final CostCenter cc, final Activity act, final boolean useCache)
  {
    // Prepare
    Utils.confirmationBooking(this, l.get(0), cc, act, (self, what) -> {
      // What to do?
      if (what)
        self.model().book(l, cc, act, useCache);
      else
        self.setAutoClose(self.mCurrentAutoCloseDelay);
    });
  }

  @Keep @UiThread
  protected void describeDeactivatedCc(@NonNull final List<String> deactivated)
  {
    // Auto-close disabled until reaction given
    setAutoClose(0);


    // Key-Lookup
    final Map<String, List<Driver.Storage>> availableValues = model().availableKeys();


    // Create message by deactivated keys
    final StringBuilder sb = new StringBuilder(getString(R.string.convoy_missing_booking_place));

    // Name the entries of the deactivated keys
    for (final String key : deactivated) {
      // Keys without an available entry are skipped, and for each listed key only the first
      // driver's name is shown.
      if (availableValues.containsKey(key)) {
        sb.append("\n    ").append(Objects.requireNonNull(availableValues.get(key)).get(0).Name);
      }
    }

    // Build ... after close or action, restore auto-close
    BaseDialogInline.advance(
        this,
        1,
        new BaseDialog.Builder(this)
            .setTitle(R.string.worktime)
            .setMessage(sb)
            .setPositiveButton(android.R.string.ok),
        (p, s) -> p.setAutoClose(p.mCurrentAutoCloseDelay)
    ).showForResult(this, 1);
  }
}
