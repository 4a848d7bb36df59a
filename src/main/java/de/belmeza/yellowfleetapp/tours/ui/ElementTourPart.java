/*
 * Turns tour data objects (tours, orders, destinations, shipments and their notices) into
 * immutable list elements for a sticky-header view, each built once in its constructor from a
 * payload. EntryTour does the shared work of titles, state texts, progress, attachments and
 * delivery times, and the destination and shipment classes extend it with their own captions,
 * addresses and parent IDs. Each equals override chains to its parent's, adding the fields the
 * level shows, so the list can tell whether an element changed. Translations and the read marking
 * run later as futures started by the caller; the only shared state is the static touch flag.
 */
package de.belmeza.yellowfleetapp.tours.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.cross.libtours.Tours;
import de.belmeza.cross.libtours.interfaces.IGUITour;
import de.belmeza.cross.libtours.interfaces.IGui;
import de.belmeza.cross.libtours.interfaces.INotification;
import de.belmeza.cross.libtours.interfaces.IStorage;
import de.belmeza.cross.libtours.titleFormat.buildTitle.TitleElement;
import de.belmeza.cross.libtours.tourModels.NodeAction;
import de.belmeza.cross.libtours.tourModels.ProgressData;
import de.belmeza.cross.libtours.tourModels.ShipmentModel;
import de.belmeza.cross.libtours.tourModels.TourState;
import de.belmeza.cross.libtours.yfGuiModel.YFBase;
import de.belmeza.cross.libtours.yfGuiModel.YFDestination;
import de.belmeza.cross.libtours.yfGuiModel.YFOrder;
import de.belmeza.cross.libtours.yfGuiModel.YFShipment;
import de.belmeza.cross.libtours.yfGuiModel.YFTour;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.virtual.fun.BiConsumer;
import de.belmeza.lib.common.virtual.fun.Producer;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.lib.common.yfui.TextManipulation;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.device.Device;
import de.belmeza.yellowfleetapp.core.navigator.Navigator;
import de.belmeza.yellowfleetapp.core.utils.Localization;
import de.belmeza.yellowfleetapp.core.utils.LocalizationUtils;
import de.belmeza.yellowfleetapp.core.view.sticky_head.ElementBase;
import de.belmeza.yellowfleetapp.core.view.sticky_head.ItemType;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.tours.model.FormatCrafting;
import de.belmeza.yellowfleetapp.tours.model.OrderObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base list element that keeps a hash of its entity and a device flag, both fixed at construction.
 * Subclasses override level(), portalId(), the parent IDs and processingEntity(); the defaults
 * here are none, 0, 0, 0 and null.
 */
public class ElementTourPart extends ElementBase {

    /**
     * Delay in milliseconds before makeRead() marks a new entity as read.
     */
    private static final long LOOK_AT_ELEMENT_DURATION = 1_500;
    /**
     * Shared by every element and only read in this file; while it is true, makeRead() skips
     * marking as read when its delay runs out.
     */
    static final AtomicBoolean gTouchingInProgress = new AtomicBoolean(false);


    /**
     * Estimates whether a notice description needs more than two lines at 14sp in the space its
     * level leaves, using the current orientation and map collapse setting at call time. The
     * result is fixed in the notice element's constructor, so a later rotation or setting change
     * only shows up in a newly built element.
     */
    private static boolean measureDescriptionOnNotice(@NonNull YFBase payload, IGui.ElementLevel level) {
        Context context = YellowFleetApp.getAppContext();

        // Default typeface at 14sp gives a size estimate only; it is not the paint of the view
        // that draws the text.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(GraphicHelper.spToPx(context, 14));

        // Holds the available width in pixels despite its name. For example, a 2000 px wide
        // landscape screen gives 2000 minus 66dp for NO, 1240 px for SLIM (62 %) and 760 px for
        // FULL (38 %).
        float _25percentOfWidth;
        final Resources res = context.getResources();
        if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) { // more strict on landscape
            switch (UIConfig.MapCollapseState.get(context)) {
                case NO : _25percentOfWidth = res.getDisplayMetrics().widthPixels - GraphicHelper.dpToPx(context, 66); break;
                case SLIM  : _25percentOfWidth = 62.0f * res.getDisplayMetrics().widthPixels / 100.0f; break;
                case FULL : _25percentOfWidth = 38.0f * res.getDisplayMetrics().widthPixels / 100.0f; break;
                // Any other collapse state fails hard, so a new enum value must get its own width
                // case here.
                default   : throw new IncompatibleClassChangeError();
            }
        } else
            _25percentOfWidth = res.getDisplayMetrics().widthPixels;

        // Indents by level: tour 32dp, destination 88dp, shipment 176dp are taken off the width
        // found above, while none and order drop it and use the full screen width even in
        // landscape.
        switch (level) {
            case none        :
            case order       : _25percentOfWidth = res.getDisplayMetrics().widthPixels; break;
            case tour        : _25percentOfWidth -= GraphicHelper.dpToPx(context, 32); break;
            case destination : _25percentOfWidth -= GraphicHelper.dpToPx(context, 88); break;
            case shipment    : _25percentOfWidth -= GraphicHelper.dpToPx(context,176); break;
            default          : throw new IncompatibleClassChangeError();
        }


