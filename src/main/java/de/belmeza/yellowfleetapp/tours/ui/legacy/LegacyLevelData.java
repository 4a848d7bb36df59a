/*
 * Builds a display snapshot of one tour element (tour, destination, shipment, order or other
 * YFBase) for the legacy tour list. The constructor reads everything from the origin once and
 * branches on its runtime type to fill the level, goals, contact and address texts. Delivery time
 * and the read-more decision are worked out by the static helpers calculateTimeRange, makeTime and
 * measureDescriptionOnNotice. Only the state-area and read-more flags change afterwards, through
 * their toggles, and equals compares the origin's hash together with those flags, so the same
 * origin with different toggles counts as a different item.
 */
package de.belmeza.yellowfleetapp.tours.ui.legacy;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.cross.libtours.Tours;
import de.belmeza.cross.libtours.interfaces.IGUITour;
import de.belmeza.cross.libtours.interfaces.IGui;
import de.belmeza.cross.libtours.interfaces.INotification;
import de.belmeza.cross.libtours.interfaces.IStorage;
import de.belmeza.cross.libtours.tourModels.ShipmentModel;
import de.belmeza.cross.libtours.tourModels.TourState;
import de.belmeza.cross.libtours.yfGuiModel.YFBase;
import de.belmeza.cross.libtours.yfGuiModel.YFDestination;
import de.belmeza.cross.libtours.yfGuiModel.YFOrder;
import de.belmeza.cross.libtours.yfGuiModel.YFShipment;
import de.belmeza.cross.libtours.yfGuiModel.YFTour;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.virtual.fun.Producer;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.lib.common.yfui.TextManipulation;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.tours.model.OrderObserver;
import de.belmeza.yellowfleetapp.tours.ui.UIConfig;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

class LegacyLevelData {

