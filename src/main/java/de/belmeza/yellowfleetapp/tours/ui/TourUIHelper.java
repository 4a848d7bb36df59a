/*
 * Builds the tour screen's list data and keeps its view state. For one tour, buildOneTour asks
 * determineStrictFlowPossibility which destination and shipment to force open, asks a
 * CollapseManager about the rest, and appends entries to the caller's list in display order. For
 * the overview, ISortChamber.create picks a SortChamber from the configured sort; add is called
 * once per tour or order, then complete once, giving two sectioned lists, counters and map points.
 * Appearance handles the notification banner, the navigation button and the map size menu.
 * attachUI must run before showNotification and detachUI; setSelectedTour saves the tour id and
 * recreates the activity, and the Appearance constructor reads that id back.
 */
package de.belmeza.yellowfleetapp.tours.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.ChangeBounds;
import androidx.transition.TransitionManager;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.cross.libtours.Configuration;
import de.belmeza.cross.libtours.SortMode;
import de.belmeza.cross.libtours.interfaces.IGui;
import de.belmeza.cross.libtours.yfGuiModel.YFBase;
import de.belmeza.cross.libtours.yfGuiModel.YFDestination;
import de.belmeza.cross.libtours.yfGuiModel.YFOrder;
import de.belmeza.cross.libtours.yfGuiModel.YFShipment;
import de.belmeza.cross.libtours.yfGuiModel.YFTour;
import de.belmeza.lib.common.virtual.Optional;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.virtual.Triplet;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.lib.common.yfui.ImageManipulation;
import de.belmeza.yellowfleetapp.activities.BuildConfig;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.maps.MapsProvider;
import de.belmeza.yellowfleetapp.core.navigator.Navigator;
import de.belmeza.yellowfleetapp.core.utils.Language;
import de.belmeza.yellowfleetapp.core.view.sticky_head.ItemType;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.notification.NotificationManager;
import de.belmeza.yellowfleetapp.tours.callbacks.TourNotification;
import de.belmeza.yellowfleetapp.tours.callbacks.TourStorage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Package-private holder of static builders and nested types; the static methods keep no state
 * between calls, and every result goes into the caller's lists or return values.
 */
class TourUIHelper
{

    /**
     * determines the single destination (and its shipment) which has to be expanded in strict flow mode
     * @param tour        the tour
     * @param activeFlow  set to true, if an enabled destination is active
     * @return destination portal id and shipment portal id, or null if there is no unique destination
     */
    static Pair<Long, Long> determineStrictFlowPossibility(YFTour tour, AtomicBoolean activeFlow)
    {
        // A tour still in the NEW stage gets no strict flow at all; this return comes before
        // activeFlow is reset, so the flag keeps whatever value the caller passed in (buildOneTour
        // passes false).
        if (UIConfig.SimpleState.Staging.determine(tour.getProgressData().getProgress()) == UIConfig.SimpleState.Staging.NEW) {
            return null;
        }

        // First pass: activeFlow turns true as soon as one enabled destination is ACTIVE, and that
        // flag then changes how the second pass chooses candidates.
        activeFlow.set(false);
        for (YFDestination yfDestination : tour.getDestinations().values()) {
            if (UIConfig.SimpleState.Staging.determine(yfDestination.getProgressData().getProgress()) == UIConfig.SimpleState.Staging.ACTIVE
                    && yfDestination.getGuiState() == IGui.ElementState.enabled) {
                activeFlow.set(true);
                break;
            }
        }

        // Second pass: with activeFlow only enabled ACTIVE destinations qualify, and a second one
        // makes the answer null; without it the first enabled destination that is not COMPLETED
        // wins and the loop stops at once (see the break below), so later ones are never checked.
        Pair<Long, Long> result = null;
        for (YFDestination yfDestination : tour.getDestinations().values()) {
            final UIConfig.SimpleState.Staging state = UIConfig.SimpleState.Staging.determine(yfDestination.getProgressData().getProgress());
            final boolean candidate = yfDestination.getGuiState() == IGui.ElementState.enabled
                    && (activeFlow.get() ? state == UIConfig.SimpleState.Staging.ACTIVE
                                         : state != UIConfig.SimpleState.Staging.COMPLETED);
            if (!candidate) {
                continue;
            }
            // Only reachable with activeFlow set, since without it the loop breaks after the first
            // candidate. Example: two enabled ACTIVE destinations give activeFlow true, the second
            // one finds result already set, and null is returned.
            if (result != null) {
                // more than one destination is possible
                return null;
            }

            // A shipment is only chosen in active flow. The first enabled ACTIVE shipment wins at
            // once; failing that, the first enabled shipment that is not COMPLETED is kept.
            // Example: shipments [NEW, ACTIVE] give the ACTIVE one, [NEW, NEW] give the first.
            Long shipmentID = null;
            if (activeFlow.get() && !yfDestination.getShipments().isEmpty()) {
                for (YFShipment yfShipment : yfDestination.getShipments().values()) {
                    final UIConfig.SimpleState.Staging shipmentState = UIConfig.SimpleState.Staging.determine(yfShipment.getProgressData().getProgress());
                    if (shipmentState != UIConfig.SimpleState.Staging.COMPLETED && yfShipment.getGuiState() == IGui.ElementState.enabled) {
                        if (shipmentState == UIConfig.SimpleState.Staging.ACTIVE) {
                            shipmentID = yfShipment.getPortalId();
                            break;
                        }
                        if (shipmentID == null) {
                            shipmentID = yfShipment.getPortalId();
                        }
                    }
                }
            }
            // The shipment id may be null when the destination has no fitting shipment or when
            // activeFlow is off; callers check pair.second before using it.
            result = Pair.create(yfDestination.getPortalId(), shipmentID);
            if (!activeFlow.get()) {
                break;
            }
        }
        // Null here means no destination qualified at all, either because all are disabled or
        // COMPLETED, or, in active flow, none is ACTIVE.
        return result;
    }

