/*
 * Shows a flat list of tour elements from several levels (tour, order, destination, shipment) as
 * cards in a RecyclerView, and wires each card's buttons to callbacks supplied by the owner.
 * swap() snapshots the current list, runs a DiffUtil pass on a background future, and applies the
 * result on the UI thread only if no newer swap has started and the view is still attached.
 * LegacyHolder rebinds every view on each bind, because holders are recycled. Click handlers
 * capture only an element's level and ID and look the element up again through mSearcher at click
 * time, so they act on the data currently in mTours rather than on the data seen at bind time.
 */
package de.belmeza.yellowfleetapp.tours.ui.legacy;

import static android.content.res.Configuration.ORIENTATION_LANDSCAPE;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static de.belmeza.lib.common.yfui.ImageManipulation.sureGetDrawable;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.cross.libtours.Tours;
import de.belmeza.cross.libtours.interfaces.IGui;
import de.belmeza.cross.libtours.interfaces.IGui.ElementLevel;
import de.belmeza.cross.libtours.interfaces.IStorage;
import de.belmeza.cross.libtours.tourModels.NodeAction;
import de.belmeza.cross.libtours.tourModels.ShipmentModel;
import de.belmeza.cross.libtours.tourModels.TourState;
import de.belmeza.cross.libtours.yfGuiModel.YFDestination;
import de.belmeza.cross.libtours.yfGuiModel.YFOrder;
import de.belmeza.lib.common.virtual.fun.BiConsumer;
import de.belmeza.lib.common.virtual.fun.BiSupplier;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.lib.common.yfui.ImageManipulation;
import de.belmeza.lib.common.yfui.TextManipulation;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.device.Device;
import de.belmeza.yellowfleetapp.core.messages.MessageWorker;
import de.belmeza.yellowfleetapp.core.navigator.Navigator;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.Language;
import de.belmeza.yellowfleetapp.core.utils.LinkConverter;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.tours.model.Level;
import de.belmeza.yellowfleetapp.tours.ui.HistoryMainUI;
import de.belmeza.yellowfleetapp.tours.ui.UIConfig;
import de.belmeza.yellowfleetapp.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * mTours is the only list the adapter reports to RecyclerView. It is rewritten only inside the
 * UI-thread completion of swap(), so item counts and notifications always refer to the same
 * snapshot.
 */
class LegacyLevelAdapter extends RecyclerView.Adapter<LegacyLevelAdapter.LegacyHolder> {

    /* Private Static Constants */
    private static final String TAG = "CrossTour-LegacyAdapter";


    /* Private Static Classes */
    private static class ThemeReferences {
        /**
         * Drawable resource IDs and colors are resolved once from the current theme and shared by
         * every holder. Each field falls back to a bundled resource when the theme does not define
         * the attribute.
         */
        private final int mBackgroundToursTour;
        private final int mBackgroundToursDestination;
        private final int mBackgroundToursShipment;
        private final int mBackgroundToursOrder;
        private final int mBackgroundToursDisabled;
        private final int mBadgeShape;
        private final int mBadgeLine;
        private final int mColorHighlight;
        private final int mIconTint;
        private final int mBackgroundError;

        /**
         * Reads all ten attributes from one styled-attribute array. The index passed to each
         * getter is the attribute's position in the array, so reordering the array without
         * changing the indexes would assign the wrong drawables. The try block closes the array
         * once all values are read.
         */
        private ThemeReferences(Context context) {
            // On API 26 and newer the platform iconTint attribute is read; older devices read an
            // app attribute instead. The value still sits at index 8 in both cases.
            final var iconTint = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? android.R.attr.iconTint : R.attr.yfMaxLightTextColor;
            try (final var ta = context.obtainStyledAttributes(new int[] { R.attr.yfTourBkToursTour
                                                                         , R.attr.yfTourBkToursDestination
                                                                         , R.attr.yfTourBkToursShipment
                                                                         , R.attr.yfTourBkToursOrder
                                                                         , R.attr.yfTourBkToursDisabled
                                                                         , R.attr.yfTourBadgeShape
                                                                         , R.attr.yfTourBadgeLine
                                                                         , R.attr.yfSolidColor
                                                                         , iconTint
                                                                         , R.attr.yfTourBkToursError
                                                                         })) {
                // getResourceId returns the second argument when the theme leaves the attribute
                // unset, so each field always holds a usable drawable ID.
                mBackgroundToursTour = ta.getResourceId(0, R.drawable.tours_tour);
                mBackgroundToursDestination = ta.getResourceId(1, R.drawable.tours_destination);
                mBackgroundToursShipment = ta.getResourceId(2, R.drawable.tours_shipment);
                mBackgroundToursOrder = ta.getResourceId(3, R.drawable.tours_order);
                mBackgroundToursDisabled = ta.getResourceId(4, R.drawable.tours_disabled);
                mBadgeShape = ta.getResourceId(5, R.drawable.workflow_badge_shape);
                mBadgeLine = ta.getResourceId(6, R.drawable.workflow_badge_state_line_items);
                // Colors use the same fallback rule as the drawables: yellow for the highlight and
                // white for the icon tint.
                mColorHighlight = ta.getColor(7, android.graphics.Color.YELLOW);
                mIconTint = ta.getColor(8, android.graphics.Color.WHITE); // Default to white
                mBackgroundError = ta.getResourceId(9, R.drawable.tours_error);
            }
        }

        /**
         * These accessors return fixed values; the holder reads them on each bind to choose
         * backgrounds, badges, the link color and the icon tint.
         */
        private int toursError() {
            return mBackgroundError;
        }

        private int toursTour() {
            return mBackgroundToursTour;
        }

        private int toursDestination() {
            return mBackgroundToursDestination;
        }

