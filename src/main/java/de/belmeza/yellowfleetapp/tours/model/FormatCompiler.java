/*
 * Compiles display masks for tours, destinations and shipments into lists of Scope objects and
 * turns those scopes into text. parse walks a mask one character at a time through a State
 * machine. Its handlers share a ParsingSet that holds the cursor, the start of the pending
 * expression, the scope being built and the result list. Literal text, plain placeholders such as
 * "${ShipmentNumber.last}" and number-formatted placeholders such as
 * "$int{${ShipmentPackageCount};%03d}" each become one Scope. Scope.findSource picks the model
 * objects for a placeholder, and KeyWords.from turns such an array into one string per object,
 * formatting numbers through makeFormatted. registerCarPropertiesHandler and migration maintain
 * the stored title, subtitle and destination masks in configuration.
 */
package de.belmeza.yellowfleetapp.tours.model;

import de.belmeza.cross.libtours.yfGuiModel.YFBase;
import de.belmeza.cross.libtours.yfGuiModel.YFDestination;
import de.belmeza.cross.libtours.yfGuiModel.YFOrder;
import de.belmeza.cross.libtours.yfGuiModel.YFShipment;
import de.belmeza.cross.libtours.yfGuiModel.YFTour;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.async.ChainableFuture;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.device.CarProperties;
import de.belmeza.yellowfleetapp.core.utils.Localization;
import de.belmeza.yellowfleetapp.tours.ui.UIConfig;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class FormatCompiler {
    /**
     * Empty default masks; migration writes the title and subtitle ones back to configuration.
     */
    public static final String DEFAULT_TITLE = "";
    public static final String DEFAULT_SUBTITLE = "";
    public static final String DEFAULT_DESTINATION = "";
    /**
     * Parser states; parse calls the current state's handler once per character, and each handler
     * switches state through ParsingSet.state when it meets a delimiter.
     */
    private enum State {
        FREE_SPACE {
            @Override
            void parse(ParsingSet set) {
                parseFreeSpace(set);
            }
        },
        FORMATTED_SCOPE {
            @Override
            void parse(ParsingSet set) {
                parseFormattedScope(set);
            }
        },
        SOURCE_SCOPE_START {
            @Override
            void parse(ParsingSet set) {
                parseScopeStart(set);
            }
        },
        SOURCE_SCOPE_PARSE {
            @Override
            void parse(ParsingSet set) {
                parseScopeParse(set);
            }
        },
        FORMAT_MASK_START {
            @Override
            void parse(ParsingSet set) {
                parseMaskStart(set);
            }
        },
        FIELD_PARSE_SUFFIX {
            @Override
            void parse(ParsingSet set) {
                parseSuffix(set);
            }
        };

        abstract void parse(ParsingSet set);
    }

    /**
     * Field names accepted after the "field" suffix of ShipmentCounting; from validates a name,
     * extract reads the matching shipment value.
     */
    @SuppressWarnings("ConstantConditions")
    public enum ShipmentFieldsOnCounting {
        ACTION("action"), NUMBER("number"), DESCRIPTION("description"), CITY("city"), CONTACT("contact"), COUNTRY("country"),
        HOUSE_NUMBER("housenumber"), NAME1("name1"), NAME2("name2"), STREET("street"), ZIP("zip"), UNIT("unit");
        private final String mEntry;
        ShipmentFieldsOnCounting(String entry) {
            mEntry = entry;
        }

        /**
         * Matches the trimmed name against each entry ignoring case, so " Zip" and "ZIP" both give
         * ZIP; an unknown name throws IllegalArgumentException, which is how parseSuffix rejects
         * bad names.
         */
        public static ShipmentFieldsOnCounting from(String field) {
            for (ShipmentFieldsOnCounting item : values()) {
                if (item.mEntry.compareToIgnoreCase(field.trim()) == 0)
                    return item;
            }
            throw new IllegalArgumentException("ShipmentFieldsOnCounting unexpected field name '" + field + "'");
        }

        /**
         * ACTION gives the action's toString; every other entry returns the getter's value as is,
         * null included.
         */
        public String extract(YFShipment shipment) {
            String value = null;
            switch (this) {
                case ACTION: value = shipment.getAction().toString(); break;
                case ZIP: value = shipment.getZip(); break;
                case UNIT: value = shipment.getUnit(); break;
                case NUMBER: value = shipment.getNumber(); break;
                case NAME2: value = shipment.getName2(); break;
                case NAME1: value = shipment.getName1(); break;
                case STREET: value = shipment.getStreet(); break;
                case DESCRIPTION: value = shipment.getDesc(); break;
                case CITY: value = shipment.getCity(); break;
                case CONTACT: value = shipment.getContact(); break;
                case COUNTRY: value = shipment.getCountry(); break;
                case HOUSE_NUMBER: value = shipment.getHouseNumber(); break;
            }
            return value;
        }
    }

    /**
     * Placeholder keys of the mask language; each key's text must match exactly, and its class
     * states which model object it reads. The three Digit keys carry no class and only open
     * formatted scopes such as "$int{...}", so from returns null for them.
     */
    @SuppressWarnings("ConstantConditions")
    public enum KeyWords {
        TourChildrenCount("TourChildrenCount", YFTour.class),
        TourNumber("TourNumber", YFTour.class),
        TourDescription("TourDescription", YFTour.class),
        ShipmentCounting("ShipmentCounting", YFTour.class),

        OrderNumber("OrderNumber", YFOrder.class),
        OrderDescription("OrderDescription", YFOrder.class),
        OrderName("OrderName", YFOrder.class),
        OrderCity("OrderCity", YFOrder.class),
        OrderStreet("OrderStreet", YFOrder.class),
        OrderCountry("OrderCountry", YFOrder.class),
        OrderZipCode("OrderZipCode", YFOrder.class),
        OrderHouseNumber("OrderHouseNumber", YFOrder.class),
        OrderContact("OrderContact", YFOrder.class),

        DestinationChildrenCount("DestinationChildrenCount", YFDestination.class),
        DestinationNumber("DestinationNumber", YFDestination.class),
        DestinationDescription("DestinationDescription", YFDestination.class),
        DestinationPosition("DestinationPosition", YFDestination.class),

        ShipmentNumber("ShipmentNumber", YFShipment.class),
        ShipmentDescription("ShipmentDescription", YFShipment.class),
        ShipmentPosition("ShipmentPosition", YFShipment.class),
        ShipmentAction("ShipmentAction", YFShipment.class),
        ShipmentPackageCount("ShipmentPackageCount", YFShipment.class),
        ShipmentUnit("ShipmentUnit", YFShipment.class),
        ShipmentName1("ShipmentName1", YFShipment.class),
        ShipmentName2("ShipmentName2", YFShipment.class),
        ShipmentContact("ShipmentContact", YFShipment.class),
        ShipmentStreet("ShipmentStreet", YFShipment.class),
        ShipmentHouseNumber("ShipmentHouseNumber", YFShipment.class),
        ShipmentZipCode("ShipmentZipCode", YFShipment.class),
        ShipmentCity("ShipmentCity", YFShipment.class),
        ShipmentCountry("ShipmentCountry", YFShipment.class),

        DigitInt("int", null),
        DigitFloat("float", null),
        DigitDouble("double", null);


        private final String mKey;
        private final Class<? extends YFBase> mClazz;

        KeyWords(String key, Class<? extends YFBase> clQty) {
            mKey = key;
            mClazz = clQty;
        }

        /**
         * Unlike ShipmentFieldsOnCounting.from this comparison is case-sensitive after trimming,
         * so "shipmentnumber" throws and aborts the whole parse.
         */
        private static KeyWords lookUp(String field) {
            final String str = field.trim();
            for (KeyWords item : values()) {
                if (item.mKey.equals(str))
                    return item;
            }
            throw new IllegalArgumentException("Keyword " + str + " is not defined");
        }

        /**
         * Only ShipmentCounting is a configuration key: it alone accepts the "field" suffix, and
         * from returns null for any scope whose field is ShipmentCounting.
         */
        public boolean isConfiguration() {
            return this == ShipmentCounting;
        }

        /**
         * Produces one string per element of source, in the same order, or null when this key
         * cannot serve the array. The array needs at least one element because its first entry
         * decides the class. The scope supplies the count offset and number format, provider may
         * replace the destination shipment count, and localization feeds description translation.
         */
        public String[] from(YFBase[] source,
                             Scope scope,
                             ChainableFuture.Supplier<YFDestination, Integer> provider,
                             Localization localization) throws Throwable {
            // A Digit key has no class, and a key whose class is not assignable from the first
            // element's class gives null instead of a failing cast.
            if (mClazz == null || !mClazz.isAssignableFrom(source[0].getClass()))
                return null;
            if (scope.getField() != null && scope.getField().isConfiguration())
                return null;
            final Class<?> clazz = source[0].getClass();
            // Each element must have exactly the first element's runtime class, compared by name;
            // a mixed array gives null.
            for (YFBase item : source)
                if (!item.getClass().getName().equals(clazz.getName()))
                    return null;
            String[] result = new String[source.length];
            // Replaces control characters produced by escape translation with spaces
            final ChainableFuture.Supplier<String, String> filter = in -> {
                if (in != null && !in.isEmpty()) {
                    try {
                        String translated = UIConfig.legacyTranslateEscapes(in);
                        if (!translated.equals(in) && !translated.isEmpty()) {
                            char[] array = translated.toCharArray();
                            for (int idx = 0; idx < array.length; idx++) {
                                if (array[idx] < 0x20) {
                                    array[idx] = ' ';
                                }
                            }
                            return new String(array);
                        }
                    } catch (Throwable ignore) {
                    }
                }
                return in;
            };
            for (int it = 0; it < result.length; it++) {
                String field = null;
                switch (this) {
                    case OrderNumber:
                    case ShipmentNumber:
                    case TourNumber:
                    case DestinationNumber:
                        field = source[it].getNumber();
                        break;
                    case OrderName:
                        field = ((YFOrder) source[it]).getName();
                        break;
                    case OrderCity:
                        field = ((YFOrder) source[it]).getCity();
                        break;
                    case OrderStreet:
                        field = ((YFOrder) source[it]).getStreet();
                        break;
                    case OrderCountry:
                        field = ((YFOrder) source[it]).getCountry();
                        break;
                    case OrderZipCode:
                        field = ((YFOrder) source[it]).getZip();
                        break;
                    case OrderHouseNumber:
                        field = ((YFOrder) source[it]).getHouseNumber();
                        break;
                    case OrderContact:
                        field = ((YFOrder) source[it]).getContact();
                        break;
                    // With a provider its count is used unchanged; otherwise the shipment count is
                    // shifted by the scope's count suffix, e.g. 3 shipments with "count-1" give
                    // "2". A result of zero or less leaves the field null.
                    case DestinationChildrenCount: {
                        final int count;
                        if (provider != null) {
                            count = provider.supply((YFDestination) source[it]);
                        } else {
                            count = ((YFDestination) source[it]).getShipments().size() + scope.range();
                        }
                        if (count > 0)
                            field = String.valueOf(count);
                        break;
                    }
                    // Same rule for destinations: 5 destinations with "count-2" give "3", while
                    // "count-5" gives 0 and a null field.
                    case TourChildrenCount: {
                        final int count = ((YFTour) source[it]).getDestinations().size() + scope.range();
                        if (count > 0)
                            field = String.valueOf(count);
                        break;
                    }
                    case DestinationDescription:
                    case TourDescription:
                    case ShipmentDescription:
                    case OrderDescription:
                        field = UIConfig.translateOnFly(localization, source[it].getDesc());
                        break;
                    case ShipmentAction:
                        // Actions other than the three listed leave the field null.
                        switch (((YFShipment) source[it]).getAction()) {
                            case PICK_UP:
                                field = YellowFleetApp.getAppContext().getString(R.string.order_action_load);
                                break;
                            case PUT_DOWN:
                                field = YellowFleetApp.getAppContext().getString(R.string.order_action_offload);
                                break;
                            case SERVICE:
                                field = YellowFleetApp.getAppContext().getString(R.string.order_action_service);
                                break;
                        }
                        break;
                    case DestinationPosition:
                        // Formatted with the scope's pattern and target type; without both it is
                        // plain String.valueOf.
                        field = makeFormatted(((YFDestination) source[it]).getPosition(), scope.getFormat(), scope.getTargetFormat());
                        break;
                    case ShipmentName1:
                        field = ((YFShipment) source[it]).getName1();
                        break;
                    case ShipmentName2:
                        field = ((YFShipment) source[it]).getName2();
                        break;
                    case ShipmentContact:
                        field = ((YFShipment) source[it]).getContact();
                        break;
                    case ShipmentStreet:
                        field = ((YFShipment) source[it]).getStreet();
                        break;
                    case ShipmentHouseNumber:
                        field = ((YFShipment) source[it]).getHouseNumber();
                        break;
                    case ShipmentZipCode:
                        field = ((YFShipment) source[it]).getZip();
                        break;
                    case ShipmentCity:
                        field = ((YFShipment) source[it]).getCity();
                        break;
                    case ShipmentCountry:
                        field = ((YFShipment) source[it]).getCountry();
                        break;
                    case ShipmentPosition:
                        field = makeFormatted(((YFShipment) source[it]).getPosition(), scope.getFormat(), scope.getTargetFormat());
                        break;
                    case ShipmentPackageCount:
                        field = makeFormatted(((YFShipment) source[it]).getPackageCount(), scope.getFormat(), scope.getTargetFormat());
                        break;
                    case ShipmentUnit:
                        field = ((YFShipment) source[it]).getUnit();
                        break;
                }
                // Each value passes the escape filter; a null field stays null in the result.
                result[it] = filter.supply(field);
            }
            return result;
        }
    }

    /**
     * One compiled piece of a mask: literal text (only mRawSource set), a keyword placeholder
     * (mTourSource with anchors, offsets, range and text options), or a formatted placeholder that
     * also carries mFormat and mTargetValue. The parse handlers fill its fields while it is
     * ParsingSet's current scope.
     */
    public static class Scope {
        /**
         * Used for a plain "${...}" placeholder; its pop-up state stays FREE_SPACE, so the closing
         * brace adds it to the result at once.
         */
        private Scope() {
            this.mRawSource = null;
        }

        /**
         * Only the three Digit keys may precede a brace ("$int{", "$float{", "$double{"). They
         * choose the Number class for conversion, and FORMATTED_SCOPE as pop-up state makes the
         * parser return to the formatted body after the nested placeholder closes.
         */
        private Scope(KeyWords field) {
            mPopUpState = State.FORMATTED_SCOPE;
            switch (field) {
                case DigitInt:
                    mTargetValue = Integer.class;
                    break;
                case DigitFloat:
                    mTargetValue = Float.class;
                    break;
                case DigitDouble:
                    mTargetValue = Double.class;
                    break;
                default:
                    throw new IllegalArgumentException("Unexpected format token " + field);
            }
        }

        /**
         * Literal text between placeholders, including text cut by the "$$" escape.
         */
        private Scope(String raw) {
            mRawSource = raw;
        }

        public String getRaw() {
            return mRawSource;
        }

        public KeyWords getField() {
            return mTourSource;
        }

        /**
         * True only for the default addressing, first destination and first shipment with no
         * offsets: "${ShipmentNumber}" qualifies, "${ShipmentNumber.last}" does not.
         */
        public boolean usableForOrder() {
            return mAnchorDest && mAnchorShip && mOffsetShip == 0 && mOffsetDest == 0;
        }

        public Class<? extends Number> getTargetFormat() {
            return mTargetValue;
        }

        public String getFormat() {
            return mFormat;
        }

        /**
         * True for any "skip" suffix, even a bare one, because the text is then empty rather than
         * null.
         */
        public boolean skip() {
            return mSkipUpToValid != null;
        }

        /**
         * -1 means no "range" suffix was parsed; otherwise the start offset, which parseSuffix
         * writes to both mOffsetDest and mOffsetShipInRange.
         */
        public int enumStart() {
            if (mEnumerator)
                return mOffsetDest;
            return -1;
        }

        public int enumStartInDest() {
            if (mEnumerator)
                return  mOffsetShipInRange;
            return -1;
        }

        /**
         * Holds the "count" adjustment for children counts or the end offset of a "range", counted
         * back from the end of the list.
         */
        public int range() {
            return mRangeOrEnumOffsetLast;
        }

        public boolean anchorDest() {
            return mAnchorDest;
        }

        public String freeLText() {
            return mFreeLText;
        }

        public String freeRText() {
            return mFreeRText;
        }

        /**
         * Only valid when skip() is true; otherwise requireNonNull throws NullPointerException.
         */
        public String skipView() {
            return Objects.requireNonNull(mSkipUpToValid);
        }
        /**
         * Selects the model objects a placeholder reads from, starting at a tour or a destination,
         * and returns null when the key has no class or the source lacks the requested position. A
         * tour key needs a tour; destination and shipment keys use either a "range" slice or a
         * single position made of an anchor (first or last) plus an offset.
         */
        public YFBase[] findSource(YFBase source) {
            if (mTourSource != null && mTourSource.mClazz != null) {
                if (mTourSource.mClazz.getName().equals(YFTour.class.getName())) {
                    return source instanceof YFTour ? new YFTour[]{(YFTour) source} : null;
                } else if (mTourSource.mClazz.getName().equals(YFDestination.class.getName())) {
                    if (mEnumerator) {
                        if (source instanceof YFTour) {
                            final YFTour tour = (YFTour) source;
                            final int size = tour.getDestinations().size();
                            // For 5 destinations and "range 1 -1", from is 1 and to is 5 - 1 = 4,
                            // giving destinations 1, 2 and 3; an empty or inverted slice falls
                            // through to null.
                            final int from = Math.max(0, mOffsetDest);
                            final int to = Math.min(size, size + mRangeOrEnumOffsetLast);
                            if (from < to) {
                                int ct = 0;
                                YFDestination[] tmp = new YFDestination[to - from];
                                for (YFDestination destination : tour.getDestinations().values()) {
                                    if (ct >= from && ct < to)
                                        tmp[ct - from] = destination;
                                    ct++;
                                }
                                return tmp;
                            }
                        }
                    } else if (source instanceof YFTour) {
                        final YFTour tour = (YFTour) source;
                        // A last anchor counts back from the end: 4 destinations with "last-1"
                        // give position 3 - 1 = 2; positions outside the list give null.
                        final int requestedPos = (mAnchorDest ? 0 : tour.getDestinations().size() - 1) + mOffsetDest;
                        if (requestedPos >= 0 && requestedPos < tour.getDestinations().size()) {
                            int ct = 0;
                            for (YFDestination destination : tour.getDestinations().values()) {
                                if (ct++ == requestedPos)
                                    return new YFDestination[]{destination};
                            }
                        }
                    } else if (source instanceof  YFDestination) {
                        final YFDestination destination = (YFDestination) source;
                        // Given one destination, only the default addressing (first, offset 0) can
                        // match it.
                        if (mAnchorDest && mOffsetDest == 0)
                            return new YFDestination[]{destination};
                    }
                } else if (mTourSource.mClazz.getName().equals(YFShipment.class.getName())) {
                    // A destination source is wrapped as a one-element collection so the
                    // single-position branch treats both sources alike.
                    final YFTour tour = source instanceof YFTour ? (YFTour) source : null;
                    final YFDestination destination = source instanceof YFDestination ? (YFDestination) source : null;
                    final Collection<YFDestination> destinations = tour != null ?
                            tour.getDestinations().values() : Collections.singleton(destination);
                    // With a tour, each destination in the slice contributes one shipment chosen
                    // by the shipment anchor and offset; a destination lacking that position
                    // leaves its slot null, so the array can contain nulls.
                    if (mEnumerator && (tour != null || destination != null)) {
                        if (tour != null) {
                            final int size = destinations.size();
                            final int from = Math.max(0, mOffsetDest);
                            final int to = Math.min(size, size + mRangeOrEnumOffsetLast);
                            if (from < to) {
                                int ct = 0;
                                YFShipment[] tmp = new YFShipment[to - from];
                                for (YFDestination dest : destinations) {
                                    if (ct >= from && ct < to) {
                                        final int requestedPos = (mAnchorShip ? 0 : dest.getShipments().size() - 1) + mOffsetShip;
                                        if (requestedPos >= 0 && requestedPos < dest.getShipments().size()) {
                                            int it = 0;
                                            for (YFShipment ship : dest.getShipments().values()) {
                                                if (it++ == requestedPos) {
                                                    tmp[ct - from] = ship;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    ct++;
                                }
                                return tmp;
                            }
                        } else {
                            // With a destination source the range slices its shipments directly,
                            // from the start kept in mOffsetShipInRange.
                            final int size = destination.getShipments().size();
                            final int from = Math.max(0, mOffsetShipInRange);
                            final int to = Math.min(size, size + mRangeOrEnumOffsetLast);
                            if (from < to) {
                                int ct = 0;
                                YFShipment[] tmp = new YFShipment[to - from];
                                for (YFShipment ship : destination.getShipments().values()) {
                                    if (ct >=from && ct < to)
                                        tmp[ct - from] = ship;
                                    ct++;
                                }
                                return tmp;
                            }
                        }
                    } else if (tour != null || destination != null) {
                        // A destination source always counts from 0, so only a destination offset
                        // of 0 matches, whatever the destination anchor; offset 1 gives null.
                        final int requestedPos = (mAnchorDest || tour == null ? 0 : tour.getDestinations().size() - 1) + mOffsetDest;
                        if (requestedPos >= 0 && requestedPos < destinations.size()) {
                            int ct = 0;
                            for (YFDestination dest : destinations) {
                                if (ct++ == requestedPos) {
                                    // The shipment inside the chosen destination is picked the
                                    // same way; a missing position ends the loop and null is
                                    // returned.
                                    final int requestedPosShip = (mAnchorShip ? 0 : dest.getShipments().size() - 1) + mOffsetShip;
                                    if (requestedPosShip >= 0 && requestedPosShip < dest.getShipments().size()) {
                                        int it = 0;
                                        for (YFShipment ship : dest.getShipments().values()) {
                                            if (it++ == requestedPosShip) {
                                                return new YFShipment[]{ship};
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Literal text for text scopes, the text before ';' of a formatted body without a
         * placeholder, or the field names of a ShipmentCounting "field" suffix.
         */
        private String mRawSource;

        private KeyWords mTourSource = null;

        /**
         * true anchors at the first element, false at the last; set by the "first" and "last"
         * suffixes.
         */
        private boolean mAnchorDest = true;

        private boolean mAnchorShip = true;

        /**
         * Set only by a "range" suffix; switches findSource from a single position to a slice.
         */
        private boolean mEnumerator = false;

        /**
         * Destination offset from its anchor, or the slice start when enumerating.
         */
        private int mOffsetDest = 0;

        private int mOffsetShip = 0;

        /**
         * Slice start used when a destination itself is enumerated; parseSuffix keeps it equal to
         * mOffsetDest.
         */
        private int mOffsetShipInRange = 0;

        /**
         * Text after "skip", empty when none; null means no skip suffix.
         */
        private String mSkipUpToValid = null;

        /**
         * printf-style pattern taken from the part after ';' in a formatted scope.
         */
        private String mFormat = null;

        private Class<? extends Number> mTargetValue = null;

        private int mRangeOrEnumOffsetLast = 0;

        /**
         * Text after "ltext" or "rtext", kept untrimmed; null when absent.
         */
        private String mFreeLText = null;

        private String mFreeRText = null;

        /**
         * State the parser returns to when this placeholder closes: FREE_SPACE for plain
         * placeholders, FORMATTED_SCOPE for Digit-formatted ones.
         */
        private State mPopUpState = State.FREE_SPACE;

        /**
         * Compares every parsed setting except mOffsetShipInRange and mPopUpState, with texts
         * compared through mockedEqualsText; a non-Scope argument falls back to identity.
         */
        @Override
        public boolean equals(Object another) {
            if (another instanceof Scope) {
                Scope right = (Scope)another;
                return Objects.equals(mTourSource, right.mTourSource) &&
                        mockedEqualsText(mRawSource, right.mRawSource) &&
                        mockedEqualsText(mSkipUpToValid, right.mSkipUpToValid) &&
                        mOffsetShip == right.mOffsetShip &&
                        mOffsetDest == right.mOffsetDest &&
                        Objects.equals(mTargetValue, right.mTargetValue) &&
                        mockedEqualsText(mFormat, right.mFormat) &&
                        mAnchorShip == right.mAnchorShip &&
                        mAnchorDest == right.mAnchorDest &&
                        mRangeOrEnumOffsetLast == right.mRangeOrEnumOffsetLast &&
                        mockedEqualsText(mFreeLText, right.mFreeLText) &&
                        mockedEqualsText(mFreeRText, right.mFreeRText) &&
                        mEnumerator == right.mEnumerator;
            }
            return super.equals(another);
        }

        @Override
        public String toString() {
            // Builds a debug form such as "[ShipmentNumber, Ship: 0-last, Dest: 1-first]", adding
            // skip, count or enum and the pre- and post-texts for keyword scopes, and the format
            // for formatted ones.
            String str = "[";
            if (mTourSource != null)
                str += mTourSource.toString();
            else if (mRawSource != null)
                str += mRawSource;
            if (mTourSource != null) {
                str += ", Ship: " + mOffsetShip + "-" + (mAnchorShip ? "first" : "last") + ", Dest: " + mOffsetDest + "-" + (!mAnchorDest ? "last" : "first");
                if (mSkipUpToValid != null) {
                    str += "; skip";
                    if (!mSkipUpToValid.isBlank()) {
                        str += " with '" + mSkipUpToValid + "'";
                    }
                }
                if ((mTourSource == KeyWords.TourChildrenCount ||
                        mTourSource == KeyWords.DestinationChildrenCount) && mRangeOrEnumOffsetLast != 0) {
                    str += "; c-cnt on " + mRangeOrEnumOffsetLast;
                } else if (mEnumerator && mTourSource.mClazz != null) {
                    if (mTourSource.mClazz.getName().equals(YFDestination.class.getName())) {
                        str += "; enum " + mOffsetDest + ".." + mRangeOrEnumOffsetLast;
                    } else if (mTourSource.mClazz.getName().equals(YFShipment.class.getName())) {
                        str += "; enum " + mOffsetShip + ".." + mRangeOrEnumOffsetLast;
                    }
                }
                if (mFreeLText != null) {
                    str += "; pre-text '" + mFreeLText + "'";
                }
                if (mFreeRText != null) {
                    str += "; post-text '" + mFreeRText + "'";
                }
            }
            if (mTargetValue != null) {
                str += "; Format '" + mFormat + "', for " + mTargetValue.getSimpleName();
            }
            str += "]";
            return str;
        }
    }

    /**
     * Cursor over one mask shared by all parse handlers. Nothing resets it, so each mask needs a
     * fresh instance.
     */
    private static class ParsingSet {
        private final String mMask;

        private int mIdx = 0;

        private State mState = State.FREE_SPACE;

        private Scope mCurrentScope = null;

        /**
         * The pending expression runs from here up to, but excluding, mIdx.
         */
        private int mExpStart = 0;

        /**
         * Index of the dot-separated suffix being read: 0 after the first '.', -1 outside
         * suffixes; position 0 addresses shipments and 1 destinations.
         */
        private int mSuffixPosition = -1;

        private final List<Scope> mResult = new ArrayList<>();

        private ParsingSet(String mask) {
            mMask = mask;
        }

        private boolean loop() {
            return mIdx < mMask.length();
        }

        private void step() {
            mIdx++;
        }

        private String expression() {
            return mMask.substring(mExpStart, mIdx);
        }

        private char at() {
            return mMask.charAt(mIdx);
        }

        /**
         * True when the next character is also '$', the "$$" escape; a '$' at the very end is
         * never escaped.
         */
        private boolean isEscapedKey() {
            return mIdx < mMask.length() - 1 && mMask.charAt(mIdx + 1) == '$';
        }

        private int idx() {
            return mIdx;
        }

        private int expStart() {
            return mExpStart;
        }

        /**
         * The next expression starts after the current delimiter, which is left out of it.
         */
        private void initExpStart() {
            mExpStart = mIdx + 1;
        }

        private int maskLength() {
            return mMask.length();
        }

        private Scope currentScope() {
            return mCurrentScope;
        }

        /**
         * A new scope only takes effect when none is active, so a placeholder nested in
         * "$int{...}" writes its keyword into the enclosing formatted scope; null always clears.
         */
        private void initCurrentScope(Scope scope) {
            if (mCurrentScope == null || scope == null)
                mCurrentScope = scope;
        }

        private void add(Scope scope) {
            mResult.add(scope);
        }

        private void state(State ns) {
            mState = ns;
        }

        private State state() {
            return mState;
        }

        private void suffixPosition(int position) {
            mSuffixPosition = position;
        }

        private void suffixPositionRelative(int step) {
            mSuffixPosition += step;
        }

        private int suffixPosition() {
            return mSuffixPosition;
        }

        /**
         * Flushes trailing literal text and requires the parser to be back in FREE_SPACE; an
         * unclosed placeholder such as "${ShipmentNumber" or a trailing single '$' throws
         * IllegalArgumentException.
         */
        private List<Scope> result() {
            if (mState == State.FREE_SPACE && mExpStart < mMask.length())
                mResult.add(new Scope(mMask.substring(mExpStart)));
            if (mState == State.FREE_SPACE)
                return mResult;
            throw new IllegalArgumentException("Unexpected end of mask");
        }
    }

    /**
     * On an upgrade from version 4305 or earlier, resets the stored title and subtitle masks to
     * the empty defaults; other statuses and later versions keep their values.
     */
    public static void migration(YellowFleetApp.UpgradeStatus status, int prevVersion) {
        if (status == YellowFleetApp.UpgradeStatus.UPGRADE && prevVersion <= 4305) {
            ConfigurationManager.Order.setFormatTitle(DEFAULT_TITLE);
            ConfigurationManager.Order.setFormatSubtitle(DEFAULT_SUBTITLE);
        }
    }

    /**
     * Same reference or both null is equal; one null or different lengths is not. Two Strings use
     * String.equals, other CharSequences are compared character by character.
     */
    private static boolean mockedEqualsText(CharSequence scr, CharSequence target) {
        if (scr == target)
            return true;
        if (scr == null || target == null || scr.length() != target.length())
            return false;
        if (scr instanceof String && target instanceof String)
            return scr.equals(target);
        for (int ct = 0; ct < scr.length(); ct++) {
            if (scr.charAt(ct) != target.charAt(ct))
                return false;
        }
        return true;
    }

    /**
     * Without a non-blank pattern and a target type the value is returned as String.valueOf.
     * Otherwise it is converted to the target class and formatted in the default locale: Integer 7
     * with "%03d" and Integer.class gives "007", Integer 3 with "%.1f" and Double.class becomes
     * 3.0 and prints "3.0" or "3,0" depending on the locale.
     */
    public static <T extends Number> String makeFormatted(T value, String who, Class<? extends Number> toWhat) throws Exception {
        if (who == null || toWhat == null || who.isBlank())
            return String.valueOf(value);
        Number converted = sureCast(value, toWhat);
        String result;
        if (converted instanceof Integer)
            result = String.format(Locale.getDefault(), who, converted.intValue());
        else if (converted instanceof Double)
            result = String.format(Locale.getDefault(), who, converted.doubleValue());
        else if (converted instanceof Float)
            result = String.format(Locale.getDefault(), who, converted.floatValue());
        else
            result = String.valueOf(converted);
        return result;
    }

    @SuppressWarnings({"unchecked", "UnnecessarySemicolon"})
    private static <I extends Number, O extends Number> O sureCast(I value, Class<O> second) throws Exception {
        if (value.getClass().getName().equals(second.getName()))
            return (O) value;
        String raw = String.valueOf(value);
        Constructor<?>[] constructors = second.getDeclaredConstructors();
        for (Constructor<?> constructor : constructors) {
            if (constructor.getParameterTypes().length != 1 || !constructor.getParameterTypes()[0].getName().equals(String.class.getName()))
                continue;
            return (O)constructor.newInstance(raw);
        }
        return null;
    }

    /**
     * Outside placeholders only '$' matters: "$$" emits the pending text with one '$', so "a$$b"
     * yields "a$" now and "b" at the end, while a single '$' emits any pending text and starts a
     * placeholder.
     */
    private static void parseFreeSpace(ParsingSet set) {
        if (set.at() == '$') {
            if (set.isEscapedKey()) {
                set.step();
                set.add(new Scope(set.expression()));
            } else {
                if (set.expStart() < set.idx())
                    set.add(new Scope(set.expression()));
                set.state(State.SOURCE_SCOPE_START);
            }
            set.initExpStart();
        }
    }

    /**
     * Waits for '{' after '$'. Text in between names a Digit key and opens a formatted scope; "${"
     * opens a plain keyword. A named formatter is rejected while a scope is active, so
     * "$int{$float{...}}" throws.
     */
    private static void parseScopeStart(ParsingSet set) {
        if (set.at() == '{') {
            if (set.idx() > set.expStart()) {
                if (set.currentScope() != null)
                    throw new IllegalArgumentException("Inherited formatter is not allowed");
                set.initCurrentScope(new Scope(KeyWords.lookUp(set.expression().trim())));
                set.state(State.FORMATTED_SCOPE);
            } else {
                set.state(State.SOURCE_SCOPE_PARSE);
            }
            set.initExpStart();
        }
    }

    /**
     * Inside "$int{...}" a '$' starts the nested placeholder and ';' ends the source part and
     * begins the format pattern; all other characters are skipped.
     */
    private static void parseFormattedScope(ParsingSet set) {
        final char atIdx = set.at();
        if (atIdx == '$') {
            if (set.idx() == set.maskLength() - 1)
                throw new IllegalArgumentException("Unexpected key '$' at " + set.idx());
            set.state(State.SOURCE_SCOPE_START);
            set.initExpStart();
        } else if (atIdx == ';') {
            if (set.currentScope().mTourSource == null)
                set.currentScope().mRawSource = set.expression();
            set.state(State.FORMAT_MASK_START);
            set.initExpStart();
        }
    }

    /**
     * The keyword ends at '.', after which suffixes follow from position 0, or at '}'. On '}' a
     * plain scope is added and cleared, while a nested one goes back to FORMATTED_SCOPE and stays
     * current until its pattern is read.
     */
    private static void parseScopeParse(ParsingSet set) {
        final char atIdx = set.at();
        if (atIdx == '.' || atIdx == '}') {
            set.initCurrentScope(new Scope());
            set.currentScope().mTourSource = KeyWords.lookUp(set.expression().trim());
            if (atIdx == '}') {
                set.state(set.currentScope().mPopUpState);
                if (set.state() == State.FREE_SPACE) {
                    set.add(set.currentScope());
                    set.initCurrentScope(null);
                }
            } else {
                set.state(State.FIELD_PARSE_SUFFIX);
                set.suffixPosition(0);
            }
            set.initExpStart();
        }
    }

    /**
     * Everything up to '}' is the trimmed pattern, so a pattern cannot contain '}'; the scope is
     * then complete and the parser returns to free text.
     */
    private static void parseMaskStart(ParsingSet set) {
        final char atIdx = set.at();
        if (atIdx =='}') {
            set.currentScope().mFormat = set.expression().trim();
            set.add(set.currentScope());
            set.initCurrentScope(null);
            set.state(State.FREE_SPACE);
            set.initExpStart();
        }
    }

    // Index of the first digit (digit == true) or of the first non-digit, non-space character
    private static int skipTo(boolean digit, String src) {
        for (int idx = 0; idx < src.length(); idx++) {
            final char atIdx = src.charAt(idx);
            if ((digit && Character.isDigit(atIdx)) || (!digit && !Character.isDigit(atIdx) && !Character.isSpaceChar(atIdx)))
                return idx;
        }
        return -1;
    }

    /**
     * Each suffix ends at '.' or '}' and is applied to the current scope. Option suffixes (skip,
     * count, range, ltext, rtext, field) cancel their own position step, so only first/last
     * suffixes advance: in "${ShipmentNumber.skip.last.first1}" "last" sits at position 0 and
     * "first1" at position 1.
     */
    private static void parseSuffix(ParsingSet set) {
        final char atIdx = set.at();
        if (atIdx == '}' || atIdx == '.') {
            final Scope scope = set.currentScope();
            boolean destination = scope.mTourSource == KeyWords.DestinationDescription ||
                    scope.mTourSource == KeyWords.DestinationNumber ||
                    scope.mTourSource == KeyWords.DestinationPosition ||
                    scope.mTourSource == KeyWords.DestinationChildrenCount;
            final String expr = set.expression();
            // Keywords are searched in this fixed order anywhere in the suffix, and text before
            // the match is dropped, so "xlast2" reads as "last2".
            int indSkip = expr.indexOf("skip");
            if (indSkip < 0)
                indSkip = expr.indexOf("first");
            if (indSkip < 0)
                indSkip = expr.indexOf("last");
            if (indSkip < 0)
                indSkip = expr.indexOf("count");
            if (indSkip < 0)
                indSkip = expr.indexOf("range");
            if (indSkip < 0)
                indSkip = expr.indexOf("ltext");
            if (indSkip < 0)
                indSkip = expr.indexOf("rtext");
            if (indSkip < 0)
                indSkip = expr.indexOf("field");
            if (indSkip < 0)
                throw new IllegalArgumentException("Unexpected suffix '" + expr + "'");
            final String param = expr.substring(indSkip);
            if (param.startsWith("skip")) {
                if (param.length() > 4) {
                    scope.mSkipUpToValid = param.substring(4);
                } else {
                    scope.mSkipUpToValid = "";
                }
                set.suffixPositionRelative(-1);
            } else if (param.startsWith("count")) {
                if (param.length() > 5) {
                    scope.mRangeOrEnumOffsetLast = Integer.parseInt(param.substring(5).trim());
                }
                set.suffixPositionRelative(-1);
            } else if (param.startsWith("range")) {
                if (param.length() != 5) {
                    final String pair = param.substring(5).trim();
                    final int idxDecS = skipTo(true, pair);
                    if (idxDecS < 0)
                        throw new IllegalArgumentException("The positive offset in 'range' not found");
                    final int idxDecE = skipTo(false, pair.substring(idxDecS));
                    if (idxDecE < 0)
                        throw new IllegalArgumentException("The negative offset in 'range' not found");
                    String param1 = pair.substring(0, idxDecS + idxDecE).trim();
                    String param2 = pair.substring(idxDecS + idxDecE).trim();
                    scope.mOffsetDest = Integer.parseInt(param1);
                    scope.mOffsetShipInRange = scope.mOffsetDest;
                    scope.mRangeOrEnumOffsetLast = Integer.parseInt(param2);
                    scope.mEnumerator = true;
                    set.suffixPositionRelative(-1);
                } else {
                    throw new IllegalArgumentException("'range' should have two parameters as offsets in range for destinations");
                }
            } else if (param.startsWith("ltext")) {
                if (param.length() > 5) {
                    scope.mFreeLText = param.substring(5);
                }
                set.suffixPositionRelative(-1);
            } else if (param.startsWith("rtext")) {
                if (param.length() > 5) {
                    scope.mFreeRText = param.substring(5);
                }
                set.suffixPositionRelative(-1);
            } else if (param.startsWith("field")) {
                if (param.length() > 5 && scope.mTourSource != null && scope.mTourSource.isConfiguration()) {
                    scope.mRawSource = param.substring(5).trim();
                    for (String name : scope.mRawSource.toLowerCase(Locale.US).split(" ")) {
                        if (!name.isBlank()) {
                            ShipmentFieldsOnCounting.from(name);
                        }
                    }
                } else {
                    throw new IllegalArgumentException("Unknown configuration key '" + scope.mTourSource + "' or missing a field name");
                }
                set.suffixPositionRelative(-1);
            } else {
                // A first or last suffix: the text after the keyword is the offset, "first2"
                // giving 2 and "last-1" giving -1; with no number the offset is 0.
                boolean totalEntry = destination;
                boolean fromFirst = param.startsWith("first");
                int offset = 0;
                String trimParam = param.trim();
                if (fromFirst) {
                    if (trimParam.length() > 5)
                        offset = Integer.parseInt(param.substring(5).trim());
                } else {
                    if (trimParam.length() > 4)
                        offset = Integer.parseInt(param.substring(4).trim());
                }
                // Destination keys always set the destination anchor; other keys use position 0
                // for the shipment and 1 for the destination, and a third first/last suffix throws
                // IllegalStateException.
                if (set.suffixPosition() == 1 || totalEntry) {
                    scope.mOffsetDest = offset;
                    scope.mAnchorDest = fromFirst;
                } else {
                    if (set.suffixPosition() != 0)
                        throw new IllegalStateException("Unexpected suffix extension at position " + set.suffixPosition());
                    scope.mOffsetShip = offset;
                    scope.mAnchorShip = fromFirst;
                }
            }
            // As in parseScopeParse, the brace either completes a plain scope or returns to the
            // formatted body.
            if (atIdx == '}') {
                set.suffixPosition(-1);
                set.state(scope.mPopUpState);
                if (set.state() == State.FREE_SPACE) {
                    set.add(scope);
                    set.initCurrentScope(null);
                }
            } else {
                set.suffixPositionRelative(+1);
            }
            set.initExpStart();
        }
    }

    /**
     * Each character goes to the current state's handler and the cursor then advances; only the
     * "$$" escape consumes an extra character. An empty mask gives an empty list.
     */
    public static List<Scope> parse(String mask) {
        final ParsingSet set = new ParsingSet(mask);
        while (set.loop()) {
            set.state().parse(set);
            set.step();
        }
        return set.result();
    }

    /**
     * The handler claims only the three order display format properties and stores an incoming
     * string in ConfigurationManager.Order; handleItem throws for any other property.
     */
    public static void registerCarPropertiesHandler() {
        CarProperties.registerExternalHandler(new CarProperties.IEmbedHandler() {
            private final Object mLock = new Object();
            @Override
            public boolean isAimedItem(CarProperties.Property property) {
                switch (property) {
                    case DISPLAY_ORDER_FORMAT_TITLE:
                    case DISPLAY_ORDER_FORMAT_SUBTITLE:
                    case DISPLAY_ORDER_FORMAT_DESTINATIONS:
                        return true;
                }
                return false;
            }
            @Override
            public void handleItem(CarProperties.Property property, CarProperties.Container container) {
                // One lock per registered handler keeps the read, compare and write of a stored
                // mask from interleaving between concurrent calls.
                synchronized (mLock) {
                    String temp = container.asString();
                    String stored;
                    switch (property) {
                        case DISPLAY_ORDER_FORMAT_TITLE:
                            stored = ConfigurationManager.Order.getFormatTitle();
                            break;
                        case DISPLAY_ORDER_FORMAT_SUBTITLE:
                            stored = ConfigurationManager.Order.getFormatSubtitle();
                            break;
                        case DISPLAY_ORDER_FORMAT_DESTINATIONS:
                            stored = ConfigurationManager.Order.getFormatDestination();
                            break;
                        default:
                            throw new IllegalArgumentException("Unknown property " + property);
                    }
                    // Writes only when the value differs, so repeating an identical property
                    // causes no configuration write.
                    if (!temp.equals(stored)) {
                        switch (property) {
                            case DISPLAY_ORDER_FORMAT_TITLE:
                                ConfigurationManager.Order.setFormatTitle(temp);
                                break;
                            case DISPLAY_ORDER_FORMAT_SUBTITLE:
                                ConfigurationManager.Order.setFormatSubtitle(temp);
                                break;
                            case DISPLAY_ORDER_FORMAT_DESTINATIONS:
                                ConfigurationManager.Order.setFormatDestination(temp);
                                break;
                        }
                    }
                }
            }
        });
    }
}