    /**
     * builds the list entries of one tour
     * @return navigation data of the single active destination, and the portal ids of the strict flow destination and shipment
     */
    static Triplet<OverlayNavigationData, Long, Long> buildOneTour(String tag, YFTour tour, List<ElementTourPart> result,
                                                                  boolean expandFirst, boolean reload, boolean forceStrictFlow,
                                                                  CollapseManager manager) throws Throwable
    {
        // Strict flow comes from the app preference, unless the caller forces it.
        final boolean          strictFlow   = UIConfig.StrictFlowOnTour.get(YellowFleetApp.getAppContext()) == UIConfig.StrictFlowOnTour.YES || forceStrictFlow;
        final AtomicBoolean    activeFlow   = new AtomicBoolean(false);
        final Pair<Long, Long> pair         = determineStrictFlowPossibility(tour, activeFlow);
        // Destinations are forced open on a reload when either the caller asks to expand the first
        // candidate, or active flow found a unique destination with a shipment. This does not
        // depend on strictFlow, which only controls the reset below.
        final boolean          strictExpand = (expandFirst && reload && pair != null)
                || (reload && pair != null && pair.first != null && pair.second != null && activeFlow.get());

        // On a strict flow reload the stored collapse states of this tour are cleared first and
        // the manager is told to reload. The get() blocks until the reset is done, and a failed
        // reset is ignored, so building goes on with the old states.
        if (reload && strictFlow && pair != null) {
            try {
                TourStorage.instance().resetCollapseState(tour.getPortalId()).get();
            } catch (Throwable ignored) {
                // ignored
            }
            manager.forceReLoad();
        }
        // loadTour must run before the isCollapsed queries in the loop, because those answer from
        // the state loaded here.
        manager.loadTour(tour.getPortalId());

        // Tour header block, in this order: head, body, bottom separator, tour notices, top
        // separator. Then come attachments and inventories, with a separator between them only
        // when both exist, and one closing separator when either exists.
        final boolean noAttachments = tour.getAttachments().isEmpty();
        final boolean noInventories = tour.getInventories().isEmpty();
        result.add(new ElementTourPart.EntryTour(tour, TourItemType.TOUR_HEAD));
        result.add(new ElementTourPart.EntryTour(tour, TourItemType.TOUR_BODY));
        result.add(new ElementTourPart.EntryControlling(TourItemType.SEPARATOR_BOTTOM, true));
        result.add(new ElementTourPart.EntryLevelNotices(tour, TourItemType.TOUR_NOTICES, IGui.ElementLevel.tour));
        result.add(new ElementTourPart.EntryControlling(TourItemType.SEPARATOR_TOP, true));
        if (!noAttachments || !noInventories) {
            if (!noAttachments) {
                result.add(new ElementTourPart.EntryTour(tour, TourItemType.TOUR_ATTACHMENTS));
            }
            if (!noInventories) {
                if (!noAttachments) {
                    result.add(new ElementTourPart.EntryControlling(TourItemType.SEPARATOR, true));
                }
                result.add(new ElementTourPart.EntryTour(tour, TourItemType.TOUR_INVENTORY));
            }
            result.add(new ElementTourPart.EntryControlling(TourItemType.SEPARATOR, true));
        }

        // size counts every destination, including ones skipped for errors below, while position
        // only advances for the ones that are shown. So with one failed destination out of four,
        // the last one shown gets position 3 of size 4.
        final int      size              = tour.getDestinations().size();
        // type holds the stage of the last destination shown and is reused by the global footer
        // after the loop; if no destination is shown it stays DESTINATION_HEAD_INACTIVE.
        TourItemType   type              = TourItemType.DESTINATION_HEAD_INACTIVE;
        int            activeCount       = 0;
        boolean        anyExpanded       = false;
        int            position          = 1;
        YFDestination  activeDestination = null;
        for (YFDestination yfDestination : tour.getDestinations().values()) {
            // A destination that reports an error is logged once per message and left out of the
            // list entirely, so no header, footer or shipments are shown for it.
            if (yfDestination.getError() != null && yfDestination.getError().getHasError()) {
                for (String error : yfDestination.getError().getErrors()) {
                    Logger.get().e(tag, "Destination error: " + error);
                }
                continue;
            }
            type = switch (UIConfig.SimpleState.Staging.determine(yfDestination.getProgressData().getProgress())) {
                case NEW       -> TourItemType.DESTINATION_HEAD_INACTIVE;
                case ACTIVE    -> TourItemType.DESTINATION_HEAD_ACTIVE;
                case COMPLETED -> TourItemType.DESTINATION_HEAD_COMPLETED;
            };
            // activeDestination is set only for the first ACTIVE destination and cleared by any
            // further one. Counts 1, 2, 3 give destination, null, null, so navigation is offered
            // only when exactly one is active.
            if (type == TourItemType.DESTINATION_HEAD_ACTIVE) {
                // navigation is only offered for exactly one active destination
                activeDestination = ++activeCount == 1 ? yfDestination : null;
            }

            final boolean collapsed;
            // In strict expansion only the destination with the strict flow portal id stays open;
            // otherwise the manager decides, given activeFlow and whether an earlier destination
            // was already opened.
            if (strictExpand) {
                collapsed = pair.first == null || yfDestination.getPortalId() != pair.first.longValue();
            } else {
                collapsed = manager.isCollapsed(yfDestination, activeFlow.get(), anyExpanded);
            }
            if (!collapsed) {
                anyExpanded = true;
            }

            // Positions are numbered from 1 in the order the destination map is iterated.
            result.add(new ElementTourPart.EntryDestination(tour.getPortalId(), yfDestination, type, collapsed, position++, size));
            // An open ACTIVE destination gets an extra collapse footer before its notices. Each
            // later part (attachments, inventory, body) is preceded by its own
            // DESTINATION_FOOTER_ON_COLLAPSE entry.
            if (!collapsed) {
                if (type.valueOfType() == TourItemType.DESTINATION_HEAD_ACTIVE.valueOfType()) {
                    result.add(new ElementTourPart.EntryDestinationFooter(TourItemType.DESTINATION_FOOTER_ON_COLLAPSE, type));
                }
                result.add(new ElementTourPart.EntryDestinationNotices(yfDestination, TourItemType.DESTINATION_NOTICE, type));
                if (!yfDestination.getAttachments().isEmpty()) {
                    result.add(new ElementTourPart.EntryDestinationFooter(TourItemType.DESTINATION_FOOTER_ON_COLLAPSE, type));
                    result.add(new ElementTourPart.EntryDestinationBody(tour.getPortalId(), yfDestination, TourItemType.DESTINATION_ATTACHMENTS, type));
                }
                if (!yfDestination.getInventories().isEmpty()) {
                    result.add(new ElementTourPart.EntryDestinationFooter(TourItemType.DESTINATION_FOOTER_ON_COLLAPSE, type));
                    result.add(new ElementTourPart.EntryDestinationBody(tour.getPortalId(), yfDestination, TourItemType.DESTINATION_INVENTORY, type));
                }
                result.add(new ElementTourPart.EntryDestinationFooter(TourItemType.DESTINATION_FOOTER_ON_COLLAPSE, type));
                result.add(new ElementTourPart.EntryDestinationBody(tour.getPortalId(), yfDestination, TourItemType.DESTINATION_BODY, type));

                // Tracks whether a shipment of this destination is already open, so the manager
                // can take earlier siblings into account; it starts over for each destination.
                boolean anyShipmentExpanded = false;
                for (YFShipment yfShipment : yfDestination.getShipments().values()) {
                    // Shipments that report errors are logged and skipped in the same way as
                    // destinations.
                    if (yfShipment.getError() != null && yfShipment.getError().getHasError()) {
                        for (String error : yfShipment.getError().getErrors()) {
                            Logger.get().e(tag, "Shipment error: " + error);
                        }
                        continue;
                    }
                    final TourItemType shipmentType = switch (UIConfig.SimpleState.Staging.determine(yfShipment.getProgressData().getProgress())) {
                        case NEW       -> TourItemType.SHIPMENT_HEAD_INACTIVE;
                        case ACTIVE    -> TourItemType.SHIPMENT_HEAD_ACTIVE;
                        case COMPLETED -> TourItemType.SHIPMENT_HEAD_COMPLETED;
                    };

                    final boolean shipmentCollapsed;
                    if (strictExpand) {
                        // Under strict expansion only the strict flow shipment opens; when no
                        // shipment was chosen (second is null), every shipment stays collapsed.
                        shipmentCollapsed = pair.second == null || yfShipment.getPortalId() != pair.second.longValue();
                    } else {
                        // Shipments are always asked about with activeFlow false, whatever the
                        // tour's flow state.
                        shipmentCollapsed = manager.isCollapsed(yfShipment, false, anyShipmentExpanded);
                    }
                    if (!shipmentCollapsed) {
                        anyShipmentExpanded = true;
                    }

                    result.add(new ElementTourPart.EntryShipment(tour.getPortalId(), yfDestination.getPortalId(), yfShipment, shipmentType, type, shipmentCollapsed));
                    if (!shipmentCollapsed) {
                        // completed is passed to the notice and body entries so they can render
                        // finished shipments differently.
                        final boolean completed = shipmentType.valueOfType() == TourItemType.SHIPMENT_HEAD_COMPLETED.valueOfType();
                        result.add(new ElementTourPart.EntryShipmentNotices(yfShipment, TourItemType.SHIPMENT_BODY_NOTICE, type, completed));
                        if (!yfShipment.getAttachments().isEmpty()) {
                            result.add(new ElementTourPart.EntryShipmentBody(tour.getPortalId(), yfDestination.getPortalId(), yfShipment,
                                                                             TourItemType.SHIPMENT_BODY_ATTACHMENTS, type, completed));
                        }
                        if (!yfShipment.getInventories().isEmpty()) {
                            result.add(new ElementTourPart.EntryShipmentBody(tour.getPortalId(), yfDestination.getPortalId(), yfShipment,
                                                                             TourItemType.SHIPMENT_BODY_INVENTORY, type, completed));
                        }
                        result.add(new ElementTourPart.EntryShipmentBody(tour.getPortalId(), yfDestination.getPortalId(), yfShipment,
                                                                         TourItemType.SHIPMENT_BODY_MAIN, type, completed));
                    }
                }
                // Open destinations that are not ACTIVE close with a plain footer here. ACTIVE
                // ones get their footer below, which also runs when they are collapsed.
                if (type.valueOfType() != TourItemType.DESTINATION_HEAD_ACTIVE.valueOfType()) {
                    result.add(new ElementTourPart.EntryDestinationFooter(TourItemType.DESTINATION_FOOTER, type));
                }
            }
            // An ACTIVE destination always ends with a footer: ON_COLLAPSE when collapsed, a plain
            // footer when open.
            if (type.valueOfType() == TourItemType.DESTINATION_HEAD_ACTIVE.valueOfType()) {
                result.add(new ElementTourPart.EntryDestinationFooter(collapsed ? TourItemType.DESTINATION_FOOTER_ON_COLLAPSE
                                                                                : TourItemType.DESTINATION_FOOTER, type));
            }
        }
        // One global footer closes the list; it carries the type of the last destination shown.
        result.add(new ElementTourPart.EntryDestinationFooter(TourItemType.DESTINATION_GLOBAL_FOOTER, type));

        final OverlayNavigationData overlay;
        // The navigation overlay needs exactly one ACTIVE destination with at least one shipment.
        // The goal is the destination's coordinate and the city is taken from its first shipment
        // in iteration order.
        if (activeDestination != null && !activeDestination.getShipments().isEmpty()) {
            overlay = new OverlayNavigationData(new Navigator.Coordinate(activeDestination.getLat(), activeDestination.getLon()),
                                                activeDestination.getShipments().values().iterator().next().getCity(),
                                                activeDestination.getPortalId());
        } else {
            overlay = null;
        }

        // Returns the strict flow ids so the caller can focus them, or two nulls when
        // determineStrictFlowPossibility found no unique destination.
        if (pair != null) {
            return Triplet.create(overlay, pair.first, pair.second);
        }
        return Triplet.create(overlay, null, null);
    }