    @SuppressWarnings( "StringBufferReplaceableByString" )
    LegacyLevelData( @NonNull YFBase origin, boolean isOverviewItem, boolean doMakeRead, boolean recommendsStateInsights )
    {
        final Context aContext = YellowFleetApp.getAppContext();
        mOverviewItem = isOverviewItem;
        mDoMakeRead = doMakeRead;
        mEntirelyHash = UIConfig.createEntirelyTourHash( origin );
        mOrigin = origin;
        // Errors are copied only when the origin reports getHasError; an error object without that
        // flag leaves the list empty, so hasError stays false.
        mErrors.addAll( (origin.getError() != null && origin.getError().getHasError()) ? origin.getError().getErrors() : Collections.emptyList() );
        mNumbering = origin.getNumber();
        mStateText = origin.getProgressData().getStateText();
        mWorkingState = new UIConfig.SimpleState( origin.getProgressData().getProgress() );
        // State insights are kept only when the caller asks for them; otherwise states() returns
        // an empty list.
        mStates = recommendsStateInsights ? List.copyOf( origin.getStates() ) : Collections.emptyList();
        mInventories = List.copyOf( origin.getInventories() );
        mAttachments = List.copyOf( origin.getAttachments() );
        // The read-more decision is measured on the raw description text, before
        // configureDescription turns it into a Spanned.
        mUseReadMore = measureDescriptionOnNotice( origin );
        mDescription = UIConfig.configureDescription( origin.getDesc() );
        final Pair<Long,Long> deliveryTime = calculateTimeRange( origin );
        // The range holds seconds and makeTime expects milliseconds, hence the factor 1000; a zero
        // stays zero and still means an unset end.
        mDeliveryTime = makeTime( deliveryTime.first * 1000L, deliveryTime.second * 1000L, aContext );

        if( origin instanceof YFTour ) {
            final YFTour tour = (YFTour) origin;
            mLevel = IGui.ElementLevel.tour;
            mGoals = UIConfig.retrieveStartStopCities( origin );
            mShipmentAction = null;
            mContact = new SpannableString( "" );
            mAddress = "";
            mShowStateArea = true;

            // The state area starts shown and is hidden as soon as one destination is not
            // COMPLETED; a tour without destinations keeps it shown.
            for( YFDestination dest : tour.getDestinations().values() ) {
                if( UIConfig.SimpleState.Staging.determine( dest.getProgressData().getProgress() ) != UIConfig.SimpleState.Staging.COMPLETED ) {
                    mShowStateArea = false;
                    break;
                }
            }

            // The first and last destinations are already covered by the start and stop cities, so
            // only the ones between them are counted: 5 destinations give 3, while 1 or 2 give 0
            // and an empty text.
            final int iBetween = Math.max( 0, tour.getDestinations().size() - 2 );
            mGoalsInBetween = (iBetween > 0)
                ? iBetween + " " + aContext.getResources().getQuantityString( R.plurals.tours_destination, iBetween )
                : "";
        } else if( origin instanceof YFDestination ) {
            final YFDestination dest = (YFDestination) origin;
            mLevel = IGui.ElementLevel.destination;

            // Without shipments the goals are empty and mShowStateArea keeps its default false;
            // with shipments it is shown only when every shipment is COMPLETED.
            if( !dest.getShipments().isEmpty() ) {
                final Collection<YFShipment> shipments = dest.getShipments().values();
                // The first shipment's city stands for the whole destination.
                mGoals = shipments.iterator().next().getCity();
                mShowStateArea = true;
                for( YFShipment shipment : shipments )
                    if( UIConfig.SimpleState.Staging.determine( shipment.getProgressData().getProgress() ) != UIConfig.SimpleState.Staging.COMPLETED ) {
                        mShowStateArea = false;
                        break;
                    }
            } else
                mGoals = "";

            mShipmentAction = null;
            mContact = new SpannableString( "" );
            mAddress = "";
            mGoalsInBetween = "";
        } else if( origin instanceof YFShipment ) {
            final YFShipment shipment = (YFShipment) origin;
            mLevel = IGui.ElementLevel.shipment;
            final String full = UIConfig.convertPackageNumerical( shipment.getPackageCount() );
            // Goals prefer count plus unit, for example "3 pallets", then the unit alone, then the
            // city when the unit is blank.
            mGoals = (!shipment.getUnit().isBlank() && !full.isEmpty())
                ? full + " " + shipment.getUnit()
                : !shipment.getUnit().isBlank()
                    ? shipment.getUnit()
                    : shipment.getCity();
            mShipmentAction = shipment.getAction();
            // The contact is built as HTML with <br> separators and a bold label, and
            // configureDescription turns it into a Spanned.
            String address = shipment.getContact();
            if( !shipment.getName1().isBlank() )
                address =  address + "<br>" + shipment.getName1();
            if( !shipment.getName2().isBlank() )
                address = address + "<br>" + shipment.getName2();
            mContact = UIConfig.configureDescription( "<b>" + aContext.getString( R.string.contact ) + "</b><br>" + address );
            // Address layout: street and house number on the first line, then zip, city and
            // country, so "Main" "5" "10115" "Berlin" "DE" give "Main 5\n10115 Berlin DE".
            String addr = "";
            if( !shipment.getStreet().isBlank() ) {
                addr = shipment.getStreet();
                if( !shipment.getHouseNumber().isBlank() )
                    addr = addr + " " + shipment.getHouseNumber();
            }
            if( !shipment.getZip().isBlank() || !shipment.getCity().isBlank() ) {
                // The line break is added only when a street line exists, so an address without a
                // street starts directly with zip or city.
                if( !addr.isBlank() )
                    addr = addr + "\n";
                if( !shipment.getZip().isBlank() ) {
                    addr = addr + shipment.getZip();
                    if( !shipment.getCity().isBlank() )
                        addr = addr + " ";
                }
                if( !shipment.getCity().isBlank() )
                    addr = addr + shipment.getCity();
                if( !shipment.getCountry().isBlank() )
                    addr = addr + " ";
            }
            if(!shipment.getCountry().isBlank())
                addr = addr + shipment.getCountry();
            mAddress = addr;
            mGoalsInBetween = "";
        } else {
            mLevel = IGui.ElementLevel.none;
            mGoals = UIConfig.retrieveStartStopCities( origin );
            mShipmentAction = null;
            mGoalsInBetween = "";

            // Orders build contact and address like shipments, but the contact starts with the
            // order name instead of a contact field.
            if( origin instanceof YFOrder ) {
                final YFOrder order = (YFOrder)origin;
                String address = order.getName();
                if( !order.getContact().isBlank() )
                    address = address + "<br>" + order.getContact();
                mContact = UIConfig.configureDescription( "<b>" + aContext.getString( R.string.contact ) + "</b><br>" + address );

                String addr = "";
                if( !order.getStreet().isBlank() ) {
                    addr = order.getStreet();
                    if( !order.getHouseNumber().isBlank() )
                        addr = addr + " " + order.getHouseNumber();
                }
                if( !order.getZip().isBlank() || !order.getCity().isBlank() ) {
                    if( !addr.isBlank() )
                        addr = addr + "\n";
                    if( !order.getZip().isBlank() ) {
                        addr = addr + order.getZip();
                        if( !order.getCity().isBlank() )
                            addr = addr + " ";
                    }
                    if( !order.getCity().isBlank() )
                        addr = addr + order.getCity();
                    if( !order.getCountry().isBlank() )
                        addr = addr + " ";
                }
                if( !order.getCountry().isBlank() )
                    addr = addr + order.getCountry();
                mAddress = addr;
            } else {
                mContact = new SpannableString( "" );
                mAddress = "";
            }
        }

        // The compact form joins the address lines with a space so it fits on one line.
        if(!mAddress.isEmpty())
            mAddressCompact = mAddress.replace('\n', ' '); else
            mAddressCompact = "";
    }

