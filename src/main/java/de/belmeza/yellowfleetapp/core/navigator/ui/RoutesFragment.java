package de.belmeza.yellowfleetapp.core.navigator.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.belmeza.api.ApiUtils;
import de.belmeza.api.FleetCommands;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.QueuedExecutor;
import de.belmeza.app.libyfapl.RunOnce;
import de.belmeza.lib.apicache.ApiProcessor;
import de.belmeza.lib.apicache.ApiRequest;
import de.belmeza.lib.common.virtual.Optional;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.virtual.fun.BiConsumer;
import de.belmeza.lib.common.virtual.fun.BiSupplier;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.lib.common.yfui.ImageManipulation;
import de.belmeza.lib.common.yfui.TextManipulation;
import de.belmeza.yellowfleetapp.activities.BuildConfig;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.maps.MapsProvider;
import de.belmeza.yellowfleetapp.core.navigator.Navigator;
import de.belmeza.yellowfleetapp.core.navigator.module.NavigatorLauncher;
import de.belmeza.yellowfleetapp.core.ui.utils.ObservationWrapper;
import de.belmeza.yellowfleetapp.core.ui.utils.OwnLocationRepresentation;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.CameraUtils;
import de.belmeza.yellowfleetapp.core.utils.YfMenu;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.Events.PNA_159_RoutesUpdate;
import de.belmeza.yellowfleetapp.ui.BaseActivity;
import de.belmeza.yellowfleetapp.utils.Base64YF;
import de.belmeza.yellowfleetapp.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Zeigt die verfügbaren Routen auf einer Karte und übergibt eine ausgewählte Route an den Navigator.
 */
public class RoutesFragment extends Fragment
{
    /** Kennung für Gps Informationen */
    private static final String PARAM_GPS = RoutesFragment.class.getName() + ".gps"; //$NON-NLS-1$
    /** Kennung für aktuell ausgewählt */
    private static final String PARAM_CURRENT_SELECTED = RoutesFragment.class.getName() + ".current.selected"; //$NON-NLS-1$

    /** Progress bar zum zeigen beim Laden der Seite (bspw. Routen) */
    private View mLoadProgress = null;

    /** Animator for fading out the loading indicator */
    private ValueAnimator mLoadingAnimator = null;

    /** Some map related functions */
    private final MapsProvider mMapLayer = MapsProvider.create();

    /** The map attached to UI */
    private View mMap = null;

    /** Die Routenliste */
    private RecyclerView mRouteCollection = null;

    /** The map returned */
    private final ChainableFuture<MapsProvider.Map> mCoreMap = ChainableFuture.incompleteFuture();

    /** Layout creation ready */
    private final ChainableFuture<Void> mLayoutReady = ChainableFuture.incompleteFuture();

    /** Layout completion event observer */
    private final ViewTreeObserver.OnGlobalLayoutListener mLayoutListener = this::onGlobalLayoutChanged;

    /** Wird sich um die Geo-Lokalisation gekümmert */
    private final OwnLocationRepresentation mOwnLocation = new OwnLocationRepresentation(RoutesFragment.class);

    /** Anzeige für den eigenen Standpunkt einblenden */
    private View mShowMyLocation = null;

    /** Anzeige für den eigenen Standpunkt ausblenden */
    private View mHideMyLocation = null;

    /** Route wird gerade aufgebaut */
    private boolean mRouteBuilding = false;

    /** Die aktuelle Route, die gezeigt wird */
    private RouteRepresentation mCurrentRoute = null;

    /** Position des eigenen Standortes */
    private MapsProvider.MapPoint mMyMarkerLocation = null;

    /** Typeface to switch the last piece of current title */
    private Typeface mCondense = null;

    /** Color should be marked as special color */
    private int mColorHighlight = 0;

    /** Color for the most text colors */
    private int mColorMax = 0;

    /**
     * Id of the route to select again after recreation, -1 for none. Only the first load uses it.
     */
    private int mFirstCurrentSelected = -1;

    /**
     * Makes the initial overview zoom happen once per fragment.
     */
    private final RunOnce mZoomToMiddle = new RunOnce();

    /** Merker um zu entscheiden, ob die Berechnung für MyLocation immer angezeigt wird */
    private boolean mCalculateMyLocation = false;

    /** Icons caching for all icons on list (index) */
    private final Map<Integer, Bitmap> mIcons = new HashMap<>();

    /** Font metrics for icon generation */
    private final Paint.FontMetrics mPaintMetrics = new Paint.FontMetrics();

    /** Token of the route update subscription */
    private long mFlowToken = 0L;

    /** For manual fetch of the routes (without forcing of cache) */
    private volatile boolean mNextUpdateForced = true;

    /** Font used for all text on images */
    private final Paint mTextOver;


//<editor-fold desc="--- Methoden: helper ---">
    /** Basiskonstruktor */
    public RoutesFragment()
    {
        super(R.layout.route_fragment);

        // Built from the application context because the fragment has no context of its own in the
        // constructor. The font metrics are measured once here and reused for every numbered icon.
        var paintFont = ResourcesCompat.getFont(YellowFleetApp.getAppContext(), R.font.interstate_bold);
        mTextOver = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextOver.setTextAlign(Paint.Align.CENTER);
        mTextOver.setTypeface(paintFont);
        mTextOver.setTextSize(GraphicHelper.spToPx(YellowFleetApp.getAppContext(), 14));
        mTextOver.setColor(0xff000000);
        mTextOver.getFontMetrics(mPaintMetrics);
    }

    /**
     * Retrieve specified icon type in single control thread
     * @param type Icon type desired
     * @param idx Icon index
     * @return Pinned bitmap
     */
    private ChainableFuture<InPlaceBmp> retrieveIcon(@NonNull final IconType type, final int idx)
    {
        // mIcons is a plain HashMap that is read and written only inside this task, which always
        // runs on the "AG.common" executor. A generated bitmap is kept for the fragment's lifetime
        // and reused for every later request with the same key.
        return ChainableFuture.produceAsync(
                () -> {
                    // Cache key per icon. Non-counting types use their ordinal alone (0 to 6).
                    // Counting types add the ordinal to idx times the number of types, e.g. TARGET
                    // (ordinal 5) with idx 3 gives 3 * 7 + 5 = 26, and TARGET_LIST (ordinal 6)
                    // with idx 1 gives 13.
                    final int key = type.mCounting ? idx * IconType.values().length + type.ordinal() : type.ordinal();

                    // Icon activation up to an idx
                    var icon = mIcons.get(key);
                    if (Objects.isNull(icon))
                    {
                        icon = type.generate(requireContext(), idx, mTextOver, mPaintMetrics);
                        mIcons.put(key, icon);
                    }

                    return new InPlaceBmp(icon, type.mX, type.mY);
                },
                QueuedExecutor.Pool.instance().byName("AG.common")
        );
    }

    /**
     * Called if layout creation is done
     */
    private void onGlobalLayoutChanged()
    {
        // The listener removes itself, so mLayoutReady is completed on the first layout pass only.
        mMap.getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);