    /**
     * builds the list entries of one order
     */
    static void buildOneOrder(YFOrder order, List<ElementTourPart> result, CollapseManager manager) throws Throwable
    {
        // Orders have no tour id of their own, so collapse state is loaded under id 0.
        manager.loadTour(0L);

        final boolean noAttachments = order.getAttachments().isEmpty();
        final boolean noInventories = order.getInventories().isEmpty();
        result.add(new ElementTourPart.EntryTour(order, TourItemType.TOUR_HEAD));
        result.add(new ElementTourPart.EntryTour(order, TourItemType.TOUR_BODY));
        // Same header as a tour, but every controlling entry is created with false where
        // buildOneTour passes true.
        result.add(new ElementTourPart.EntryControlling(TourItemType.SEPARATOR_BOTTOM, false));
        result.add(new ElementTourPart.EntryLevelNotices(order, TourItemType.TOUR_NOTICES, IGui.ElementLevel.tour));
        // Without attachments or inventories the order ends after its notices, with no top
        // separator.
        if (noAttachments && noInventories) {
            return;
        }
        result.add(new ElementTourPart.EntryControlling(TourItemType.SEPARATOR_TOP, false));
        if (!noAttachments) {
            result.add(new ElementTourPart.EntryTour(order, TourItemType.TOUR_ATTACHMENTS));
        }
        if (!noInventories) {
            if (!noAttachments) {
                result.add(new ElementTourPart.EntryControlling(TourItemType.SEPARATOR, false));
            }
            result.add(new ElementTourPart.EntryTour(order, TourItemType.TOUR_INVENTORY));
        }
        // The order block closes with SEPARATOR_BOTTOM, where the tour version uses a plain
        // SEPARATOR.
        result.add(new ElementTourPart.EntryControlling(TourItemType.SEPARATOR_BOTTOM, false));
    }

    /*
     *  inner classes ---------------------------------------------------------
     */

    record InPlaceBmp(Bitmap bmp, float anchorX, float anchorY)
    {}

    /**
     * The overview result. active also holds the completed entries, because SortChamber.complete
     * appends them; newCnt counts NEW items and workCnt counts both ACTIVE and COMPLETED ones.
     */
    record CollectionTourResult(List<ElementTour> active, List<ElementTour> open, int newCnt, int workCnt,
                                List<OverviewMapPointData> overviewMapPoints)
    {}

    /**
     * One map marker of the overview: position, number of destinations, stage and the portal id of
     * the tour or order.
     */
    record OverviewMapPointData(Navigator.Coordinate gps, int destinationCount, UIConfig.SimpleState.Staging state, long portalID)
    {
        @Override
        public boolean equals(Object obj)
        {
            if (!(obj instanceof OverviewMapPointData)) {
                return false;
            }
            final OverviewMapPointData data = (OverviewMapPointData) obj;
            // Equality checks position, stage and destination count only. Two markers for
            // different tours at the same spot with the same stage and count are equal, since
            // portalID is ignored.
            return gps.equals(data.gps) && state.equals(data.state) && destinationCount == data.destinationCount;
        }
    }

    /**
     * holds information for destination nav/marker
     */
    record OverlayNavigationData(Navigator.Coordinate goal, String city, long portalID)
    {}

    /**
     * The map objects drawn for one tour route: a main route, an optional second route that may be
     * null, and the station markers.
     */
    record RouteRepresentation(MapsProvider.Route route, MapsProvider.Route route2, List<MapsProvider.MapPoint> stations)
    {
        /**
         * we need to call this if we forget this Representation
         */
        void cleanUp()
        {
            // Removes every map object of this representation; route must be non-null, while
            // route2 is checked.
            route.remove();
            if (route2 != null) {
                route2.remove();
            }
            for (var m : stations) {
                m.remove();
            }
        }