        // A blank description never needs the read-more option, so no measuring is done for it.
        if (!payload.getDesc().isBlank()) {
            final String  text = payload.getDesc();
            final AtomicInteger lb = new AtomicInteger(0);

            // Each unit counted into lb by applyLineBreak adds one full width, so a counted break
            // costs a whole line. Example: width 1000 px, measured text 1500 px and lb 1 give
            // (1500 + 1000) / 1000 = 2.5 lines, which is more than 2, so the result is true.
            final float lines = (paint.measureText(UIConfig.applyLineBreak(text, lb)) + lb.get() * _25percentOfWidth) / _25percentOfWidth;
            return (lines > 2.0f);
        }
        return false;
    }

    /**
     * Returns the active target language, or null when lookup of the setting throws anything.
     * Callers store this, and a null value means the element is not translated.
     */
    private static @Nullable LocalizationUtils.Language sureGetLanguage() {
        try {
            return Localization.instance().setting().get().getTargetIfActive();

        } catch (Throwable trw) { return null; }
    }

    /**
     * The UK locale keeps a dot as decimal separator on any device locale; six places are always
     * written, so 48.1371 becomes "48.137100".
     */
    private static String convertCoordinate(double value) { return String.format(Locale.UK, "%.6f", value); }


    /**
     * For elements backed by an entity; the hash from UIConfig.createEntirelyTourHash is what
     * equals() compares beyond the base class.
     */
    protected ElementTourPart(@NonNull ItemType type, YFBase entity) {
        super(type);

        mEntirelyHash = UIConfig.createEntirelyTourHash(entity);
        // Derived once from the Device checks and its Sdk() value and kept for the element's
        // lifetime.
        mModernDevice = !Device.get().isGarmin() || (!Device.get().isGarmin6() && Device.get().Sdk() >= 5.8);
    }

    /**
     * For elements without an entity, such as controlling messages and footers; their empty hash
     * makes all of them equal here, so only the base and subclass fields tell them apart.
     */
    protected ElementTourPart(@NonNull ItemType type) {
        super(type);
        mEntirelyHash = "";
        mModernDevice = !Device.get().isGarmin() || (!Device.get().isGarmin6() && Device.get().Sdk() >= 5.8);
    }

    private final String mEntirelyHash;
    private final boolean mModernDevice;

    public boolean isModernDevice() { return mModernDevice; }
    public IGui.ElementLevel level() { return IGui.ElementLevel.none; }

    /**
     * Equal only when the base class agrees and both entity hashes match; subclasses add their own
     * fields on top of this check.
     */
    @Override public boolean equals(Object obj) {
        if (obj instanceof ElementTourPart) {
            ElementTourPart another = (ElementTourPart) obj;
            if (super.equals(obj)) return mEntirelyHash.equals(another.mEntirelyHash);
        }
        return false;
    }

    @Override public String toString() { return "[Tour Element " + level() + "; ID: " + portalId() + "]"; }

    /**
     * Zero means no parent; only destination and shipment elements return real IDs.
     */
    public long parentTourID() { return 0; }
    public long parentDestinationID() { return 0; }

    public long       portalId() { return 0; }
    /**
     * Null here; tour-derived elements return their payload, which makeRead() passes to read().
     */
    YFBase processingEntity() { return null; }

    //
    // abstract GUI element for a collapsable entry (destination vs shipment)
    interface CollapsableEntry {
        /**
         * Whether the entry is currently shown folded; the value is fixed when the element is
         * built.
         */
        boolean collapsed();
        boolean isAllowed();
    }


    //
    // TOUR - GUI element
    static class EntryTour extends ElementTourPart {

        /**
         * Order fields are only filled for YFOrder payloads; tours and other payloads get empty
         * strings, an empty span and coordinate 0.
         */
        private final String               mOrderAddress;
        private final Spanned              mOrderContact;
        private final boolean              mOrderContains;
        private final double               mOrderLon, mOrderLat;
        private final String               mOrderHumanLon, mOrderHumanLat;

        /**
         * Completed share between 0 and 1; it is only nonzero for TOUR_BODY items.
         */
        private final float                mProgress;
        /**
         * Progress segments as integer pairs, e.g. (1,1) or (0,1) for a single order; an empty
         * list means no segments.
         */
        private final List<Pair<Integer,Integer>> mMultiProgress;

        /**
         * Caption for the current progress; canceled payloads get the fixed resource string
         * instead of the payload's text.
         */
        private final String               mStateText;
        private final YFBase               mProcessingEntity;
        private final long                 mPortalId;
        private final String               mMaxTourTitle;
        private final String               mNumber;
        private final String               mCities;
        private final int                  mCntShipments;
        private final int                  mCntDestinations;
        /**
         * One entry per payload state in payload order, each starting with its own title as
         * translation.
         */
        private final List<TourStateTrans> mStates;

        private final List<INotification.Attachment>     mAttachments;
        private final List<IGUITour.Inventory>           mInventories;
        private final UIConfig.SimpleState               mWorkingState;
        /**
         * Raw title element lists kept so launchTitleTranslation() can resolve them again; both
         * are null for payloads that are neither tour nor order.
         */
        private final List<TitleElement>                 mFormattedMaster, mFormattedSlave;
        /**
         * Index 0 is the master title and 1 the slave title, resolved without translation;
         * equals() compares these strings.
         */
        private final String[]                           mFormattedRaw;

        private final int                                mCntAttachments;
        private final List<UIConfig.AnyTimeSpan>         mDeliveryTimes;

        /**
         * Language active at construction; a different value makes otherwise equal elements
         * unequal, so a language switch shows as a change.
         */
        private final LocalizationUtils.Language         mLanguage;

        /**
         * Same layout as mFormattedRaw, after markup: index 0 master, index 1 slave.
         */
        private final Spanned[]                          mFormattedTitles;


        @Override public long portalId() { return mPortalId; }

        // mark a new entity as read after a short look, unless the user is touching
        void makeRead(Producer<Tours> cross) {
            // Only entities still in created or neu progress are marked; for any other progress
            // nothing is scheduled.
            if ((mWorkingState.raw() == IStorage.Progress.created || mWorkingState.raw() == IStorage.Progress.neu)) {

                // The wait runs off the caller's thread; the touch flag is checked only once,
                // after the delay, and a suppressed mark is not retried here.
                ChainableFuture.runAsync(() -> { Thread.sleep(LOOK_AT_ELEMENT_DURATION); })
                        .thenAcceptAsync($ignore -> {
                            // Runs on the tour executable context, so read() is called there and
                            // not on the waiting thread.
                            if (!gTouchingInProgress.get())
                                cross.make().read(mProcessingEntity);
                            else
                                Logger.get().w("CrossTour-GUI", "makeRead() suppressed by touching");

                        }, OrderObserver.tourExecutableCtx());
            }
        }

        Spanned[]                formattedTitles()      { return mFormattedTitles; }
        /**
         * Resolves both titles again with the flag set to true, where the constructor used false,
         * and marks up the results in the future. Without both lists the future fails with
         * IllegalStateException instead of returning null.
         */
        ChainableFuture<Spanned[]> launchTitleTranslation() {
            return  null != mFormattedMaster && null != mFormattedSlave ?
                ChainableFuture.produceAsync(() -> { return new Spanned[]{GraphicHelper.markUpText(FormatCrafting.resolve(mFormattedMaster, true)), GraphicHelper.markUpText(FormatCrafting.resolve(mFormattedSlave, true))}; }) :
                ChainableFuture.failedFuture(new IllegalStateException());
        }

        String                   stateText()            { return mStateText;     }
        String                   numbering()            { return mNumber;     }
        String                   cities()               { return mCities; }
        List<ElementTourPart.TourStateTrans> states()   { return mStates; }

        float                    progress()             { return mProgress; }
        List<Pair<Integer,Integer>> multiProgress()     { return mMultiProgress; }
        UIConfig.SimpleState     workingState()         { return mWorkingState; }
        List<INotification.Attachment>   attachments()  { return mAttachments; }

        int    cntDestinations()    { return mCntDestinations; }
        int    cntShipments()    { return mCntShipments; }
        int    attachmentsCount()    { return mCntAttachments; }
        List<UIConfig.AnyTimeSpan> deliveryTimes()  { return mDeliveryTimes; }
        List<IGUITour.Inventory> inventories()  { return mInventories; }

        boolean                  isOrder()              { return mOrderContains; }
        /**
         * Built fresh on each call from the order coordinates, which are 0,0 when the payload is
         * not an order; EntryDestinationBody overrides this with its own coordinates.
         */
        Navigator.Coordinate     navigationGoal()       { return new Navigator.Coordinate(mOrderLat, mOrderLon); }
        String                   readableLon()          { return mOrderHumanLon; }
        String                   readableLat()          { return mOrderHumanLat; }

        Spanned                  contact()              { return mOrderContact; }
        String                   address()              { return mOrderAddress; }

        String                   maxText()              { return mMaxTourTitle; }


        /**
         * Fills every final field from the payload in one pass; the branch taken depends on
         * whether the payload is a YFTour, a YFOrder or neither. Throws if the app font cannot be
         * loaded, among other failures of the calls it makes.
         */
        protected EntryTour(@NonNull YFBase payload, TourItemType type) throws Throwable {
            super(type, payload);

            // Both arrays must exist before the header lambda below writes into them.
            mFormattedTitles = new Spanned[]{null, null};
            mFormattedRaw    = new String[]{null, null};
            // Marks the element active only for the first-level head type; EntryDestination
            // reassigns this after this constructor runs.
            mActive          = type.valueOfType() == ItemType.ElementType.HEAD_FIRST_LEVEL.valueOfType();

            mProcessingEntity = payload;
            mPortalId         = payload.getPortalId();
            // Immutable snapshots, so later payload changes do not reach this element; List.copyOf
            // fails on a null entry.
            mAttachments      = List.copyOf(payload.getAttachments());
            mInventories      = List.copyOf(payload.getInventories());
            mStateText        = EntryTour.extractStateTexts(payload.getProgressData());
            // Wraps the raw progress value; makeRead() and the order progress below read raw() and
            // staging() from it.
            mWorkingState     = new UIConfig.SimpleState(payload.getProgressData().getProgress());

            mNumber           = payload.getNumber();
            mStates           = EntryTour.extractStatesWithTrans(payload);
            mCities           = UIConfig.retrieveStartStopCities(payload);

            // Read once here and compared in equals().
            mLanguage         = ElementTourPart.sureGetLanguage();

            // fill header title(s) at first
            final BiConsumer<List<TitleElement>, List<TitleElement>> sureFillHeader = (list1, list2) -> {
                // Sets raw and marked-up text together so the two arrays never disagree for either
                // index.
                mFormattedRaw[0] = FormatCrafting.resolve(list1, false);
                mFormattedTitles[0] = GraphicHelper.markUpText(mFormattedRaw[0]);
                mFormattedRaw[1] = FormatCrafting.resolve(list2, false);
                mFormattedTitles[1] = GraphicHelper.markUpText(mFormattedRaw[1]);
            };

            // determine type of order
            if (payload instanceof YFTour) {
                final YFTour completeTour = (YFTour) payload;

                // Kept for launchTitleTranslation() and for the shipment count below.
                mFormattedMaster = completeTour.getTourTitle();
                mFormattedSlave  = completeTour.getTourSubTitle();
                sureFillHeader.consume(mFormattedMaster, mFormattedSlave);

                mOrderContains = false; mOrderAddress = ""; mOrderContact = new SpannableString(""); mOrderLon = mOrderLat = 0; mOrderHumanLon = mOrderHumanLat = "";

                final UIConfig.TourGlobalProgress ongoingProgress = UIConfig.instantiateTourProgress(completeTour);
                // Only body items show progress, and a zero shipment count yields 0 instead of a
                // division by zero. Example: 3 of 12 shipments done gives 0.25.
                if ((ongoingProgress.shipmentCount() > 0) && (type == TourItemType.TOUR_BODY))  mProgress = ongoingProgress.shipmentCompleted() / (float) ongoingProgress.shipmentCount();
                else  mProgress = 0.0f;
                // Segments are taken for every tour item type, while mProgress stays 0 for
                // anything but a body.
                mMultiProgress     = ongoingProgress.segments();

                mCntDestinations = completeTour.getDestinations().size();
                // The count comes from the destinations' shipments together with both title lists.
                mCntShipments = FormatCrafting.extractShipmentCount(completeTour.getDestinations().values(), mFormattedMaster, mFormattedSlave);
                mDeliveryTimes = UIConfig.calculateStaticTourTimes(completeTour, false);


            } else if (payload instanceof YFOrder) {
                final YFOrder shortTour = (YFOrder) payload;

                mFormattedMaster = shortTour.getTourTitle();
                mFormattedSlave  = shortTour.getTourSubTitle();
                sureFillHeader.consume(mFormattedMaster, mFormattedSlave);
                mDeliveryTimes = UIConfig.calculateStaticOrderTime(shortTour, false);

                mOrderContains = true;
                // A single order is one segment: (1,1) when completed, otherwise (0,1), and only
                // for the body item type.
                if (type == TourItemType.TOUR_BODY) {
                    if (mWorkingState.staging() == UIConfig.SimpleState.Staging.COMPLETED) { mProgress = 1.0f; mMultiProgress = List.of(Pair.create(1,1)); }
                    else  {mProgress = 0.0f; mMultiProgress = List.of(Pair.create(0,1)); }
                } else {
                    mProgress = 0.0f;
                    // Non-body order items get an empty, mutable segment list.
                    mMultiProgress = new ArrayList<>();
                }

                // Raw coordinates drive navigationGoal(); the formatted strings below are for
                // display.
                mOrderLat = shortTour.getLat();
                mOrderLon = shortTour.getLon();
                mOrderHumanLat = ElementTourPart.convertCoordinate(mOrderLat);
                mOrderHumanLon = ElementTourPart.convertCoordinate(mOrderLon);

                final Pair<Spanned,String> info = EntryTour.extractInfoFrom(shortTour);
                mOrderContact = info.first; mOrderAddress = info.second;

                // Orders have no destinations or shipments, so -1 sets them apart from the 0 used
                // for payloads that are neither tour nor order.
                mCntDestinations = -1; mCntShipments = -1;

            } else { // neither a tour nor an order
                // Null lists make launchTitleTranslation() fail; the raw strings become empty so
                // equals() still has values to compare.
                mFormattedMaster = mFormattedSlave = null;
                mFormattedRaw[0] = mFormattedRaw[1] = "";
                mFormattedTitles[0] = mFormattedTitles[1] = new SpannableString("");

                mDeliveryTimes = Collections.emptyList();

                mOrderContains = false; mOrderAddress = ""; mOrderContact = new SpannableString(""); mOrderLon = mOrderLat = 0; mOrderHumanLon = mOrderHumanLat = "";
                mProgress = 0.0f; mMultiProgress = new ArrayList<>(); mCntDestinations = mCntShipments = 0;

            }

            // longest state caption (original title and its translation)
            mMaxTourTitle = TextManipulation.getLongestString(Objects.requireNonNull(ResourcesCompat.getFont(YellowFleetApp.getAppContext(), R.font.interstate_regular)), mStates, trans -> {

                // A state whose actions contain the trailer-check start is measured by the trailer
                // check button caption instead of its own titles.
                if (trans.tourState().getActions() != null && trans.tourState().getActions().get(NodeAction.start_trailer_check_condition) != null)
                    return Collections.singleton(YellowFleetApp.getAppContext().getString(R.string.trailer_check_btn));

                // Set.of throws on duplicate elements, so equal titles go through singleton
                // instead; a null title equal to a null translation also lands here.
                return TextUtils.equals(trans.tourState().getTitle(), trans.titleTrans()) ?
                         Collections.singleton(trans.tourState().getTitle()) :
                         Set.of(trans.tourState().getTitle(), trans.titleTrans());
            });

            // Counted from the payload list, which matches mAttachments as copied above.
            mCntAttachments = payload.getAttachments().size();
        }

        /**
         * Returns the marked-up contact block and a plain address. Example: street "Main St",
         * number "5", zip "12345", city "Town", country "DE" give "Main St 5\n12345 Town DE".
         */
        private static Pair<Spanned,String> extractInfoFrom(@NonNull YFOrder fullOrder) {

            final String name = fullOrder.getName();
            // The name always comes first; contact details follow on a new line only when they are
            // not blank.
            final Spanned contact = UIConfig.configureDescription(fullOrder.getContact().isBlank() ? name : name + "<br>" + fullOrder.getContact());

            // The house number is only added after a non-blank street; a number without a street
            // is dropped.
            String address = "";
            if (!fullOrder.getStreet().isBlank()) {
                address = fullOrder.getStreet();
                if (!fullOrder.getHouseNumber().isBlank())
                    address = address + " " + fullOrder.getHouseNumber();
            }

            // The zip and city line starts on a new line only when a street part exists; zip and
            // city are separated by a space only when both are present.
            if (!fullOrder.getZip().isBlank() || !fullOrder.getCity().isBlank()) {
                if (!address.isBlank()) address += "\n";

                if (!fullOrder.getZip().isBlank()) {
                    address += fullOrder.getZip();
                    if (!fullOrder.getCity().isBlank()) address += " ";
                }

                if (!fullOrder.getCity().isBlank()) address += fullOrder.getCity();
                // Adds the space before the country only inside this block; the country itself is
                // appended below in all cases.
                if (!fullOrder.getCountry().isBlank()) address += " ";
            }

            if (!fullOrder.getCountry().isBlank())
                address = address + fullOrder.getCountry();

            return Pair.create(contact, address);
        }

        // state text; canceled entities get a fixed caption
        private static String extractStateTexts(@NonNull ProgressData progressData) {
            if (progressData.getProgress() == IStorage.Progress.canceled) return YellowFleetApp.getAppContext().getString(R.string.canceled_capitalized);
            else                                                          return progressData.getStateText();
        }

        /**
         * The list is mutable and keeps the order of getStates(); no states give an empty list.
         */
        private static List<TourStateTrans> extractStatesWithTrans(@NonNull YFBase payload) {
            final List<TourStateTrans> result = new ArrayList<>();

            for (TourState pad : payload.getStates()) {
                result.add(new TourStateTrans(pad));
            }
            return result;
        }

        @Override public IGui.ElementLevel level()        { return IGui.ElementLevel.tour; }
        @Override YFBase          processingEntity() { return mProcessingEntity; }

        @Override public boolean equals(Object obj) {
            if (obj instanceof EntryTour) {
                final EntryTour another = (EntryTour) obj;
                // Besides the base hash, compares progress, both raw title strings and the stored
                // language; multiProgress, state texts and counts are not compared.
                if (super.equals(obj)) return this.mProgress == another.mProgress && TextUtils.equals(this.mFormattedRaw[0], another.mFormattedRaw[0]) && TextUtils.equals(this.mFormattedRaw[1], another.mFormattedRaw[1]) && Objects.equals(mLanguage, another.mLanguage);
            }
            return false;
        }

    }

    // DESTINATION - GUI element
    static class EntryDestination extends EntryTour implements CollapsableEntry {

        /**
         * Parent tour ID as given by the caller; it is not read from the payload.
         */
        private final long         mTourID;
        private final boolean      mCollapsed;
        private final List<TitleElement> mFormattedGoal;

        /**
         * Both stay null when no time span can be found for the destination, which makes
         * hasDateTime() false.
         */
        private final CharSequence mTime, mDate;
        private final UIConfig.AnyTimeType mDateTimeType;

        private final String       mCity;
        /**
         * Shadows the parent's array of the same name; equals() compares both, the parent's via
         * EntryTour.equals.
         */
        private final String       mFormattedRaw;
        private final Spanned      mFormattedTitle;
        private final int          mShipCount;
        private final String       mPosition;

        String       position() { return mPosition; }
        CharSequence time()     { return mTime;     }
        CharSequence date()     { return mDate;     }
        UIConfig.AnyTimeType tmType()  { return mDateTimeType;     }
        int          shipmentCount() { return mShipCount; }

        boolean           hasDateTime()  { return mTime != null && mDate != null; }

        @Override public long parentTourID() { return mTourID; }

        String  city()            { return mCity; }
        Spanned formattedCaption()  { return mFormattedTitle; }
        /**
         * Resolves the destination title again with the flag set to true and marks it up inside
         * the future; unlike the tour version it has no null check.
         */
        ChainableFuture<Spanned> launchCaptionTranslation() { return ChainableFuture.produceAsync(() -> { return GraphicHelper.markUpText(FormatCrafting.resolve(mFormattedGoal, true)); }); }

        @Override public boolean           collapsed() { return mCollapsed;       }
        @Override public boolean           isAllowed() { return true;       }

        protected EntryDestination(long tourID, @NonNull YFDestination payload, TourItemType type, boolean isCollapsed, int pos, int cnt) throws Throwable {
            // Position text is "pos/cnt", for example pos 2 and cnt 5 give "2/5".
            super(payload, type); mPosition = pos + "/" + cnt;
            mTourID    = tourID;
            mCollapsed = isCollapsed;

            mFormattedGoal = payload.getDestinationTitle();
            // Counts shipments of this single destination only, using its title list and no second
            // list.
            mShipCount = FormatCrafting.extractShipmentCount(Collections.singleton(payload), mFormattedGoal, null);

            // Replaces the value EntryTour set, so a destination is active for the second-level
            // head type.
            mActive = type.valueOfType() == ItemType.ElementType.HEAD_SECOND_LEVEL.valueOfType();
            mFormattedRaw   = FormatCrafting.resolve(mFormattedGoal, false);
            mFormattedTitle = GraphicHelper.markUpText(mFormattedRaw);
            // Takes the city of the first shipment in the map's iteration order; a destination
            // without shipments gets an empty city.
            if (!payload.getShipments().isEmpty()) mCity = payload.getShipments().values().iterator().next().getCity(); else mCity = "";

            // The pair holds the time span, whose formatted text becomes the date, and a separate
            // text used as the time.
            final Pair<UIConfig.AnyTimeSpan,CharSequence> parsedTimeSpan = UIConfig.calculateStaticDestinationTimes(payload);
            if (parsedTimeSpan != null) {
                mDate = parsedTimeSpan.first.formattedText();
                mTime = parsedTimeSpan.second;
                mDateTimeType = parsedTimeSpan.first.type();
            } else {
                // EXACT_TIME is only a default here; no date or time is shown when hasDateTime()
                // is false.
                mDate = mTime = null;
                mDateTimeType = UIConfig.AnyTimeType.EXACT_TIME;
            }
        }

        @Override public IGui.ElementLevel level()        { return IGui.ElementLevel.destination; }

        @Override public boolean equals(Object obj) {
            if (obj instanceof EntryDestination) {
                final EntryDestination another = (EntryDestination) obj;
                // Adds the collapse state and the destination caption to the tour-level checks.
                if (super.equals(obj)) return mCollapsed == another.mCollapsed && TextUtils.equals(this.mFormattedRaw, another.mFormattedRaw);
            }
            return false;
        }

    }

    // SHIPMENT - GUI element
    static class EntryShipment extends EntryTour implements CollapsableEntry {

        /**
         * Both parent IDs are supplied by the caller, not read from the payload.
         */
        private final long                mTourID;
        private final long                mDestinationID;
        private final boolean             mCollapsed;
        private final ShipmentModel.Actions mShipmentAction;
        private final String              mCityFull;
        private final ItemType            mDestinationHeadType;

        @Override public long parentTourID() { return mTourID; }
        @Override public long parentDestinationID() { return mDestinationID; }

        ItemType                headType()   { return mDestinationHeadType; }

        String cityFull()   { return mCityFull; }
        ShipmentModel.Actions  shipmentAction()     { return mShipmentAction; }

        @Override public boolean collapsed()    { return mCollapsed;       }
        @Override public boolean isAllowed()    { return true;             }

        protected EntryShipment(long tourID, long destinationID, @NonNull YFShipment payload, TourItemType type, ItemType headType, boolean collapsed) throws Throwable {
            super(payload, type);

            mTourID      = tourID;
            mDestinationID = destinationID;
            mCollapsed     = collapsed;
            // Head type of the enclosing destination; equals() compares it by its type value.
            mDestinationHeadType = headType;

            mShipmentAction = payload.getAction();

            // May be empty, in which case the count is left out of mCityFull.
            final String n = UIConfig.convertPackageNumerical(payload.getPackageCount());
            String tmp = payload.getNumber() + "\n";
            // First line is the shipment number; the second is count and unit, unit only, or city
            // as fallback. Example: number "A1", count text "3", unit "box" give "A1\n3 box".
            if (!payload.getUnit().isBlank() && !n.isEmpty())
                mCityFull = tmp + n + " " + payload.getUnit();
            else if (!payload.getUnit().isBlank())
                mCityFull = tmp + payload.getUnit();
            else
                mCityFull = tmp + payload.getCity();
        }

        @Override public IGui.ElementLevel level()        { return IGui.ElementLevel.shipment; }

        @Override public boolean equals(Object obj) {
            if (obj instanceof EntryShipment) {
                final EntryShipment another = (EntryShipment) obj;
                // Compares collapse state, head type value and the shipment action on top of the
                // tour-level checks.
                if (super.equals(obj)) return mCollapsed == another.mCollapsed && mDestinationHeadType.valueOfType() == another.mDestinationHeadType.valueOfType() && mShipmentAction == another.mShipmentAction;
            }
            return false;
        }
    }

    // controlling message
    static class EntryControlling extends ElementTourPart {

        /**
         * Tells whether the message refers to a tour; it is the only field compared beyond the
         * base class.
         */
        private final boolean mRefAsTour;

        boolean isATour() { return mRefAsTour; }

        /**
         * Built without an entity, so its hash is empty.
         */
        protected EntryControlling(@NonNull ItemType type, boolean refAsTour) {
            super(type);
            mRefAsTour = refAsTour;
        }

        @Override public boolean equals(Object obj) {
            if (obj instanceof EntryControlling) {
                final EntryControlling another = (EntryControlling) obj;
                if (super.equals(obj))  return this.mRefAsTour == another.mRefAsTour;
            }
            return false;
        }

    }

    // DESTINATION - footer
    static class EntryDestinationFooter extends ElementTourPart {

        /**
         * Head type of the destination this footer closes; equals() compares its type value.
         */
        private final ItemType mDestinationHeadType;
        ItemType headType() { return mDestinationHeadType; }

        protected EntryDestinationFooter(@NonNull ItemType type, ItemType headType) {
            super(type);
            mDestinationHeadType = headType;
        }

        @Override public boolean equals(Object obj) {
            if (obj instanceof EntryDestinationFooter) {
                final EntryDestinationFooter another = (EntryDestinationFooter) obj;
                if (super.equals(obj)) return mDestinationHeadType.valueOfType() == another.mDestinationHeadType.valueOfType();
            }
            return false;
        }
    }

    // DESTINATION - body
    static class EntryDestinationBody extends EntryDestination {

        /**
         * Head type of the destination; equals() compares its type value together with the summary
         * setting.
         */
        private final ItemType mHeadType;
        private final double   mLon, mLat;
        private final String   mHumanLon, mHumanLat;
        private final String   mAddress;

        private final UIConfig.ShowSummaryInDestinations mSummary;

        ItemType       headType()     { return mHeadType; }
        /**
         * Uses the destination's own coordinates instead of the order coordinates kept by
         * EntryTour.
         */
        @Override Navigator.Coordinate navigationGoal() { return new Navigator.Coordinate(mLat, mLon); }
        @Override String         readableLon()       { return mHumanLon; }
        @Override String         readableLat()       { return mHumanLat; }

        String bestAddress() { return mAddress; }

        /**
         * The setting is read once at construction, so a later change only applies to newly built
         * elements, and equals() sees the difference.
         */
        boolean        showSummary() { return mSummary == UIConfig.ShowSummaryInDestinations.YES; }

        /**
         * Returns false, unlike EntryDestination, even though the body is also a collapsible
         * entry.
         */
        @Override public boolean isAllowed() { return false; }
        @Override public boolean equals(Object obj) {
            if (obj instanceof EntryDestinationBody) {
                final EntryDestinationBody another = (EntryDestinationBody) obj;
                if (super.equals(obj)) return mHeadType.valueOfType() == another.mHeadType.valueOfType() && mSummary == another.mSummary;
            }
            return false;
        }

        /**
         * Composes an address for each shipment and keeps the longest; ties keep the one seen
         * first. Example: street "Main St", number "5", zip "12345", city "Town" give "Main St 5,
         * 12345 Town".
         */
        private static String extractBestAddress(@NonNull YFDestination target) {
            // No shipments mean no address; this returns an empty string.
            if (target.getShipments().isEmpty()) return "";

            String bestAddress = "";
            // Unlike the order and shipment address, this format stays on one line and has no
            // country.
            for (YFShipment cross : target.getShipments().values()) {
                String address = "";
                if (!cross.getStreet().isBlank()) {
                    address = cross.getStreet();
                    if (!cross.getHouseNumber().isBlank())
                        address = address + " " + cross.getHouseNumber();
                }

                if (!cross.getZip().isBlank()) {
                    if (!address.isBlank()) address += ", ";
                    address = address + cross.getZip();
                }

                if (!cross.getCity().isBlank()) {
                    if (!address.isBlank()) address += " ";
                    address = address + cross.getCity();
                }

                // Longer wins because it usually holds more parts; length is measured in
                // characters.
                if (address.length() > bestAddress.length())
                    bestAddress = address;
            }

            return bestAddress;
        }

        protected EntryDestinationBody(long tourId, @NonNull YFDestination payload, TourItemType type, ItemType headType) throws Throwable {
            // A body is never collapsed and passes 0 and 0, so its position text is "0/0".
            super(tourId, payload, type, false, 0, 0);
            mHeadType = headType;

            mLat = payload.getLat();
            mLon = payload.getLon();
            mHumanLat = ElementTourPart.convertCoordinate(mLat);
            mHumanLon = ElementTourPart.convertCoordinate(mLon);
            mAddress = EntryDestinationBody.extractBestAddress(payload);

            // Taken from the application context at construction.
            mSummary = UIConfig.ShowSummaryInDestinations.get(YellowFleetApp.getAppContext());
        }
    }

    // SHIPMENT - body
    static class EntryShipmentBody extends EntryTour {

        /**
         * Parent IDs as supplied by the caller.
         */
        private final long      mTourID;
        private final long      mDestinationID;
        private final Spanned   mContact;
        private final String    mAddress;

        private final boolean              mShipmentCompleted;
        private final ItemType             mDestinationHeadType;
        /**
         * Shadows the parent's field of the same name; deliveryTimes() is overridden to return
         * this one.
         */
        private final List<UIConfig.AnyTimeSpan> mDeliveryTimes;

        ItemType headType()     { return mDestinationHeadType; }
        boolean  shipmentCompleted() { return mShipmentCompleted; }

        @Override public IGui.ElementLevel level()        { return IGui.ElementLevel.shipment; }

        @Override Spanned contact() { return mContact; }
        @Override String address() { return mAddress; }
        /**
         * Returns the shipment's own times instead of the list EntryTour computed from the
         * payload.
         */
        @Override List<UIConfig.AnyTimeSpan> deliveryTimes()  { return mDeliveryTimes; }

        @Override public boolean equals(Object obj) {
            if (obj instanceof EntryShipmentBody) {
                final EntryShipmentBody another = (EntryShipmentBody) obj;
                // Compares head type value and completion flag on top of the tour-level checks.
                if (super.equals(obj)) return mDestinationHeadType.valueOfType() == another.mDestinationHeadType.valueOfType() && mShipmentCompleted == another.mShipmentCompleted;
            }
            return false;
        }

        @Override public long parentTourID() { return mTourID; }
        @Override public long parentDestinationID() { return mDestinationID; }
        /**
         * Builds contact and address from the shipment alone; completion and head type come from
         * the caller.
         */
        protected EntryShipmentBody(long tourID, long destinationID, @NonNull YFShipment payload, TourItemType type, ItemType headType, boolean shipmentCompleted) throws Throwable {
            super(payload, type);

            mTourID = tourID;
            mDestinationID = destinationID;
            mDestinationHeadType = headType;
            mShipmentCompleted = shipmentCompleted;

            // Contact comes first, then each non-blank name on its own line via "<br>".
            String contact = payload.getContact();
            // The literal text "null", in any case, is treated like a missing name and skipped.
            if (!payload.getName1().isBlank() && !payload.getName1().equalsIgnoreCase("null"))  contact += (contact.isBlank() ? "" : "<br>") + payload.getName1();
            if (!payload.getName2().isBlank() && !payload.getName2().equalsIgnoreCase("null")) contact += (contact.isBlank() ? "" : "<br>") + payload.getName2();
            mContact = UIConfig.configureDescription(contact);

            String address = "";
            if (!payload.getStreet().isBlank()) {
                address = payload.getStreet();
                if (!payload.getHouseNumber().isBlank())
                    address = address + " " + payload.getHouseNumber();
            }

            // Same layout as the order address: street and number, then zip and city on a new
            // line, then the country.
            if (!payload.getZip().isBlank() || !payload.getCity().isBlank()) {
                if (!address.isBlank()) address += "\n";

                if (!payload.getZip().isBlank()) {
                    address += payload.getZip();
                    if (!payload.getCity().isBlank()) address += " ";
                }

                if (!payload.getCity().isBlank()) address += payload.getCity();
                if (!payload.getCountry().isBlank()) address += " ";
            }

            if (!payload.getCountry().isBlank())
                address = address + payload.getCountry();
            mAddress = address;

            // Kept in this class's own field; see deliveryTimes().
            mDeliveryTimes = UIConfig.calculateStaticShipmentTimes(payload);
        }
    }

    // superclass for level notices (destination, shipment)
    static class EntryLevelNotices extends ElementTourPart {

        /**
         * Level given by the subclass; it decides the width used when measuring the description.
         */
        private final IGui.ElementLevel mLevel;
        private final String                  mRawDesc;
        private final Spanned                 mDescription;
        /**
         * True when the description is estimated to need more than two lines.
         */
        private final boolean                 mNoticeReadMore;
        private final boolean                 mOrder;


        /**
         * Non-null when a target language was active at construction; isTranslated() reports this.
         */
        private final LocalizationUtils.Language mLanguage;

        @Override public IGui.ElementLevel level() { return mLevel; }
        Spanned             description() { return mDescription; }
        /**
         * Translates the raw description, not the configured one, and then formats the result the
         * same way as the constructor does.
         */
        ChainableFuture<Spanned> launchDescTranslation() { return Localization.instance().translate(mRawDesc).thenApplyAsync(UIConfig::configureDescription); }

        boolean             noticeReadMore(){ return mNoticeReadMore; }

        boolean             isOrder()      { return mOrder; }
        boolean             isTranslated() { return mLanguage != null; }


        @Override public boolean equals(Object obj) {
            if (obj instanceof EntryLevelNotices) {
                final EntryLevelNotices another = (EntryLevelNotices) obj;
                // Does not call the base equals, so the entity hash is ignored; only view type,
                // level, read-more flag, description and language are compared.
                if (getViewType().valueOfType() == another.getViewType().valueOfType()) {
                    return this.mLevel == another.mLevel && this.mNoticeReadMore == another.mNoticeReadMore && mDescription.equals(another.mDescription) && Objects.equals(mLanguage, another.mLanguage);
                }
            }
            return false;
        }

        /**
         * Takes any YFBase; mOrder records whether it is a YFOrder.
         */
        protected EntryLevelNotices(YFBase payload, TourItemType type, IGui.ElementLevel level) {
            super(type, payload);

            mOrder  = payload instanceof YFOrder;
            mLevel  = level;
            // Measured against the screen state at construction time.
            mNoticeReadMore = ElementTourPart.measureDescriptionOnNotice(payload, level);

            // Read once here; it sets isTranslated() and is compared in equals().
            mLanguage = ElementTourPart.sureGetLanguage();

            mRawDesc = payload.getDesc();
            // The raw text is kept so launchDescTranslation() can translate it again.
            mDescription = UIConfig.configureDescription(mRawDesc);
        }
    }

    // DESTINATION - notice
    static class EntryDestinationNotices extends EntryLevelNotices {

        /**
         * Head type of the destination; equals() compares its type value.
         */
        private final ItemType mHeadType;
        ItemType headType()     { return mHeadType; }


        @Override public boolean equals(Object obj) {
            if (obj instanceof EntryDestinationNotices) {
                final EntryDestinationNotices another = (EntryDestinationNotices) obj;
                // Adds the head type value to the notice checks.
                if (super.equals(obj))  return mHeadType.valueOfType() == another.mHeadType.valueOfType();
            }
            return false;
        }

        /**
         * Fixes the level to destination, which sets the 88dp indent used when measuring.
         */
        protected EntryDestinationNotices(@NonNull YFDestination payload, TourItemType type, ItemType headType) {
            super(payload, type, IGui.ElementLevel.destination);
            mHeadType = headType;
        }

    }

    // SHIPMENT - notice
    static class EntryShipmentNotices extends EntryLevelNotices {

        /**
         * Completion flag supplied by the caller; compared in equals().
         */
        private final boolean  mShipmentCompleted;
        private final ItemType mDestinationHeadType;
        ItemType headType() { return mDestinationHeadType; }
        boolean  shipmentCompleted() { return mShipmentCompleted; }

        @Override public boolean equals(Object obj) {
            if (obj instanceof EntryShipmentNotices) {
                final EntryShipmentNotices another = (EntryShipmentNotices) obj;
                // Adds head type value and completion flag to the notice checks.
                if (super.equals(obj)) return mDestinationHeadType.valueOfType() == another.mDestinationHeadType.valueOfType() && this.mShipmentCompleted == another.mShipmentCompleted;
            }
            return false;
        }

        /**
         * Fixes the level to shipment, which sets the 176dp indent used when measuring.
         */
        protected EntryShipmentNotices(@NonNull YFShipment payload, TourItemType type, ItemType headType, boolean shipmentCompleted) {
            super(payload, type, IGui.ElementLevel.shipment);

            mDestinationHeadType = headType;
            mShipmentCompleted   = shipmentCompleted;
        }

    }

    //
    // TOUR - state with its (translated) title
    record TourStateTrans(TourState tourState, String titleTrans) {

        /**
         * Starts with the state's own title as translation, so both values are equal until a
         * translation replaces it.
         */
        private TourStateTrans(TourState orig) {
            this(orig, orig.getTitle());
        }
    }


}
