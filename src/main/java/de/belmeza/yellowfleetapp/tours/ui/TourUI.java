/*
 * Shows tours in one of two modes chosen by the appearance controller: an overview list of all
 * tours, or the parts of one tour or order. Each mode pairs a RecyclerView list with a map.
 * attachCrossTours and attachCrossOneTour register callbacks with the shared Tours entry point,
 * then ask it to reload on the tour executor. The callbacks build element lists off the UI thread.
 * updateOnTourList or updateOnOneTour then swaps the list into the adapter on the UI thread and
 * calls buildAndShowRoute. Every map change goes through runWith, which waits until the map view
 * is laid out and the map is loaded. Status buttons lead to handleOneState, which either hands a
 * state to Tours or builds InPlaceActions that run on the UI thread. Views, subscriptions and
 * callbacks set up in onViewCreated are released in onDestroyView.
 */
package de.belmeza.yellowfleetapp.tours.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.QueuedExecutor;
import de.belmeza.cross.libtours.Configs;
import de.belmeza.cross.libtours.Configuration;
import de.belmeza.cross.libtours.SortMode;
import de.belmeza.cross.libtours.Tours;
import de.belmeza.cross.libtours.interfaces.IGUITour;
import de.belmeza.cross.libtours.interfaces.IGui;
import de.belmeza.cross.libtours.tourModels.NodeActionContainer;
import de.belmeza.cross.libtours.tourModels.TourState;
import de.belmeza.cross.libtours.tourModels.TrailerCheckData;
import de.belmeza.cross.libtours.yfGuiModel.YFBase;
import de.belmeza.cross.libtours.yfGuiModel.YFDestination;
import de.belmeza.cross.libtours.yfGuiModel.YFOrder;
import de.belmeza.cross.libtours.yfGuiModel.YFTour;
import de.belmeza.lib.common.virtual.Optional;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.virtual.fun.BiConsumer;
import de.belmeza.lib.common.virtual.fun.Executable;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.BuildConfig;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.maps.MapsProvider;
import de.belmeza.yellowfleetapp.core.navigator.Navigator.Coordinate;
import de.belmeza.yellowfleetapp.core.ui.utils.Contracts;
import de.belmeza.yellowfleetapp.core.ui.utils.OwnLocationRepresentation;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.Localization;
import de.belmeza.yellowfleetapp.core.utils.LocalizationUtils;
import de.belmeza.yellowfleetapp.core.view.SwipeButton;
import de.belmeza.yellowfleetapp.core.view.sticky_head.StickyAdapter;
import de.belmeza.yellowfleetapp.core.view.sticky_head.YfLinearLayoutManager;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.tours.callbacks.TourNotification;
import de.belmeza.yellowfleetapp.tours.callbacks.TourStorage;
import de.belmeza.yellowfleetapp.tours.model.ActionsChamber;
import de.belmeza.yellowfleetapp.tours.model.InPlaceActions;
import de.belmeza.yellowfleetapp.tours.model.OrderObserver;
import de.belmeza.yellowfleetapp.tours.model.RoutingBuilder;
import de.belmeza.yellowfleetapp.tours.model.TrailerCheckChamber;
import de.belmeza.yellowfleetapp.tours.ui.TourUIHelper.Station;
import de.belmeza.yellowfleetapp.tours.ui.legacy.TourCreateActivity;
import de.belmeza.yellowfleetapp.tours.ui.legacy.TourCreateModel;
import de.belmeza.yellowfleetapp.ui.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The OpenFormGetter methods at the end of the class let InPlaceActions launch the form contract,
 * process a tour state right away and reach the hosting activity through this fragment.
 */
public class TourUI extends Fragment implements InPlaceActions.OpenFormGetter {

    private static final String TAG = "CrossTour-GUI";

    /**
     * Bundle key for a two-element long array: the adapter position of a list item, then a tour
     * id. The list position is restored only when that id matches the current tour.
     */
    private static final String KEY_LAST_RAW_POSITION = TourUI.class.getName() + ".last.raw.position";

    /**
     * The offsets are added to an icon number to form cache keys in mIcons, so numbered icons of
     * different families get distinct keys. For example, READY_TARGET number 3 uses key 1_000_003,
     * while TARGET number 3 uses key 3.
     */
    private final static int OFFSET_ICON_IDX_ONE_TOUR = 1_000_000;
    private final static int OFFSET_ICON_IDX_TOURS_RUNNING = 2_000_000;
    private final static int OFFSET_ICON_IDX_TOURS_COMPLETED = 3_000_000;

    // GUI elements
    TourUIHelper.Appearance mAppearanceControl;
    /**
     * Stays null in the generic flavor, where the setting button is hidden instead of wired.
     */
    View mBtnSetting;
    /**
     * Generated marker bitmaps keyed by the index that retrieveIcon computes. Entries are created
     * on first request and only added here, so each key is rendered once per fragment instance.
     */
    private final Map<Integer, Bitmap> mIcons = new HashMap<>();
    /**
     * Filled once in the constructor from mTextOver and handed to every icon generator together
     * with that paint.
     */
    private final Paint.FontMetrics mPaintMetrics = new Paint.FontMetrics();
    // Current route on the map
    private TourUIHelper.RouteRepresentation mCurrentRoute = null;
    /**
     * Marker used instead of a route when the one-tour map has exactly one station; cleanMap
     * removes it.
     */
    private MapsProvider.MapPoint mOneDestinationPoint = null;
    /**
     * Created lazily by targets the first time a route with two or more stations is fetched, then
     * reused for later fetches.
     */
    private final AtomicReference<RoutingBuilder> mRoutingBuilder = new AtomicReference<>(null);
    /**
     * Stations last sent to the map, in drawing order, so index i matches marker i and icon i. A
     * rebuild is skipped when a new station list equals this one, unless it is forced.
     */
    final List<TourUIHelper.Station> mLastDestinationRouteOnMap = new ArrayList<>();
    /**
     * Overview points last sent to the map; a rebuild is skipped when the newly filtered points
     * equal these, unless forced.
     */
    final List<TourUIHelper.OverviewMapPointData> mLastOverviewOnMap = new ArrayList<>();
    // View of split version of GUI
    RecyclerView mCollection;
    /**
     * The change and collection areas are looked up only in landscape and stay null in portrait.
     */
    ViewGroup mAreaChange = null;
    FrameLayout mAreaMap = null;
    private ViewGroup mMapContainer = null;
    FrameLayout mAreaCollection = null;
    // Map elements and dependencies
    final MapsProvider mMapLayer = MapsProvider.create();
    /**
     * Completed by the load callback passed to mMapLayer.attach; runWith blocks a background
     * thread on it before any map work.
     */
    private final ChainableFuture<MapsProvider.Map> mCoreMap = ChainableFuture.incompleteFuture();
    /**
     * Completed by the first global layout of the map view; runWith reads the current future from
     * the reference and waits on it.
     */
    final AtomicReference<ChainableFuture<Void>> mLayoutReady = new AtomicReference<>(ChainableFuture.incompleteFuture());
    private View mMap = null;
    /**
     * Receives the saved state in onCreate; isHealthy and retrieveAsync supply the device location
     * for the own-position marker and the map bounds.
     */
    final OwnLocationRepresentation mOwnLocation = new OwnLocationRepresentation(TourUI.class);
    /**
     * Whether the own position is drawn and included in route bounds. It is loaded from
     * configuration in onAttach and written back in onStop.
     */
    boolean mCalculateMyLocation = false;
    MapsProvider.MapPoint mMyMarkerLocation = null;
    /**
     * Kept as a single instance so onDestroyView can remove exactly the listener that
     * onViewCreated added.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener mLayoutListener = this::onGlobalLayoutChanged;
    MainBarManager mMainBarManager = null;
    View mMenuBar;
    // Cross core communication
    private final Tours mCrossEntryPoint = Tours.Companion.shared();
    /**
     * Started in the constructor; sureGetConfig reads it only once it is done, and the sort
     * chamber receives the future itself.
     */
    private final ChainableFuture<Configuration> mCrossConfig;
    // General coordination
    private ValueAnimator mLoadingAnimator = null;
    private View mLoadProgress = null;
    /**
     * Latest tour or order data delivered by Tours in one-tour mode. It is read by
     * provideOneTourStruct and route building, and re-read inside map callbacks to drop results
     * for a tour that has since changed.
     */
    final AtomicReference<IGui.TourData> mCurrentOneTourSource = new AtomicReference<>(null);
    // Overlay belongings
    MultiStateOverlay mMultiStateOverlay = null;
    ReadMoreOverlay mReadMoreOverlay = null;
    // Item collapse management
    private final CollapseManager mCollapseManager = new CollapseManager();
    /**
     * Volatile because handleOneState sets it on a background thread while provideOneTourStruct
     * reads and clears it on another thread. When true, the next one-tour build processes the jump
     * to the current item.
     */
    private volatile boolean mForceNavigateToItem = false;

    // Last scroll position (adapter position, tour id) to restore
    private final long[] mLastRawCollectionPosition = new long[] { -1, 0 };
    /**
     * Set to false before the overview menu recreates the activity, so that save stores -1 as the
     * position. onCreate sets it back to true.
     */
    boolean mSaveLastRawCollectionPosition = true;

    // Subscriptions
    private long mNewOrderToken = 0;
    /**
     * Overview points from the last sort. It is written by the Tours list callback off the UI
     * thread and filtered by tab in buildAndShowRouteOverview.
     */
    final List<TourUIHelper.OverviewMapPointData> mOverviewMapPoints = Collections.synchronizedList(new ArrayList<>());
    /**
     * Overview markers currently on the map; cleanMap removes each one under the list's lock.
     */
    private final List<MapsProvider.MapPoint> mOverviewDestinationPoints = Collections.synchronizedList(new ArrayList<>());
    private long mDeleteAllToken = 0;
    /**
     * Tokens of the begin-touch and end-touch subscriptions, in that order.
     */
    private final long[] mTouchFlowEvent = { 0, 0 };

    // Inline actions
    private final Contracts.Registration<Contracts.FormInputOnTour, Contracts.FormOutputOnTour> mOpenForm = new Contracts.Registration<>(Contracts.OpenFormOnTour::new, this::onSentForm);

    // Extra update by cross
    private final IGui mExtraUpdater = new IGui() {
        @Override
        public void showTours(List<? extends YFBase> list) {
            // No need
        }

        @Override
        public void showTour(IGui.TourData tourData) {
            // Reload the overview on the UI thread
            ChainableFuture.runAsyncUI(() -> attachCrossTours(false, false));
        }
    };

    // Localisation support
    private boolean mTranslationEnabled = false;
    private LocalizationUtils.Language mCurrentLanguage = null;
    private final AtomicBoolean mTranslateCompleted = new AtomicBoolean(false);
    /**
     * Progress manager of the running reload. It is replaced by establishTransProgress and
     * detached when the reload task finishes, whether it succeeds or fails.
     */
    private final AtomicReference<LocalizationUtils.ProgressManager> mTransProgress = new AtomicReference<>(null);
    private View mTranslationProgress;

    // Collect text painter instance
    private final Paint mTextOver;

    /**
     * The layout id goes to the Fragment constructor, and Android inflates it before
     * onViewCreated.
     */
    public TourUI() {
        super(R.layout.tour_ui);

        // Fetch the cross configuration asynchronously
        mCrossConfig = ChainableFuture.produceAsync(Configuration.Companion::shared);

        // Initialize a default paint object for drawing text
        Typeface rfBold = ResourcesCompat.getFont(YellowFleetApp.getAppContext(), R.font.interstate_bold);
        mTextOver = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextOver.setTextAlign(Paint.Align.CENTER);
        mTextOver.setTypeface(rfBold);
        mTextOver.setTextSize(GraphicHelper.spToPx(YellowFleetApp.getAppContext(), 14));
        mTextOver.setColor(Color.BLACK);
        // Captures ascent and descent once; the icon generators use them to position text inside
        // each bitmap.
        mTextOver.getFontMetrics(mPaintMetrics);
    }

    private void onGlobalLayoutChanged() {
        // Normally it is called multiple times. The first call is sufficient for us.
        mLayoutReady.get().complete(null);
    }