        /**
         * Opens the info window of the station at index and closes any other that is open. An
         * index outside the list closes all open windows and opens none.
         */
        void showInfo(int index)
        {
            for (int i = 0; i < stations.size(); i++) {
                final MapsProvider.MapPoint m = stations.get(i);
                if (i != index && m.isInfoShown()) {
                    m.hideInfo();
                } else if (i == index) {
                    m.showInfo();
                }
            }
        }

    }

    /**
     * Coordinates of a route split into its ready and its running part.
     */
    record CombinedRoute(List<Navigator.Coordinate> readyFlow, List<Navigator.Coordinate> runningFlow)
    {}

    /**
     * A route stop, defined by position, description and whether it is ready.
     */
    record Station(Navigator.Coordinate pos, String description, boolean ready)
    {
        @Override
        public boolean equals(Object obj)
        {
            if (!(obj instanceof Station)) {
                return false;
            }
            Station station = (Station) obj;
            // TextUtils.equals treats two null descriptions as equal, so stations without text
            // still compare by position and ready state.
            return pos.equals(station.pos) && TextUtils.equals(description, station.description) && ready == station.ready;
        }

    }

    /**
     * Marker images for the map. The columns are drawable, size in dp, anchor x and y as fractions
     * of the bitmap, and the height fraction used to center a counter (0 means no counter),
     * followed by a tint color. Every entry uses tint 0.
     */
    enum DestinationIconMap
    {
        MY_POSITION          (R.drawable.gm_ic_my_loca        , 40, .5f,   .5f,     0f,             0),
        TARGET               (R.drawable.gm_ic_pin_stop       , 40, .5f,   1f,     .805f,          0),
        READY_TARGET         (R.drawable.gm_ic_pin_stop_green , 56, .5f,   .85f,   .805f,          0),
        OVER_MAP_TOUR_OPEN   (R.drawable.gm_complex_blue      , 65, .5f,   .5f,     .94f,           0),
        OVER_MAP_TOUR_RUNNING(R.drawable.gm_complex_green     , 65, .5f,   .5f,     .94f,           0),
        OVER_MAP_ORDER_OPEN  (R.drawable.gm_simple_blue       , 55, .5f,   .5f,      0f,            0),
        OVER_MAP_ORDER_RUNNING  (R.drawable.gm_simple_green   , 55, .5f,   .5f,      0f,            0),
        OVER_MAP_TOUR_COMPLETED(R.drawable.gm_completed_ptr   , 60, .5f,   .5f,      0f,            0);


        /**
         * mSize is in dp and is turned into pixels in generate; mX and mY are read through x() and
         * y(), presumably for the marker anchor.
         */
        private final int   mIcon, mSize;
        /**
         * mWholeHeight is the fraction of the bitmap height, counted from the top, inside which
         * the counter text is centered vertically.
         */
        private final float mX, mY, mWholeHeight;
        private final int   mColorTint;
        private final boolean mCounting;

        DestinationIconMap(@DrawableRes int icon, int size, float x, float y, float whole, @ColorInt int colorTint)
        {
            mIcon           = icon;
            mSize           = size;
            mX              = x;
            mY              = y;
            // Counting is derived, not passed in: any positive height fraction turns it on. So
            // TARGET, READY_TARGET and the two tour overview markers can show numbers, and the
            // other four entries cannot.
            mCounting       = whole > 0f;
            mWholeHeight    = whole;
            mColorTint      = colorTint;
        }

        boolean counting() {
            return mCounting;
        }

        float x() {
            return mX;
        }

        float y() {
            return mY;
        }

        /**
         * Renders the square marker bitmap and, for counting entries with a positive counter,
         * draws the number onto it with the given paint and font metrics.
         */
        Bitmap generate(Context ctx, int counter, Paint pDescription, Paint.FontMetrics fMet, boolean useFullCount)
        {
            // Width and height are both mSize converted from dp to pixels, so the bitmap is
            // square.
            final int sz = GraphicHelper.dpToPx(ctx, mSize);

            final ImageManipulation.BitmapBuilder bb = new ImageManipulation.BitmapBuilder(mIcon).bounds(sz, sz)
                                                             .tint(mColorTint)
                                                             .useTintOnMainIcon()
                                                             .scale(ImageManipulation.Scaling.FIT_CENTER);

            // A counter of 0 or less draws no text, even for counting entries.
            if (mCounting && counter > 0) {

                // With useFullCount set, numbers above 9 are shortened to "9+"; otherwise the full
                // number is drawn.
                final String cString = useFullCount && counter > 9 ? "9+" : String.valueOf(counter);
                // Vertical centering: fHeight is the text box height and wHeight is the band from
                // the top. yPos puts the box bottom so that the gap above and below is equal.
                // Example: sz 120 px and fraction .805 give a band of 96.6; text height 30 gives
                // yPos 96.6 - 33.3 = 63.3.
                final float  fHeight = fMet.bottom - fMet.top;
                final float  wHeight = (sz * mWholeHeight);
                final float  yPos    = wHeight - ((wHeight - fHeight) / 2f);

                // The baseline is yPos minus the metrics' bottom; x is the bitmap center, sz / 2.
                bb.callback(canvas -> canvas.drawText(cString, sz / 2f, yPos - fMet.bottom, pDescription));
            }

            return bb.create(ctx);
        }

    }

    /**
     * Collects overview entries: call add once per tour or order in the order they should appear,
     * then complete once to get the result.
     */
    interface ISortChamber
    {
        void add(YFBase base, boolean tourChangeHere) throws Throwable;

        CollectionTourResult complete();

        /**
         * Picks the chamber from the sort mode. DATE and PORTAL_ID start with null as the 'no
         * section yet' marker, NAME with the character 0xFFFF.
         */
        static ISortChamber create(Future<Configuration> configuration)
        {
            final EasySort easySort = EasySort.from(configuration);
            //noinspection SwitchIntDef
            return switch (easySort) {
                case DATE       -> new SortChamber<Calendar>(easySort, null);
                case PORTAL_ID  -> new SortChamber<Calendar>(easySort, null);
                case NAME       -> new SortChamber<Character>(easySort, (char) 0xFFFF);
            };
        }

    }

    /**
     * TOUR_OVERVIEW while no tour is selected (id 0), ONE_TOUR otherwise; see Appearance.viewMode.
     */
    enum AppearanceMode
    {
        TOUR_OVERVIEW,
        ONE_TOUR
    }

    enum EasySort
    {
        DATE,
        PORTAL_ID,
        NAME;

        /**
         * Blocks on the configuration future. Any failure falls back to NEWEST, which lands in the
         * default branch and gives PORTAL_ID.
         */
        static EasySort from(Future<Configuration> configuration)
        {
            SortMode sortMode;
            try {
                sortMode = configuration.get().getSortMode();
            } catch(Throwable t) {
                sortMode = SortMode.NEWEST;
            }

            //noinspection SwitchIntDef
            return switch (sortMode) {
                case DATE_UP, DATE_DOWN -> DATE;
                case DESC_AZ, DESC_ZA -> NAME;
                default -> PORTAL_ID;
            };
        }

    }