        mLayoutReady.complete(null);
    }

    /**
     * Runs consumer on the UI thread with the map, once layout, map and the optional extra value
     * are all available. Any failure, including a throw from the consumer, clears mRouteBuilding
     * so list clicks work again, and shows the error dialog that finishes the activity.
     */
    private <T> void runWith(@Nullable final ChainableFuture<T> futureConsumer,
                             @NonNull  final BiConsumer<MapsProvider.Map, T> consumer)
    {
        ChainableFuture.produceAsync(() -> {
            // Blocks a background thread until the first global layout and the map are both ready,
            // so consumers never get an unmeasured map view. A non-null futureConsumer is awaited
            // after that.
            mLayoutReady.get();

            return Pair.create(
                    mCoreMap.get(),
                    Objects.isNull(futureConsumer) ? null : futureConsumer.get()
            );
        }).thenAcceptUI(pair -> {
            GraphicHelper.ensureActivityBy(this);

            // On the first successful run only, the map shows a fixed overview area before the
            // consumer draws; later calls skip this.
            mZoomToMiddle.runSafe(() -> pair.first.showArea(mMapLayer.createBounds(new Navigator.Coordinate(51.073238814, 10.21841674), 5.5f)));

            consumer.consume(pair.first, pair.second);
        }).whenCompleteUI(
                Logger.onFailedResult("Navigator-GUI", "GM handling failed", ex -> {
                    mRouteBuilding = false;

                    errorMessageAnd(true, ex);
                })
        );
    }

    /** {@inheritDoc}. */
    @Override
    public void onAttach(@NonNull final Context context)
    {
        super.onAttach(context);

        final var lifecycle = getLifecycle();
        lifecycle.addObserver(new YfMenu(YfMenu.CreateStrategy.CLEAR, R.menu.navi_routes, this::selectMenu, this::adjustMenu));
        lifecycle.addObserver(mMapLayer);

        // A condensed italic typeface for a span in the send confirmation. The attribute colors
        // fall back to yellow and white.
        mCondense = Typeface.create(ResourcesCompat.getFont(requireContext(), R.font.interstate_light_condensed), Typeface.ITALIC);

        var colors = requireContext().obtainStyledAttributes(new int[]{ R.attr.yfSolidColor, R.attr.yfMaxLightTextColor});
        mColorHighlight = colors.getColor(0, 0xffffff00);
        mColorMax = colors.getColor(1, 0xffffffff);
        colors.recycle();

        mCalculateMyLocation = ConfigurationManager.Gps.showOwnLocationOnRoute();
    }

    /** {@inheritDoc}. */
    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mOwnLocation.onCreate(savedInstanceState);

        // Restores the id of the selected route saved by onSaveInstanceState.
        if(!Objects.isNull(savedInstanceState))
            //noinspection boxing
            mFirstCurrentSelected = savedInstanceState.getInt(PARAM_CURRENT_SELECTED, -1);
    }

    //</editor-fold>

    /** {@inheritDoc}. */
    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mLoadProgress = view.findViewById(R.id.content_loading_indicator);
        mLoadProgress.setVisibility(View.GONE);

        mRouteCollection = view.findViewById(R.id.collection);
        mRouteCollection.setLayoutManager(new LinearLayoutManager(requireContext()));

        mShowMyLocation = view.findViewById(R.id.show_my_location);
        mHideMyLocation = view.findViewById(R.id.hide_my_location);

        mShowMyLocation.setElevation(GraphicHelper.dpToPx(requireContext(), 6));
        mHideMyLocation.setElevation(GraphicHelper.dpToPx(requireContext(), 6));

        // Each toggle is visible in the opposite state: mShowMyLocation shows while the location
        // is displayed and turns it off, and mHideMyLocation does the reverse.
        mShowMyLocation.setOnClickListener(c -> onDisappearMyLocationCalculation());
        mHideMyLocation.setOnClickListener(c -> onActivateMyLocationCalculation());

        // isHealthy is consulted only when the map has no imaging bounds. If there are imaging
        // bounds or the location is not HEALTH, both toggles stay hidden and mCalculateMyLocation
        // is cleared, so routes are framed without the own location.
        if(mMapLayer.hasImagingBounds() || (mOwnLocation.isHealthy(l -> {
            if(mCalculateMyLocation)
                onActivateMyLocationCalculation();
            else
                onDisappearMyLocationCalculation();
        }) != OwnLocationRepresentation.Healthy.HEALTH))
        {
            mShowMyLocation.setVisibility(View.GONE);
            mHideMyLocation.setVisibility(View.GONE);

            var showMyLocation = mCalculateMyLocation;
            mCalculateMyLocation = false;
            // The stored preference is restored once a location arrives. With imaging bounds it
            // stays false, and onStop then stores false.
            if(!mMapLayer.hasImagingBounds())
                mOwnLocation.retrieveAsync().thenAcceptUI(l -> {
                    GraphicHelper.ensureActivityBy(this);

                    mCalculateMyLocation = showMyLocation;
                    if(showMyLocation)
                        onActivateMyLocationCalculation();
                    else
                        onDisappearMyLocationCalculation();
                });
        }

        final var area = (FrameLayout) view.findViewById(R.id.area_actioned);
        try
        {
            mMapLayer.attach(
                    requireContext(), savedInstanceState,
                    m -> {
                        mMap = m;

                        // The map view goes in at index 0 so the other children of area_actioned
                        // are drawn above it.
                        area.addView(mMap, 0, new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
                        ));
                        mMap.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
                    },
                    mCoreMap::complete
            );
        }
        catch(Throwable fault)
        {
            // If the map cannot be attached, the map layer is reset to the default source and the
            // finishing error dialog is shown. Attribution and route loading are skipped.
            mMapLayer.setDefaultMapSource(requireContext());

            errorMessageAnd(true, fault);
            return;
        }

        mMapLayer.addAttribution(requireContext(), area, savedInstanceState, a ->
                area.addView(a, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.RIGHT | Gravity.BOTTOM
                ))
        );

        // The first load is not forced. The refresh button passes mNextUpdateForced, which a route
        // update event sets to false.
        runWith(null, (g, d) -> fetchRoutes(false));

        final var refresh = view.findViewById(R.id.action_refresh);
        refresh.setOnClickListener(c -> runWith(null, (g, d) -> fetchRoutes(mNextUpdateForced)));
    }

    /** {@inheritDoc}. */
    @Override
    public void onStart()
    {
        super.onStart();

        // The event may arrive off the UI thread, so only the subtitle update is posted to it.
        // mNextUpdateForced stays false until the next successful load sets it back to true.
        mFlowToken = Flow.instance().subscribe(PNA_159_RoutesUpdate.Event.UPDATE, u -> {
            mNextUpdateForced = false;

            AppUtils.successToast(getString(R.string.routes_update_available), true);
            ChainableFuture.runAsyncUI(() -> {
                GraphicHelper.ensureActivityBy(this);

                final var message = TextManipulation.getColoredTextDirect(getString(R.string.routes_update_available), mColorHighlight);
                final var me = requireActivity();
                if(me instanceof BaseActivity)
                {
                    final var base = (BaseActivity) me;

                    if(!Objects.isNull(base.getSupportActionBar()))
                        base.getSupportActionBar().setSubtitle(message);
                }
            });
        });
    }

    /** {@inheritDoc}. */
    @Override
    public void onStop()
    {
        // Updates are announced only between start and stop. The location toggle is stored as
        // preference, and LastAccess is destroyed here.
        Flow.instance().unsubscribe(mFlowToken);
        mFlowToken = 0;

        // Update reference
        ConfigurationManager.Gps.showOwnLocationOnRoute(mCalculateMyLocation);

        // Clean all access times
        GNUtils.LastAccess.destroy();

        super.onStop();
    }

    /** Managen der Anzeige für den eigenen Standpunkt */
    private void showCurrentLocationManagement()
    {
        mShowMyLocation.setVisibility(mCalculateMyLocation ? View.VISIBLE : View.GONE);
        mHideMyLocation.setVisibility(mCalculateMyLocation ? View.GONE : View.VISIBLE);
    }

    /** Den eigenen Standpunkt Einblenden */
    private void onActivateMyLocationCalculation()
    {
        mCalculateMyLocation = true;
        showCurrentLocationManagement();

        // The previous marker is removed before the asynchronous retrieval, so no stale pin stays
        // while waiting.
        if(!Objects.isNull(mMyMarkerLocation)) //Cleaning old location
        {
            mMyMarkerLocation.remove();
            mMyMarkerLocation = null;
        }

        mOwnLocation.retrieveAsync().thenAcceptUI(l -> {
            runWith(
                    retrieveIcon(IconType.MY_POSITION, 0), (g, i) -> {
                        final var act = GraphicHelper.ensureActivityBy(this);

                        final var loc = new Navigator.Coordinate(l.getLatitude(), l.getLongitude());

                        // Create local pins
                        mMyMarkerLocation = mMapLayer.createMapPointBuilder(loc).
                                icon(i.bmp(), i.anchorX(), i.anchorY()).
                                title(act.getString(R.string.current_own_location)).
                                create(g);

                        // The route is rebuilt after the marker exists, so the framing in
                        // buildAndShowRoute includes the new location.
                        reBuildRoute();
                    }
            );
        });
    }

    private void onDisappearMyLocationCalculation()
    {
        mCalculateMyLocation = false;
        showCurrentLocationManagement();

        if(!Objects.isNull(mMyMarkerLocation)) //Cleaning old location
        {
            mMyMarkerLocation.remove();
            mMyMarkerLocation = null;
        }

        // The rebuild frames the route again without the own location.
        reBuildRoute();
    }

    /**
     * Rebuild of route (if any)
     */
    private void reBuildRoute()
    {
        // Only a route selected in the current adapter is redrawn; before the first load nothing
        // happens. This path bypasses the mRouteBuilding guard of onItemClick.
        final var routesAdapter = mRouteCollection.getAdapter();
        if(routesAdapter instanceof RoutesAdapter)
        {
            final var current = ((RoutesAdapter)routesAdapter).getCurrentSelected();
            if(!Objects.isNull(current))
                buildAndShowRoute(current);
        }
    }

    /** {@inheritDoc}. */
    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        mMapLayer.onSaveInstanceState(outState);

        mOwnLocation.isHealthy(l -> outState.putSerializable(PARAM_GPS, l));

        final var routesAdapter = mRouteCollection.getAdapter();
        if(routesAdapter instanceof RoutesAdapter)// Bei einem Recreate (Sprache etc.) wird ich mir dieses Merken.
        {
            // The route id is saved, not the list position, because the list is sorted again on
            // reload. -1 is saved when nothing is selected.
            final var selected = ((RoutesAdapter)routesAdapter).getCurrentSelectedUnique();
            outState.putInt(PARAM_CURRENT_SELECTED, selected);
        }

    }

    /** {@inheritDoc}. */
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();

        mMapLayer.onLowMemory();
    }

    /**
     * Adjust menu to current situation
     * @param menu Menu to work with
     */
    private void adjustMenu(@NonNull final Menu menu)
    {
        menu.findItem(R.id.action_offline).setVisible(mMapLayer.offlineAvailable());
        menu.findItem(R.id.action_select_src).setVisible(mMapLayer.mapSourcesAvailable());

        final var sortItems = Objects.requireNonNull(menu.findItem(R.id.action_sort).getSubMenu());

        final var method = GNUtils.SortMethod.get(requireContext());
        // Submenu items are checked by position, so their order in navi_routes must match the
        // declaration order of SortMethod.
        for(var i = 0; i < sortItems.size(); i++)
            sortItems.getItem(i).setChecked(method.ordinal() == i);

        final var type = Navigator.get().type();
        final var ptv = type == Navigator.Type.PTV || type == Navigator.Type.PTV_G2;

        // The BCR loading toggle is offered only for PTV and PTV_G2; the routing choice only for
        // MAP_TRIP.
        final var alternateBcrItem = menu.findItem(R.id.toggle_alternate_load_bcr);
        alternateBcrItem.setVisible(ptv);
        if(ptv)
            alternateBcrItem.setChecked(ConfigurationManager.Gps.alternateBCRLoading());

        menu.findItem(R.id.action_set_routing).setVisible(type == Navigator.Type.MAP_TRIP);
    }

    /**
     * Selects a menu item or returns false to process it further
     * @param item Item selected
     * @return True if processed
     */
    private boolean selectMenu(final MenuItem item)
    {
        if(item.getItemId() == R.id.action_open_navigator)
        {
            try
            {
                // The activity is finished only after open() has returned. If open() throws, the
                // error is logged and this screen stays.
                Navigator.get().open((AppCompatActivity)requireActivity());

                requireActivity().finish();
            }
            catch(Throwable ex)
            {
                Logger.get().e("Navigator-GUI", "Open navigator failed", ex);
            }
        }
        else if(item.getItemId() == R.id.action_update_ui)
            fetchRoutes(mNextUpdateForced);

        else if(item.getItemId() == R.id.action_offline)
            mMapLayer.makeOffline(this, f -> f.mMapLayer);
        else if(item.getItemId() == R.id.action_select_src)
            mMapLayer.selectMapSource(this, f -> f.mMapLayer);

        else if(item.getItemId() == R.id.action_sort_alpha_az)
        {
            // Reload and menu refresh happen only when set() returns true.
            if(GNUtils.SortMethod.ALPHABET_AZ.set(requireContext()))
            {
                fetchRoutes(false);

                requireActivity().invalidateMenu();
            }
        }
        else if(item.getItemId() == R.id.action_sort_alpha_za)
        {
            if(GNUtils.SortMethod.ALPHABET_ZA.set(requireContext()))
            {
                fetchRoutes(false);

                requireActivity().invalidateMenu();
            }
        }
        else if(item.getItemId() == R.id.action_sort_tm_asc)
        {
            if(GNUtils.SortMethod.DATA_TIME_ASC.set(requireContext()))
            {
                fetchRoutes(false);

                requireActivity().invalidateMenu();
            }
        }
        else if(item.getItemId() == R.id.action_sort_tm_desc)
        {
            if(GNUtils.SortMethod.DATA_TIME_DESC.set(requireContext()))
            {
                fetchRoutes(false);

                requireActivity().invalidateMenu();
            }
        }

        else if(item.getItemId() == R.id.toggle_alternate_load_bcr)
        {
            var toggle = !ConfigurationManager.Gps.alternateBCRLoading();

            ConfigurationManager.Gps.alternateBCRLoading(toggle);

            item.setChecked(toggle);
        }
        else if(item.getItemId() == R.id.action_set_routing)
            defineMapTripRouting(null);
        else
            return false;

        return true;
    }

    /** Aktualisiert den Content des RoutesFragment. */
    private void fetchRoutes(final boolean force)
    {
        // A fade still running from the previous load is cancelled first. Otherwise its update
        // listener would keep lowering the alpha that is set to 1 below.
        if(!Objects.isNull(mLoadingAnimator))
        {
            mLoadingAnimator.cancel();
            mLoadingAnimator = null;
        }
        mLoadProgress.setVisibility(View.VISIBLE);
        mLoadProgress.setAlpha(1.0f);

        final var applicationContext = requireContext().getApplicationContext();

        // Parsing runs off the UI thread. "id", "formats" and both image URLs are required; a
        // missing key throws JSONException and fails the chain, so stopLoadingProgress shows the
        // error dialog that finishes the activity. Name and distance fall back to "unknown" and 0.
        NavigatorLauncher.retrieveRoutes(force).thenApplyAsync(response -> {
            final var route = new ArrayList<Route>();

            final var jsonArray = response.getJSONArray("entries"); //$NON-NLS-1$
            for(var i = 0; i < jsonArray.length(); ++i)
            {
                final var jsonElement = jsonArray.getJSONObject(i);

                final var addEntry = new Route(
                        jsonElement.getInt("id"), //$NON-NLS-1$
                        jsonElement.optString("name", applicationContext.getString(R.string.unknown)), //$NON-NLS-1$
                        jsonElement.optDouble("distance", 0), //$NON-NLS-1$
                        CameraUtils.loadImageCached(
                                jsonElement.getJSONObject("images").getString("thumbnail_compact"), //$NON-NLS-1$ //$NON-NLS-2$
                                0
                        ),
                        jsonElement.getJSONArray("formats"), //$NON-NLS-1$
                        jsonElement.getJSONObject("images").getString("thumbnail_extended") //$NON-NLS-1$ //$NON-NLS-2$
                );
                // Stations come only from "gpx" formats. A route without a GPX entry, or with a
                // single point, has fewer than two stations and is left out of the list, so every
                // listed route has a start and a finish station.
                if(addEntry.getNativeCoordinates().size() > 1)
                    route.add(addEntry);
            }

            GNUtils.LastAccess.instance().clean(route, value -> (long)value.getUnique());

            // Route.compareTo reads the sort method itself (by name, or by last access with the
            // newest first), and isOpposite then reverses the result, so both reads must see the
            // same setting.
            Collections.sort(route);
            if(GNUtils.SortMethod.get(requireContext()).isOpposite())
                Collections.reverse(route);

            return route;
        }).thenAcceptUI(
                route -> continuationOnEmpty(
                        (androidx.appcompat.app.AppCompatActivity) GraphicHelper.ensureActivityBy(this),
                        route,
                        r -> {
                            mNextUpdateForced = true;

                            cleanMap();

                            // Reset before onItemClick below, whose guard would otherwise drop the
                            // reselection.
                            mRouteBuilding = false;

                            var selected = -1;
                            // A saved id from instance state is used once and then cleared.
                            // Otherwise the selection of the previous adapter is carried over by
                            // id, so it survives re-sorting and is lost if that route is no longer
                            // delivered.
                            if(mFirstCurrentSelected != -1)
                            {
                                for (var i = 0; i < r.size(); ++i)
                                {
                                    final var rou = r.get(i);
                                    if (rou.getUnique() == mFirstCurrentSelected)
                                    {
                                        rou.setSelected(true);

                                        selected = i;
                                        break;
                                    }
                                }
                                mFirstCurrentSelected = -1;
                            }
                            else
                            {
                                final var against = mRouteCollection.getAdapter();
                                if (against instanceof RoutesAdapter)
                                    selected = ((RoutesAdapter) against).markCurrentSelected(r);
                            }

                            // Neue Routenliste erzeugen, alle Elemente initialisieren
                            final var rAdapter = new RoutesAdapter(r, this::onItemClick, this::onNavigateClick, this::retrieveIcon, this::onStationClick);
                            mRouteCollection.setAdapter(rAdapter);
                            rAdapter.notifyDataSetChanged();

                            // Start now, request all known
                            mRouteCollection.startLayoutAnimation();

                            if (selected >= 0)
                            {
                                mRouteCollection.scrollToPosition(selected);

                                // Draws the selected route again on the map that cleanMap has just
                                // emptied.
                                onItemClick(r.get(selected));
                            }

                            final var me = requireActivity();
                            if (me instanceof BaseActivity)
                            {
                                final var base = (BaseActivity) me;

                                if (!Objects.isNull(base.getSupportActionBar()))
                                    base.getSupportActionBar().setSubtitle(getString(R.string.routes_count, r.size()));
                            }
                        }
                )
        ).whenCompleteAsync((r, f) -> stopLoadingProgress(f), ChainableFuture.de());
    }

    /**
     * If we have a nothing loaded, tell the user. Else continuation is executed.
     * @param activity Host activity
     * @param routes Routes loaded
     * @param inPlace Entry in case of available data
     */
    private static void continuationOnEmpty(@NonNull final androidx.appcompat.app.AppCompatActivity activity,
                                            @NonNull final List<Route> routes,
                                            @NonNull final Consumer<List<Route>> inPlace) throws Throwable
    {
        // With no routes, the list and map are left as they were and inPlace is not called. A
        // callback of the non-cancelable dialog finishes the host activity.
        if(routes.isEmpty())
        {
            final var res = 1;

            BaseDialogInline.advance(
                    activity,
                    res,
                    new BaseDialog.Builder(activity).
                            setTitle(R.string.route_module_title).
                            setMessage(R.string.routes_empty_message).
                            setCancelable(false).
                            setPositiveButton(android.R.string.ok),
                    (a, d) -> { /* Ignore */ },
                    (a, d) -> a.finish()
            ).showForResult(null, res);

            return;
        }

        inPlace.consume(routes);
    }

    /**
     * Complete load progress
     * @param loadCause Null in case of success else origin error
     */
    private void stopLoadingProgress(@Nullable final Throwable loadCause)
    {
        // Fades from fully visible to invisible over 1000 ms. A load error is reported after the
        // fade has started.
        mLoadingAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
        mLoadingAnimator.setInterpolator(new AccelerateInterpolator());
        mLoadingAnimator.setDuration(1000L);
        mLoadingAnimator.addUpdateListener(a -> mLoadProgress.setAlpha((float)a.getAnimatedValue()));
        mLoadingAnimator.addListener(new Animator.AnimatorListener()
        {
            private boolean mCompleted = false;

            @Override
            public void onAnimationStart(@NonNull final Animator animation) {
                // Not handled here
            }

            @Override
            public void onAnimationEnd(@NonNull final Animator animation)
            {
                // Hides the indicator only after a fade has run to its end, and at most once per
                // animator.
                if(!mCompleted)
                {
                    mCompleted = true;

                    mLoadProgress.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(@NonNull final Animator animation)
            {
                // ValueAnimator.cancel() calls onAnimationCancel and then onAnimationEnd. Marking
                // completion here keeps the end callback from hiding the indicator that
                // fetchRoutes has just made visible again.
                if(!mCompleted)
                {
                    mCompleted = true;
                }
            }

            @Override
            public void onAnimationRepeat(@NonNull final Animator animation) {
                // Not handled here
            }
        });

        mLoadingAnimator.start();
        if(!Objects.isNull(loadCause))
            errorMessageAnd(true, ChainableFuture.extractOriginException(loadCause));
    }

    /**
     * Überblendet die Routenliste und zeigt eine Fehlernachricht
     * @param finishOnOk Im Erfolgsfall soll die Activity gelöscht werden.
     * @param loadCause Ursächliche Exception
     */
    private void errorMessageAnd(final boolean finishOnOk, @NonNull final Throwable loadCause)
    {
        // The message holds the toString() of the unwrapped origin exception. finishOnOk decides
        // whether confirming closes the activity.
        var builder =
                new BaseDialog.Builder(this).
                    setTitle(R.string.route_module_title).
                    setMessage(getString(R.string.route_load_failed, ChainableFuture.extractOriginException(loadCause).toString())).
                    setPositiveButton(android.R.string.ok);

        BaseDialogInline.advance(
                this, 1, builder,
                (f, d) -> {
                    if(finishOnOk)
                        f.requireActivity().finish();   // All work done, kill the activity
                }

        ).showForResult(this, 1);
    }

    /**
     * Prepare map to show new route
     */
    private void cleanMap()
    {
        // The own-location marker is kept; only its info window is closed.
        if(!Objects.isNull(mCurrentRoute))
        {
            mCurrentRoute.cleanUp();
            mCurrentRoute = null;
        }

        if(!Objects.isNull(mMyMarkerLocation) && mMyMarkerLocation.isInfoShown())
            mMyMarkerLocation.hideInfo();
    }

    /**
     * Selektierte Route auf der Karte anzeigen -> Reaktion auf den Auswahlklick in der Liste
     * @param route Die Route, die angezeigt werden soll
     */
    private void onItemClick(@NonNull final Route route)
    {
        // Clicks are dropped while a route is being drawn. The flag is reset at the end of
        // buildAndShowRoute or by the failure handler in runWith.
        if(mRouteBuilding)
            return;

        mRouteBuilding = true;

        buildAndShowRoute(route);
    }

    /**
     * Collect the pin icons for start, numbered targets and finish
     * @param nativeRoute Stations of the route
     * @return Icons in order of the pinned stations
     */
    @NonNull
    private ChainableFuture<List<InPlaceBmp>> targets(@NonNull final List<Station> nativeRoute)
    {
        // Icon order is START, then one TARGET for each inner WAY_TARGET station numbered from 1,
        // then FINISH. It must match the pin order in buildAndShowRoute. E.g. stations [target,
        // via, target, weak, target] give START, TARGET 1, FINISH.
        return ChainableFuture.produceAsync(() -> {
            final var icons = new ArrayList<InPlaceBmp>();

            // Collect start and targets
            icons.add(retrieveIcon(IconType.START, 0).get());

            var number = 1;
            for(var i = 1; i < nativeRoute.size() - 1; i++)
            {
                if(nativeRoute.get(i).pos().type() == Navigator.NavPointType.WAY_TARGET)
                    icons.add(retrieveIcon(IconType.TARGET, number++).get());
            }

            icons.add(retrieveIcon(IconType.FINISH, 0).get());

            return icons;
        });
    }

    /**
     * Currently selected route will be shown
     * @param route Route selected to show
     */
    private void buildAndShowRoute(@NonNull final Route route)
    {
        final var route2BShown = route.getNativeCoordinates();
        runWith(
                targets(route2BShown), (g, i) -> {
            GraphicHelper.ensureActivityBy(this);

            cleanMap();

            // Create local pins
            final var mapRoute = new ArrayList<MapsProvider.MapPoint>();

            final var iterator = i.iterator();
            for(var n = 0; n < route2BShown.size(); ++n)
            {
                final var wayPoint = route2BShown.get(n);

                // Skip some icons (no targets)
                final var nonPinable = n > 0                                        // First can't be skipped no via points
                        && n < route2BShown.size()-1                                // Last can't be skipped no via points
                        && wayPoint.pos().type() != Navigator.NavPointType.WAY_TARGET;  // Skip all via points
                // Pins are made only for the first, last and WAY_TARGET stations, and they consume
                // the icons in order. GPX parsing makes the first and last stations WAY_TARGET, so
                // pin k matches row k of the station list in RouteUI, which is the index
                // onStationClick passes to showInfo.
                if(nonPinable)
                    continue;

                final var ii = iterator.next();
                final var mark = mMapLayer.createMapPointBuilder(wayPoint.pos()).
                        icon(ii.bmp(), ii.anchorX(), ii.anchorY());

                final var description = wayPoint.description();
                if(description != null && !description.isEmpty()) {
                    mark.title(description);
                }

                mapRoute.add(mark.create(g));
            }

            // Create track
            final var positions = new ArrayList<Navigator.Coordinate>();
            // The line runs through every station, including via and weak points.
            for(final Station nr : route2BShown)
                positions.add(new Navigator.Coordinate(nr.pos().lat(), nr.pos().lon()));

            // Draw map lines
            final var routeMark = mMapLayer.createRoute(g, 0xff0000ff, GraphicHelper.dpToPx(requireContext(), 6), positions);

            mCurrentRoute = new RouteRepresentation(routeMark, mapRoute);

            // The own location is added after the line is drawn, so it widens the framed area but
            // is not part of the track.
            if(mCalculateMyLocation)
                mOwnLocation.isHealthy(l -> positions.add(new Navigator.Coordinate(l.getLatitude(), l.getLongitude()))); //<-- hier wird der localwert dann auch für die bounds mit benutzt

            // With imaging bounds the view is framed by the route's big image; otherwise by all
            // positions with 32 dp padding.
            if(mMapLayer.hasImagingBounds())
                g.showArea(mMapLayer.createBounds(route.getBigImage()));
            else
                g.showArea(mMapLayer.createBounds(positions, GraphicHelper.dpToPx(requireContext(), 32)));

            mRouteBuilding = false;
        });
    }

    /**
     * PTV Navigator option, BCR
     * @param bcrRoute BCR file content
     * @param toPackage Package which gets read access to the file
     * @return Future for storing of bcr
     */
    private static ChainableFuture<Uri> collectBcr(@NonNull final String bcrRoute, @NonNull final String toPackage)
    {
        // Each call overwrites nav/route.bcr in the app's external files directory. The authority
        // must match the app's FileProvider declaration, and read access is granted to toPackage
        // only.
        return ChainableFuture.produceAsync(
                () -> {
                    final var target = YellowFleetApp.getAppContext();

                    final var folder = new File(target.getExternalFilesDir(null), "nav"); //$NON-NLS-1$
                    // mkdir creates only the last directory level; a failure ends the future with
                    // IOException("MKDIR").
                    if(!folder.isDirectory() && !folder.mkdir())
                        throw new IOException("MKDIR");

                    // (Re-)Write the file
                    final var routeFile = new File(folder, "route.bcr"); //$NON-NLS-1$
                    StorageUtils.writeFile(routeFile, bcrRoute.getBytes(Charset.forName("UTF-8"))); //$NON-NLS-1$

                    // Erzeuge eine URI für den Dateipfad
                    final var uriToFile = FileProvider.getUriForFile(target, "de.belmeza.yellowfleetapp.provider", routeFile);
                    target.grantUriPermission(toPackage, uriToFile, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    return uriToFile;
                }
        );
    }

    /**
     * Check if the current map trip routing option is defined
     * @param type Navigator being selected
     * @param continuation Continuation. Not called if dialog is shown
     */
    private void askForMapTripRouting(@NonNull final Navigator.Type type,
                                      @NonNull final Consumer<RoutesFragment> continuation)
    {
        // Check if we need to ask the user
        if(type == Navigator.Type.MAP_TRIP && !ConfigurationManager.Gps.MapTripRouting.isDefined())
        {
            // Only MAP_TRIP with no stored routing asks the user. The continuation then runs after
            // the choice instead of now, and a throw from a direct run is swallowed.
            defineMapTripRouting(continuation);

            return;
        }

        // Consume the continuation directly if no dialog is needed
        try
        { continuation.consume(this); } catch(Throwable th) { /* Ignore here */ }
    }

    /**
     * Let the user select the map trip routing option
     * @param continuation Called after the selection, may be null
     */
    private void defineMapTripRouting(@Nullable final Consumer<RoutesFragment> continuation)
    {
        // The label order must match the cases of the switch below.
        final var routing = new String[] {
                getString(R.string.map_trip_ref_route),
                getString(R.string.map_trip_multi_stop_exact),
                getString(R.string.map_trip_multi_stop_free)
        };

        // Labels past the array end yield null. The preselection comes from the raw value of the
        // stored routing.
        BaseDialogInline.showMultiSelector(
                this,
                R.string.route_module_title, R.string.map_trip_routing_info,
                item -> item < routing.length ? routing[item] : null,
                ConfigurationManager.Gps.MapTripRouting.
                        get().
                        raw(),
                (f, i) -> {
                    // Any other index leaves the setting unchanged, but the workflow still
                    // continues.
                    switch(i)
                    {
                        case 0:
                            ConfigurationManager.Gps.MapTripRouting.EXACT_WITH_ONE_TARGET.set();
                            break;

                        case 1:
                            ConfigurationManager.Gps.MapTripRouting.EXACT_MULTI_STOP.set();
                            break;

                        case 2:
                            ConfigurationManager.Gps.MapTripRouting.FREE_MULTI_STOP.set();
                            break;
                    }

                    // Proceed workflow
                    if(!Objects.isNull(continuation))
                        continuation.consume(f);
                }
        );
    }

    /**
     * Route must be installed in the app
     * @param navi Route data for the navigator (uri or coordinates)
     * @param route2Send Route to send
     */
    private <T> void askToContinue(@NonNull final T navi,
                                   @NonNull final Route route2Send)
    {
        final var res = 1;

        BaseDialogInline.advance(
                this,
                res,
                new BaseDialog.Builder(this).
                        setTitle(R.string.route_module_title).
                        setMessage(
                                TextManipulation.formatText(
                                        requireContext(),
                                        R.string.route_load_to_navigator,
                                        i -> i == 0 ? route2Send.name() : Navigator.get().navigatorName(),
                                        (i, s) -> {
                                            if (s == 0)
                                            {
                                                if (i == 0)
                                                    return new ForegroundColorSpan(mColorHighlight);
                                                if (i == 1)
                                                    return new StyleSpan(Typeface.BOLD_ITALIC);
                                            }
                                            else if (s == 1)
                                            {
                                                if (i == 0)
                                                    return new ForegroundColorSpan(mColorMax);
                                                // TypefaceSpan(Typeface) exists only from API 28, so
                                                // older devices get no typeface span there.
                                                if (i == 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                                                    return new TypefaceSpan(mCondense);
                                            }

                                            return null;
                                        }
                                )
                        ).
                        setPositiveButton(R.string.yes).
                        setNegativeButton(R.string.no),
                (f, d) -> {
                    if (d.action() == BaseDialog.ACTION_POSITIVE)
                    {
                        final var act = f.requireActivity();

                        // The access time is updated before the route is handed over, which moves
                        // it up in the time-based sort on the next load.
                        route2Send.modify();

                        // navi is dispatched by its runtime type, a Uri or a coordinate list.
                        // Anything else is not sent, yet the waiting dialog still appears.
                        if(navi instanceof Uri)
                            Navigator.get().setRoute(
                                    (androidx.appcompat.app.AppCompatActivity) act,
                                    (Uri)navi
                            );
                        else if(navi instanceof List)
                            Navigator.get().setRoute(
                                    (androidx.appcompat.app.AppCompatActivity) act,
                                    (List<Navigator.Coordinate>)navi
                            );

                        f.waitForOpenNavigator();
                    }
                }
        ).showForResult(this, res);
    }

    /**
     * Show dialog and wait for navigator opening
     */
    private void waitForOpenNavigator()
    {
        // done records that the dialog itself reported a result, so the ON_STOP handler then does
        // nothing.
        final var done = new AtomicBoolean(false);
        final var res = 1;
        final var dlg =
                BaseDialogInline.advance(
                        this,
                        res,
                        new BaseDialog.Builder(this).
                                setTitle(R.string.route_module_title).
                                setMessage(R.string.route_are_loading).
                                setPositiveButton(android.R.string.cancel).
                                setAutoClose(TimeUnit.SECONDS.toMillis(10)),
                        (f, d) -> {
                            done.set(true);

                            if (d.action() == BaseDialog.ACTION_AUTO_CLOSE)
                            {
                                Logger.get().w("Navigator-GUI", "waitForOpenNavigator(\"" + Navigator.get().navigatorName() + "\"): force open navigator");

                                Navigator.get().open((androidx.appcompat.app.AppCompatActivity) f.requireActivity());

                                f.requireActivity().finish();
                            }
                        }
                ).showForResult(this, res);

        // If the fragment stops while this dialog is still open, the navigator is taken to have
        // appeared: the dialog is dismissed and the activity finished. The dialog closes itself
        // after 10 seconds.
        if(!Objects.isNull(dlg))
            ObservationWrapper.observeOnce(
                    getLifecycle(),
                    Lifecycle.Event.ON_STOP,
                    dlg,
                    d -> {
                        if(!done.get())
                        {
                            Logger.get().w("Navigator-GUI", "waitForOpenNavigator(\"" + Navigator.get().navigatorName() + "\"): navigator appeared");

                            final var activity = d.requireActivity();
                            d.dismiss();

                            activity.finish();
                        }
                    }
            );
    }

    /**
     * Selected route will be sent to the navigator
     * @param route Route selected for sending
     */
    private void onNavigateClick(@NonNull final Route route)
        throws Throwable
    {
        final var type = Navigator.get().type();
        if(type == Navigator.Type.PTV || type == Navigator.Type.PTV_G2) // Handling PTV workflow
        {
            final var info = Navigator.get().getNavigatorInfo();

            // A PTV route is sent only with BCR data, known navigator info, and either PTV_G2 or a
            // versionCode of at least 158; otherwise the click does nothing. Failures of
            // collectBcr are only logged.
            if(route.hasBCR() && !Objects.isNull(info) && (type == Navigator.Type.PTV_G2 || info.optInt("versionCode", 0) >= 158))
                collectBcr(route.getBCRContent(), info.getString("packageName")).thenAcceptUI(res -> askToContinue(res, route)).whenCompleteAsync(Logger.onFailedResult("Navigator-GUI", "collectBcr() failed"));
        }
        else if(type == Navigator.Type.MAP_TRIP || type == Navigator.Type.GARMIN ||
                type == Navigator.Type.TOMTOM)       // Handling garmin/tomtom/maptrip workflow
        {
            // Every station is sent with its NavPointType, not only the pinned targets.
            final var ots = new ArrayList<Navigator.Coordinate>();
            for(var nr : route.getNativeCoordinates())
                ots.add(new Navigator.Coordinate(nr.pos().lat(), nr.pos().lon(), nr.pos().type()));

            askForMapTripRouting(type, f -> f.askToContinue(ots, route));
        }
        else if(type == Navigator.Type.BRILABEX && !BuildConfig.FLAVOR.equals("partner"))    // Handling Brilabex workflow
            route.opaqueContent().ifPresent(oc -> determineOpaqueURL(oc, route));

        // Inform that the navigator does not work with the data
        else
        {
            final var res = 1;

            BaseDialogInline.advance(
                    this,
                    res,
                    new BaseDialog.Builder(this).
                            setTitle(R.string.route_module_title).
                            setMessage(R.string.routes_wrong_navigator).
                            setPositiveButton(android.R.string.ok),
                    (f, d) -> { /* Ignore */ }
            ).showForResult(this, res);
        }
    }

    private void determineOpaqueURL(@NonNull final JSONObject opaqueContent, @NonNull final Route route)
    {
        BaseDialogInline.CurrentDialog currentDialog = new BaseDialogInline.CurrentDialog();
        // The fetch runs off the UI thread while a progress dialog is shown.
        BaseDialogInline.openProgressDialog(this, currentDialog, R.string.wait_collect_data)
                .thenApplyAsync(blocking -> fetchOpaqueURL(opaqueContent))
                .whenCompleteUI((uri, ex) -> {
                    // The result goes to the RoutesFragment found in the activity returned by
                    // dismiss(), not to this instance.
                    for (var fragment : currentDialog.dismiss().getSupportFragmentManager().getFragments())
                    {
                        if(fragment instanceof RoutesFragment)
                        {
                            ((RoutesFragment)fragment).proceedOpaqueURL(route, uri, ex);
                            break;
                        }
                    }
                });
    }

    private static Uri fetchOpaqueURL(@Nullable final JSONObject opaqueContent)
        throws Exception
    {
        // Blocks the calling thread for up to 30 s to connect plus 30 s to read. The string "raw"
        // of the response is parsed as Uri.
        return
                ApiProcessor.
                        request(
                                ApiUtils.makeRequest(rb -> rb.
                                        setUrlPath(FleetCommands.Cmd.FETCH_URL_TO_BCR).
                                        setMethod(ApiRequest.Method.POST).
                                        setContent(opaqueContent)
                                ).
                                        hostAsync()
                        ).
                                setConnectionTimeout(30, TimeUnit.SECONDS).
                                setReadTimeout(30, TimeUnit.SECONDS).
                                enqueue(YellowFleetApp.getAppContext()).
                                thenApplyAsync(response -> Uri.parse(response.getString("raw"))).
                                get();
    }

    private void proceedOpaqueURL(@NonNull final Route route, @Nullable final Uri bcrContent, @Nullable final Throwable th)
    {
        // If neither a URI nor an error is given, nothing happens. An error here leaves the
        // activity open.
        if(!Objects.isNull(bcrContent))
            askToContinue(bcrContent, route);
        else if(!Objects.isNull(th))
            errorMessageAnd(false, th);
    }

    /**
     * index.first is the position in the full station list; index.second is the row and pin index
     * among WAY_TARGET stations. With imaging bounds nothing happens.
     */
    private void onStationClick(@NonNull final Route route, @NonNull final Pair<Integer, Integer> index)
    {
        if(mMapLayer.hasImagingBounds())
            return;

        // Find associated location and title on map
        if(!Objects.isNull(mCurrentRoute))
            mCurrentRoute.showInfo(index.second);

        // Get position of station
        final var station = route.getNativeCoordinates().get(index.first).pos();
        // Zooms to the station with the fixed value 15.
        runWith(
                null,
                (g, r) -> g.showArea(mMapLayer.createBounds(station, 15.0f))
        );
    }

    /** Expected format for routes */
    private enum RouteType { UNKNOWN, PTV_G1, PTV_G2, BCR, MAP_TRIP, BRILABEX, GPX }

    /**
     * Ein Objekt der Routen-Liste mit den Daten, die zur Anzeige und zur Übergabe an den Navigator benötigt werden.
     */
    private static class Route implements Comparable<Route>
    {
        /** Id der Route */
        private final int mId;

        /** Name der Route */
        private final String mName;

        /** Länge der Route */
        private final double mDistance;

        /** Thumbnail */
        private final ChainableFuture<Drawable> mThumbnail;

        /** Das BCR-Format für das Routing */
        private final String mBCRRoute;

        /** Die generische Route */
        private final List<Station> mNativeRoute = new ArrayList<>();

        /** Ausgewählt zur Anzeige */
        private boolean mSelected = false;

        /** AUfgeklappt */
        private boolean mExpanded = false;

        /** Letzte verwendung */
        private long mLastAccess;

        /** URL zu Bild */
        private final String mBigImage;

        /** Opaque content to the backend */
        private final Optional<JSONObject> mOpaqueContent;

        /**
         * Konstruktor und Aufbau der Route/Station.
         * @param id Internal id
         * @param name Name des Routings
         * @param distance Distanz
         * @param thumbnail Thumbnail future
         * @param data Routendaten
         * @param bigImage Großes Bild
         * @throws JSONException Bei Fehlern
         */
        private Route(final int id,
                      @NonNull final String name,
                      final double distance,
                      @NonNull final ChainableFuture<Drawable> thumbnail,
                      @NonNull final JSONArray data,
                      @NonNull final String bigImage)
                throws JSONException
        {
            super();

            mId = id;
            mName = name;
            mDistance = distance;
            mThumbnail = thumbnail;
            mBigImage = bigImage;

            // The last access is read once here and changed only by modify().
            mLastAccess = GNUtils.LastAccess.instance().get(id);

            String ptvRoute = null;
            boolean bcrKept = false;
            JSONObject opaqueRoute = null;

            // BRILABEX entries are kept as opaque content and not decoded. PTV_G1 is decoded but
            // dropped, and GPX adds stations. Every other format, UNKNOWN included, can become
            // mBCRRoute, the last one winning; once a "bcr" entry is kept, only another "bcr" replaces it.
            for(int idx = 0; idx< data.length(); ++idx)
            {
                final var jsonElement = data.getJSONObject(idx);
                final RouteType type;
                switch(jsonElement.optString("format"))
                {
                    case "ptv_g1":
                        type = RouteType.PTV_G1;
                        break;

                    case "ptv_g2":
                        type = RouteType.PTV_G2;
                        break;

                    case "bcr":
                        type = RouteType.BCR;
                        break;

                    case "maptrip":
                        type = RouteType.MAP_TRIP;
                        break;

                    case "brilabex":
                        type = RouteType.BRILABEX;
                        break;

                    case "gpx":
                        type = RouteType.GPX;
                        break;

                    default:
                        type = RouteType.UNKNOWN;
                        break;
                }

                if(type == RouteType.BRILABEX)
                {
                    // The "format" field of the entry itself is rewritten to "bcr" before it is
                    // kept. With several BRILABEX entries the last one wins.
                    opaqueRoute = jsonElement;

                    opaqueRoute.put("format", "bcr");
                    continue;
                }

                // "data" must decode as UTF-8. A null result throws NullPointerException, which is
                // not a JSONException and fails the whole load.
                final var payload = Objects.requireNonNull(Base64YF.decode(jsonElement.getString("data"), Charset.forName("UTF-8"))); //$NON-NLS-1$ //$NON-NLS-2$
                if(type == RouteType.GPX)
                {
                    final var points = new JSONArray(payload);
                    // Several GPX entries append to the same station list.
                    for(var i2 = 0; i2 < points.length(); i2++)
                    {
                        final var point = points.getJSONObject(i2);

                        final var isWay = point.optBoolean("isWaypoint");
                        final var isShape = point.optBoolean("isViaPoint");
                        // A missing or JSON null "text" gives a null description.
                        final var description = point.isNull("text") ? null : point.optString("text");

                        // The first and last points are always WAY_TARGET. Otherwise isWaypoint
                        // gives WAY_TARGET, isViaPoint gives VIA_AROUND, and the rest
                        // WEAK_STATION. E.g. four points with flags none, via, none, none give
                        // WAY_TARGET, VIA_AROUND, WEAK_STATION, WAY_TARGET.
                        mNativeRoute.add(new Station(
                                new Navigator.Coordinate(
                                        point.getDouble("lat"),
                                        point.getDouble("lon"),
                                        i2 == 0 || i2 == points.length() - 1 || isWay ? Navigator.NavPointType.WAY_TARGET
                                                : isShape ? Navigator.NavPointType.VIA_AROUND
                                                : Navigator.NavPointType.WEAK_STATION
                                ),
                                description
                        ));
                    }
                }
                else if(type == RouteType.PTV_G1)
                { /* Do nothing here */ }
                else if(!bcrKept || type == RouteType.BCR)
                {
                    ptvRoute = payload;
                    bcrKept = type == RouteType.BCR;
                }
            }

            mBCRRoute = ptvRoute;
            mOpaqueContent = Optional.ofNullable(opaqueRoute);
        }

        /**
         * Internal id for data protection
         * @return Unique id
         */
        private int getUnique()
        {
            return mId;
        }

        /**
         * Check if route is BCR
         * @return True if this only contains BCR
         */
        private boolean hasBCR()
        {
            // True for any kept non-BRILABEX, non-GPX, non-PTV_G1 format, not only "bcr".
            return !Objects.isNull(mBCRRoute);
        }

        /**
         * BCR format of route
         * @return BCR content, else an exception will be thrown
         */
        @NonNull
        private String getBCRContent()
        {
            return Objects.requireNonNull(mBCRRoute);
        }

        /**
         * Get native target route
         * @return List of native stations
         */
        @NonNull
        private List<Station> getNativeCoordinates()
        {
            return mNativeRoute;
        }

        @NonNull
        private Optional<JSONObject> opaqueContent()
        { return mOpaqueContent; }

        /**
         * Route length
         * @return Length now
         */
        private double distance()
        {
            return mDistance;
        }

        /**
         * Route selected
         * @return True if its shown on map
         */
        private boolean selected()
        { return mSelected; }

        /**
         * Set route selected on map
         * @param selected True if selected
         */
        private void setSelected(final boolean selected)
        { mSelected = selected; }

        /**
         * Human readable name
         * @return Name
         */
        @NonNull
        private String name()
        { return mName; }

        /**
         * Is the route expanded so we must show the target list
         * @return Expanded, true yes
         */
        private boolean expanded()
        { return mExpanded; }

        /**
         * Set expand status
         * @param value Is expaned, true yes
         */
        private void setExpanded(final boolean value)
        { mExpanded = value; }

        /**
         * Bild URL url
         * @return String
         */
        @NonNull
        private String getBigImage()
        {
            return mBigImage;
        }

        /**
         * Patch route own modification time
         */
        private void modify()
        {
            mLastAccess = GNUtils.LastAccess.instance().modify(mId);
        }

        /** {@inheritDoc}. */
        @Override
        public int compareTo(@NonNull final Route other)
        {
            // The sort method is read on every comparison. The time order puts the most recent
            // access first, e.g. 200 before 100.
            if(GNUtils.SortMethod.get(YellowFleetApp.getAppContext()).isAlphabetically())
                return mName.compareTo(other.mName);

            return Long.compare(other.mLastAccess, mLastAccess);
        }

        /** {@inheritDoc}. */
        @Override
        public boolean equals(@Nullable final Object o)
        {
            if(!(o instanceof Route))
                return false;

            // Equality compares the name only, not the id.
            return mName.equals(((Route)o).mName);
        }
    }

    /**
     * UI controller for route and targets holder
     */
    private static class RouteUI extends RecyclerView.ViewHolder
    {
        private final ImageView mThumbnail;
        private final TextView mText;
        private final TextView mDistance;
        private final ImageView mBtnStartNavigation;

        private final LinearLayout mTargets;
        private final View mShowStopsText;
        private final View mHideStopsText;
        private final View mShowStopsImage;
        private final View mHideStopsImage;

        /**
         * Basiskonstruktor Recycler Holder.
         * @param aView Das Item, das als View angezeigt wird.
         */
        private RouteUI(@NonNull final View aView)
        {
            super(aView);

            mThumbnail = aView.findViewById(R.id.thumbnail);
            mText = aView.findViewById(android.R.id.text1);
            mDistance = aView.findViewById(R.id.distance);
            mBtnStartNavigation = aView.findViewById(R.id.btn_navigate);

            mTargets = aView.findViewById(R.id.area_info);
            mShowStopsText = aView.findViewById(R.id.show_stops_text);
            mHideStopsText = aView.findViewById(R.id.hide_stops_text);
            mShowStopsImage = aView.findViewById(R.id.show_stops_image);
            mHideStopsImage = aView.findViewById(R.id.hide_stops_image);
        }

        /**
         * Formatiert die Länge der Route
         * @param edistance Distanz in Kilometer
         * @return Entfernung der Route als formatierten String für die UI
         */
        @NonNull
        private static String formatDistance(final double edistance)
        { return String.format(Locale.getDefault(), "%.1f km", edistance); }

        /**
         * Anzeigen der Daten einer Route.
         * @param route Route, welche in der UI verarbeitet werden soll
         * @param inflater Inflater to make more views
         * @param onClick Callback triggered when user click on card
         * @param onNavigate Callback triggered when user click to send to navigator
         * @param imageSupplier Supplier to determine image
         * @param onStation Callback triggered when user click onto a station
         */
        private void bind(@NonNull final Route route,
                          @NonNull final LayoutInflater inflater,
                          @NonNull final Consumer<Route> onClick,
                          @NonNull final Consumer<Route> onNavigate,
                          @NonNull final BiSupplier<IconType, Integer, ChainableFuture<InPlaceBmp>> imageSupplier,
                          @NonNull final BiConsumer<Route, Pair<Integer, Integer>> onStation)
        {
            mText.setText(route.mName);
            // Distance is shown with one decimal in the default locale, e.g. 12.345 gives "12.3
            // km".
            mDistance.setText(formatDistance(route.distance()));

            // Thumbnail is loaded asynchronously
            ChainableFuture.produceAsync(route.mThumbnail::get).thenAcceptUI(mThumbnail::setImageDrawable);

            // Route selected
            itemView.setOnClickListener(c -> {
                // Throws from the click callbacks are swallowed.
                try
                { onClick.consume(route); } catch(Throwable ex) {/**/}
            });

            // Navigator sending
            mBtnStartNavigation.setOnClickListener(c -> {
                try
                { onNavigate.consume(route); } catch(Throwable ex) {/**/}
            });

            // Handling of selection
            manageSelection(route);

            // Handling of targets area
            manageStations(route, inflater, imageSupplier, onStation);
        }

        /**
         * Apply selection settings onto the card
         * @param route Selected route (or not)
         */
        private void manageSelection(@NonNull final Route route)
        {
            // The stop toggles appear only on the selected card, one of each pair depending on
            // expansion.
            if(route.selected())
            {
                // Manage it only if selected
                mShowStopsText.setVisibility(route.expanded() ? View.GONE : View.VISIBLE);
                mShowStopsImage.setVisibility(route.expanded() ? View.GONE : View.VISIBLE);

                mHideStopsText.setVisibility(route.expanded() ? View.VISIBLE : View.GONE);
                mHideStopsImage.setVisibility(route.expanded() ? View.VISIBLE : View.GONE);
            }
            else
            {
                // No stations shown if non route is selected
                mShowStopsText.setVisibility(View.GONE);
                mShowStopsImage.setVisibility(View.GONE);

                mHideStopsText.setVisibility(View.GONE);
                mHideStopsImage.setVisibility(View.GONE);
            }

            itemView.setSelected(route.selected());
            mBtnStartNavigation.setSelected(route.selected());

            // The tint is set only when GlobalUITheme is false; otherwise the theme tint stays.
            if(!ConfigurationManager.GlobalUITheme.get())
                mBtnStartNavigation.setImageTintList(ColorStateList.valueOf(route.selected() ? 0xff000000 : 0xffffffff));
        }

        /**
         * Build the simplified station list
         * @param route Currently selected route, only if the route is shown simplified list will be shown
         * @param inflater Inflater to make more views
         * @param imageSupplier Supplier to determine image
         * @param onStation Callback triggered when user click onto a station
         */
        private void manageStations(@NonNull final Route route,
                                    @NonNull final LayoutInflater inflater,
                                    @NonNull final BiSupplier<IconType, Integer, ChainableFuture<InPlaceBmp>> imageSupplier,
                                    @NonNull final BiConsumer<Route, Pair<Integer, Integer>> onStation)
        {
            // Child rows are reused across binds. Existing ones are shown again, missing ones are
            // inflated, and surplus rows are hidden with their click cleared at the end.
            final var viewCnt = mTargets.getChildCount();

            int dataIdx = 0;
            if(route.expanded() && route.selected())
            {
                // Collect targets
                mTargets.setVisibility(View.VISIBLE);
                for(var i = 0; i < route.getNativeCoordinates().size(); i++)
                {
                    final var target = route.getNativeCoordinates().get(i);
                    if(target.pos().type() != Navigator.NavPointType.WAY_TARGET)
                        continue;

                    // A failing row is skipped and the loop goes on with the next station.
                    try
                    {
                        final View item;
                        if(dataIdx < viewCnt)
                        {
                            item = mTargets.getChildAt(dataIdx);
                            item.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            item = inflater.inflate(R.layout.gm_station_item, mTargets, false);
                            mTargets.addView(item);
                        }
                        dataIdx += 1;

                        // Determine and install icon
                        final IconType type;
                        // The icon type follows the station position: the first gets START_LIST,
                        // the last FINISH_LIST, and inner targets TARGET_LIST numbered by row,
                        // e.g. the second row shows 1.
                        if(i == 0)
                            type = IconType.START_LIST;
                        else if(i >= route.getNativeCoordinates().size() - 1)
                            type = IconType.FINISH_LIST;
                        else
                            type = IconType.TARGET_LIST;

                        // idx counts the shown rows from 0; coo is the station's position in the
                        // full list. E.g. stations [target, via, target, target] give rows 0, 1, 2
                        // with coo 0, 2, 3.
                        final var idx = dataIdx - 1;
                        final var coo = i;
                        imageSupplier.supply(type, idx).thenAcceptUI(ico -> ((ImageView)item.findViewById(android.R.id.icon)).setImageBitmap(ico.bmp()));

                        // Determine and install text
                        final var text = (TextView)item.findViewById(android.R.id.text1);
                        final var description = target.description();
                        if(description != null && !description.isEmpty())
                            text.setText(description);
                        else
                            text.setText(R.string.unknown);

                        // Install click for localization on map
                        item.setOnClickListener(c -> {
                            try
                            {
                                onStation.consume(route, Pair.create(coo, idx));
                            }
                            catch(Throwable ex)
                            {/**/}
                        });
                    }
                    catch(Throwable ex)
                    { /* Ignore here */ }
                }
            }
            else
                mTargets.setVisibility(View.GONE);

            // Disable rest of views
            for(var i = dataIdx; i < viewCnt; i++)
            {
                final var item = mTargets.getChildAt(i);
                item.setVisibility(View.GONE);
                item.setOnClickListener(null);
            }
        }
    }

    /**
     * Adapter für die Routen-Liste.
     */
    private static class RoutesAdapter extends RecyclerView.Adapter<RouteUI>
    {
        /** Liste mit Routen */
        @NonNull
        private final List<Route> mItems;

        /** Wird als Callback für den Click des Items verwendet. */
        @NonNull
        private final Consumer<Route> mOnClick;

        /** Wird als Callback für den Start der Routing benötigt. */
        @NonNull
        private final Consumer<Route> mOnNavigate;

        /** Image suppliere for icon retrieving */
        @NonNull
        private final BiSupplier<IconType, Integer, ChainableFuture<InPlaceBmp>> mImageSupplier;

        /** Handling of clicks on targets */
        @NonNull
        private final BiConsumer<Route, Pair<Integer, Integer>> mOnStation;


        /** Layout-Inflater um ein Item in der Liste zu bestimmen */
        @Nullable
        private LayoutInflater mInflater = null;

        /**
         * Konstruktor, welcher eine Liste mit anzuzeigenden Routen entgegennimmt.
         * @param data Liste mit Routen
         * @param onClick Callback bei Click auf ein Item
         * @param onNavigate Callback bei Click auf den Navigations-Icon
         * @param imageSupplier Supplier to determine image
         * @param onStation Handling of station selection
         */
        private RoutesAdapter(@NonNull final List<Route> data,
                              @NonNull final Consumer<Route> onClick,
                              @NonNull final Consumer<Route> onNavigate,
                              @NonNull final BiSupplier<IconType, Integer, ChainableFuture<InPlaceBmp>> imageSupplier,
                              @NonNull final BiConsumer<Route, Pair<Integer, Integer>> onStation)
        {
            super();

            mItems = data;
            mOnClick = onClick;
            mOnNavigate = onNavigate;
            mImageSupplier = imageSupplier;
            mOnStation = onStation;
        }

        /** {@inheritDoc}. */
        @NonNull
        @Override
        public RouteUI onCreateViewHolder(@NonNull final ViewGroup parent, final int i)
        {
            // The inflater from the first parent is kept and passed to every bind for the station
            // rows.
            if(mInflater == null)
                mInflater = LayoutInflater.from(parent.getContext());

            return new RouteUI(mInflater.inflate(R.layout.route_item, parent, false));
        }

        /** {@inheritDoc}. */
        @Override
        public void onBindViewHolder(@NonNull final RouteUI routeUI, final int position)
        {
            routeUI.bind(
                    mItems.get(position),
                    mInflater,
                    this::onRouteClick,
                    mOnNavigate,
                    mImageSupplier,
                    mOnStation
            );
        }

        /**
         * Handles a click onto a route card and updates selection and expansion state.
         * @param model Route clicked
         * @throws Throwable From the click callback
         */
        private void onRouteClick(@NonNull final Route model)
        throws Throwable
        {
            // The fragment's click handler runs first; a throw from it leaves the selection state
            // unchanged.
            mOnClick.consume(model);

            var uniqueId = model.getUnique();

            var bksPos = -1;
            var expandedPos = -1;
            var selectedPos = -1;

            // These transitions keep at most one route selected and at most one expanded, and they
            // only expand the selected route.
            for(var i = 0; i < mItems.size(); ++i)
            {
                final var offer = mItems.get(i);
                if(offer.getUnique() == uniqueId)
                    bksPos = i;

                if(offer.selected())
                    selectedPos = i;

                if(offer.expanded())
                    expandedPos = i;
            }

            // Holds up to two changed positions, -1 for none.
            final var done = new int[] {-1, -1};
            // The clicked route is not in this list: expansion and selection are cleared.
            if(bksPos < 0)  // Click outin of list
            {
                if(expandedPos >= 0)
                    mItems.get(expandedPos).setExpanded(false);

                if(selectedPos >= 0)
                    mItems.get(selectedPos).setSelected(false);

                done[0] = expandedPos;
                done[1] = selectedPos;
            }
            else if(expandedPos < 0 && selectedPos < 0)   // New expanded
            {
                // Nothing is selected: the clicked route becomes selected and stays collapsed.
                mItems.get(bksPos).setSelected(true);
                done[0] = bksPos;
            }
            else if(expandedPos < 0)   // New expanded from something selected
            {
                // Clicking the selected, collapsed route expands it. Clicking another route moves
                // the selection there, collapsed.
                if(selectedPos == bksPos)
                {
                    mItems.get(bksPos).setExpanded(true);
                    done[0] = bksPos;
                }
                else
                {
                    mItems.get(selectedPos).setSelected(false);
                    mItems.get(selectedPos).setExpanded(false);

                    mItems.get(bksPos).setSelected(true);
                    mItems.get(bksPos).setExpanded(false);

                    done[0] = bksPos;
                    done[1] = selectedPos;
                }
            }
            else if(selectedPos < 0)   // Shrink
            {
                mItems.get(expandedPos).setExpanded(false);
                done[0] = expandedPos;
            }
            else //Change selected
            {
                // Clicking the expanded route collapses it and keeps it selected.
                if(selectedPos == bksPos) //shirnk
                {
                    mItems.get(bksPos).setExpanded(false);
                    done[0] = bksPos;
                }
                else // change
                {
                    mItems.get(selectedPos).setSelected(false);
                    mItems.get(selectedPos).setExpanded(false);

                    mItems.get(bksPos).setSelected(true);
                    mItems.get(bksPos).setExpanded(false);

                    done[0] = bksPos;
                    done[1] = selectedPos;
                }
            }

            // Inform adpter about only the new targets
            final var notifyDone = new int[] {-1, -1};
            // Each distinct position is notified once. A -1 entry matches the initial values and
            // is skipped, e.g. {3, 3} notifies 3 once and {4, -1} only 4.
            for(var i = 0; i < 2; ++i)
            {
                if(done[i] == notifyDone[0] || done[i] == notifyDone[1])
                    continue;

                if(notifyDone[0] < 0)
                    notifyDone[0] = done[i];
                else
                    notifyDone[1] = done[i];

                notifyItemChanged(done[i]);
            }
        }

        /** {@inheritDoc}. */
        @Override
        public int getItemCount()
        {
            return mItems.size();
        }

        /**
         * Check if a route must be marked as selected
         * @param checkAgainst List to check for case there was a selection
         * @return Selected route idx or -1 if none
         */
        private int markCurrentSelected(@NonNull final List<Route> checkAgainst)
        {
            // Only the first selected route is looked up. It is marked in checkAgainst and its
            // index there returned, or -1.
            var idx = -1;
            for(var route : mItems)
            {
                if(!route.selected())
                    continue;

                var uid = route.getUnique();

                for(var i = 0; i < checkAgainst.size(); i++)
                {
                    var check = checkAgainst.get(i);

                    if(check.getUnique() == uid)
                    {
                        check.setSelected(true);

                        idx = i;
                        break;
                    }
                }
                break;
            }

            return idx;
        }

        /**
         * Set selected route
         * @return Selected route uniqueId or -1 if none
         */
        private int getCurrentSelectedUnique()
        {
            for(var route : mItems)
                if(route.selected())
                    return route.getUnique();

            return -1;
        }

        /**
         * Selected route
         * @return Selected route or null
         */
        @Nullable
        private Route getCurrentSelected()
        {
            for(final var route : mItems)
                if(route.selected())
                    return route;

            return null;
        }
    }

    /**
     * Representation of current route
     * @param route Line representation in map
     * @param stations Route stations represenation
     */
    private record RouteRepresentation(@NonNull MapsProvider.Route route,
                                       @NonNull List<MapsProvider.MapPoint> stations)
    {
        /**
         * Remove all map points from map
         */
        private void cleanUp()
        {
            route.remove();
            for(final MapsProvider.MapPoint point : stations)
                point.remove();
        }

        /**
         * Only the pin at index station shows its info window; all others are closed.
         */
        private void showInfo(final int station)
        {
            for(var i = 0; i < stations.size(); i++)
            {
                MapsProvider.MapPoint current = stations.get(i);
                if(i != station && current.isInfoShown())
                    current.hideInfo();
                else if(i == station && !current.isInfoShown())
                    current.showInfo();
            }
        }
    }

    /** Icon types for route stations */
    private enum IconType
    {
        /**
         * The arguments are the drawable, the edge length in dp, the anchor x and y as fractions
         * of the bitmap, and the height fraction for the number, where 0 means no number. E.g.
         * FINISH is anchored at bottom center (.5, 1).
         */
        MY_POSITION(R.drawable.gm_ic_my_loca, 40, .5f, .5f, 0),
        START(R.drawable.gm_ic_pin_start, 24, .5f, .5f, 0),
        START_LIST(R.drawable.gm_ic_pin_start, 34, 0, 0, 0),
        FINISH(R.drawable.gm_ic_pin_target, 40, .5f, 1, 0),
        FINISH_LIST(R.drawable.gm_ic_pin_target_list, 34, 0, 0, 0),
        TARGET(R.drawable.gm_ic_pin_stop, 40, .5f, 1, .805f),
        TARGET_LIST(R.drawable.gm_ic_pin_stop_list, 34, 0, 0, 1);

        /** Icon resource */
        private final int mIcon;

        private final int mSize;

        /** Ancor point */
        private final float mX, mY;

        /** Counter write */
        private final boolean mCounting;

        /** Relative height of icon if we write */
        private final float mWholeHeight;

        /**
         * Icon info
         * @param icon Icon to use
         * @param edge Lehgt in dp on any side
         * @param x Bounds for the anchor
         * @param y Bounds for the anchor
         * @param wholeHeight Relative height of the counter area, 0 if no counter is written
         */
        IconType(final int icon, final int edge, final float x, final float y, final float wholeHeight)
        {
            mIcon = icon;
            mSize = edge;

            mX = x;
            mY = y;

            mCounting = wholeHeight > 0;
            mWholeHeight = wholeHeight;
        }

        /**
         * Generate a bitmap out of icon
         * @param context Context of render
         * @param idx Number to draw
         * @param textPaint Paint for the number
         * @param metrics Font metrics of the paint
         * @return Square bitmap
         */
        private Bitmap generate(@NonNull Context context,
                                final int idx,
                                @NonNull final Paint textPaint,
                                @NonNull final Paint.FontMetrics metrics)
        {
            final var size = GraphicHelper.dpToPx(context, mSize);
            final var builder = new ImageManipulation.BitmapBuilder(mIcon).
                    bounds(size, size).
                    scale(ImageManipulation.Scaling.FIT_CENTER);

            // Only counting types draw a number, and only for idx > 0; idx 0 gives the plain icon.
            if(mCounting && idx > 0)
            {
                final var expectCenterHeight = metrics.bottom - metrics.top;

                // Places the baseline so the text box is centered within the top mWholeHeight
                // part. E.g. size 100 px, mWholeHeight .805, top -16, bottom 4: text height 20,
                // area 80.5, box bottom 80.5 - 30.25 = 50.25, baseline 50.25 - 4 = 46.25.
                final var centerHeightHalf = size * mWholeHeight - (size * mWholeHeight - expectCenterHeight) / 2;

                final var centerHeightHalf2 = centerHeightHalf - metrics.bottom;

                builder.callback(
                        bmp -> bmp.drawText(String.valueOf(idx), size / 2F, centerHeightHalf2, textPaint)
                );
            }

            return builder.create(context);
        }
    }

    /**
     * Icon with pinned pixel
     * @param bmp Bitmap to be presented
     * @param anchorX Anchor point
     * @param anchorY Anchor point
     */
    private record InPlaceBmp(@NonNull Bitmap bmp, float anchorX, float anchorY)
    {
    }

    /**
     * Station on route
     * @param pos Stations position
     * @param description Station description
     */
    private record Station(@NonNull Navigator.Coordinate pos, @Nullable String description)
    {
    }
}