        private int toursShipment() {
            return mBackgroundToursShipment;
        }

        private int toursOrder() {
            return mBackgroundToursOrder;
        }

        private int toursDisabled() {
            return mBackgroundToursDisabled;
        }

        private int badgeShape() {
            return mBadgeShape;
        }

        private int badgeLine() {
            return mBadgeLine;
        }

        private int colorHighlight() {
            return mColorHighlight;
        }

        private int iconTint() {
            return mIconTint;
        }
    }

    /**
     * Pairs an element with its current index in mTours, so a click handler can change the element
     * and then ask for exactly that row to be rebound.
     */
    private record SearchResult(LegacyLevelData data, int position) { }


    /* Private Members */
    private final LayoutInflater                 mInflater;
    /**
     * Read by onBindViewHolder, getItemCount and mSearcher on the UI thread. It is cleared and
     * refilled only when a swap result is applied.
     */
    private final List<LegacyLevelData>          mTours = new ArrayList<>();
    private int mSwapGeneration = 0;    // Incremented by every swap; only the latest result is applied
    /**
     * Only a non-zero enforcePosition overwrites this field, so a later swap that passes 0 does
     * not clear a target set by an earlier, dropped swap.
     */
    private long mPendingPosition = 0;  // Scroll target of a swap whose result was dropped, used by the applied one
    /**
     * Built once and handed to every holder, so the same Drawable instances are reused across
     * rows. An action without an entry yields null on lookup.
     */
    private final Map<ShipmentModel.Actions, Drawable> mShipmentActions;
    private final ThemeReferences                mRef;
    private final Consumer<LegacyLevelData>      mOnClick;
    private final Runnable                       mOnBackClick;
    private final BiConsumer<LegacyLevelData,TourState>  mOnStateClick;
    /**
     * Scans mTours from the start and returns the first element whose level and ID both match.
     * Matching on level as well keeps a tour and a destination that share an ID apart: for [tour
     * 5, destination 5], a search for (destination, 5) returns position 1. If the element is gone,
     * for example after a swap removed it, a NotFoundException is thrown. Every caller wraps the
     * lookup in a try block and logs the failure.
     */
    private final BiSupplier<ElementLevel,Long,SearchResult> mSearcher = (final var level, final var itemID) -> {
        for (var no = 0; no < mTours.size(); no++) {
            final var item = mTours.get(no);
            if ((item.level() == level) && (item.getID() == itemID)) return new SearchResult(item, no);                                 // NOSONAR
        }
        throw new Resources.NotFoundException("Tour element for ID " + itemID + " on level " + level + " not found");
    };


    /* Package-Private Methods */
    LegacyLevelAdapter(final Context context, final Consumer<LegacyLevelData> onClick, final Runnable onBackClick, final BiConsumer<LegacyLevelData,TourState> onStateClick) {
        // The theme is resolved from the constructor's context, so rows show the theme active when
        // the adapter was created.
        mInflater = LayoutInflater.from(context);
        mRef = new ThemeReferences(context);
        mOnClick = onClick;
        mOnBackClick = onBackClick;
        mOnStateClick = onStateClick;
        // Only PUT_DOWN, PICK_UP and SERVICE get icons. Map.of produces an immutable map.
        mShipmentActions = Map.of(ShipmentModel.Actions.PUT_DOWN, sureGetDrawable(context, R.drawable.ic_unloaded),
                                  ShipmentModel.Actions.PICK_UP, sureGetDrawable(context, R.drawable.ic_loaded),
                                  ShipmentModel.Actions.SERVICE, sureGetDrawable(context, R.drawable.ic_service));
    }