    /**
     * One chamber per overview build. Entries go into three lists by stage; section headers are
     * added when the section key changes within a stage; map points are collected on the way.
     */
    private static class SortChamber<T> implements ISortChamber
    {
        /**
         * Active, completed and open entries are kept apart; complete puts completed after active
         * in one list.
         */
        private final List<ElementTour>          mResultAtWorkActive  = new ArrayList<>();
        private final List<ElementTour>          mResultAtWorkClosed  = new ArrayList<>();
        private final List<ElementTour>          mResultOpen          = new ArrayList<>();
        private final List<OverviewMapPointData> mOverviewMapPoints   = new ArrayList<>();
        private final EasySort                   mCurrentSort;
        private final T                          mInitValue;

        /**
         * mWorkCnt counts ACTIVE and COMPLETED items alike. mCompletedMapPoints counts completed
         * items that reached the map step, to cap their markers.
         */
        private int  mNewCnt       = 0,
                     mWorkCnt      = 0,
                     mCompletedMapPoints = 0;
        /**
         * The last section key seen per stage; each list gets its own section headers.
         */
        private T    mForCompleted, mForActive, mForNew;

        private SortChamber(EasySort easySort, T initValue)
        {
            mCurrentSort  = easySort;
            mInitValue    = initValue;
            mForCompleted = mInitValue;
            mForActive    = mInitValue;
            mForNew       = mInitValue;
        }


        /**
         * True while a stage has not had a key yet. With a null initial value this is a null
         * check, otherwise an equals against the marker character.
         */
        private boolean compareInit(T v)
        {
            return mInitValue == null ? v == null : v.equals(mInitValue);
        }

        /**
         * Decides whether a new section header is needed for the stage and, if so, remembers the
         * new key. Example (NAME, all NEW): "Alpha" gives 'A' and a header, "Apple" gives no
         * header, "Berlin" gives 'B' and a header.
         */
        private boolean unequal(UIConfig.SimpleState.Staging state, T value)
        {
            final boolean result;
            switch (state) {
                case NEW:
                    if (compareInit(mForNew) || !mForNew.equals(value)) {
                        mForNew = value;
                        result  = true;
                    } else {
                        result = false;
                    }
                    break;
                case ACTIVE:
                    if (compareInit(mForActive) || !mForActive.equals(value)) {
                        mForActive = value;
                        result     = true;
                    } else {
                        result = false;
                    }
                    break;
                case COMPLETED:
                    if (compareInit(mForCompleted) || !mForCompleted.equals(value)) {
                        mForCompleted = value;
                        result        = true;
                    } else {
                        result = false;
                    }
                    break;
                default: result = false;
            }
            return result;
        }

        /***
         *
         * @param base      a YFTour or YFOrder
         * @throws Throwable if {@link UIConfig#findRecentTime(YFBase)} throws
         */
        @Override
        @SuppressWarnings("unchecked")
        public void add(YFBase base, boolean hasTours) throws Throwable
        {
            // The stage picks both the target list and the section tracker.
            final UIConfig.SimpleState.Staging    state = UIConfig.SimpleState.Staging.determine(base.getProgressData().getProgress());

            // Works out the section header for this item, or null when none is needed.
            final ElementTour.OverviewSection sect =
                switch (mCurrentSort) {

                    case DATE:
                        // DATE keys on the calendar date of the item's most recent time; the
                        // unchecked cast is valid because create builds DATE chambers with a
                        // Calendar type.
                        final Calendar msg = UIConfig.getDateOf(UIConfig.findRecentTime(base));

                        yield unequal(state, (T) msg) ? new ElementTour.OverviewSection(msg) : null;

                    case PORTAL_ID:

                        // PORTAL_ID sorting has no section headers.
                        yield null;

                    case NAME:
                        // A blank description uses character 0 as its key, so all blank names
                        // share one section.
                        final Character c = base.getDesc().isBlank() ? 0 : base.getDesc().charAt(0);

                        yield unequal(state, (T) c) ? new ElementTour.OverviewSection(c) : null;
                };


            // The header, if any, goes into the same list just before the item. The last
            // constructor argument is true only under DATE sorting.
            switch (state) {

                case NEW:

                    if (sect != null) {
                        mResultOpen.add(sect);
                    }
                    mResultOpen.add(new ElementTour.TourContainer(base, TourItemType.TOUR_OVERVIEW_INACTIVE, mCurrentSort == EasySort.DATE));
                    ++mNewCnt;

                    break;

                case ACTIVE:

                    if (sect != null) {
                        mResultAtWorkActive.add(sect);
                    }
                    mResultAtWorkActive.add(new ElementTour.TourContainer(base, TourItemType.TOUR_OVERVIEW_ACTIVE   , mCurrentSort == EasySort.DATE));
                    ++mWorkCnt;

                    break;

                case COMPLETED:

                    if (sect != null) {
                        mResultAtWorkClosed.add(sect);
                    }
                    mResultAtWorkClosed.add(new ElementTour.TourContainer(base, TourItemType.TOUR_OVERVIEW_COMPLETED, mCurrentSort == EasySort.DATE));
                    ++mWorkCnt;

            }

            // Every non-completed item gets a map point, but completed ones only up to three. The
            // counter only moves for completed items, thanks to short-circuiting, so the fourth
            // completed item makes it 4 and is left off.
            if (state != UIConfig.SimpleState.Staging.COMPLETED || ++mCompletedMapPoints <= 3) {
                /* determine Map position ---------------------------------*/
                Navigator.Coordinate posInTour = null;
                // pos starts at (0, 0) but is always replaced before use, because the branches
                // below either set it or return.
                Navigator.Coordinate pos       = new Navigator.Coordinate(0,0);
                int                  dCnt      = 1;
                long                 portalID;
                // For a tour, pos follows the destinations in order until the first ACTIVE one,
                // which stops the loop, while posInTour keeps the first NEW one. The marker count
                // is the number of destinations.
                if (base instanceof YFTour yfTour && !yfTour.getDestinations().isEmpty()) {
                    dCnt = yfTour.getDestinations().size();
                    UIConfig.SimpleState.Staging stateTour = UIConfig.SimpleState.Staging.NEW;
                    for (YFDestination yfDestination : yfTour.getDestinations().values()) {
                        pos = new Navigator.Coordinate(yfDestination.getLat(), yfDestination.getLon());
                        stateTour = UIConfig.SimpleState.Staging.determine(yfDestination.getProgressData().getProgress());
                        if (posInTour == null && stateTour == UIConfig.SimpleState.Staging.NEW) {
                            posInTour = pos;
                        }
                        if (stateTour == UIConfig.SimpleState.Staging.ACTIVE) {
                            break;
                        }
                    }
                    portalID = yfTour.getPortalId();
                    // For a tour that is not completed and whose loop did not stop on an ACTIVE
                    // destination, the marker moves to the first NEW destination. Otherwise it
                    // stays on the ACTIVE one or, with none active, on the last destination.
                    if (state != UIConfig.SimpleState.Staging.COMPLETED && posInTour != null && stateTour != UIConfig.SimpleState.Staging.ACTIVE) {
                        pos = posInTour;
                    }
                } else if (base instanceof YFOrder yfOrder) {
                    pos      = new Navigator.Coordinate(yfOrder.getLat(), yfOrder.getLon());
                    portalID = yfOrder.getBaseId();
                } else {
                    // A tour without destinations gets no marker; if it is completed it has still
                    // used up one of the three completed slots.
                    return; // empty tours are not displayed on the map
                }
                mOverviewMapPoints.add(new OverviewMapPointData(pos, dCnt, state, portalID));
            }
        }