    /**
     * Waits off the UI thread for layout, for the map, and for state when state is not null, then
     * calls consumer on the UI thread with the map and the value. A null state gives the consumer
     * null. Any failure is logged and the activity is finished, including a failed future, an
     * unsuitable activity or an exception in the consumer.
     */
    private <T> void runWith(final ChainableFuture<T> state, final BiConsumer<MapsProvider.Map, T> consumer) {

        ChainableFuture
                .produceAsync(() -> {
                    // Blocking here keeps the UI thread free. This wait only ends after the map
                    // view has been attached and laid out, which is what gives the map a size for
                    // bounds.
                    mLayoutReady.get().get();

                    return Pair.create(
                            mCoreMap.get(),
                            (state == null) ? null : state.get()
                    );
                })
                .thenAcceptUI(p -> {
                    // Verify that the Activity instance is suitable for the UI operation
                    GraphicHelper.ensureActivityBy(this);

                    // Pass the properly dispatched task further
                    consumer.consume(p.first, p.second);
                })
                .whenCompleteUI(Logger.onFailedResult(TAG, "GM handling failed", t -> {

                    // Terminate activity if cannot continue
                    requireActivity().setResult(Activity.RESULT_OK);
                    // Finishes with RESULT_OK even on failure, like the other exit paths in this
                    // fragment.
                    requireActivity().finish();
                }));
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Adding the map layer and form registration as lifecycle observers lets them receive the
        // fragment's lifecycle events from here on.
        getLifecycle().addObserver(mMapLayer);
        getLifecycle().addObserver(mOpenForm);

        // Fetch the initial setting
        mCalculateMyLocation = ConfigurationManager.Gps.showOwnLocationOnRoute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOwnLocation.onCreate(savedInstanceState);

        // Retrieve a manager to control basic appearance
        mAppearanceControl = new TourUIHelper.Appearance(requireContext());

        // Route back presses to the back action
        var activity = requireActivity();
        // Only a BaseActivity offers this back callback; other activities keep their default back
        // handling.
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).addOnBackPressedCallback(() -> UIConfig.safeExecute(this::onBackAction));
        }

        mCollapseManager.restore(savedInstanceState);
        // Without saved state, or when the key is absent, the position stays {-1, 0}. Otherwise
        // exactly two longs are copied.
        long[] lastPosRestore = (savedInstanceState == null) ? null : savedInstanceState.getLongArray(KEY_LAST_RAW_POSITION);
        if (lastPosRestore != null) {
            System.arraycopy(lastPosRestore, 0, mLastRawCollectionPosition, 0, 2);
        }

        // Re-arms position saving, which the show-all menu action turned off before recreate.
        mSaveLastRawCollectionPosition = true;

        // The localization setting arrives asynchronously. Until then mTranslationEnabled stays
        // false and the translation menu entries are hidden.
        Localization.instance()
                .setting()
                .thenAcceptUI(setting -> {
                    // Verify the activity to prevent the use of the incorrect one
                    GraphicHelper.ensureActivityBy(this);

                    mTranslationEnabled = setting.allowed();
                    mCurrentLanguage = setting.getTargetIfActive();
                });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // SwipeButton touch events drive the static ElementTourPart.gTouchingInProgress flag; it
        // is reset here in case an earlier view left it set.
        mTouchFlowEvent[0] = Flow.instance().subscribe(SwipeButton.EventOnTouching.BEGIN_TOUCH_OPERATION, c -> ElementTourPart.gTouchingInProgress.set(true));
        mTouchFlowEvent[1] = Flow.instance().subscribe(SwipeButton.EventOnTouching.END_TOUCH_OPERATION, c -> ElementTourPart.gTouchingInProgress.set(false));
        ElementTourPart.gTouchingInProgress.set(false);
        // True only when restoring from saved state with strict flow enabled; the first one-tour
        // build consumes it and clears it.
        mForceNavigateToItem = (savedInstanceState != null) && (UIConfig.StrictFlowOnTour.get(requireContext()) == UIConfig.StrictFlowOnTour.YES);

        // View controller initialize
        mAppearanceControl.attachUI(view);

        // Capture alive GUI elements
        mLoadProgress = view.findViewById(R.id.content_loading_indicator);
        // The loading indicator stays hidden until launchLoading makes it visible.
        mLoadProgress.setVisibility(View.GONE);
        mTranslationProgress = view.findViewById(R.id.progress_circular);

        // Create overlay managers
        mMultiStateOverlay = new MultiStateOverlay(view, this::onStateAction);
        mReadMoreOverlay = new ReadMoreOverlay(view);

        // Tunnel to RecyclerView
        mCollection = view.findViewById(R.id.collection);
        mCollection.setLayoutManager(new YfLinearLayoutManager(requireContext(), TAG, true));
        mMenuBar = view.findViewById(R.id.menu_bar);

        mAreaMap = view.findViewById(R.id.area_round_corner);
        mMapContainer = view.findViewById(R.id.map_container);
        // Only the landscape layout uses the separate change and collection areas.
        if (mAppearanceControl.isLandscape()) {
            mAreaChange = view.findViewById(R.id.area_change);
            mAreaCollection = view.findViewById(R.id.area_collection);
        }
        else {
            mAreaChange = null;
            mAreaCollection = null;
        }
        mShowMyLocation = view.findViewById(R.id.show_my_location);
        mHideMyLocation = view.findViewById(R.id.hide_my_location);

        // Lift the buttons above the map
        mShowMyLocation.setElevation(GraphicHelper.dpToPx(requireContext(), 6));
        mHideMyLocation.setElevation(GraphicHelper.dpToPx(requireContext(), 6));

        // Establish event callback
        mShowMyLocation.setOnClickListener(v -> onDisappearMyLocationCalculation());
        mHideMyLocation.setOnClickListener(v -> onActivateMyLocationCalculation());

        // Establish control callbacks
        view.findViewById(android.R.id.home).setOnClickListener(v -> onControlClick(AllToursAdapter.ControlItem.HOME));
        // In the generic flavor the setting button is hidden and mBtnSetting stays null.
        if (BuildConfig.FLAVOR.equals(YellowFleetApp.FLAVOR_GENERIC)) {
            view.findViewById(R.id.action_setting).setVisibility(View.GONE);
        }
        else {
            mBtnSetting = view.findViewById(R.id.action_setting);
            mBtnSetting.setOnClickListener(v -> onControlClick(AllToursAdapter.ControlItem.SETTING));
        }

        // Pre-structured composition
        StickyAdapter commonAdapter;
        // Overview branch. The main bar starts on the stored tab. Its two tab callbacks store the
        // chosen tab and reload without re-registering callbacks. In landscape, the adapter gets
        // null for the menu bar and the map area.
        if (mAppearanceControl.viewMode() == TourUIHelper.AppearanceMode.TOUR_OVERVIEW) {
            // Prepare main bar manager
            mMainBarManager = new MainBarManager(
                    mMenuBar,
                    UIConfig.TourOverviewState.get(requireContext()).ordinal(),
                    !mAppearanceControl.isLandscape(),
                    v -> {
                        // Enable the required view stance and relaunch the UI
                        UIConfig.TourOverviewState.AT_WORK.set(requireContext());
                        attachCrossTours(false, false);
                    },
                    v -> {
                        // Enable the required view stance and relaunch the UI
                        UIConfig.TourOverviewState.OPEN.set(requireContext());
                        attachCrossTours(false, false);
                    },
                    this::onOpenSortMenu,
                    this::onOpenOverviewMenu);

            // Tour clicks go to onTourOpen through safeExecute, which is the adapter's click
            // callback.
            commonAdapter = new AllToursAdapter(
                    mAppearanceControl.getInitialDataOverview(),
                    requireContext(),
                    mAppearanceControl.isLandscape() ? null : mMenuBar,
                    (data, stub) -> UIConfig.safeExecute(() -> onTourOpen(data)),
                    mAppearanceControl.isLandscape() ? null : mAreaMap,
                    mMainBarManager);

            // Hide the own location controls
            showCurrentLocationManagement(false);
        }
        else {
            // One-tour branch: the app bar's back button and title both lead to onBackAction.
            mAppBarForOneTour = view.findViewById(R.id.app_bar);

            View btnBack = mAppBarForOneTour.findViewById(R.id.btn_back);
            btnBack.setOnClickListener(v -> UIConfig.safeExecute(this::onBackAction));

            View labName = mAppBarForOneTour.findViewById(android.R.id.text1);
            labName.setOnClickListener(v -> UIConfig.safeExecute(this::onBackAction));

            View btnMenu = mAppBarForOneTour.findViewById(R.id.btn_menu);
            btnMenu.setOnClickListener(this::onOpenOneTourMenu);

            // By default, the element is hidden
            btnMenu.setVisibility(View.GONE);

            commonAdapter = new OneTourAdapter(
                    mAppearanceControl.getInitialDataOneTour(false),
                    requireContext(),
                    mAppBarForOneTour,
                    this::onItemSurfaceClick,
                    mAppearanceControl.isLandscape() ? null : mAreaMap,
                    v -> UIConfig.safeExecute(this::onBackAction),
                    this::onOpenOneTourMenu,
                    this::onStatusButtonAction,
                    this::onReadMore,
                    this::makeVisibleForPoint,
                    getParentFragmentManager());
            // If isHealthy reports HEALTH, its callback applies the stored own-location setting.
            // Otherwise the controls are hidden and the flag is cleared. If the map has no imaging
            // bounds, the location is fetched and the stored setting is then restored and applied.
            // If it has imaging bounds, no fetch starts and the flag stays false.
            if (mOwnLocation.isHealthy(l -> {
                if (mCalculateMyLocation) {
                    onActivateMyLocationCalculation();
                } else {
                    onDisappearMyLocationCalculation();
                }
            }) == OwnLocationRepresentation.Healthy.HEALTH) {
                // All good - service works properly and the location is retrieved
            } else {

                // No bounds yet / retrieving another one
                showCurrentLocationManagement(false);

                // Start the request first and then recover the previous setting
                final var lastValue = mCalculateMyLocation;
                mCalculateMyLocation = false;
                if (!mMapLayer.hasImagingBounds()) {

                    mOwnLocation.retrieveAsync()
                            .thenAcceptUI(l -> {

                                // It is important to ensure that the activity is correct at this point
                                GraphicHelper.ensureActivityBy(this);

                                // Restore the value
                                mCalculateMyLocation = lastValue;
                                if (mCalculateMyLocation) {
                                    onActivateMyLocationCalculation();
                                } else {
                                    onDisappearMyLocationCalculation();
                                }
                            });
                }
            }
        }
        // Binds collapse state to the tour shown in this view.
        mCollapseManager.setCurrentTour(mAppearanceControl.tourId());


        // Usual adapter initialize
        commonAdapter.attachToView(mCollection, true);
        mAppearanceControl.adjustOnCreate(this);

        // Prepare data to show
        if (mAppearanceControl.viewMode() == TourUIHelper.AppearanceMode.TOUR_OVERVIEW) {
            // The first load registers the Tours callbacks (attachGui true) and shows the spinner.
            attachCrossTours(true, false);
        }
        else {
            attachCrossOneTour(mAppearanceControl.tourId(), true);
        }

        // The first callback receives the map view, adds it beneath the container's other children
        // and waits for its first layout. The second callback completes mCoreMap. If attach
        // throws, the activity finishes and setup stops before attribution, the initial zoom and
        // the Flow subscriptions.
        try {

            mMapLayer.attach(
                    requireContext(),
                    savedInstanceState,
                    m -> {
                        // Capture map instance and compound it to the area
                        mMap = m;

                        mMapContainer.addView(mMap, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                        // Awaiting to retrieve a size
                        mMap.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);

                        // Initial color for the area
                        if (mMapLayer.hasImagingBounds() && BuildConfig.FLAVOR.equals(YellowFleetApp.FLAVOR_GENERIC)) {
                            if (mMap instanceof ImageView) {
                                var imageView = ((ImageView) mMap);

                                var attrs = requireContext().obtainStyledAttributes(new int[] { R.attr.yfTourItemBk });
                                try {
                                    imageView.setBackgroundColor(attrs.getColor(0, Color.GRAY));
                                }
                                finally {
                                    // Releases the styled attribute array whether or not reading
                                    // the color threw.
                                    attrs.close();
                                }
                            }
                        }
                    },
                    loaded -> {
                        // Load completed, so any of the subscribers may await their calling
                        mCoreMap.complete(loaded);
                    }
            );
        }
        catch (final Throwable t) {

            // Close the activity completely
            requireActivity().setResult(Activity.RESULT_OK);
            requireActivity().finish();

            // Break initialization
            return;
        }

        // Handle attribution
        mMapLayer.addAttribution(
                requireContext(),
                mMapContainer,
                savedInstanceState,
                v -> mMapContainer.addView(v, 1, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT)));

        // Shows a fixed area before any route exists; the call does nothing in the generic flavor.
        zoomToGermany();

        // Subscribe when all entries are deleted
        mDeleteAllToken = Flow.instance().subscribe(TourNotification.FlowEvent.DELETE_ALL_TOURS, c -> refreshOnDeleteAll());
        mNewOrderToken = Flow.instance().subscribe(TourCreateModel.EventNewOrder.ORDER_INSERTED, c -> {
            ChainableFuture.runAsyncUI(() -> {
                if (mAppearanceControl.viewMode() == TourUIHelper.AppearanceMode.TOUR_OVERVIEW) {
                    attachCrossTours(false, false);
                }
            });
        });

        // Connect listener to listen the locale update
        getLifecycle().addObserver(new LocalizationUtils.AutoUpdater(true, this::onLanguageChanged));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Ensure all actions are dispatched properly
        ActionsChamber.instance().dispatch();
    }

    private View mShowMyLocation;
    private View mHideMyLocation;
    private View mAppBarForOneTour;

    @Override
    public void onStop() {
        // Persist the own location setting on each fragment stop
        ConfigurationManager.Gps.showOwnLocationOnRoute(mCalculateMyLocation);

        // Call superior
        super.onStop();
    }

    /**
     * Hides both buttons when showControl is false or the map is collapsed to NO. Otherwise
     * exactly one button is visible: show while calculating, hide while not.
     */
    void showCurrentLocationManagement(boolean showControl) {

        // Switch visibility by existence instance variable
        if (!showControl || (UIConfig.MapCollapseState.get(requireContext()) == UIConfig.MapCollapseState.NO)) {
            mShowMyLocation.setVisibility(View.GONE);
            mHideMyLocation.setVisibility(View.GONE);
        }
        else {
            mShowMyLocation.setVisibility(mCalculateMyLocation ? View.VISIBLE : View.GONE);
            mHideMyLocation.setVisibility(!mCalculateMyLocation ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Removes the old marker, then fetches the location, and then in runWith waits for the
     * MY_POSITION icon and the map. It places the marker and forces a route rebuild so the bounds
     * include the own position.
     */
    void onActivateMyLocationCalculation() {

        // Enable own location calculation
        mCalculateMyLocation = true;

        showCurrentLocationManagement(true);

        // Clean earlier marker
        if (mMyMarkerLocation != null) {
            mMyMarkerLocation.remove();
            mMyMarkerLocation = null;
        }

        mOwnLocation.retrieveAsync()
                .thenAcceptUI(
                    l -> {
                        runWith(
                            retrieveIcon(
                                TourUIHelper.DestinationIconMap.MY_POSITION,
                                0,
                                0
                            ),
                            (map, res) -> {

                                // Retrieve current activity
                                Activity activity = GraphicHelper.ensureActivityBy(this);

                                // Place the own location marker
                                Coordinate point = new Coordinate(l.getLatitude(), l.getLongitude());
                                mMyMarkerLocation =
                                        mMapLayer.createMapPointBuilder(point)
                                                .icon(res.bmp(), res.anchorX(), res.anchorY())
                                                .title(activity.getString(R.string.current_own_location))
                                                .create(map);

                                // Refresh route
                                buildAndShowRoute(true);
                            });
                    });
    }

    /**
     * Turns the own position off and forces a route rebuild so the bounds no longer include it.
     */
    void onDisappearMyLocationCalculation() {

        // Notify that the function not longer works
        mCalculateMyLocation = false;

        showCurrentLocationManagement(true);

        // Clean earlier marker
        if (mMyMarkerLocation != null) {
            mMyMarkerLocation.remove();
            mMyMarkerLocation = null;
        }

        // Refresh route
        buildAndShowRoute(true);
    }

    /**
     * Waits for the map through runWith, then shows a fixed coordinate at a zoom chosen by the
     * collapse state; NO shows nothing.
     */
    void zoomToGermany() {

        // Not available for this flavor
        if (BuildConfig.FLAVOR.equals(YellowFleetApp.FLAVOR_GENERIC)) {
            return;
        }

        runWith(null, (map, s) -> {
            var collapse = UIConfig.MapCollapseState.get(requireContext());

            var zoom = .0f;
            switch (collapse) {
                case NO:
                    zoom = 0;
                    break;
                case SLIM:
                    zoom = mAppearanceControl.isLandscape() ? 5.1f : 4.5f;
                    break;
                case FULL:
                    zoom = 5.3f;
                    break;
            }
            // Ignore 'no map' case
            if (collapse != UIConfig.MapCollapseState.NO) {
                // Show area for Germany
                map.showArea(mMapLayer.createBounds(
                        new Coordinate(51.073238814, 10.21841674), // Center of Germany,
                        zoom));
            }
        });
    }

    /**
     * Saves map state, collapse state and {adapter position, previousTourID}. For example, with
     * five attached children whose last child has adapter position 17, the saved pair is {17,
     * previousTourID}. With saving turned off, it is {-1, previousTourID}.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the external map context
        mMapLayer.onSaveInstanceState(outState);

        // Item collapse status
        mCollapseManager.save(outState);

        // Extra information to return back to the position
        var posProc = new long[] { -1, mAppearanceControl.previousTourID() };
        final RecyclerView collection = mCollection;
        // -1 both when saving is turned off and when no child is attached; index getChildCount() -
        // 1 is the last attached child view.
        var pos = (mSaveLastRawCollectionPosition) ? (collection.getChildCount() - 1) : -1;
        if (pos >= 0) {
            View v = collection.getChildAt(pos);
            if (v != null) {
                posProc[0] = collection.getChildAdapterPosition(v);
            }
        }

        outState.putLongArray(KEY_LAST_RAW_POSITION, posProc);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // Passes the low-memory signal on to the map layer.
        mMapLayer.onLowMemory();
    }

    /**
     * Ends the four Flow subscriptions and resets their tokens to 0. It detaches the appearance
     * controller, removes the layout listener and clears the Tours callbacks so later deliveries
     * do not reach views that are gone.
     */
    @Override
    public void onDestroyView() {

        // Unsubscribe flow-based events
        Flow.instance().unsubscribe(mTouchFlowEvent[0]);
        Flow.instance().unsubscribe(mTouchFlowEvent[1]);
        Flow.instance().unsubscribe(mNewOrderToken);
        Flow.instance().unsubscribe(mDeleteAllToken);
        mDeleteAllToken = mNewOrderToken = mTouchFlowEvent[0] = mTouchFlowEvent[1] = 0;

        // Disallow controller use
        mAppearanceControl.detachUI();

        if (mMap != null) {
            mMap.getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
        }

        // Clean all actions linked to the fragment
        mCrossEntryPoint.assignGui(null, null, null);

        // Call super implementation at end of cleanup
        super.onDestroyView();
    }

    /**
     * Cancelling a running fade triggers onAnimationCancel before onAnimationEnd. The listener's
     * flag then keeps the indicator from being hidden, and the indicator is shown again at full
     * opacity.
     */
    private void launchLoading() {
        if (mLoadingAnimator != null) {
            mLoadingAnimator.cancel();
            mLoadingAnimator = null;
        }
        mLoadProgress.setVisibility(View.VISIBLE);
        mLoadProgress.setAlpha(1);
    }

    /**
     * Fades the indicator out over one second with acceleration and hides it when the fade ends
     * normally. It does nothing when the indicator is not visible.
     */
    private void stopLoadingProgress() {
        if (mLoadProgress.getVisibility() != View.VISIBLE) {
            return;
        }

        mLoadingAnimator = ValueAnimator.ofFloat(1f, 0f);
        mLoadingAnimator.setInterpolator(new AccelerateInterpolator());
        mLoadingAnimator.setDuration(1000L);
        mLoadingAnimator.addUpdateListener(a -> {
            float val = (float) a.getAnimatedValue();
            mLoadProgress.setAlpha(val);
        });
        mLoadingAnimator.addListener(new Animator.AnimatorListener() {
            // Set by whichever end callback comes first. After a cancel, the following
            // onAnimationEnd leaves the view visible for launchLoading.
            private boolean mCompleted = false;

            @Override
            public void onAnimationStart(@NonNull Animator animation) {
                // not needed
            }

            @Override
            public void onAnimationEnd(@NonNull Animator animation) {
                if (!mCompleted) {
                    mCompleted = true;
                    mLoadProgress.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(@NonNull Animator animation) {
                if (!mCompleted) {
                    mCompleted = true;
                }
            }

            @Override
            public void onAnimationRepeat(@NonNull Animator animation) {
                // not needed
            }
        });
        mLoadingAnimator.start();
    }

    /**
     * Each reload gets its own progress manager attached to the list. The previous manager is
     * detached here, and the reload's completion detaches whichever manager is current at that
     * time.
     */
    private void establishTransProgress() {

        // Create new manager
        var newVal = new LocalizationUtils.ProgressManager(mTranslationProgress);
        newVal.onAttachToTreeView(mCollection);
        newVal.onAddRef();

        // Register to temporary variable
        var oldVal = mTransProgress.getAndSet(newVal);

        // Clean old manager, if it exists
        if (oldVal != null) {
            oldVal.onDetachFromTreeView();
        }
    }

    /**
     * With attachGui, it registers mExtraUpdater and a list callback. The callback sorts the
     * entries, stores the overview map points and updates the list on the UI thread. Without
     * attachGui and with the spinner, the list is emptied first. Range, reload and acquire then
     * run on the tour executor.
     */
    void attachCrossTours(boolean attachGui, boolean disableSpinner) {

        // Establish loader on first call
        establishTransProgress();

        // Attach GUI to the linked instance
        if (attachGui) {

            mCrossEntryPoint.assignGui(mExtraUpdater, null, list -> {

                // Sort the incoming entries
                var sortChamber = TourUIHelper.ISortChamber.create(mCrossConfig);
                try {
                    // The sort chamber receives the translate-completed flag per entry. A failure
                    // is rethrown with its origin cause so the callback fails with the underlying
                    // error.
                    for (var entry : list) {
                        sortChamber.add(entry, mTranslateCompleted.get());
                    }
                }
                catch (final Throwable e) {
                    throw new RuntimeException(ChainableFuture.extractOriginException(e));
                }
                var result = sortChamber.complete();

                // Clear and refill run under the list's own lock, so code that synchronizes on it
                // never sees a half-filled list.
                synchronized (mOverviewMapPoints) {
                    mOverviewMapPoints.clear();
                    mOverviewMapPoints.addAll(result.overviewMapPoints());
                }

                ChainableFuture.runAsyncUI(() -> {

                    // Cancel operation when there are no longer any activity and underlying logic exists
                    if (getActivity() == null || getActivity().isDestroyed()) {
                        return;
                    }

                    // Resource recycling
                    stopLoadingProgress();

                    // Accept and apply to GUI
                    updateOnTourList(result.active(), result.open(), result.workCnt(), result.newCnt());
                });
            });
        } else if (!disableSpinner) {
            // Shows only the initial overview entries while the reload runs.
            updateOnTourList(new ArrayList<>(), new ArrayList<>(), 0, 0);
        }

        // Launch loading maker
        if (!disableSpinner) {
            launchLoading();
        }

        // Call advertised method in the cross-entry point
        final var appCtx = requireContext().getApplicationContext();
        ChainableFuture
                .runAsync(() -> {
                    // The range comes from the show-completed setting; the application context is
                    // captured because this runs off the UI thread.
                    mCrossEntryPoint.setTourRange(UIConfig.ShowCompletedTours.get(appCtx).which());
                    mCrossEntryPoint.reload();
                    mCrossEntryPoint.acquire(0);
                }, OrderObserver.tourExecutableCtx())
                .whenCompleteUI((r, t) -> {

                    // Because the task is dispatched, let's clean the substance implicitly
                    var oldVal = mTransProgress.getAndSet(null);
                    if (oldVal != null) {
                        oldVal.onDetachFromTreeView();
                    }

                    // Display failed operation
                    if (t != null) {
                        Logger.get().e(TAG, "attachCrossTours() failed", t);
                    }
                });
    }

    /**
     * Consumes the saved scroll position once and corrects the tab when it would be empty. At work
     * with active=[] and open=[A,B], it shows A,B and switches to OPEN. On OPEN with open=[] and
     * active=[C], it shows C and switches to AT_WORK. On OPEN with both filled, it shows open.
     */
    private void updateOnTourList(List<ElementTour> active, List<ElementTour> open, int countWork, int countNew) {

        // Save scroll position
        final long[] lastRawCollectionPointCopy = new long[mLastRawCollectionPosition.length];
        System.arraycopy(mLastRawCollectionPosition, 0, lastRawCollectionPointCopy, 0, lastRawCollectionPointCopy.length);

        // Reset the position
        System.arraycopy(new long[] { -1L, 0 }, 0, mLastRawCollectionPosition, 0, lastRawCollectionPointCopy.length);

        // Extract current tab
        UIConfig.TourOverviewState currentTab = UIConfig.TourOverviewState.get(requireContext());
        UIConfig.TourOverviewState correctTab = currentTab;

        // Indicate correct manipulation if is required
        if (currentTab == UIConfig.TourOverviewState.AT_WORK) {
            if (active.isEmpty() && !open.isEmpty()) {
                active = open;
                correctTab = UIConfig.TourOverviewState.OPEN;
            }
        }
        else if (open.isEmpty() && !active.isEmpty()) {
            correctTab = UIConfig.TourOverviewState.AT_WORK;
        }
        else {
            active = open;
        }

        // Invoke GUI updater
        active.addAll(0, mAppearanceControl.getInitialDataOverview());
        var adapter = mCollection.getAdapter();
        if (adapter instanceof AllToursAdapter) {
            var tourAdapter = ((AllToursAdapter) adapter);

            // Accept the last precise element
            int pos = (lastRawCollectionPointCopy[1] == mAppearanceControl.tourId()) ? (int) (lastRawCollectionPointCopy[0]) : -1;
            tourAdapter.swap(active, mCollection, pos);

            // Adjust 'main bar' state
            if (mMainBarManager != null) {
                mMainBarManager.setLabel(0, countWork);
                mMainBarManager.setLabel(1, countNew);
                // The corrected tab is stored and selected in the bar so the next update starts
                // from it.
                if (currentTab != correctTab) {
                    correctTab.set(requireContext());
                    mMainBarManager.setSelection(correctTab.ordinal());
                }
            }

            // Offer to operator the route to the desired locations
            buildAndShowRoute(false);
        }
    }

    /**
     * With attachGui, it registers callbacks for tour data, trailer-check starts and reload
     * requests, and shows the spinner. The fetch then runs on the tour executor. If the tour is
     * available in the current range, it is reloaded and acquired. Otherwise the view falls back
     * to the overview after one second.
     */
    void attachCrossOneTour(long id, boolean attachGui) {

        establishTransProgress();

        if (attachGui) {
            mCrossEntryPoint.assignGui(null, new IGUITour() {

                @Override
                public void showTour(IGui.TourData tourData) {
                    try {
                        exchangeOneTourSource(tourData);
                    }
                    catch (final Throwable t) {
                        // showTour cannot throw a checked exception, so failures are wrapped as
                        // unchecked.
                        throw new RuntimeException(t);
                    }
                }

                @Override
                public void startTrailerCheck(TrailerCheckData trailerCheckData) {
                    // A second trailer check is refused while one is already running; the refusal
                    // is only logged.
                    if (!TrailerCheckChamber.instance().isChecking()) {
                        TrailerCheckChamber.instance().activate(trailerCheckData);
                    } else {
                        Logger.get().e(TAG, "Wrong state on call startTrailerCheck() to start the trailer check!");
                    }
                }
            }, tour -> {

                ChainableFuture.runAsyncUI(() -> {

                    // Verify that the activity is active, because the status can be applied
                    GraphicHelper.ensureActivityBy(this);

                    // Trigger the opening on the index as that context instance
                    if (mAppearanceControl.viewMode() == TourUIHelper.AppearanceMode.ONE_TOUR) {
                        // Re-requests the tour without re-registering callbacks, and only while
                        // still in one-tour mode.
                        attachCrossOneTour(mAppearanceControl.tourId(), false);
                    }
                });
            });

            // Initiate global progress indicator
            launchLoading();
        }

        // Trigger the Cross Core to retrieve the information about the specific tour.
        // The tour must be existed, therefore we need to verify it.
        final var appCtx = requireContext().getApplicationContext();
        ChainableFuture
                .runAsync(() -> {
                    var whichTours = UIConfig.ShowCompletedTours.get(appCtx).which();
                    // determineTourAbility decides, from the shown range and the id, whether the
                    // tour can be acquired.
                    if (UIConfig.determineTourAbility(whichTours, id)) {
                        mCrossEntryPoint.setTourRange(whichTours);
                        mCrossEntryPoint.reload();
                        mCrossEntryPoint.acquire(id);
                    }
                    else {
                        // Wait to get the value is either applied already in that case or removed anyway.
                        Thread.sleep(1_000);

                        // Forward the GUI handler to the overview, which is correct
                        ChainableFuture.runAsyncUI(() -> mAppearanceControl.setSelectedTour(0, this, Optional.empty()));
                    }
                }, OrderObserver.tourExecutableCtx())
                .whenCompleteUI((r, t) -> {

                    // Because the task is dispatched, let's clean the substance implicitly
                    var oldVal = mTransProgress.getAndSet(null);
                    if (oldVal != null) {
                        oldVal.onDetachFromTreeView();
                    }

                    // Display failed operation
                    if (t != null) {
                        Logger.get().e(TAG, "attachCrossOneTour() failed", t);
                    }
                });
    }

    /**
     * Stores the new source and builds the element list on the ChainableFuture.de() executor. If
     * the build fails, a dialog offers a way back to the overview. Yes is offered only for a known
     * tour id; it deletes the tour and its progress first. Any other answer just returns to the
     * overview.
     */
    private void exchangeOneTourSource(IGui.TourData tourData) {

        // Remember the source
        mCurrentOneTourSource.set(tourData);
        // 0 marks data without a tour, for example an order; the yes button is then not offered.
        long id = (tourData.getTour() == null) ? 0 : tourData.getTour().getPortalId();

        // Dispatch current update
        ChainableFuture
                .runAsync(() -> provideOneTourStruct(mForceNavigateToItem, true), ChainableFuture.de())
                .whenCompleteUI(Logger.onFailedResult(TAG, "provideOneTourStruct() failed", t -> {

                    // Cancel operation when there are no longer any activity and underlying logic exists
                    if (getActivity() == null || getActivity().isDestroyed()) {
                        return;
                    }

                    // Resource recycling
                    stopLoadingProgress();

                    // Provide information about the failed struct
                    var b = new BaseDialog.Builder(this)
                            .setTitle(R.string.failed)
                            .setMessage(R.string.tour_corrupt_struct)
                            .setNeutralButton(android.R.string.cancel);
                    if (id != 0) {
                        b.setPositiveButton(R.string.yes);
                    }
                    BaseDialogInline
                            .advance(this,
                                    1,
                                    b,
                                    (ui, out) -> {

                                        // Uses the dialog's ui instance rather than this, so it
                                        // acts on the fragment the dialog result is delivered to.
                                        Executable exec = () -> ui.mAppearanceControl.setSelectedTour(0, ui, Optional.empty());

                                        // Positive answer
                                        if (out.action() == BaseDialog.ACTION_POSITIVE) {

                                            ChainableFuture
                                                    .runAsync(() -> TourStorage.instance().deleteTourAndProgressById(id, Collections.emptyList()), OrderObserver.tourExecutableCtx())
                                                    .whenCompleteUI((r, u) -> exec.run());
                                        } else {
                                            exec.run();
                                        }
                                    }
                            )
                            .showForResult(1);
                }));
    }

    /**
     * With no source yet, it re-requests the tour on the UI thread and returns. Otherwise it
     * consumes the jump flag and builds items from a tour or an order. A tour also yields a
     * destination and shipment id to focus. The result is applied on the UI thread, with the focus
     * passed only when highlightElement is set.
     */
    private void provideOneTourStruct(boolean highlightElement, boolean alwaysRefreshItems) throws Throwable {

        List<ElementTourPart> data = new ArrayList<>();
        var src = mCurrentOneTourSource.get();
        if (src == null) {
            // Reinitialize the process for the constant up-to-datetime
            ChainableFuture.runAsyncUI(() -> {

                // Verify that the activity is still valid
                GraphicHelper.ensureActivityBy(this);

                if (mAppearanceControl.viewMode() == TourUIHelper.AppearanceMode.ONE_TOUR) {
                    attachCrossOneTour(mAppearanceControl.tourId(), false);
                }
            });
            return;
        }

        // Fetch and reset the jump detection
        var processJump = mForceNavigateToItem;
        // Reset right after reading so a jump set by handleOneState is processed by exactly one
        // build.
        mForceNavigateToItem = false;

        TourUIHelper.OverlayNavigationData macro = null;
        Pair<Long, Long> point = null;
        var object = src.getTour();
        if (object instanceof YFTour) {
            var dataHelp = TourUIHelper.buildOneTour(TAG, (YFTour) object, data, highlightElement, alwaysRefreshItems, processJump, mCollapseManager);
            macro = dataHelp.first;
            // buildOneTour returns the overlay data plus an optional destination id and shipment
            // id; a focus pair is made when either id is present.
            if (dataHelp.second != null || dataHelp.third != null) {
                point = Pair.create(dataHelp.second, dataHelp.third);
            }
        } else if (src.getOrder() != null) {
             TourUIHelper.buildOneOrder(src.getOrder(), data, mCollapseManager);
        } else {
            // Ensure correct state
            mCollapseManager.loadTour(0);
        }

        // Create a local-finalized variable
        TourUIHelper.OverlayNavigationData nMacro = macro;
        Pair<Long, Long> nPoint = point;
        // Send information about the struct to Android UI to reconfigure GUI appropriately.
        ChainableFuture.runAsyncUI(() -> {

            // Cancel operation when there are no longer any activity and underlying logic exists
            if (getActivity() == null || getActivity().isDestroyed()) {
                return;
            }

            // Resource recycling
            stopLoadingProgress();

            // Apply to the GUI
            updateOnOneTour(data, highlightElement ? nPoint : null, nMacro);
        });
    }

    /**
     * Applies the focus, or else a saved position for the same tour. For indices 0 initial, 1
     * destination head 7, 2 destination body 7, 3 shipment 9, 4 shipment main body 9, focus (7, 9)
     * gives pos 2, then 3, then 4, then 5, scrolling just past shipment 9.
     */
    private void updateOnOneTour(List<ElementTourPart> data, Pair<Long, Long> pointFocus, TourUIHelper.OverlayNavigationData macro) {

        // Save scroll position
        final long[] lastRawCollectionPointCopy = new long[mLastRawCollectionPosition.length];
        System.arraycopy(mLastRawCollectionPosition, 0, lastRawCollectionPointCopy, 0, lastRawCollectionPointCopy.length);

        // Reset the position
        System.arraycopy(new long[] { -1L, 0L }, 0, mLastRawCollectionPosition, 0, lastRawCollectionPointCopy.length);
        // The controller inspects the incoming data before isATour is read on the next lines.
        mAppearanceControl.checkIncomingTour(data, macro);

        // Visibility for status icon allowance relative to display mode
        mAppBarForOneTour.findViewById(R.id.btn_menu).setVisibility(mAppearanceControl.isATour() ? View.VISIBLE : View.GONE);

        // Prepend the initial entries
        data.addAll(0, mAppearanceControl.getInitialDataOneTour(mAppearanceControl.isATour()));

        // Test the scroll position is correctly retrieve and actual
        int pos = -1;

        // Scroll to specific element in case of selection
        if ((pointFocus != null) && (pointFocus.first != null)) {
            for (int i = 0; i < data.size(); i++) {
                var ete = data.get(i);
                if ((ete.level() == IGui.ElementLevel.destination) && (ete.portalId() == pointFocus.first)) {
                    // Initial position to the next element after the body of the destination
                    pos = i + 1;
                    // Moves pos past the destination's body row; if no body row matches, it stays
                    // just after the first matching row.
                    for (int j = i + 1; j < data.size(); j++) {
                        ete = data.get(j);
                        if ((ete.level() == IGui.ElementLevel.destination) && (ete.portalId() == pointFocus.first) && (ete.getViewType().valueOfType() == TourItemType.DESTINATION_BODY.valueOfType())) {
                            pos = j + 1;
                            break;
                        }
                    }

                    // Update the position relative pointFocus.second
                    if (pointFocus.second != null) {
                        // The outer search starts after the destination. The inner loop runs to
                        // the end of the list, so pos ends after the last main body row of that
                        // shipment.
                        for (int j = pos; j < data.size(); j++) {
                            ete = data.get(j);
                            if ((ete.level() == IGui.ElementLevel.shipment) && (ete.portalId() == pointFocus.second)) {
                                pos = j + 1;
                                // Move behind the last main body of the shipment
                                for (; j < data.size(); j++) {
                                    ete = data.get(j);
                                    if ((ete.getViewType().valueOfType() == TourItemType.SHIPMENT_BODY_MAIN.valueOfType()) && (ete.portalId() == pointFocus.second)) {
                                        pos = j + 1;
                                    }
                                }
                                break;
                            }
                        }
                    }
                    break;
                }
            }
        }

        // Just scroll to the correct element
        else if (lastRawCollectionPointCopy[1] == mAppearanceControl.tourId()) {
            // Used only without a focus, and only when the saved id equals the current tour id;
            // otherwise pos stays -1.
            pos = (int) (lastRawCollectionPointCopy[0]);
        }
        var adapter = mCollection.getAdapter();
        if (adapter instanceof OneTourAdapter) {
            var tourAdapter = ((OneTourAdapter) adapter);

            // Accept the last precise element
            tourAdapter.swap(data, mCollection, pos);

            // Offer to operator the route to the desired locations
            buildAndShowRoute(false);
        }
    }

    private void onControlClick(AllToursAdapter.ControlItem item) {

        // HOME finishes the activity with RESULT_OK; SETTING is delegated to the appearance
        // controller with this fragment.
        switch (item) {
            case HOME:

                // Cancel activity with success to disconnect
                requireActivity().setResult(Activity.RESULT_OK);
                requireActivity().finish();
                break;

            case SETTING:
                mAppearanceControl.performSetting(this);
                break;
        }
    }

    /**
     * Only tour containers are handled. With errors, a dialog lists them. If the tour has states,
     * the positive button is labelled delete and hands the first state to Tours processing;
     * without states it is a plain OK that does nothing. Without errors, the tour is selected by
     * its base id.
     */
    private void onTourOpen(ElementTour data) throws Throwable {
        mAppearanceControl.hideNotification();
        // Handle the correct
        if (data instanceof ElementTour.TourContainer) {
            final var dataRaw = (ElementTour.TourContainer) data;
            if (dataRaw.hasError()) {

                // Retrieve first state for the tour
                TourState state = (dataRaw.origin().getStates().isEmpty()) ? null : (dataRaw.origin().getStates().get(0));

                // Inform about the concrete trouble
                var errMsg = new StringBuilder(getString(R.string.tour) + " '" + dataRaw.baseId() + "'.");
                for (String s : dataRaw.getErrors()) {
                    errMsg
                            .append("\n\n")
                            .append(s);
                }
                var b = new BaseDialog.Builder(this)
                        .setTitle(R.string.failed)
                        .setMessage(errMsg.toString())
                        .setPositiveButton(state == null ? android.R.string.ok : R.string.delete);
                final var finalState = state;
                BaseDialogInline
                        .advance(
                                this,
                                1,
                                b,
                                (ui, out) -> {
                                    // Positive answer
                                    if ((out.action() == BaseDialog.ACTION_POSITIVE) && (finalState != null)) {
                                        // The state goes to Tours on the tour executor, and the
                                        // dialog's ui instance supplies the entry point.
                                        ChainableFuture.runAsync(() -> ui.mCrossEntryPoint.processing(dataRaw.origin(), finalState), OrderObserver.tourExecutableCtx());
                                    }
                                }
                        )
                        .showForResult(1);

                return;
            } else {
                mAppearanceControl.setSelectedTour(dataRaw.baseId(), this, Optional.empty());
            }
        }
    }

    /**
     * Indicate the configuration if is ready to use
     * @return Configuration instance or null
     */
    private Configuration sureGetConfig() {
        // Never blocks: null while the configuration is still loading or when loading failed.
        if (!mCrossConfig.isDone()) {
            return null;
        }

        try {
            return mCrossConfig.get();
        }
        catch (final Throwable t) {
            return null;
        }
    }

    /**
     * Show sort menu
     * @param view - operator button
     */
    private void onOpenSortMenu(View view) {

        var config = sureGetConfig();
        if (config == null) {
            return;
        }
        Configs setting = config.get();

        // Process correct
        if (!setting.getSortIsAllowed()) {
            BaseDialogInline.advance(
                            this,
                            1,
                            new BaseDialog.Builder(this)
                                    .setTitle(R.string.tours)
                                    .setMessage(R.string.order_list_sort_deactivated)
                                    .setPositiveButton(android.R.string.ok),
                            (ui, out) -> {
                                // No need to perform any actions
                            })
                    .showForResult(1);

            return;
        }

        final SortMode currentSort = setting.getSortMode();

        // Create a popup menu to display the sort options
        var popupMenu = new PopupMenu(requireContext(), view);
        final var inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.menu_tour_ui_sort_tours, popupMenu.getMenu());

        final var menuInstance = popupMenu.getMenu();
        menuInstance.findItem(R.id.sort_tours_date_desc).setChecked(currentSort == SortMode.OLDEST);
        menuInstance.findItem(R.id.sort_tours_date_asc).setChecked(currentSort == SortMode.NEWEST);
        menuInstance.findItem(R.id.sort_tours_name_asc).setChecked(currentSort == SortMode.DESC_AZ);
        menuInstance.findItem(R.id.sort_tours_name_desc).setChecked(currentSort == SortMode.DESC_ZA);
        menuInstance.findItem(R.id.sort_tours_ordering_date_asc).setChecked(currentSort == SortMode.DATE_UP);
        menuInstance.findItem(R.id.sort_tours_ordering_date_desc).setChecked(currentSort == SortMode.DATE_DOWN);

        popupMenu.setOnMenuItemClickListener(item -> {

            // Get the selected sort mode based on the selected menu item
            int sort = -1;
            if (item.getItemId() == R.id.sort_tours_date_desc) {
                sort = 0;
            }
            else if (item.getItemId() == R.id.sort_tours_date_asc) {
                sort = 1;
            }
            else if (item.getItemId() == R.id.sort_tours_name_asc) {
                sort = 2;
            }
            else if (item.getItemId() == R.id.sort_tours_name_desc) {
                sort = 3;
            }
            else if (item.getItemId() == R.id.sort_tours_ordering_date_asc) {
                sort = 4;
            }
            else if (item.getItemId() == R.id.sort_tours_ordering_date_desc) {
                sort = 5;
            }
            SortMode sortMode = SortMode.Companion.from(sort);

            if (sortMode != null) {

                // Accept only new config
                if (sortMode != currentSort) {

                    // Send the new sort to the yfLib
                    ChainableFuture.runAsync(() -> config.setSortMode(sortMode), OrderObserver.tourExecutableCtx());
                }
            }
            return true;
        });

        popupMenu.show();
    }

    /**
     * Show options menu
     * @param view - operator button
     */
    private void onOpenOverviewMenu(View view) {

        var showCompleted = UIConfig.ShowCompletedTours.get(requireContext());

        // Create a popup menu to display the options
        var popupMenu = new PopupMenu(requireContext(), view);
        final var inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.menu_tour_ui_overview_gen, popupMenu.getMenu());

        final var menuInstance = popupMenu.getMenu();
        menuInstance.findItem(R.id.action_add).setVisible(ConfigurationManager.Order.getEnableCreation());
        menuInstance.findItem(R.id.action_show_all).setChecked(showCompleted == UIConfig.ShowCompletedTours.YES);
        menuInstance.findItem(R.id.translation_root).setVisible(mTranslationEnabled);
        if (mTranslationEnabled) {
            menuInstance.findItem(R.id.action_translate_completed).setChecked(mTranslateCompleted.get());
            menuInstance.findItem(R.id.action_translation).setTitle(LocalizationUtils.prepareMenuEntry(requireContext(), mCurrentLanguage));
        }

        popupMenu.setOnMenuItemClickListener(item -> {

            if (item.getItemId() == R.id.action_show_all) {
                switch (showCompleted) {
                    case NO:
                        // Enable the show all setting and recreate activity
                        UIConfig.ShowCompletedTours.YES.set(requireContext());
                        break;

                    case YES:
                        // Disable the show all setting and recreate activity
                        UIConfig.ShowCompletedTours.NO.set(requireContext());
                        break;
                }
                // The recreate that follows saves -1 as the position, so the rebuilt list is not
                // scrolled to a place in the old range.
                mSaveLastRawCollectionPosition = false;
                requireActivity().recreate();
            } else if (item.getItemId() == R.id.action_delete) {
                performDeleteTours();
            } else if (item.getItemId() == R.id.action_add) {
                startOrderCreate();
            } else if (item.getItemId() == R.id.action_translation) {
                selectLanguage();
            } else if (item.getItemId() == R.id.action_reset) {
                resetLanguage();
            } else if (item.getItemId() == R.id.action_translate_completed) {
                toggleTranslateCompleted();
            }
            return true;
        });

        popupMenu.show();
    }

    /**
     * Open the menu to select new target language. If the operator applies choice, we amend appearance
     */
    private void selectLanguage() {
        LocalizationUtils.selectTargetLanguageWithUI(this, (ui, setting) -> {
           ui.mCurrentLanguage = setting.getTargetIfActive();

           // Relaunch the process
           if (ui.mAppearanceControl.viewMode() == TourUIHelper.AppearanceMode.TOUR_OVERVIEW) {
               ui.attachCrossTours(false, false);
           } else {
               ui.attachCrossOneTour(ui.mAppearanceControl.tourId(), false);
           }
        });
    }

    /**
     * Open the range of the elements to drop in the specific case of need
     */
    private void resetLanguage() {
        LocalizationUtils.resetAllTranslations(this, ui -> {
            Localization.instance()
                    .setting()
                    .thenAcceptUI(setting -> {

                        ui.mTranslationEnabled = setting.allowed();
                        ui.mCurrentLanguage = setting.getTargetIfActive();

                        // Relaunch the process to display target language again if it is still applied
                        if (ui.mAppearanceControl.viewMode() == TourUIHelper.AppearanceMode.TOUR_OVERVIEW) {
                            ui.attachCrossTours(false, false);
                        } else {
                            ui.attachCrossOneTour(ui.mAppearanceControl.tourId(), false);
                        }
                    });
        });
    }

    /**
     * Update GUI if the user changes the language
     */
    private void onLanguageChanged() {
        if (mAppearanceControl.viewMode() == TourUIHelper.AppearanceMode.TOUR_OVERVIEW) {
            attachCrossTours(false, false);
        } else {
            attachCrossOneTour(mAppearanceControl.tourId(), false);
        }
    }

    /**
     * Switch translation mode for completed tours and launch GUI update.
     */
    private void toggleTranslateCompleted() {
        // Flips the flag, and the reload below passes the new value to the sort chamber in
        // overview mode.
        mTranslateCompleted.getAndSet(!mTranslateCompleted.get());

        // Relaunch the process
        if (mAppearanceControl.viewMode() == TourUIHelper.AppearanceMode.TOUR_OVERVIEW) {
            attachCrossTours(false, false);
        } else {
            attachCrossOneTour(mAppearanceControl.tourId(), false);
        }
    }

    /**
     * Start order creation use case, if it is allowed.
     */
    private void startOrderCreate() {

        boolean enableCreation = ConfigurationManager.Order.getEnableCreation();
        Logger.get().d(TAG, "startOrderCreate() " + enableCreation);

        if (!enableCreation) {
            BaseDialogInline.advance(
                            this,
                            1,
                            new BaseDialog.Builder(this)
                                    .setTitle(R.string.order)
                                    .setMessage(R.string.order_creation_deactivated)
                                    .setPositiveButton(android.R.string.ok)
                                    .setCancelable(false),
                            (ui, out) -> {
                                // No need to perform any actions
                            })
                    .showForResult(this, 1);
            return;
        }

        startActivity(new Intent(requireContext(), TourCreateActivity.class));
    }

    /**
     * Perform call to kill the completed entities, if that function is enabled.
     */
    private void performDeleteTours() {

        BaseDialogInline.advance(
                        this,
                        1,
                        new BaseDialog.Builder(this)
                                .setTitle(R.string.clear_done_orders)
                                .setMessage(R.string.clear_orders_question)
                                .setCancelable(false)
                                .setBlockNfc(true)
                                .setNegativeButton(R.string.cancel)
                                .setPositiveButton(android.R.string.ok),
                        (ui, out) -> {

                            // Check answer for the positive action
                            if (out.action() != BaseDialog.ACTION_POSITIVE) {
                                return;
                            }

                            // Launch deletion for the completed elements
                            AppUtils.toast(R.string.delete_completed_orders, true);
                            ChainableFuture
                                    .runAsync(mCrossEntryPoint::deleteCompletedTours, OrderObserver.tourExecutableCtx())
                                    .thenAcceptUI(v -> {

                                        // Reload the current view
                                        GraphicHelper.ensureActivityBy(this);
                                        if (mAppearanceControl.viewMode() == TourUIHelper.AppearanceMode.TOUR_OVERVIEW) {
                                            attachCrossTours(false, false);
                                        }
                                        else {
                                            attachCrossOneTour(mAppearanceControl.tourId(), false);
                                        }
                                    });
                        })
                .showForResult(1);
    }

    /**
     * In the overview, back leaves the activity. In one-tour mode, it returns to the overview,
     * passing the adapter's last tour progress to setSelectedTour.
     */
    private void onBackAction() throws Throwable {

        // Handle the backward action
        if (mAppearanceControl.viewMode() == TourUIHelper.AppearanceMode.TOUR_OVERVIEW) {
            // Cancel activity with success
            requireActivity().setResult(Activity.RESULT_OK);
            requireActivity().finish();
            return;
        }
        RecyclerView.Adapter<?> collection = mCollection.getAdapter();
        if (collection instanceof OneTourAdapter) {

            // Initialize on specific tour / tab
            OneTourAdapter adapter = (OneTourAdapter) collection;
            mAppearanceControl.setSelectedTour(0, this, adapter.lastTourProgress());
        }
    }

    /**
     * The collapse reset is offered only for tours. The strict flow and summary entries are
     * checked from stored settings, flipped when chosen, and followed by a rebuild with focus.
     */
    private void onOpenOneTourMenu(View view) {

        // Create a popup menu to display the tour options
        var popupMenu = new PopupMenu(requireContext(), view);
        popupMenu.getMenuInflater().inflate(R.menu.menu_tour_ui_one_tour, popupMenu.getMenu());

        final var menu = popupMenu.getMenu();
        menu.findItem(R.id.action_collapse_magic).setVisible(mAppearanceControl.isATour());
        var currentStrictFlow = UIConfig.StrictFlowOnTour.get(requireContext());
        menu.findItem(R.id.action_strict_flow).setChecked(currentStrictFlow == UIConfig.StrictFlowOnTour.YES);
        var currentSummary = UIConfig.ShowSummaryInDestinations.get(requireContext());
        menu.findItem(R.id.action_summary).setChecked(currentSummary == UIConfig.ShowSummaryInDestinations.YES);
        menu.findItem(R.id.translation_root).setVisible(mTranslationEnabled);
        if (mTranslationEnabled) {
            menu.findItem(R.id.action_translation).setTitle(LocalizationUtils.prepareMenuEntry(requireContext(), mCurrentLanguage));
        }

        popupMenu.setOnMenuItemClickListener(item -> {

            // Reset the collapse state and rebuild the structure
            if (item.getItemId() == R.id.action_collapse_magic) {

                TourStorage.instance()
                        .resetCollapseState(mAppearanceControl.tourId())
                        .thenAcceptUI(b -> mCollapseManager.forceReLoad())
                        .thenAcceptAsync(v -> provideOneTourStruct(true, true), OrderObserver.tourExecutableCtx());
            } else if (item.getItemId() == R.id.action_strict_flow) {

                // Replace current flag and trigger construction of the GUI
                if (currentStrictFlow == UIConfig.StrictFlowOnTour.YES) {
                    UIConfig.StrictFlowOnTour.NO.set(requireContext());
                } else {
                    UIConfig.StrictFlowOnTour.YES.set(requireContext());
                }
                // currentStrictFlow is the value before the click, so alwaysRefreshItems is true
                // exactly when strict flow was just switched on.
                ChainableFuture.runAsync(() -> provideOneTourStruct(true, currentStrictFlow == UIConfig.StrictFlowOnTour.NO), OrderObserver.tourExecutableCtx());
            } else if (item.getItemId() == R.id.action_summary) {
                if (currentSummary == UIConfig.ShowSummaryInDestinations.YES) {
                    UIConfig.ShowSummaryInDestinations.NO.set(requireContext());
                } else {
                    UIConfig.ShowSummaryInDestinations.YES.set(requireContext());
                }
                // Relaunch the process with updated status
                ChainableFuture.runAsync(() -> provideOneTourStruct(true, currentStrictFlow == UIConfig.StrictFlowOnTour.NO), OrderObserver.tourExecutableCtx());
            } else if (item.getItemId() == R.id.action_translation) {
                selectLanguage();
            } else if (item.getItemId() == R.id.action_reset) {
                resetLanguage();
            }

            return true;
        });

        popupMenu.show();
    }

    /**
     * A manual click on an allowed collapsable entry flips its collapsed state. When the manager's
     * returned value is null or differs from the new state, the list is rebuilt and the map
     * refocused. An automatic scroll onto an active destination head scrolls the list to it.
     */
    private void onItemSurfaceClick(ElementTourPart obj, boolean autoScroll) {

        // Apply a collapse state, if it is allowed
        if (!autoScroll && (obj instanceof ElementTourPart.CollapsableEntry) && ((ElementTourPart.CollapsableEntry) obj).isAllowed()) {
           final boolean val = !((ElementTourPart.CollapsableEntry)obj).collapsed();

           // Ignore earlier states as they can be bypassed
           var exprInvert = mCollapseManager.collapse(obj, val);
            if (exprInvert == null || (exprInvert != val)) {
                // File changes and update the GUI
                ChainableFuture.runAsync(() -> provideOneTourStruct(false, false), OrderObserver.tourExecutableCtx());

                // Focus the map on the destination
                var ypoFind = obj.processingEntity();
               // show is the new collapsed value: true fits the whole route, false zooms to this
               // destination.
               highlightPointOnDestination(ypoFind, val);
           }

           // Skip super-ordinate instances
            return;
        }

        // Perform specific actions based on the selected element
        if ((autoScroll) && (obj.getViewType().valueOfType() == TourItemType.DESTINATION_HEAD_ACTIVE.valueOfType())) {
            RecyclerView.Adapter<?> contextRaw = mCollection.getAdapter();
            if (contextRaw instanceof OneTourAdapter) {

                // Retrieve handler class
                final OneTourAdapter adapter = (OneTourAdapter) contextRaw;

                // Cast into the element
                int pos = adapter.findItem(obj);
                if (pos >= 0) {
                    // Scroll to the necessary position
                    mCollection.scrollToPosition(pos > 1 ? (pos - 2) : pos);
                }
            }
        }
    }

    private void onStatusButtonAction(OneTourAdapter.ClickData info) {

        // Generate the overlay to enable the feature and display states composed in rows and columns.
        if (info.command() == OneTourAdapter.Command.OPEN_MORE_STATES) {
            // The overlay needs the tour level and the button rectangle; without either, nothing
            // opens.
            if ((mMultiStateOverlay == null) || (info.tourLevel() == null) || (info.rectStateButton() == null)) {
                return;
            }
            mMultiStateOverlay.show(info.tourLevel(), info.rectStateButton());
        }

        // Continue with the ordinal state
        else if ((info.command() == OneTourAdapter.Command.STATUS_CLICKED) && (info.tourLevel() != null) && (info.value() != null)) {
            // The clicked value is matched to a state id of that tour level; when no state
            // matches, nothing happens.
            for (var s : info.tourLevel().states()) {
                if (s.tourState().getId() == info.value().asInt()) {
                    onStateAction(info.tourLevel(), s.tourState());
                    return;
                }
            }
        }
    }

    /**
     * Works only in one-tour mode. handleOneState runs off the UI thread. Any in-place actions it
     * returns then execute on the UI thread. On failure they are completed with an error and a
     * dialog shows the exception text.
     */
    private void onStateAction(ElementTourPart.EntryTour tourLevel, TourState state) {

        if ((mAppearanceControl.viewMode() != TourUIHelper.AppearanceMode.ONE_TOUR) || (tourLevel == null) || (state == null)) {
            return;
        }

        final AtomicReference<InPlaceActions> inPlaceAction = new AtomicReference<>(null);
        ChainableFuture.runAsync(() -> {

                    // Process the state of the managed execution
                    var inPlace = handleOneState(tourLevel, state);
                    inPlaceAction.set(inPlace);
                })
                .whenCompleteUI((r, t) -> {

                    // Capture error to transmit
                    if (t != null) {
                        Logger.get().a(TAG, "onStateAction() failed", t);

                        // Indicate an unpredictable error
                        if (inPlaceAction.get() != null) {
                            inPlaceAction.get().completeOnError();
                        }

                        BaseDialogInline.advance(
                                this,
                                1,
                                new BaseDialog.Builder(this)
                                        .setTitle(R.string.error)
                                        .setMessage(t.toString())
                                        .setPositiveButton(android.R.string.ok),
                                (ui, out) -> {
                                    // No need to perform any actions
                                })
                                .showForResult(1);

                    }

                    // Continue with next steps
                    else if (inPlaceAction.get() != null){
                        inPlaceAction.get().execute(this);
                    }
                });
    }

    /**
     * States without actions are handed to Tours. Otherwise navigation, URL, message and form
     * actions are collected as in-place actions. If there are any, they are returned instead of
     * dispatching. A trailer check action dispatches only when no check is running, and
     * go_to_child requests the jump.
     */
    private InPlaceActions handleOneState(ElementTourPart.EntryTour tourLevel, TourState state) {

        var dispatch = false;
        InPlaceActions newActions = null;

        if ((state.getActions() == null) || state.getActions().isEmpty()) {
            dispatch = true;
        }
        else {

            // Compose all actions to the set to cleanly project their types
            var inPlaceActions = new HashSet<NodeActionContainer>();
            dispatch = true;
            for (var a : state.getActions().values()) {
                switch (a.getAction()) {
                    case start_navigation:
                    case open_url:
                    case show_msg:
                    case open_form:
                        inPlaceActions.add(a);
                        break;
                    case start_trailer_check_condition:
                    case correct_trailer_check:
                        // With several trailer check actions, the last one processed decides; a
                        // refusal also shows a wait message on the UI thread.
                        dispatch = !TrailerCheckChamber.instance().isChecking();
                        if (!dispatch) {
                            ChainableFuture.runAsyncUI(this::showTrailerWaitMessage);
                        }
                        break;
                    case go_to_child:
                        // Accept quick navigation to the destination
                        mForceNavigateToItem = true;
                        break;
                    default:
                        break;
                }
            }

            // Escape when the set is not empty because it contains in-place actions.
            if (!inPlaceActions.isEmpty()) {
                ActionsChamber.instance().checkConsistency();
                newActions = new InPlaceActions(inPlaceActions, tourLevel.processingEntity(), state);
                // In-place actions take over, so the state is not sent even if a trailer check
                // would have allowed it. InPlaceActions can send it later through
                // processTourStateNow.
                dispatch = false;
            }
        }

        if (dispatch) {
            // Dispatch action to the asynchronous entry point
            ChainableFuture
                    .runAsync(() -> {
                        // Sent on the tour executor; the returned value is then null.
                        mCrossEntryPoint.processing(tourLevel.processingEntity(), state);
                    }, OrderObserver.tourExecutableCtx());
        }

        return newActions;
    }

    /**
     * Show trailer wait hint message as an alert
     */
    private void showTrailerWaitMessage() {

        BaseDialogInline.advance(
                this,
                1,
                new BaseDialog.Builder(this)
                        .setTitle(R.string.trailers_state)
                        .setMessage(R.string.trailer_check_please_wait)
                        .setPositiveButton(android.R.string.ok),
                (ui, out) -> {
                    // No need to perform any actions
                })
                .showForResult(1);
    }

    /**
     * A null output means the form was cancelled. The event pairs this fragment with whether a
     * form was actually sent.
     */
    private void onSentForm(Contracts.FormOutputOnTour output) {
        Logger.get().d(TAG, "onSentForm(): " + (output == null ? "CANCELLED" : output));

        // Publish the event
        Flow.instance().surePublish(InPlaceActions.FormEventSent.FORM_EVENT_SENT, Pair.create(this, output != null));
    }

    @Override
    public ActivityResultLauncher<Contracts.FormInputOnTour> getOpenFormHandler() {
        return mOpenForm.getLauncher();
    }

    /**
     * Returns a future that completes when Tours has processed the state on the tour executor, so
     * callers can chain work after it.
     */
    @Override
    public ChainableFuture<Void> processTourStateNow(YFBase entry, TourState tourState) {
        return ChainableFuture.runAsync(() -> {
            mCrossEntryPoint.processing(entry, tourState);
        }, OrderObserver.tourExecutableCtx());
    }

    @Override
    public AppCompatActivity retrieveActivity() {
        return (AppCompatActivity) requireActivity();
    }

    private void onReadMore(OneTourAdapter.ReadMoreData data) {
        if (mReadMoreOverlay != null) {
            mReadMoreOverlay.show(data);
        }
    }

    /**
     * Removes route lines, station markers, the single-point marker and all overview markers. The
     * own position marker stays on the map with its info hidden.
     */
    void cleanMap() {

        // Clean residues of a route
        if (mCurrentRoute != null) {
            mCurrentRoute.cleanUp();
            mCurrentRoute = null;
        }

        // Clean point of information
        if (mOneDestinationPoint != null) {
            mOneDestinationPoint.remove();
            mOneDestinationPoint = null;
        }

        // Remove each point
        synchronized (mOverviewDestinationPoints) {
            for (var mp : mOverviewDestinationPoints) {
                mp.remove();
            }
            mOverviewDestinationPoints.clear();
        }

        if ((mMyMarkerLocation != null) && mMyMarkerLocation.isInfoShown()) {
            mMyMarkerLocation.hideInfo();
        }
    }

    /**
     * Uses the normal size variant of retrieveIcon.
     */
    private ChainableFuture<TourUIHelper.InPlaceBmp> retrieveIcon(TourUIHelper.DestinationIconMap mapping, int index, int indexOffset) {

        return retrieveIcon(mapping, index, indexOffset, false);
    }

    private ChainableFuture<TourUIHelper.InPlaceBmp> retrieveIcon(TourUIHelper.DestinationIconMap mapping, int index, int indexOffset, boolean small) {

        // Normalize the value
        final int normIndex = (small && (index > 9)) ? 10 : index;

        // Dispatch operation into the pool
        return ChainableFuture
                .produceAsync(() -> {
                    // Counting mappings are keyed by offset plus number, and others by their
                    // ordinal. For example, OVER_MAP_TOUR_RUNNING with 4 destinations uses key
                    // 3_000_004.
                    var selIndex = (mapping.counting()) ? (indexOffset + normIndex) : mapping.ordinal();
                    var cache = mIcons.get(selIndex);
                    if (cache == null) {
                        cache = mapping.generate(requireContext(), normIndex, mTextOver, mPaintMetrics, small);
                        mIcons.put(selIndex, cache);
                    }
                    return new TourUIHelper.InPlaceBmp(cache, mapping.x(), mapping.y());
                }, QueuedExecutor.Pool.instance().byName("AG.common"));
    }


    /**
     * Returns 2n icons for n stations: TARGET numbered 1 to n, then READY_TARGET 1 to n. For two
     * or more stations, it also fetches one route segment per consecutive pair. Segments up to the
     * first station that is not ready form the ready flow, and all later segments form the running
     * flow.
     */
    private ChainableFuture<Pair<List<TourUIHelper.InPlaceBmp>, TourUIHelper.CombinedRoute>> targets(List<TourUIHelper.Station> stations) {

        return ChainableFuture
                .produceAsync(() -> {

                    // Retrieve all icons for the targets to show at first
                    List<TourUIHelper.InPlaceBmp> bmps = new ArrayList<>();
                    for (int i = 0; i < stations.size(); i++) {
                        bmps.add(
                                retrieveIcon(TourUIHelper.DestinationIconMap.TARGET, i + 1, 0).get()
                        );
                    }
                    for (int i = 0; i < stations.size(); i++) {
                        bmps.add(
                                retrieveIcon(TourUIHelper.DestinationIconMap.READY_TARGET, i + 1, OFFSET_ICON_IDX_ONE_TOUR).get()
                        );
                    }

                    // A single station needs no route, so the pair carries a null route.
                    if (stations.size() <= 1) {
                        // Return composite info
                        return Pair.create(bmps, null);
                    }

                    // Retrieve routes
                    List<List<Coordinate>> routes = new ArrayList<>();
                    // Every segment fetch sits between beginFetching and endFetching, and the
                    // finally block ends fetching even if a fetch throws.
                    RoutingBuilder.beginFetching();
                    try {
                        var builder = mRoutingBuilder.get();
                        if (builder == null) {
                            builder = new RoutingBuilder();
                            mRoutingBuilder.set(builder);
                        }

                        // Fetch all routes
                        for (int i = 1; i < stations.size(); i++) {
                            final var curStation = stations.get(i);
                            final var prevStation = stations.get(i - 1);

                            List<Coordinate> r = builder.retrieveRoute(
                                    new Coordinate(prevStation.pos().lat(), prevStation.pos().lon()),
                                    new Coordinate(curStation.pos().lat(), curStation.pos().lon()));

                            routes.add(r);
                        }
                    }
                    finally {
                        RoutingBuilder.endFetching();
                    }

                    // Flow rendering
                    List<Coordinate> finalReady = new ArrayList<>();
                    List<Coordinate> finalRunning = new ArrayList<>();

                    int pos = 0;
                    // For stations ready, ready, not ready, ready: segment 0 to 1 goes to ready,
                    // while 1 to 2 and 2 to 3 go to running. numReadyOrder stays 1 once a station
                    // that is not ready is reached.
                    for (int i = 0, numReadyOrder = 0; i < stations.size(); i++) {

                        // Dispatch data in their own range
                        if ((stations.get(i).ready()) && (numReadyOrder == 0)) {
                            if (i > 0) {
                                finalReady.addAll(routes.get(pos++));
                            }
                        }
                        else {
                            if (i > 0) {
                                finalRunning.addAll(routes.get(pos++));
                            }
                            numReadyOrder = 1;
                        }
                    }

                    // Insert rest
                    while (pos < routes.size()) {
                        finalRunning.addAll(routes.get(pos++));
                    }
                    return Pair.create(bmps, new TourUIHelper.CombinedRoute(finalReady, finalRunning));
                });
    }

    /**
     * Picks the icon per point from the tab, the point state and the destination count. A
     * combination without a case adds no icon. In the OPEN tab, several destinations get a
     * numbered tour icon capped at 10, and exactly one destination gets the order icon.
     */
    private ChainableFuture<List<TourUIHelper.InPlaceBmp>> targetsOverview(List<TourUIHelper.OverviewMapPointData> up, UIConfig.TourOverviewState state) {

        return ChainableFuture
                .produceAsync(() -> {

                    // Retrieve all icons for the targets to show at first
                    List<TourUIHelper.InPlaceBmp> bmps = new ArrayList<>();
                    for (int i = 0; i < up.size(); i++) {
                        var floatContext = up.get(i);
                        if (state == UIConfig.TourOverviewState.OPEN) {
                            if ((floatContext.destinationCount() > 1) && (floatContext.state() == UIConfig.SimpleState.Staging.NEW)) {
                                bmps.add(
                                        retrieveIcon(TourUIHelper.DestinationIconMap.OVER_MAP_TOUR_OPEN, Math.min(floatContext.destinationCount(), 10), OFFSET_ICON_IDX_TOURS_RUNNING, true).get()
                                );
                            }
                            else if ((floatContext.destinationCount() == 1) && (floatContext.state() == UIConfig.SimpleState.Staging.NEW)) {
                                bmps.add(
                                        retrieveIcon(TourUIHelper.DestinationIconMap.OVER_MAP_ORDER_OPEN, 0, 20, true).get()
                                );
                            }
                        }
                        else if (floatContext.destinationCount() > 1) {
                            switch (floatContext.state()) {

                                case ACTIVE:
                                    bmps.add(
                                            retrieveIcon(TourUIHelper.DestinationIconMap.OVER_MAP_TOUR_RUNNING, Math.min(floatContext.destinationCount(), 10), OFFSET_ICON_IDX_TOURS_COMPLETED, true).get()
                                    );
                                    break;
                                case COMPLETED:
                                    bmps.add(
                                            retrieveIcon(TourUIHelper.DestinationIconMap.OVER_MAP_TOUR_COMPLETED, 0, 0, true).get()
                                    );
                                    break;
                            }
                        }
                        else {
                            switch (floatContext.state()) {

                                case ACTIVE:
                                    bmps.add(
                                            retrieveIcon(TourUIHelper.DestinationIconMap.OVER_MAP_ORDER_RUNNING, 0, 40, true).get()
                                    );
                                    break;
                                case COMPLETED:
                                    bmps.add(
                                            retrieveIcon(TourUIHelper.DestinationIconMap.OVER_MAP_TOUR_COMPLETED, 0, 0, true).get()
                                    );
                                    break;
                            }
                        }
                    }
                    return bmps;
                });
    }

    /**
     * A map collapsed to NO only cleans the map. The generic flavor draws no route. Otherwise the
     * mode decides which builder runs.
     */
    void buildAndShowRoute(boolean forceRefresh) {

        // Cancel the action when a map is not required
        if (UIConfig.MapCollapseState.get(requireContext()) == UIConfig.MapCollapseState.NO) {
            cleanMap();
            return;
        }

        // No route for this flavor
        if (BuildConfig.FLAVOR.equals(YellowFleetApp.FLAVOR_GENERIC)) {
            return;
        }

        if (mAppearanceControl.viewMode() == TourUIHelper.AppearanceMode.ONE_TOUR) {
            buildAndShowRouteOneTour(forceRefresh);
        } else {
            buildAndShowRouteOverview(forceRefresh);
        }
    }

    /**
     * Stations come from the tour's destinations, or from the order as one station, and a station
     * counts as ready when completed. The map is rebuilt only when forced or when the stations
     * changed. The draw is abandoned if another tour or order became current meanwhile.
     */
    private void buildAndShowRouteOneTour(boolean forceRefresh) {
        var src = mCurrentOneTourSource.get();
        if (src == null) {

            // Clean gmap and exit
            cleanMap();
            return;
        }

        // Reflect incoming type with forwarding
        long id;
        List<Station> stations = new ArrayList<>();
        if (src.getTour() instanceof YFTour) {

            YFTour tour = (YFTour) src.getTour();
            id = tour.getPortalId();

            // Inform about the tour requires to build routed
            for (var d : tour.getDestinations().values()) {
                var state = UIConfig.SimpleState.Staging.determine(d.getProgressData().getProgress());
                stations.add(new Station(new Coordinate(d.getLat(), d.getLon()), d.getNumber(), state == UIConfig.SimpleState.Staging.COMPLETED));
            }
        } else if (src.getOrder() == null) {
            // Data with neither a tour nor an order leaves the map unchanged.
            return;
        } else {
            YFOrder order = src.getOrder();
            id = order.getBaseId();

            // Reflect order context
            var state = UIConfig.SimpleState.Staging.determine(order.getProgressData().getProgress());
            stations.add(new Station(new Coordinate(order.getLat(), order.getLon()), order.getNumber(), state == UIConfig.SimpleState.Staging.COMPLETED));
        }

        // Guard against condition execution when data is suitable
        if (forceRefresh || !stations.equals(mLastDestinationRouteOnMap)) {

            // Save data for later usage, used to ensure that we have
            // identical model content, which can be shown to an operator.
            mLastDestinationRouteOnMap.clear();
            mLastDestinationRouteOnMap.addAll(stations);

            // Reset display area
            mAppearanceControl.showRouteLoading(true);

            // The id is captured now and compared to the then current source once icons and routes
            // arrive.
            final long expected = id;
            runWith(targets(mLastDestinationRouteOnMap),
                    (map, result) -> {

                        // Apply on UI-Thread and insert into the map
                        GraphicHelper.ensureActivityBy(this);

                        // Verify data completely
                        var refSource = mCurrentOneTourSource.get();
                        if (refSource == null) {
                            return;
                        }
                        long actual;
                        if (refSource.getTour() instanceof YFTour) {
                            actual = ((YFTour) (refSource.getTour())).getPortalId();
                        } else if (refSource.getOrder() == null) {
                            return;
                        } else {
                            actual = refSource.getOrder().getBaseId();
                        }
                        if (actual != expected) {
                            return;
                        }

                        // Clean earlier map content
                        cleanMap();

                        // Cancel spinner
                        mAppearanceControl.showRouteLoading(false);

                        var data = result.first;
                        List<Coordinate> myPoints = new ArrayList<>();

                        // Check own location and its bounds
                        if (mCalculateMyLocation &&
                                (UIConfig.MapCollapseState.get(requireContext()) != UIConfig.MapCollapseState.NO)) {
                            // The own position is added only when isHealthy hands over a location.
                            mOwnLocation.isHealthy(l -> {
                                myPoints.add(new Coordinate(l.getLatitude(), l.getLongitude()));
                            });
                        }

                        // Which case is it? Work with a route or with a single point?
                        if (mLastDestinationRouteOnMap.size() > 1) {

                            // Draw the station markers
                            List<MapsProvider.MapPoint> mapPoints = new ArrayList<>();
                            for (int i = 0; i < mLastDestinationRouteOnMap.size(); i++) {
                                var station = mLastDestinationRouteOnMap.get(i);
                                // Ready stations use the second half of the icon list. With 3
                                // stations, a ready station 1 uses icon 4, which is READY_TARGET
                                // number 2.
                                final var bmp = data.get(station.ready() ? (i + mLastDestinationRouteOnMap.size()) : i);
                                final var marker =
                                        mMapLayer.createMapPointBuilder(station.pos())
                                                .icon(bmp.bmp(), bmp.anchorX(), bmp.anchorY());

                                // Add a title, if it exists
                                if ((station.description() != null) && !station.description().isEmpty()) {
                                    marker.title(station.description());
                                }

                                // Create and insert into the map
                                mapPoints.add(marker.create(map));
                            }

                            // Inform about the route
                            var flow = result.second;
                            var whole = new ArrayList<>(flow.readyFlow());
                            whole.addAll(flow.runningFlow());

                            // With no ready segment, the running route is drawn alone in the
                            // active color. Otherwise the ready route is drawn in the completed
                            // color and any running route is drawn over it in the active color.
                            var oneColor = flow.readyFlow().isEmpty();

                            // Route colors
                            final int avgActive = 0xff046dff;
                            final int avgCompleted = 0xff28c06b;

                            var bkFn = oneColor ? flow.runningFlow() : flow.readyFlow();
                            var bk = mMapLayer.createRoute(
                                    map,
                                    oneColor ? avgActive : avgCompleted,
                                    GraphicHelper.dpToPx(requireContext(), 6),
                                    bkFn);
                            MapsProvider.Route foreground = null;
                            if (!flow.readyFlow().isEmpty() && !flow.runningFlow().isEmpty()) {
                                foreground = mMapLayer.createRoute(
                                        map,
                                        avgActive,
                                        GraphicHelper.dpToPx(requireContext(), 6),
                                        flow.runningFlow());
                            }
                            mCurrentRoute = new TourUIHelper.RouteRepresentation(bk, foreground, mapPoints);

                            // Install bounds for the stations
                            whole.addAll(myPoints);

                            // Bounds cover every route point plus the own position, with 60dp
                            // padding.
                            var bounds = mMapLayer.createBounds(whole, GraphicHelper.dpToPx(requireContext(), 60));
                            map.showArea(bounds);
                        }

                        // Use of the single position
                        else if (mLastDestinationRouteOnMap.size() == 1) {

                            // Prepare single point and get its info
                            Station station = mLastDestinationRouteOnMap.get(0);
                            var point = new Coordinate(station.pos().lat(), station.pos().lon());
                            // With one station the list holds TARGET 1 and READY_TARGET 1, so
                            // index 1 is the ready icon.
                            var context = data.get(station.ready() ? 1 : 0);

                            mOneDestinationPoint =
                                    mMapLayer.createMapPointBuilder(point)
                                            .icon(context.bmp(), context.anchorX(), context.anchorY())
                                            .title(station.description())
                                            .create(map);

                            // Check my own position
                            if (myPoints.isEmpty()) {
                                // Without an own position, the map uses fixed zoom 10 around the
                                // point and opens its info; otherwise it fits both points with
                                // 60dp padding.
                                map.showArea(
                                        mMapLayer.createBounds(
                                                point,
                                                10.0f));
                                mOneDestinationPoint.showInfo();
                            }
                            else {
                                map.showArea(
                                        mMapLayer.createBounds(
                                                List.of(point, myPoints.get(0)),
                                                GraphicHelper.dpToPx(requireContext(), 60)));
                            }
                        }
                    });
        }
    }

    /**
     * Keeps the points matching the tab, with NEW points for OPEN and all other states for
     * AT_WORK. It redraws only when forced or changed. An empty selection returns before any map
     * work. The draw is dropped if the tab changed meanwhile.
     */
    private void buildAndShowRouteOverview(boolean forceRefresh) {

        List<TourUIHelper.OverviewMapPointData> mapPoints = new ArrayList<>();
        // Extract current tab
        final UIConfig.TourOverviewState state = UIConfig.TourOverviewState.get(requireContext());

        for (var cp : mOverviewMapPoints) {
            if (((state == UIConfig.TourOverviewState.OPEN) && (cp.state() == UIConfig.SimpleState.Staging.NEW)) ||
                    ((state == UIConfig.TourOverviewState.AT_WORK) && (cp.state() != UIConfig.SimpleState.Staging.NEW))) {

                var d = new Coordinate(cp.gps().lat(), cp.gps().lon());

                mapPoints.add(new TourUIHelper.OverviewMapPointData(d, cp.destinationCount(), cp.state(), cp.portalID()));
            }
        }

        // Guard against condition execution when data is suitable
        if (forceRefresh || !mapPoints.equals(mLastOverviewOnMap)) {

            // Save data for later usage, used to ensure that we have
            // identical model content, which can be shown to an operator.
            mLastOverviewOnMap.clear();
            mLastOverviewOnMap.addAll(mapPoints);
            if (mLastOverviewOnMap.isEmpty()) {
                return;
            }

            runWith(targetsOverview(mLastOverviewOnMap, state),
                    (map, result) -> {

                        // Apply on UI-Thread and insert into the map
                        GraphicHelper.ensureActivityBy(this);

                        // Verify status again
                        if (state != UIConfig.TourOverviewState.get(requireContext())) {
                            return;
                        }

                        // Clean earlier map content
                        cleanMap();

                        // Install new points to the system
                        for (int i = 0; i < mLastOverviewOnMap.size(); i++) {
                            var cp = mLastOverviewOnMap.get(i);

                            // Install to the map
                            var p = new Coordinate(cp.gps().lat(), cp.gps().lon());
                            // Icons are read by point index, so result index i belongs to point i.
                            var bmp = result.get(i);
                            mOverviewDestinationPoints.add(
                                    mMapLayer.createMapPointBuilder(p)
                                            .icon(bmp.bmp(), bmp.anchorX(), bmp.anchorY())
                                            .create(map));
                        }

                        // Install new bounds in the system
                        var boundsPointsSimple = new ArrayList<Coordinate>();
                        for (var p : mapPoints) {
                            boundsPointsSimple.add(p.gps());
                        }

                        // Render into the map
                        var allPointsEqual = true;
                        // A single point also counts as all equal; one shared position uses fixed
                        // zoom 10.5 because it has no extent to fit.
                        for (int i = 1; (i < boundsPointsSimple.size()) && allPointsEqual; i++) {
                            allPointsEqual = boundsPointsSimple.get(i - 1).equals(boundsPointsSimple.get(i));
                        }
                        if (allPointsEqual) {
                            map.showArea(mMapLayer.createBounds(boundsPointsSimple.get(0), 10.5f));
                        }
                        else {
                            // Several distinct points are fitted with 100dp padding.
                            map.showArea(mMapLayer.createBounds(boundsPointsSimple, GraphicHelper.dpToPx(requireContext(), 100)));
                        }
                    });
        }
    }

    /**
     * Opens the info of the route marker at a station with this exact coordinate. It only works
     * while a route exists, which needs two or more stations.
     */
    private void makeVisibleForPoint(Coordinate pos) {
        if (mCurrentRoute == null) {
            return;
        }

        for (int i = 0; i < mLastDestinationRouteOnMap.size(); i++) {
            var d = mLastDestinationRouteOnMap.get(i);
            if (d.pos().equals(pos)) {
                mCurrentRoute.showInfo(i);
                return;
            }
        }
    }

    /**
     * Only destinations on a drawn multi-station route are handled. When show is true, the view
     * fits all stations. When false, it zooms to 12 on the destination if it is one of the
     * stations.
     */
    private void highlightPointOnDestination(YFBase ypo, boolean show) {

        if (!(ypo instanceof YFDestination)) {
            return;
        }
        var destination = (YFDestination) ypo;

        // Does the route exist? In single destination case it can be only single point without a
        // way to highlight that
        if ((mCurrentRoute == null) || (mLastDestinationRouteOnMap.size() <= 1)) {
            return;
        }

        runWith(null,
                (map, state) -> {

                    // Reset view
                    if (show) {

                        // Convoy the list
                        var points = new ArrayList<Coordinate>();
                        for (var d : mLastDestinationRouteOnMap) {
                            points.add(new Coordinate(d.pos().lat(), d.pos().lon()));
                        }

                        GraphicHelper.ensureActivityBy(this);
                        map.showArea(mMapLayer.createBounds(points, GraphicHelper.dpToPx(requireContext(), 60)));
                    }
                    else {

                        // Search point on the map
                        Coordinate point = new Coordinate(destination.getLat(), destination.getLon());
                        for (int i = 0; i < mLastDestinationRouteOnMap.size(); i++) {
                            var st = mLastDestinationRouteOnMap.get(i);

                            // Escape with result
                            if (st.pos().equals(point)) {
                                GraphicHelper.ensureActivityBy(this);
                                map.showArea(mMapLayer.createBounds(point, 12.0f));
                                return;
                            }
                        }
                    }
                });
    }

    /**
     * A delete-all may be reported off the UI thread, so the switch to the overview (tour 0, empty
     * progress) is posted there and checks the activity first.
     */
    private void refreshOnDeleteAll() {
        ChainableFuture.runAsyncUI(() -> {
            // Relaunch the GUI in the overview
            GraphicHelper.ensureActivityBy(this);

            mAppearanceControl.setSelectedTour(0, this, Optional.empty());
        });
    }
}