    /**
     * Returns the delivery window as (from, to) in the origin's own time unit, with 0 meaning
     * unset.
     */
    private static @NonNull Pair<Long,Long> calculateTimeRange( @NonNull YFBase origin ) {
        if( origin instanceof final YFShipment shipm )
            return Pair.create( shipm.getDeliveryDateFrom(), shipm.getDeliveryDateTo() );
        else
        if( origin instanceof final YFOrder order )
            return Pair.create( order.getDeliveryDateFrom(), order.getDeliveryDateFrom() );

        // Tours look at all their destinations and a destination looks at itself; any other type
        // leaves this list empty and yields (0, 0).
        final List<YFDestination> toConsider = new ArrayList<>();
        if( origin instanceof final YFTour tour )
            toConsider.addAll( tour.getDestinations().values() );
        else
        if( origin instanceof final YFDestination dest )
            toConsider.add( dest );

        // Zero acts as "not yet found": the earliest non-zero from and the latest non-zero to
        // across all shipments are kept, so shipments (100, 200) and (50, 0) give (50, 200).
        long first = 0;
        long last  = 0;
        for( final YFDestination dest : toConsider )
            for( final YFShipment shipm : dest.getShipments().values() ) {
                if( shipm.getDeliveryDateFrom() != 0 && (first == 0 || shipm.getDeliveryDateFrom() < first) )
                    first = shipm.getDeliveryDateFrom();
                if( shipm.getDeliveryDateTo() != 0 && (last == 0 || shipm.getDeliveryDateTo() > last) )
                    last = shipm.getDeliveryDateTo();
            }

        return Pair.create( first, last );
    }