        @Override
        public CollectionTourResult complete()
        {
            // Moves the completed entries behind the active ones. This changes the chamber's own
            // list, so calling complete again would append them a second time.
            mResultAtWorkActive.addAll(mResultAtWorkClosed);
            return new CollectionTourResult(mResultAtWorkActive, mResultOpen, mNewCnt, mWorkCnt, mOverviewMapPoints);
        }

    }

    /**
     * Per-screen view state: the selected tour id (shared through preferences), orientation, the
     * notification banner, the navigation button and the map size layout.
     */
    static class Appearance
    {
        /**
         * The navigation text is always fetched in German, whatever the device locale, and goes
         * into the message sent when navigation starts.
         */
        private final String       mSysNavigationText;
        private final boolean      mLandscape;
        private final int          mScreenHeight;
        private       boolean      mTourOpened             = false;
        private       View         mBtnNavigate, mRouteProgress, mNotificationArea;
        private       ImageView    mNotificationIcon;
        private       TextView     mNotificationText;
        /**
         * One subscription token per flow event, stored by the event's position in values() so
         * detachUI can cancel each of them.
         */
        private final long[]       mNotificationToken      = new long[TourNotification.FlowEvent.values().length];
        private       ValueAnimator mNotificationAnim       = null;
        /**
         * mCurrentTourID 0 means the overview; mPreviousTourID is the id that was shown before the
         * last setSelectedTour.
         */
        private       long         mPreviousTourID, mCurrentTourID;

        Appearance(@NonNull Context ctx)
        {
            mSysNavigationText = Language.getLocaleStringResource(Locale.GERMAN, R.string.start_navigation_app, ctx);

            final Resources   res   = ctx.getResources();

            mLandscape    = res.getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
            mScreenHeight = res.getDisplayMetrics().heightPixels;
            // Both ids start from the value saved by setSelectedTour, so the tour chosen before
            // the activity was recreated is shown again.
            mCurrentTourID
                          = mPreviousTourID
                          = PreferenceManager.getDefaultSharedPreferences(ctx)
                                             .getLong(ToursSurface.KEY_CURRENT_TOUR, 0L);
        }

        /**
         * Binds the views and subscribes to flow events; it must run before any notification
         * arrives, since showNotification uses these views.
         */
        void attachUI(View root)
        {
            mRouteProgress  = root.findViewById(R.id.loading_route);
            mBtnNavigate    = root.findViewById(R.id.btn_navigate);
            mNotificationArea = root.findViewById(R.id.area_notification);
            mNotificationIcon = mNotificationArea.findViewById(R.id.action_image);
            mNotificationText= mNotificationArea.findViewById(R.id.text_activity);

            // Tapping the banner simply hides it.
            mNotificationArea.setOnClickListener(mya -> mya.setVisibility(View.GONE));

            int i = 0;
            for (var event: TourNotification.FlowEvent.values()) {
                // Each subscription calls showNotification with its own event and message; the
                // tokens are kept for detachUI.
                mNotificationToken[i++] = Flow.instance().subscribe(event, (String m) -> showNotification(event, m));
            }
        }

        private void showNotification(TourNotification.FlowEvent event, String message)
        {
            final Context ctx   = YellowFleetApp.getAppContext();
            // Maps the event to the banner text and icon. Only TOUR_CANCELED puts the received
            // message into its text.
            final Pair<String, Integer> data  = switch (event) {
                case  TOUR_REFRESHED -> Pair.create(ctx.getString(R.string.tour_refreshed), R.drawable.ic_refresh);
                case  NEW_TOUR       -> Pair.create(ctx.getString(R.string.tour_updated), R.drawable.ic_route);
                case  DELETE_ALL_TOURS -> Pair.create(ctx.getString(R.string.all_tours_deleted_remote), R.drawable.ic_delete);
                case  CONFIGURATION  -> Pair.create(ctx.getString(R.string.notification_configuration_title), R.drawable.ic_settings);
                case  TOUR_CANCELED -> Pair.create(ctx.getString(R.string.notification_order_cancel_title, message), R.drawable.ic_cancel);
            };

            // Everything that touches views runs on the UI thread, because flow callbacks may
            // arrive on another thread.
            ChainableFuture.runAsyncUI(() -> {
                // A running bounce is cancelled first; its cancel handler resets the scale to 1
                // before the new animation sets 0.1.
                if (mNotificationAnim != null) {
                    mNotificationAnim.cancel();
                    mNotificationAnim = null;
                }
                mNotificationIcon.setImageResource(data.second);
                mNotificationText.setText(data.first);
                mNotificationArea.setScaleX(.1f);
                mNotificationArea.setScaleY(.1f);
                mNotificationArea.setVisibility(View.VISIBLE);

                // Scales the banner from 10% to full size over 600 ms with a bounce, and plays the
                // notification sound.
                mNotificationAnim = ValueAnimator.ofFloat(.1f, 1f);
                mNotificationAnim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // no op
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // End and cancel share one handler, so the banner always ends up at full
                        // scale.
                        onAnimationCancel(animation);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        mNotificationArea.setScaleX(1f);
                        mNotificationArea.setScaleY(1f);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        // no op
                    }

                });
                mNotificationAnim.addUpdateListener(m -> {
                    final float s = (float) m.getAnimatedValue();

                    mNotificationArea.setScaleX(s);
                    mNotificationArea.setScaleY(s);
                });
                mNotificationAnim.setInterpolator(new BounceInterpolator());
                mNotificationAnim.setDuration(600);
                mNotificationAnim.start();
                NotificationManager.get().playNotificationSound();