    @Override
    public LegacyHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Every row uses the same card layout; the holder then shows or hides its parts according
        // to the element it is bound to.
        return new LegacyHolder(mInflater.inflate(R.layout.workflow_item, parent, false), mShipmentActions, mRef);
    }

    @Override
    public void onBindViewHolder(final LegacyHolder holder, final int position) {
        // The onChanged callback passed to the holder posts notifyItemChanged to the UI thread, so
        // toggling read-more or the state area rebinds only that row.
        holder.bind(mTours.get(position), mRef, mInflater, mOnClick, (no) -> ChainableFuture.runAsyncUI(() -> notifyItemChanged(no)), mOnBackClick, mOnStateClick, mSearcher);
    }

    @Override
    public int getItemCount() {
        return mTours.size();
    }

    /**
     * Returns true when DiffUtil should be used: either list is empty, or both lists have the same
     * size and each index has the same level, portal ID and base ID. Example: old [tour A, dest B]
     * and new [tour A, dest C] fail at index 1 and return false, and swap() then falls back to a
     * full remove and reinsert. An empty old list with three new items returns true, and the diff
     * yields three insertions.
     */
    private static boolean directUpdate(final List<LegacyLevelData> oldList, final List<LegacyLevelData> newList) {
        if (oldList.isEmpty() || newList.isEmpty()) return true;

        if (oldList.size() != newList.size()) return false;

        for(var i = 0; i < oldList.size(); i++) {
            final var oldData = oldList.get(i);
            final var newData = newList.get(i);
            final var oldBase = oldData.origin();
            final var newBase = newData.origin();
            if (oldData.level() != newData.level() || oldBase.getPortalId() != newBase.getPortalId() || oldBase.getBaseId() != newBase.getBaseId())
                return false;
        }
        return true;
    }

    /**
     * Snapshots the data, records the scroll target, computes changes off the UI thread and
     * applies them on the UI thread. enforcePosition is an item ID, and 0 means no scroll.
     */
    void swap(final List<LegacyLevelData> newList, final RecyclerView recyclerView, final long enforcePosition) {
        // The diff runs later on another thread while mTours can change, so it compares against
        // this immutable copy taken at call time.
        final var oldList = List.copyOf(mTours);
        // Each call captures its own generation number; the completion compares it with the field
        // to see whether a newer swap has started in the meantime.
        final int generation = ++mSwapGeneration;
        if (enforcePosition != 0)
            mPendingPosition = enforcePosition;
        // A null result tells the completion handler to use performEasySwap instead of dispatching
        // a diff.
        ChainableFuture.produceAsync(() -> directUpdate(oldList, newList) ? DiffUtil.calculateDiff(new DiffUtil.Callback() {
                            @Override
                            public int getOldListSize() {return oldList.size(); }

                            @Override
                            public int getNewListSize() {return newList.size(); }

                            @Override
                            public boolean areItemsTheSame(final int oldItemPosition, final int newItemPosition) {
                                // Items count as the same if their level matches. directUpdate has
                                // already required matching identities index by index, or one of
                                // the lists to be empty.
                                return oldList.get(oldItemPosition).level() == newList.get(newItemPosition).level();
                            }

                            @Override
                            public boolean areContentsTheSame(final int oldItemPosition, final int newItemPosition) {
                                // LegacyLevelData.equals decides whether a matched row must be
                                // rebound.
                                return oldList.get(oldItemPosition).equals(newList.get(newItemPosition));
                            }
                        }, true): null) // NOSONAR
                .whenCompleteUI((changes, ex) -> {
                    // When the RecyclerView is detached, the result is dropped and mTours keeps
                    // the old data. No notification is sent either, so the data and the
                    // notifications stay consistent. A result is also dropped when a newer swap has
                    // started since, because only the latest swap's diff matches mTours.
                    if (generation != mSwapGeneration || !recyclerView.isAttachedToWindow()) return;
                    // The target is read and reset together, so it is used by at most one applied
                    // swap.
                    final long target = mPendingPosition;
                    mPendingPosition = 0;

                    final var oldSize = oldList.size();
                    // Cleared before the outcome is checked. When the future fails, the list stays
                    // empty and only removals are reported.
                    mTours.clear();
                    if (ex == null) {
                        if (!newList.isEmpty()) mTours.addAll(newList);
                        // Either branch reports changes after mTours already holds newList, which
                        // is the order RecyclerView expects: data first, then notification.
                        if (changes == null) performEasySwap(oldList.size(), newList.size());
                        else changes.dispatchUpdatesTo(this);
                        // The target is an item ID, not a position. 0 means no scroll. Only
                        // the first matching item is used.
                        if (target != 0) {
                            // Orientation is read from the RecyclerView's current configuration
                            // when the result is applied, not when swap() was called.
                            final var land = recyclerView.getContext().getResources().getConfiguration().orientation == ORIENTATION_LANDSCAPE;
                            for (var no = 0; no < newList.size(); no++) {
                                if (newList.get(no).getID() == target) {
                                    // In portrait, a match that is neither first nor last scrolls
                                    // to the following row instead. Example: with five items and
                                    // the match at index 2, portrait scrolls to 3 while landscape
                                    // scrolls to 2. Matches at index 0 or 4 stay as they are in
                                    // both orientations.
                                    final var fpos = !land && no != (newList.size() - 1) && no != 0 ? no + 1 : no;
                                    // The scroll is posted with a 300 ms delay, so it runs after
                                    // this completion handler has returned.
                                    recyclerView.postDelayed(() -> recyclerView.scrollToPosition(fpos), 300);
                                    // Stops at the first item with the target ID.
                                    return;
                                }
                            }
                        }
                    } else if (oldSize > 0) notifyItemRangeRemoved(0, oldSize);
                });
    }

    /**
     * Full replacement: all old rows are removed, then all new rows are inserted. Zero counts are
     * skipped, so an empty side sends no notification.
     */
    private void performEasySwap(final int oldSize, final int newSize) {
        if (oldSize > 0) notifyItemRangeRemoved(0, oldSize);
        if (newSize > 0) notifyItemRangeInserted(0, newSize);
    }

    /**
     * Caches the card's views once. Every bind sets both the shown and the hidden state of each
     * part and replaces or clears each listener, so nothing carries over from the element the
     * holder showed before.
     */
    static class LegacyHolder extends RecyclerView.ViewHolder {
        /* Private Members */
        private final View mBackground;
        private final TextView mTitle;
        private final TextView mDeletedDescription;
        private final TextView mNumber;
        private final TextView mStatus;
        private final View mStatusGroup;
        private final View mTimeGroup;
        private final TextView mTime;
        private final TextView mDescSmall;
        private final TextView mDescFull;
        private final View mReadMore;
        private final TextView mFieldAddress;
        private final TextView mFieldContact;
        private final TextView mGoalsInBetween;
        private final ImageView mShipmentType;
        private final LinearLayout mShipmentPreview;

        private final ViewGroup mBtnShowStates;     // Basic first button to show states area
        private final View mAreaControlling;        // Container for above button
        private final View mAreaStatus;             // Container for states buttons
        private final ViewGroup mBtnNext;           // First button in basics
        private final ViewGroup mBtnNavigation;     // 2nd button in basics
        private final ViewGroup mBtnInventory;      // 3rd button in basics
        private final ViewGroup mBtnAttachments;    // Attachments button
        private final ViewGroup mBtnHistory;        // History button
        private final ViewGroup mBtnClose;          // Closing button
        private final View mBtnStatusAreaClose;     // Closing button of the states area
        private final LinearLayout mStatesContainer;// Container for states buttons

        /**
         * Text labels under the seven control buttons; bind shows all of them or none, depending
         * on the description setting.
         */
        private final View[] mLabels = new View[7];

        /**
         * The adapter's shared action-to-icon map, used for the shipment type icon and for the
         * preview rows.
         */
        private final Map<ShipmentModel.Actions, Drawable> mShipmentActions;

        /**
         * Fixed to German regardless of the device locale, and passed with the navigation message
         * in the navigation button handler.
         */
        private final String mSysNavigationText;    // System navigation app title (so it nevers changes)


        /* Private Static Methods */
        private static void configureDestText(final TextView textView, final int highlightColor) {
            // The same device condition guards LinkConverter.setLinks in setDescription. If the
            // condition changes in one place but not the others, views could be set up for links
            // while their text gets none, or the reverse.
            if ((!Device.get().isGarmin6() && Device.get().Sdk() >= 5.8) || !Device.get().isGarmin() ) {
                // Enable links in TextViews
                textView.setLinkTextColor(highlightColor);
                textView.setTextIsSelectable(true);
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                textView.setFocusable(false);
            }
        }


        /* Private Methods */
        private LegacyHolder(final View view, final Map<ShipmentModel.Actions, Drawable> actions, final ThemeReferences ref) {
            super(view);
            // Resolved once per holder from the holder's view context.
            mSysNavigationText = Language.getLocaleStringResource(Locale.GERMAN, R.string.start_navigation_app, view.getContext());

            mShipmentActions = actions;

            // Region links all the widgets
            mBackground = view.findViewById(R.id.parent_ll_container);
            mTitle = view.findViewById(R.id.all_tv_title);
            mBtnShowStates = view.findViewById(R.id.buttons_ll_set);
            mAreaControlling = view.findViewById(R.id.buttons_ll_container);
            mAreaStatus = view.findViewById(R.id.states_ll_container);
            mBtnNext = view.findViewById(R.id.buttons_ll_next);
            mBtnNavigation = view.findViewById(R.id.buttons_ll_navigation);
            mBtnInventory = view.findViewById(R.id.buttons_ll_objects);
            mBtnAttachments = view.findViewById(R.id.buttons_ll_attachments);
            mBtnHistory = view.findViewById(R.id.buttons_ll_history);
            mBtnClose = view.findViewById(R.id.buttons_ll_close);
            mBtnStatusAreaClose = view.findViewById(R.id.states_ib_close);
            mStatesContainer = view.findViewById(R.id.states_ll_items);

            mLabels[0] = view.findViewById(R.id.buttons_tv_next);
            mLabels[1] = view.findViewById(R.id.buttons_tv_navigation);
            mLabels[2] = view.findViewById(R.id.buttons_tv_objects);
            mLabels[3] = view.findViewById(R.id.buttons_tv_set);
            mLabels[4] = view.findViewById(R.id.buttons_tv_attachnments);
            mLabels[5] = view.findViewById(R.id.buttons_tv_history);
            mLabels[6] = view.findViewById(R.id.buttons_tv_close);

            mNumber = view.findViewById(R.id.state_line_tv_number);
            mStatus = view.findViewById(R.id.state_line_tv_state);
            mStatusGroup = view.findViewById(R.id.state_line_tv_state_badge);
            mTimeGroup = view.findViewById(R.id.state_line_tv_date_fit_badge);
            mTime = view.findViewById(R.id.state_line_tv_date_fit);
            mShipmentType = view.findViewById(R.id.shipment_iv_car);
            mShipmentPreview = view.findViewById(R.id.destination_tl_shipments);
            // End region
            mDeletedDescription = view.findViewById(R.id.deleted_tv_description);

            // Main description paper with link and selection feature
            mDescSmall = view.findViewById(R.id.all_tv_description);
            // Link handling goes to both description views and the contact field; the address
            // field is left as plain text.
            configureDestText(mDescSmall, ref.colorHighlight());

            mDescFull = view.findViewById(R.id.all_tv_description_large);
            configureDestText(mDescFull, ref.colorHighlight());
            mReadMore = view.findViewById(R.id.ellipsized_mark);

            mFieldAddress = view.findViewById(R.id.text_address);
            mFieldContact = view.findViewById(R.id.text_contact);
            configureDestText(mFieldContact, ref.colorHighlight());

            mGoalsInBetween = view.findViewById(R.id.tour_goals_inbetween);
        }

        /**
         * Each setter handles one part of the card; the title, click target, labels, badges and
         * time are set afterwards.
         */
        private void bind(final LegacyLevelData data, final ThemeReferences ref, final LayoutInflater inflater,
                          final Consumer<LegacyLevelData> onClick, final Consumer<Integer> onChanged,
                          final Runnable onBackClick, final BiConsumer<LegacyLevelData,TourState> onStateClick,
                          final BiSupplier<ElementLevel,Long,SearchResult> searcher) {
            setBackground(data, ref);
            setStatusArea(data, inflater, onChanged, onClick, onBackClick, onStateClick, searcher);
            setShipmentType(data);
            setShipmentPreview(data, inflater, ref);
            setDescription(data, onChanged, searcher, onClick);
            setDetailInfo(data);

            mDeletedDescription.setVisibility(GONE);                    // Never show
            mTitle.setText(data.goals());
            final ElementLevel level = data.level();
            final long itemID = data.getID();
            // Only the level and ID are captured; the click looks up the element currently stored
            // under them, and a missing element is logged instead of opened.
            itemView.setOnClickListener((btn) -> {
                try {
                    onClick.consume(searcher.supply(level, itemID).data());
                } catch (Throwable ex) {
                    Logger.get().e(TAG, "OnClick Item failed", ChainableFuture.extractOriginException(ex));
                }
            });

            // The setting is read again on every bind, so a change shows up as rows are rebound.
            final boolean showDescription = ConfigurationManager.Order.getShowDescription();
            for (final View label : mLabels) label.setVisibility(showDescription ? VISIBLE : GONE);

            mNumber.setText(data.numbering());
            mStatus.setText(data.stateText());
            // Active elements use fixed active drawables; all other stages use the themed badge
            // drawables.
            if (data.workingState().staging() == UIConfig.SimpleState.Staging.ACTIVE) {
                mStatus.setBackgroundResource(R.drawable.workflow_badge_state_line_item_active);
                mStatusGroup.setBackgroundResource(R.drawable.workflow_badge_shape_active);
            } else {
                mStatus.setBackgroundResource(ref.badgeLine());
                mStatusGroup.setBackgroundResource(ref.badgeShape());
            }
            // The time badge is hidden when the delivery time is an empty string.
            mTimeGroup.setVisibility(data.deliveryTime().length() == 0 ? GONE : VISIBLE);
            mTime.setText(data.deliveryTime());

            // Runs on every bind for which canMakeRead() holds, so simply displaying an element
            // can mark it as read.
            if (data.canMakeRead()) {
                // Auto mark as read
                data.makeRead(Tours.Companion::shared);
            }
        }

        /**
         * Hides the address when it is blank, or when this is an overview card that is not a
         * shipment and either the order-address setting is off or the level is not none. Example:
         * an overview order card (level none) with the setting on shows the address; an overview
         * destination card hides it; an overview shipment card shows the compact form; any detail
         * card with a non-blank address shows the full form.
         */
        private void setDetailInfo(final LegacyLevelData data) {
            final var context = mFieldAddress.getContext();
            if (data.isOverview() && (!ConfigurationManager.Order.getShowOrderAddress() || data.level() != ElementLevel.none) && (data.level() != ElementLevel.shipment) || data.address().isBlank()) {
                mFieldAddress.setVisibility(GONE);
            } else {
                mFieldAddress.setVisibility(VISIBLE);
                // The full form prepends a bold "address" label: placeholder {0} is replaced by
                // the localized label and styled bold, followed by a line break and the address.
                if (data.level() == ElementLevel.shipment && data.isOverview()) mFieldAddress.setText(data.addressCompact());
                else mFieldAddress.setText(TextManipulation.formatText("{0}\n" + data.address(),
                                                      (n) -> n == 0 ? context.getString(R.string.address) : null,
                                                      (n,c) -> n == 0 ? new StyleSpan(Typeface.BOLD) : null));
            }

            // The contact field appears only on detail cards with a non-empty contact.
            if (!data.isOverview() && data.contact().length() > 0) {
                mFieldContact.setVisibility(VISIBLE);
                mFieldContact.setText(data.contact());
            } else mFieldContact.setVisibility(GONE);

            if (!data.goalsInBetween().isEmpty()) {
                mGoalsInBetween.setVisibility(VISIBLE);
                mGoalsInBetween.setText(data.goalsInBetween());
            } else mGoalsInBetween.setVisibility(GONE);

        }

        /**
         * Chooses between the short description with an optional read-more mark and the full
         * description. Despite its name, the toggleRead listener forwards to onClick with the
         * element currently stored under this level and ID.
         */
        private void setDescription(final LegacyLevelData data, final Consumer<Integer> onChanged,
                                    final BiSupplier<ElementLevel,Long,SearchResult> searcher,
                                    final Consumer<LegacyLevelData> onClick) {
            final ElementLevel level = data.level();
            final long itemID = data.getID();
            final View.OnClickListener toggleRead = (btn) -> {
                                                        try {
                                                            onClick.consume(searcher.supply(level, itemID).data());
                                                        } catch (Throwable ex) {
                                                            Logger.get().e(TAG, "OnClick Item failed", ChainableFuture.extractOriginException(ex));
                                                        }
                                                    };

            // The short form is used only on overview cards that are not expanded; an expanded
            // card and every detail card show the full text.
            if (!data.inReadMore() && data.isOverview()) {
                mReadMore.setVisibility(data.useReadMore() ? VISIBLE : GONE);

                mDescSmall.setVisibility(VISIBLE);
                mDescSmall.setText(data.description());
                if ((!Device.get().isGarmin6() && Device.get().Sdk() >= 5.8) || !Device.get().isGarmin()) LinkConverter.setLinks(mDescSmall);
                mDescSmall.setOnClickListener(toggleRead);

                mDescFull.setVisibility(GONE);
                mDescFull.setOnClickListener(null);

                if (data.useReadMore()) {
                    // Flips the stored element's read-more flag and rebinds its row. The next bind
                    // then sees inReadMore() true and takes the full-text branch.
                    mReadMore.setOnClickListener((rm) -> {
                        try {
                            final var result = searcher.supply(level, itemID);
                            result.data().toggleReadMore();
                            onChanged.consume(result.position());
                        } catch (Throwable ex) {
                            Logger.get().e(TAG, "On Read More failed", ChainableFuture.extractOriginException(ex));
                        }
                    });
                } else mReadMore.setOnClickListener(null);
            } else {
                mReadMore.setVisibility(GONE);

                mDescSmall.setVisibility(GONE);
                mDescSmall.setOnClickListener(null);

                mDescFull.setVisibility(VISIBLE);
                mDescFull.setText(data.description());
                if ((!Device.get().isGarmin6() && Device.get().Sdk() >= 5.8) || !Device.get().isGarmin()) LinkConverter.setLinks(mDescFull);
                mDescFull.setOnClickListener(toggleRead);
            }

        }

        /**
         * Shows one row per shipment under a destination card, but only when the element is at
         * destination level, its origin is a YFDestination and it has shipments. The container is
         * emptied on every bind so rows never pile up.
         */
        private void setShipmentPreview(final LegacyLevelData data, final LayoutInflater inflater, final ThemeReferences ref) {
            if (data.level() == ElementLevel.destination && data.origin() instanceof final YFDestination dd && !dd.getShipments().isEmpty()) {
                mShipmentPreview.setVisibility(View.VISIBLE);
                mShipmentPreview.removeAllViews();
                for (final var shipment : dd.getShipments().values()) {
                    final var row = inflater.inflate(R.layout.item_destination_shipment_table_row, mShipmentPreview, false);
                    final TextView number = row.findViewById(R.id.dest_ship_pre_number);
                    final TextView desc = row.findViewById(R.id.dest_ship_pre_desc);
                    final ImageView done = row.findViewById(R.id.dest_pre_iv_done);
                    final ImageView action = row.findViewById(R.id.dest_pre_iv_type);

                    number.setText(shipment.getNumber());

                    final String txt = shipment.getDesc();
                    // Replaces literal backslash-n sequences with spaces, then handles
                    // backslash-r. If no backslash-n was found, backslash-r also becomes a space;
                    // otherwise it is removed, so a CR-LF pair yields one space. Example: "a\r\nb"
                    // becomes "a b", and "a\rb" also becomes "a b".
                    final String repTxt = txt.replace("\\n", " ");
                    desc.setText(repTxt.replace("\\r", repTxt.equals(txt) ? " " : ""));

                    // Canceled shipments are struck through. Each row is freshly inflated, so no
                    // strike flag is left over from an earlier bind.
                    final var state = new UIConfig.SimpleState(shipment.getProgressData().getProgress());
                    if (state.raw() == IStorage.Progress.canceled) {
                        desc.setPaintFlags(desc.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        number.setPaintFlags(number.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                    // Completed shipments get the done icon and all others get the open icon, both
                    // tinted with the theme's icon tint.
                    if (state.staging() == UIConfig.SimpleState.Staging.COMPLETED) done.setImageDrawable(ImageManipulation.getColoredDrawableDirect(done.getContext(), R.drawable.ic_dest_state_done, ref.iconTint(), false));
                    else done.setImageDrawable(ImageManipulation.getColoredDrawableDirect(done.getContext(), R.drawable.ic_dest_state_open, ref.iconTint(), false));

                    // An action without a mapped drawable keeps the image from the row layout.
                    final var drawable = mShipmentActions.get(shipment.getAction());
                    if (drawable != null) action.setImageDrawable(drawable);

                    mShipmentPreview.addView(row);
                }
            } else {
                mShipmentPreview.setVisibility(View.GONE);
                mShipmentPreview.removeAllViews();
            }
        }

        /**
         * The type icon appears only on shipment-level cards that have an action.
         */
        private void setShipmentType(final LegacyLevelData data) {
            if (data.level() == ElementLevel.shipment && data.shipmentAction() != null) {
                mShipmentType.setVisibility(View.VISIBLE);
                final var drawable = mShipmentActions.get(data.shipmentAction());
                if (drawable != null) mShipmentType.setImageDrawable(drawable);
            } else mShipmentType.setVisibility(View.GONE);
        }

        /**
         * First decides which buttons apply in one of three cases (completed, shipment or order
         * detail, or active), setting visibilities and flags. It then sets a click listener for
         * each flagged button and clears the listener on every other button.
         */
        private void setStatusArea(final LegacyLevelData data, final LayoutInflater inflater, final Consumer<Integer> onChanged,
                                   final Consumer<LegacyLevelData> onClick, final Runnable onBackClick, final BiConsumer<LegacyLevelData,TourState> onStateClick,
                                   final BiSupplier<ElementLevel,Long,SearchResult> searcher) {
            var next = false;
            var navigate = false;
            var inventory = false;
            var states = false;
            var attachments = false;
            var history = false;
            var back = false;           // Close button of the states area
            var close = false;
            final var state = data.workingState();

            // State buttons are rebuilt from scratch on every bind.
            mStatesContainer.removeAllViews();
            // Completed elements can show only history, close and next; the state area and the
            // other buttons are hidden.
            if (state.staging() == UIConfig.SimpleState.Staging.COMPLETED) {
                mAreaStatus.setVisibility(View.GONE);
                mBtnInventory.setVisibility(View.GONE);
                mBtnNavigation.setVisibility(View.GONE);
                mBtnShowStates.setVisibility(View.GONE);
                mBtnAttachments.setVisibility(View.GONE);

                // A completed shipment shows history and close only on its overview card. At other
                // levels, history appears on overview cards or on any level other than none, and
                // close only at destination level. Example: a completed overview destination shows
                // history, close and next; a completed order detail card shows none of them and
                // hides the control area.
                if (data.level() == ElementLevel.shipment) history = close = data.isOverview();
                else if (data.isOverview() || (data.level() != ElementLevel.none)) {
                    history = true;
                    close = data.level() == ElementLevel.destination;
                }

                // Next is shown whenever history or close is shown.
                next = history || close;
                mAreaControlling.setVisibility((history || close) ? View.VISIBLE : View.GONE);
                mBtnHistory.setVisibility(history ? View.VISIBLE : View.GONE);
                mBtnClose.setVisibility(close ? View.VISIBLE : View.GONE);
                mBtnNext.setVisibility(next ? View.VISIBLE : View.GONE);
            } else if ((data.level() == ElementLevel.shipment || data.level() == ElementLevel.none) && !data.isOverview()) {
                mAreaStatus.setVisibility(View.GONE);
                mAreaControlling.setVisibility(View.GONE);
            } else {
                // With the state area open, only state buttons and the back button are active; the
                // control area is hidden.
                if (data.showStateArea()) {
                    mAreaStatus.setVisibility(View.VISIBLE);
                    mAreaControlling.setVisibility(View.GONE);
                    back = true;
                    // State buttons are created only when the element's GUI state is enabled.
                    if (!data.states().isEmpty() && data.origin().getGuiState() == IGui.ElementState.enabled) {
                        for (final TourState st : data.states()) {
                            // A state without actions gets no button. If it is the element's only
                            // state and has a title, the title is shown as a toast instead.
                            if (st.getActions() == null) {
                                if ((data.states().size() == 1) && !st.getTitle().isBlank()) AppUtils.successToast(st.getTitle(), true);   // Show Toast as feedback
                                continue;
                            }
                            final var stateBtn = createStateButton(data, st, inflater, mStatesContainer, onStateClick);
                            final var layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                             LinearLayout.LayoutParams.WRAP_CONTENT);
                            // 4 dp left and right and 2 dp top and bottom around each state
                            // button.
                            final var margin = GraphicHelper.dpToPx(mStatesContainer.getContext(), 4);
                            layout.setMargins(margin, margin/2, margin, margin/2);
                            stateBtn.setLayoutParams(layout);
                            mStatesContainer.addView(stateBtn);
                        }
                    }
                } else {
                    mAreaStatus.setVisibility(View.GONE);
                    mAreaControlling.setVisibility(View.VISIBLE);
                    // Next is shown only on overview cards; navigation appears for
                    // destination-level elements or YFOrder origins.
                    next = data.isOverview();
                    mBtnNext.setVisibility(next ? View.VISIBLE : View.GONE);

                    navigate = data.level() == ElementLevel.destination || data.origin() instanceof YFOrder;
                    mBtnNavigation.setVisibility(navigate ? View.VISIBLE : View.GONE);

                    inventory = !data.inventories().isEmpty();
                    mBtnInventory.setVisibility(inventory ? View.VISIBLE : View.GONE);

                    attachments = !data.attachments().isEmpty();
                    mBtnAttachments.setVisibility(attachments ? View.VISIBLE : View.GONE);

                    history = true;
                    mBtnHistory.setVisibility(View.VISIBLE);

                    // The show-states button is always visible here but is disabled and drawn at
                    // half opacity when there are no states or the element is not enabled.
                    states = !data.states().isEmpty() && data.origin().getGuiState() == IGui.ElementState.enabled;
                    mBtnShowStates.setVisibility(View.VISIBLE);
                    mBtnShowStates.getChildAt(0).setEnabled(states);
                    mBtnShowStates.getChildAt(0).setAlpha(states ? 1f : 0.5f);

                    mBtnClose.setVisibility(View.GONE);
                }
            }

            // Handlers capture these values, not data, so each click works on the element now
            // stored under the level and ID.
            final ElementLevel level = data.level();
            final long itemID = data.getID();
            // The tour ID is fixed at bind time and sent with the navigation message.
            final long tourId = data.origin().getPortalId();

            if (next) mBtnNext.getChildAt(0).setOnClickListener((n) -> {
                                                                                  try {
                                                                                      onClick.consume(searcher.supply(level, itemID).data());
                                                                                  } catch (Throwable ex) {
                                                                                      Logger.get().e(TAG, "Btn Next failed", ChainableFuture.extractOriginException(ex));
                                                                                  }
                                                                              });
            else mBtnNext.getChildAt(0).setOnClickListener(null);

            if (navigate) mBtnNavigation.getChildAt(0).setOnClickListener((n) -> {
                                                                                       try {
                                                                                           final var ctx = n.getContext();
                                                                                           // A click from a view whose context is not a
                                                                                           // BaseActivity does nothing.
                                                                                           if (!(ctx instanceof final BaseActivity base)) return;
                                                                                           final var element = searcher.supply(level, itemID).data().origin();
                                                                                           var latitude = 0.0;
                                                                                           var longitude = 0.0;
                                                                                           if (element instanceof final YFDestination dest) {
                                                                                               latitude = dest.getLat();
                                                                                               longitude = dest.getLon();
                                                                                           } else if (element instanceof final YFOrder order) {
                                                                                               latitude = order.getLat();
                                                                                               longitude = order.getLon();
                                                                                           }
                                                                                           // A zero latitude or longitude counts as missing,
                                                                                           // and no navigation starts.
                                                                                           if (latitude == 0.0 || longitude == 0.0) return;

                                                                                           try {
                                                                                               Navigator.get().navigation(base, latitude, longitude, "");
                                                                                               // The place value is 2 for level none and 1
                                                                                               // otherwise; it is sent together with the tour ID
                                                                                               // and the navigation title.
                                                                                               final var place = level == ElementLevel.none ? 2 : 1;
                                                                                               PNAProcessor.number(660).addValues(place, tourId, mSysNavigationText, 0).requireGps().handle();
                                                                                           } catch (Exception ignore) { }
                                                                                       } catch (Throwable ex) {
                                                                                           Logger.get().e(TAG, "Btn Navigation failed", ChainableFuture.extractOriginException(ex));
                                                                                       }
                                                                                   });
            else mBtnNavigation.getChildAt(0).setOnClickListener(null);

            if (inventory) {
                // The inventory list is copied at bind time, so the selector shows the items
                // present then until the row is rebound.
                final var list = List.copyOf(data.inventories());
                final var goalID = data.getID();
                // Tour, none and order all map to the tour level, both for the selector and for
                // the history type below.
                final Level.Where where = switch (data.level()) {
                    case shipment -> Level.Where.LEVEL_SHIPMENT;
                    case tour, none, order -> Level.Where.LEVEL_TOUR;
                    case destination -> Level.Where.LEVEL_DESTINATION;
                };
                mBtnInventory.getChildAt(0).setOnClickListener((view) -> {
                    final var ctx = view.getContext();
                    if (ctx instanceof final BaseActivity base && !list.isEmpty()) UIConfig.InventoryManager.openSelector(base, list, goalID, where);
                });
            } else mBtnInventory.getChildAt(0).setOnClickListener(null);

            // Opens the state area by flipping the stored element's flag and rebinding its row;
            // the back button at 716 flips it closed the same way.
            if (states) mBtnShowStates.getChildAt(0).setOnClickListener((n) -> {
                                                                                  try {
                                                                                      final var result = searcher.supply(level, itemID);
                                                                                      result.data().toggleStateArea();
                                                                                      onChanged.consume(result.position());
                                                                                  } catch (Throwable ex) {
                                                                                      Logger.get().e(TAG, "Btn Show States failed", ChainableFuture.extractOriginException(ex));
                                                                                  }
                                                                              });
            else mBtnShowStates.getChildAt(0).setOnClickListener(null);

            if (attachments) {
                final var list = List.copyOf(data.attachments());
                mBtnAttachments.getChildAt(0).setOnClickListener((view) -> {
                    final var ctx = view.getContext();
                    if (ctx instanceof final BaseActivity base) {
                        if (!list.isEmpty()) UIConfig.AttachmentManager.showAll(base, list);
                    }
                });
            } else mBtnAttachments.getChildAt(0).setOnClickListener(null);

            if (history) {
                // Both branches read getPortalId; the first reads it through the YFOrder type.
                final var ID = data.origin() instanceof YFOrder order ? order.getPortalId() : data.origin().getPortalId();
                int item;
                // The level is stored as its database code and sent as the history screen's view
                // type.
                switch (data.level()) {
                    case shipment -> item = Level.Where.LEVEL_SHIPMENT.toDB();
                    case tour, none, order -> item = Level.Where.LEVEL_TOUR.toDB();
                    case destination-> item = Level.Where.LEVEL_DESTINATION.toDB();
                    default -> throw new IncompatibleClassChangeError();
                }
                final var type = item;
                final var pin = ID;
                mBtnHistory.getChildAt(0).setOnClickListener((view) -> {
                    final var ctx = view.getContext();
                    // The Intent is built with MessageWorker's context and started from the
                    // clicked view's activity, carrying the view type and portal ID as extras.
                    if (ctx instanceof final BaseActivity base) base.startActivity(new Intent(MessageWorker.getContext(), HistoryMainUI.class).putExtra("tours_view_type", type).putExtra("portal_id", pin));
                });
            } else mBtnHistory.getChildAt(0).setOnClickListener(null);

            // Close calls the owner's back callback directly and looks nothing up.
            if (close) mBtnClose.getChildAt(0).setOnClickListener((n) -> onBackClick.run());
            else mBtnClose.getChildAt(0).setOnClickListener(null);

            // Closes the state area by flipping the same flag the show-states button sets.
            if (back) mBtnStatusAreaClose.setOnClickListener((view) -> {
                                                                          try {
                                                                              final var result = searcher.supply(level, itemID);
                                                                              result.data().toggleStateArea();
                                                                              onChanged.consume(result.position());
                                                                          } catch (Throwable ex) {
                                                                              Logger.get().e(TAG, "Btn Close States failed", ChainableFuture.extractOriginException(ex));
                                                                          }
                                                                      });
            else mBtnStatusAreaClose.setOnClickListener(null);
        }

        /**
         * An error background takes priority, then the disabled look for completed elements, then
         * the level-specific background.
         */
        private void setBackground(final LegacyLevelData data, final ThemeReferences ref) {
            if (data.hasError()) {
                mBackground.setBackgroundResource(ref.toursError());
            } else if (data.workingState().staging() == UIConfig.SimpleState.Staging.COMPLETED) {
                mBackground.setBackgroundResource(ref.toursDisabled());
            } else switch (data.level()) {
                        case shipment -> mBackground.setBackgroundResource(ref.toursShipment());
                        case tour -> mBackground.setBackgroundResource(ref.toursTour());
                        case none -> mBackground.setBackgroundResource(ref.toursOrder());
                        case destination -> mBackground.setBackgroundResource(ref.toursDestination());
                        default -> { /* Do nothing */ }
                    }
        }

        /**
         * Inflates one state button. Unlike the other handlers, its click passes the data object
         * captured at bind time to onStateClick, with no lookup. The icon is shown only if the
         * state's actions include open_form.
         */
        private View createStateButton(final LegacyLevelData data, final TourState state, final LayoutInflater inflater,
                                       final ViewGroup container, final BiConsumer<LegacyLevelData,TourState> onClick) {
            final var btn = inflater.inflate(R.layout.tours_state_button, container, false);
            final var icon = btn.findViewById(R.id.icon);
            final var text = (TextView)btn.findViewById(R.id.text);

            final var caption = state.getTitle();
            text.setText(caption);
            btn.setOnClickListener((v) -> {
                try {
                    onClick.consume(data, state);
                } catch (Throwable ignore) { }
            });
            var hasReceipt = false;
            if (state.getActions() != null) {
                for (final var action : state.getActions().keySet()) {
                    if (action == NodeAction.open_form) {
                        hasReceipt = true;
                        break;
                    }
                }
            }
            icon.setVisibility(hasReceipt ? View.VISIBLE : View.GONE);
            if (!hasReceipt) {
                // Without the icon, the left margin is set to the right margin and the vertical
                // margins to zero. Example: a right margin of 8 gives margins 8, 0, 8, 0.
                final var layout = ((ViewGroup.MarginLayoutParams)text.getLayoutParams());
                layout.setMargins(layout.rightMargin, 0, layout.rightMargin, 0);
                text.setLayoutParams(layout);
            }
            return btn;
        }
    }
}