    /**
     * Formats a delivery window as a labelled text, returning an empty text when both ends are
     * zero and a plain unlabelled date when both ends are equal.
     */
    private static @NonNull CharSequence makeTime( final long firstMillis, final long secondMillis, @NonNull Context context ) {
        String tmp1 = context.getString( R.string.from );
        String tmp2 = context.getString( R.string.to );
        String message;

        // With only one end set, a single "{0}: date" text is built.
        if( firstMillis == 0 || secondMillis == 0 )
            if( firstMillis != 0 ) {
                message = "{0}: " + DateTimeUtils.toBothShortString( firstMillis );
            } else
            if( secondMillis != 0 ) {
                // With only the end set, the labels are swapped so that placeholder {0} shows the
                // "to" label instead of "from".
                final @Nullable String tmp = tmp2;
                tmp1 = tmp2;
                tmp2 = tmp;
                message = "{0}: " + DateTimeUtils.toBothShortString( secondMillis );
            } else
                message = "";
        else if( firstMillis == secondMillis ) {
            return DateTimeUtils.toBothShortString( firstMillis );
        } else {
            message = "{0}: " + DateTimeUtils.toBothShortString( firstMillis ) + " {1}: " + DateTimeUtils.toBothShortString( secondMillis );
        }

        if( message.isBlank() )
            return "";

        final String finTmp1 = tmp1;
        final String finTmp2 = tmp2;

        // The first callback supplies the label for each placeholder index, while the second may
        // return a bold StyleSpan for the text it is given.
        return TextManipulation.formatText( message,
                                            idx -> {
                                                if( idx == 0 )
                                                    return finTmp1;
                                                if( idx == 1 )
                                                    return finTmp2;
                                                return null;
                                            },
                                            ( idx, placeholder ) -> {
                                                if( placeholder < 2 && idx == 0 )
                                                    return new StyleSpan( Typeface.BOLD );
                                                return null;
                                            } );
    }

    boolean isOverview()                        { return mOverviewItem; }
    /**@noinspection BooleanMethodIsAlwaysInverted*/
    boolean hasError()                          { return !mErrors.isEmpty(); }
    @NonNull YFBase origin()                    { return mOrigin; }
    @NonNull List<String> getErrors()           { return mErrors; }
    @SuppressWarnings( "ConstantConditions" )
    long getID()                                { return (mLevel == IGui.ElementLevel.none) ? mOrigin.getBaseId() : mOrigin.getPortalId(); }
    @NonNull Spanned description()              { return mDescription; }
    @NonNull UIConfig.SimpleState workingState(){ return mWorkingState; }
    @NonNull List<TourState> states()           { return mStates; }
    @NonNull String numbering()                 { return mNumbering; }
    @NonNull String goals()                     { return mGoals; }
    @NonNull String goalsInBetween()            { return mGoalsInBetween; }
    @NonNull String stateText()                 { return mStateText; }
    public @NonNull IGui.ElementLevel level()   { return mLevel; }
    @NonNull List<INotification.Attachment> attachments() { return mAttachments; }
    @NonNull List<IGUITour.Inventory> inventories()       { return mInventories; }
    @NonNull CharSequence deliveryTime()        { return mDeliveryTime; }
    @NonNull Spanned contact()                  { return mContact; }
    @NonNull String address()                   { return mAddress; }
    @NonNull String addressCompact()            { return mAddressCompact; }
    @Nullable ShipmentModel.Actions shipmentAction() { return mShipmentAction; }
    boolean showStateArea()                     { return mShowStateArea; }
    /**
     * Mutates the snapshot, and because equals includes this flag, an item compares unequal to its
     * pre-toggle copy.
     */
    void toggleStateArea()                      { mShowStateArea = !mShowStateArea; }
    boolean useReadMore()                       { return mUseReadMore; }
    boolean inReadMore()                        { return mInReadMore; }
    /**
     * Only the UI reading state changes here; equals ignores this flag, and useReadMore stays as
     * measured in the constructor.
     */
    void toggleReadMore()                       { mInReadMore = !mInReadMore; }
    boolean canMakeRead()                       { return mDoMakeRead; }

    /**
     * Marks the origin as read, but only while its progress is still created or neu, so elements
     * already in progress or finished are left alone.
     */
    void makeRead( final @NonNull Producer<Tours> toursProducer ) {
        // Tours is produced lazily inside the task, and the read call runs asynchronously on the
        // tour executable context instead of the caller's thread.
        if( mWorkingState.raw() == IStorage.Progress.created || mWorkingState.raw() == IStorage.Progress.neu )
            ChainableFuture.runAsync(() -> toursProducer.make().read( mOrigin ), OrderObserver.tourExecutableCtx() );
    }