                // Each notification starts its own timer, which hides the banner 30 s later,
                // posting back to the UI thread, whatever the banner shows at that time.
                new java.util.Timer().schedule(
                        new java.util.TimerTask() {
                            @Override
                            public void run() {
                                ChainableFuture.runAsyncUI(() -> mNotificationArea.setVisibility(View.GONE));
                            }
                        },
                        30000
                );
            });
        }

        void detachUI()
        {
            // Stops the animation, hides the banner and unsubscribes every token that attachUI
            // stored.
            if (mNotificationAnim != null) {
                mNotificationAnim.cancel();
                mNotificationAnim = null;
            }
            mNotificationArea.setVisibility(View.GONE);

            for (var evT: mNotificationToken) {
                Flow.instance().unsubscribe(evT);
            }
        }

        void hideNotification()
        {
            // Posted to the UI thread, so callers on any thread may use it.
            ChainableFuture.runAsyncUI(() -> mNotificationArea.setVisibility(View.GONE));
        }

        /***
         * shows or hides the route loading progress bar.
         * @param start true => visible
         */
        void showRouteLoading(boolean start)
        {
            // The progress view can be missing from the layout, since findViewById returns null,
            // so the call is skipped then.
            if (mRouteProgress != null) {
                mRouteProgress.setVisibility(start ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * @param tid - the tour id, 0 for an empty tour, so we expect to rollback to tour overview
         * @param ui tourUI to access some properties
         * @param withoutRollback state of the tour, selects the overview tab when returning to the tour overview
         */
        void setSelectedTour(long tid, @NonNull TourUI ui, Optional<UIConfig.SimpleState> withoutRollback) throws Throwable
        {
            // Switches between a tour and the overview by saving the id and recreating the
            // activity; the state built below is reset so nothing of the old screen carries over.
            Context ctx = ui.requireContext();

            // Only when going back to the overview (tid 0) with a known state is the tab chosen:
            // OPEN for a NEW tour, AT_WORK for any other stage.
            withoutRollback.ifPresent(state -> {
                if (tid == 0) {
                    if (state.staging() == UIConfig.SimpleState.Staging.NEW) {
                        UIConfig.TourOverviewState.OPEN.set(ctx);
                    } else {
                        UIConfig.TourOverviewState.AT_WORK.set(ctx);
                    }
                }
            });

            mTourOpened = tid != 0;

            // Drops the data of the previous one-tour view and its overview map points, and closes
            // any open overlays.
            ui.mCurrentOneTourSource.set(null);
            ui.mOverviewMapPoints.clear();

            if (ui.mMultiStateOverlay != null) {
                ui.mMultiStateOverlay.close();
            }
            if (ui.mReadMoreOverlay != null) {
                ui.mReadMoreOverlay.close();
            }

            mPreviousTourID = mCurrentTourID;
            mCurrentTourID  = tid;
            // Saving is asynchronous with apply(); the recreated activity reads the id back in
            // this class's constructor.
            PreferenceManager.getDefaultSharedPreferences(ctx)
                             .edit()
                             .putLong(ToursSurface.KEY_CURRENT_TOUR, tid)
                             .apply();

            ui.mSaveLastRawCollectionPosition = false;

            // recreate rebuilds the whole activity, so the new mode is set up by the normal
            // creation path.
            ui.requireActivity().recreate();
        }

        long previousTourID()
        {
            return mPreviousTourID;
        }

        /**
         * Called with freshly built list data: the tour counts as opened when any entry is on
         * destination or shipment level, and the navigation button follows the overlay.
         */
        void checkIncomingTour(List<ElementTourPart> nextData, OverlayNavigationData overlay)
        {
            mTourOpened = false;
            for (var td: nextData) {
                if (td.level() == IGui.ElementLevel.destination || td.level() == IGui.ElementLevel.shipment) {
                    mTourOpened = true;
                    break;
                }
            }

            // The button is shown only when buildOneTour found exactly one active destination with
            // shipments.
            mBtnNavigate.setVisibility(overlay == null ? View.GONE : View.VISIBLE);
            if (overlay != null) {

                mBtnNavigate.setOnClickListener(mya -> {
                    final Context ctx = mya.getContext();
                    // Navigation needs an AppCompatActivity; from any other context the click does
                    // nothing.
                    if (ctx instanceof AppCompatActivity) {
                        try {
                            final AppCompatActivity activity = (AppCompatActivity) ctx;
                            Navigator.get().navigation(activity, overlay.goal().lat(), overlay.goal().lon(), overlay.city());
                            // After starting external navigation, message 660 is sent with 1, the
                            // destination's portal id, the German navigation text and 0, and
                            // requires GPS. Any exception in this block is swallowed.
                            PNAProcessor.number(660)
                                        .addValues(1, overlay.portalID(), mSysNavigationText, 0)
                                        .requireGps()
                                        .handle();
                        } catch (Exception ex) {
                            // ignored
                        }
                    }
                });
            } else {
                // Clears the old listener so a hidden button keeps no earlier destination.
                mBtnNavigate.setOnClickListener(null);
            }
        }

        long tourId()
        {
            return mCurrentTourID;
        }

        boolean isATour()
        {
            return mTourOpened;
        }


        AppearanceMode viewMode()
        {
            return mCurrentTourID == 0
                      ? AppearanceMode.TOUR_OVERVIEW
                      : AppearanceMode.ONE_TOUR;
        }

        boolean isLandscape()
        {
            return mLandscape;
        }

        /**
         * In portrait the map and the overview bar are the first list items; in landscape the list
         * starts empty because the map sits beside it.
         */
        List<ElementTour> getInitialDataOverview()
        {
            final List<ElementTour> result = new ArrayList<>();
            if (!mLandscape) {
                result.add(new ElementTour.ElementDecoration(TourItemType.ANY_TOUR_MAP));
                result.add(new ElementTour.ElementDecoration(TourItemType.TOUR_OVERVIEW_BAR));
            }

            return result;
        }

        List<ElementTourPart> getInitialDataOneTour(boolean renew)
        {
            final List<ElementTourPart> result = new ArrayList<>();
            // In portrait the one-tour list starts with a TOP element; the BAR element is always
            // present.
            if (!mLandscape) {
                result.add(new ElementTourPart.EntryControlling(ItemType.ElementType.TOP, renew));
            }
            result.add(new ElementTourPart.EntryControlling(ItemType.ElementType.BAR, renew));

            return result;
        }

        /**
         * Sets the first layout: the navigation button stays hidden until checkIncomingTour;
         * landscape splits map and list, and in one-tour mode it also removes the top margin and
         * hides the menu bar.
         */
        void adjustOnCreate(TourUI mya)
        {
            mBtnNavigate.setVisibility(View.GONE);
            if (mLandscape) {
                internalAdjustLandscapeParts(mya, false);

                if (mCurrentTourID != 0) {
                    internalAdjustOneTourParts(mya);
                }
            } else {
                internalAdjustPortraitParts(mya, false);
            }
        }

        /***
         * jump point for settings button
         * @param mya the ui surface
         */
        void performSetting(TourUI mya)
        {
            // The menu assumes the MapCollapseState ordinals 0, 1 and 2 mean no, slim and full
            // map; the same numbers are passed to MapCollapseState.from below.
            final Context  ctx        = mya.requireContext();
            final int      cState     = UIConfig.MapCollapseState.get(ctx).ordinal();
            final PopupMenu popup     = new PopupMenu(ctx, mya.mBtnSetting);
            popup.inflate(R.menu.menu_tour_ui_map_size);
            final Menu     menu       = popup.getMenu();
            menu.findItem(R.id.map_size_no).setChecked(cState == 0);
            menu.findItem(R.id.map_size_slim).setChecked(cState == 1);
            menu.findItem(R.id.map_size_full).setChecked(cState == 2);

            // Offline and map source items are only visible when the map layer supports them.
            menu.findItem(R.id.action_offline).setVisible(mya.mMapLayer.offlineAvailable());
            menu.findItem(R.id.action_select_src).setVisible(mya.mMapLayer.mapSourcesAvailable());

            // Only the three size items set mode; the offline and source items hand over to the
            // map layer and need no layout change.
            popup.setOnMenuItemClickListener(m -> {
                int mode = -1;
                if (m.getItemId() == R.id.map_size_no) {
                    mode = 0;
                } else if (m.getItemId() == R.id.map_size_slim) {
                    mode = 1;
                } else if (m.getItemId() == R.id.map_size_full) {
                    mode = 2;
                } else if (m.getItemId() == R.id.action_offline) {
                    mya.mMapLayer.makeOffline(mya, mapAdapter -> mapAdapter.mMapLayer);
                } else if (m.getItemId() == R.id.action_select_src) {
                    mya.mMapLayer.selectMapSource(mya, mapAdapter -> mapAdapter.mMapLayer);
                }
                // Overlays are laid out again, because the map area is about to change size.
                if (mode >= 0) {
                    if (mya.mMultiStateOverlay != null) {
                        mya.mMultiStateOverlay.resetLayout();
                    }
                    if (mya.mReadMoreOverlay != null) {
                        mya.mReadMoreOverlay.resetLayout();
                    }

                    final RecyclerView.Adapter adapter = mya.mCollection.getAdapter();
                    // Without an adapter there is nothing to re-lay out; the click still counts as
                    // handled.
                    if (adapter == null) {
                        return true;
                    }
                    // Puts a fresh incomplete future in place and completes the old one, so
                    // anything waiting on the previous layout is released.
                    mya.mLayoutReady.getAndSet(ChainableFuture.incompleteFuture()).complete(null);

                    // The new state must be saved before the adjust methods run, because they read
                    // the size from the preference again.
                    UIConfig.MapCollapseState.from(mode)
                                             .set(ctx);
                    final int collapse = mode;
                    // Landscape changes the side-by-side weights and attaches its data again;
                    // portrait resizes the map and refreshes list item 0, which holds the map.
                    if (mLandscape) {
                        internalAdjustLandscapeParts(mya, true);

                        if (viewMode() == TourUIHelper.AppearanceMode.TOUR_OVERVIEW) {
                            mya.attachCrossTours(false, true);
                        } else {
                            mya.attachCrossOneTour(tourId(), false);
                        }

                    } else {
                        internalAdjustPortraitParts(mya, true);

                        // in portrait mode the map is the first item of the collection
                        adapter.notifyItemChanged(0);
                    }
                    // Clears the cached route and overview data so the map is drawn again from
                    // scratch.
                    mya.mLastDestinationRouteOnMap.clear();
                    mya.mLastOverviewOnMap.clear();
                    mya.cleanMap();

                    // The map is updated after a 500 ms pause on a background thread, then back on
                    // the UI thread.
                    ChainableFuture.runAsync(() -> {
                                // wait half a second before the map is updated
                                Thread.sleep(500L);
                            })
                            .thenAcceptUI(m2 -> {
                                // With a visible map inside a tour, location tracking is turned
                                // back on or off after a health check; otherwise location handling
                                // is hidden and the own marker removed.
                                if (collapse != 0 && mCurrentTourID != 0) {
                                    mya.mOwnLocation.isHealthy(h -> {
                                        if (mya.mCalculateMyLocation) {
                                            mya.onActivateMyLocationCalculation();
                                        } else {
                                            mya.onDisappearMyLocationCalculation();
                                        }
                                    });
                                } else {
                                    mya.showCurrentLocationManagement(false);
                                    // (re)set mMyMarkerLocation
                                    if (mya.mMyMarkerLocation != null) {
                                        mya.mMyMarkerLocation.remove();
                                        mya.mMyMarkerLocation = null;
                                    }

                                }
                                // Either way the view resets to its base zoom and the route is
                                // rebuilt.
                                mya.zoomToGermany();
                                mya.buildAndShowRoute(true);
                            });
                }
                return true;
            });
            popup.show();
        }


        /**
         * Only works when the map sits in a FrameLayout; any other parent leaves the layout
         * unchanged.
         */
        private static void internalAdjustPortraitParts(TourUI mya, boolean animation)
        {
            final ViewGroup.LayoutParams lpMap = mya.mAreaMap.getLayoutParams();
            if (lpMap instanceof FrameLayout.LayoutParams) {
                final FrameLayout.LayoutParams lp     = (FrameLayout.LayoutParams) lpMap;
                final int                      sHeight = mya.mAppearanceControl.mScreenHeight;
                final Context                  ctx    = mya.requireContext();

                switch (UIConfig.MapCollapseState.get(ctx)) {
                    case NO:
                        // Heights: NO is a 66 dp strip, SLIM 38% and FULL 62% of the screen
                        // height. Example: 2000 px gives 760 or 1240 px.
                        lp.height = GraphicHelper.dpToPx(ctx, 66);
                        break;
                    case SLIM:
                        lp.height = sHeight * 38 / 100;
                        break;
                    case FULL:
                        lp.height = sHeight * 62 / 100;
                }
                // The transition has to begin before requestLayout so ChangeBounds can record the
                // old bounds; the Play Store flavor changes size without animation.
                if (animation) {
                    if (!BuildConfig.FLAVOR.equals(YellowFleetApp.FLAVOR_PLAYSTORE)) {
                        // has to be first, before any change starts
                        ChangeBounds changeBounds = new ChangeBounds();
                        TransitionManager.beginDelayedTransition(mya.mAreaMap, changeBounds);
                    }
                    mya.mAreaMap.requestLayout();
                }
            }
        }

        /**
         * Landscape split between map and list; it needs LinearLayout params on both views,
         * otherwise nothing changes.
         */
        private static void internalAdjustLandscapeParts(TourUI mya, boolean animation)
        {
            // The main bar, when present, is re-adjusted first.
            if (mya.mMainBarManager != null) {
                mya.mMainBarManager.adjustAtLayout(mya.requireContext());
            }

            final ViewGroup.LayoutParams lpMap      = mya.mAreaMap.getLayoutParams();
            if (lpMap instanceof LinearLayout.LayoutParams) {
                final LinearLayout.LayoutParams mLpMap  = (LinearLayout.LayoutParams) lpMap;
                final ViewGroup.LayoutParams    lpColl  = mya.mAreaCollection.getLayoutParams();
                if (lpColl instanceof LinearLayout.LayoutParams) {
                    final LinearLayout.LayoutParams mLpColl = (LinearLayout.LayoutParams) lpColl;
                    final Context                   ctx     = mya.requireContext();

                    switch (UIConfig.MapCollapseState.get(ctx)) {
                        case NO:
                            // NO gives the map a fixed 66 dp width with no weight, and the list
                            // takes all remaining space.
                            mLpMap.weight = 0;
                            mLpMap.width  = GraphicHelper.dpToPx(ctx, 66);

                            mLpColl.weight = 1;
                            break;
                        case SLIM:
                            // SLIM and FULL set the map width to 0 so the weights alone split the
                            // row, 38:62 or 62:38.
                            mLpMap.width  = 0;
                            mLpMap.weight = 38;

                            mLpColl.weight = 62;
                            break;
                        case FULL:
                            mLpMap.width  = 0;
                            mLpMap.weight = 62;

                            mLpColl.weight = 38;
                    }

                    if (animation) {

                        if (!BuildConfig.FLAVOR.equals(YellowFleetApp.FLAVOR_PLAYSTORE)) {
                            // has to be first, before any change starts
                            final ChangeBounds changeBounds = new ChangeBounds();
                            TransitionManager.beginDelayedTransition(mya.mAreaChange, changeBounds);
                        }

                        mya.mAreaChange.requestLayout();
                    }
                }
            }
        }

        private void internalAdjustOneTourParts(TourUI mya)
        {
            final ViewGroup.LayoutParams collParams = mya.mCollection.getLayoutParams();

            if (collParams instanceof FrameLayout.LayoutParams) {
                final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) collParams;
                // In one-tour landscape mode the list starts at the top and the menu bar is
                // hidden.
                lp.topMargin = 0;
            }

            mya.mMenuBar.setVisibility(View.GONE);
        }

    }
}