    @Override
    public boolean equals( final Object other ) {
        if( other instanceof LegacyLevelData ) {
            final LegacyLevelData otherLevelData = (LegacyLevelData) other;

            // Equality needs the same content hash plus equal state-area, overview and make-read
            // flags; the read-more flags and the error list are not compared.
            return (this == otherLevelData) || (mEntirelyHash.equals( otherLevelData.mEntirelyHash ) && mShowStateArea == otherLevelData.mShowStateArea && mOverviewItem == otherLevelData.mOverviewItem && mDoMakeRead == otherLevelData.mDoMakeRead);
        }
        return false;
    }

    /**
     * Estimates how many lines the description takes at 14sp on the screen width minus 48dp, and
     * asks for "read more" when that exceeds five lines.
     */
    private static boolean measureDescriptionOnNotice( final @NonNull YFBase forItem ) {
        final Context context = YellowFleetApp.getAppContext();
        double overallLines = 0;
        final Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );
        paint.setTypeface( Typeface.DEFAULT );
        paint.setTextSize( GraphicHelper.spToPx( context, 14 ) );
        final float displayWidth = context.getResources().getDisplayMetrics().widthPixels - GraphicHelper.dpToPx( context, 48 );

        if( !forItem.getDesc().isBlank() )
            try {
                // Literal "\r" sequences are removed and escapes translated before splitting, so
                // only real newlines separate paragraphs.
                String desc = UIConfig.legacyTranslateEscapes( forItem.getDesc().replace( "\\r", "" ));
                String[] splitted = desc.split( "\n" );
                // More than five paragraphs are known to exceed the limit without measuring.
                if( splitted.length > 5 )
                    return true;

                final float scale = ConfigurationManager.App.getFontScale();
                // An empty paragraph counts as one line; any other wraps into floor(width * scale
                // / displayWidth + 1) lines, so 700px at scale 1 on a 300px area gives floor(3.33)
                // = 3.
                for( String current : splitted )
                    if( current.isEmpty() )
                        overallLines++;
                    else {
                        final float requiredWidth = paint.measureText( current );
                        overallLines += Math.floor( requiredWidth * scale / displayWidth + 1 );
                    }
            } catch( Throwable ignore ) {
                return true;
            }

        // A blank description never reaches the loop, so it counts as 0 lines and never needs
        // "read more".
        return (overallLines > 5 );
    }

    /**
     * Starts false; only the tour and destination branches of the constructor may set it true, and
     * toggleStateArea flips it later.
     */
    private       boolean mShowStateArea = false;
    private final List<String> mErrors = new ArrayList<>();
    /**
     * UI state for an expanded description; meaningful only when mUseReadMore is true.
     */
    private       boolean mInReadMore = false;
    private final List<INotification.Attachment> mAttachments;
    private final CharSequence mDeliveryTime;
    private final YFBase mOrigin;
    private final boolean mOverviewItem;
    private final boolean mDoMakeRead;
    /**
     * Content hash of the origin from createEntirelyTourHash, used by equals instead of comparing
     * the origin's fields.
     */
    private final String mEntirelyHash;
    private final Spanned mDescription;
    private final boolean mUseReadMore;
    private final List<TourState> mStates;
    private final List<IGUITour.Inventory> mInventories;
    private final Spanned mContact;
    private final String mAddress;
    private final String mAddressCompact;
    /**
     * Set only for shipments; every other level leaves it null.
     */
    private final ShipmentModel.Actions mShipmentAction;
    private final UIConfig.SimpleState mWorkingState;
    private final String mNumbering;
    private final String mGoals;
    private final String mGoalsInBetween;
    private final String mStateText;
    private final IGui.ElementLevel mLevel;
}
