/*
 * Derives display data for the tour screens from tour, destination, shipment and order models:
 * change-detection hashes, start and end cities, unescaped HTML description text, package numbers
 * and delivery-time spans. It also stores view preferences in the default shared preferences as
 * ordinals, booleans or ints. Delivery times start in the get*DeliveryTimes helpers, which turn
 * second stamps into millisecond min/max pairs with Long.MAX_VALUE and 0 as unset markers.
 * calculateAnyTimes or calculateStaticDestinationTimes then pick an AnyTimeType and format the
 * text. TourFewElementManager puts each span into the text view registered for its type. The
 * nested managers are built once from a row's root view and rebound through their attach, adjust
 * or activate methods, and their clicks first pass the widget's visible rectangle to an accepted
 * supplier.
 */
package de.belmeza.yellowfleetapp.tours.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Vibrator;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import de.belmeza.api.ApiUtils;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.QueuedExecutor;
import de.belmeza.cross.libtours.interfaces.IGUITour;
import de.belmeza.cross.libtours.interfaces.IGui;
import de.belmeza.cross.libtours.interfaces.INotification;
import de.belmeza.cross.libtours.interfaces.IStorage;
import de.belmeza.cross.libtours.load.LoadWorkflow;
import de.belmeza.cross.libtours.tourModels.NodeAction;
import de.belmeza.cross.libtours.tourModels.ProgressData;
import de.belmeza.cross.libtours.tourModels.TourState;
import de.belmeza.cross.libtours.yfGuiModel.YFBase;
import de.belmeza.cross.libtours.yfGuiModel.YFDestination;
import de.belmeza.cross.libtours.yfGuiModel.YFOrder;
import de.belmeza.cross.libtours.yfGuiModel.YFShipment;
import de.belmeza.cross.libtours.yfGuiModel.YFTour;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.virtual.fun.Executable;
import de.belmeza.lib.common.virtual.fun.Supplier;
import de.belmeza.lib.common.yfui.TextManipulation;
import de.belmeza.yellowfleetapp.activities.BuildConfig;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.device.FirmProperties;
import de.belmeza.yellowfleetapp.core.files.FileDownloadUtils;
import de.belmeza.yellowfleetapp.core.files.FilesHelper;
import de.belmeza.yellowfleetapp.core.ui.utils.Inventory;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.LinkConverter;
import de.belmeza.yellowfleetapp.core.utils.Localization;
import de.belmeza.yellowfleetapp.core.view.SwipeButton;
import de.belmeza.yellowfleetapp.core.view.SwipeFrame;
import de.belmeza.yellowfleetapp.core.view.sticky_head.ItemType;
import de.belmeza.yellowfleetapp.database.FileHashTable;
import de.belmeza.yellowfleetapp.database.OrderTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.tours.callbacks.TourStorage;
import de.belmeza.yellowfleetapp.tours.model.Level;
import de.belmeza.yellowfleetapp.ui.FileAttachmentsListActivity;
import de.belmeza.yellowfleetapp.utils.CheckSumUtils;
import de.belmeza.yellowfleetapp.utils.StorageUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings({"PatternValidation", "deprecation"})
public class UIConfig {

    // Plain key read by AbilityChangeUI.useNewUI when legacy switching is enabled; unlike the keys
    // below it carries no class-name prefix.
    private static final String PREF_USE_NEW_UI = "pref_use_new_tour_gui";
    // The keys below are prefixed with this class's fully qualified name. This one holds a
    // MapCollapseState ordinal.
    private static final String KEY_MAP_COLLAPSING = UIConfig.class.getName() + ".map.collapse.state";
    // Holds a TourOverviewState ordinal, so reordering that enum's constants would change what
    // already stored values mean.
    private static final String KEY_TOUR_OVERVIEW_STATE = UIConfig.class.getName() + ".state.tour.overview";
    // Holds a ShowCompletedTours ordinal; the same ordinal rule applies.
    private static final String KEY_SHOW_COMPLETED_TOURS = UIConfig.class.getName() + ".show.completed.tours";
    // Holds the StrictFlowOnTour flag as a boolean; when the key is missing, StrictFlowOnTour.get
    // reads true.
    private static final String KEY_STRICT_FLOW = UIConfig.class.getName() + ".strict.flow.on.tour";
    // Holds the ShowSummaryInDestinations flag as a boolean, also read with default true.
    private static final String KEY_SHOW_SUMMARY_IN_DESTINATIONS = UIConfig.class.getName() + ".summary.dest";
    // Holds an int that AbilityChangeUI.get compares with one fixed value to decide whether
    // switching between UIs is allowed.
    public static final String KEY_ABILITY_LEGACY_UI = UIConfig.class.getName() + ".ability.legacy.ui";

    /**
     * Calculates from tour data (if present) and dynamic data a hash
     *
     * @param tour Tour to process
     * @return Hash for comparation
     */
    public static String createEntirelyTourHash(@NonNull final YFBase tour) {
        // Fetched before the try so that the catch can still use it in its fallback string.
        final ProgressData progressData = tour.getProgressData();

        try {

            // The MD5 is computed over these strings in exactly this sequence. Adding, dropping or
            // reordering an entry therefore changes the hash of every tour, and any stored hash
            // compared against a new one would then differ.
            final List<String> buffer = new ArrayList<>();
            buffer.add(String.valueOf(tour.getHash()));
            buffer.add(tour.getGuiState().toString());
            buffer.add(progressData.getStateText());
            buffer.add(progressData.getProgress().toString());
            buffer.add(String.valueOf(progressData.getPortalId()));
            buffer.add(String.valueOf(progressData.getCurrentWFStep()));

            // Each attachment adds four entries (name, type, ref, size), so adding, removing or
            // resizing an attachment changes the hash.
            for (INotification.Attachment attachment : tour.getAttachments()) {
                buffer.add(attachment.getName());
                buffer.add(attachment.getType());
                buffer.add(attachment.getRef());
                buffer.add(String.valueOf(attachment.getSize()));
            }

            // Inventories add title and uuid in list order; a reordered inventory list gives a
            // different hash.
            for (IGUITour.Inventory inventory : tour.getInventories()) {
                buffer.add(inventory.getTitle());
                buffer.add(inventory.getUuid());
            }

            // The opened value is only appended when present, so a tour without it is hashed
            // without a placeholder entry.
            if (progressData.getOpened() != null) {
                buffer.add(progressData.getOpened().toString());
            }

            // Tour states come last; each adds its id and title, so a new or renamed state changes
            // the hash.
            for (TourState fState : tour.getStates()) {
                buffer.add(String.valueOf(fState.getId()));
                buffer.add(fState.getTitle());
            }

            return CheckSumUtils.createMD5(buffer.toArray(new String[0]));
        } catch (Throwable ignore) {
            return tour.getHash() + progressData.getStateText();
        }
    }

    /**
     * Returns tours start and end point in respect to cities
     *
     * @param tour Tour to use
     * @return Description where the tour starts and where he ends
     */
    public static String retrieveStartStopCities(@NonNull final YFBase tour) {
        // For a tour, the start city is the first non-blank shipment city scanning forward and the
        // end city is the last one scanning backward. An order returns its own city, and any other
        // type returns "".
        if (tour instanceof YFTour) {
            final YFTour t = (YFTour) tour;
            String startCity = null, endCity = null;

            // posStart ends as the index of the first destination that has a city and posEnd as
            // the index of the last one. Their distance decides whether an ellipsis is inserted.
            int posStart = 0, posEnd = t.getDestinations().size() - 1;

            try {
                // The iteration order of the destinations map defines which destination counts as
                // first.
                for (var d : t.getDestinations().values()) {
                    for (var s : d.getShipments().values()) {
                        // Blank cities are skipped. A null city would make isBlank throw, which
                        // the catch turns into "".
                        if (!s.getCity().isBlank()) {
                            startCity = s.getCity();
                            break;
                        }
                    }

                    if (startCity != null)
                        break;

                    // Only advanced for destinations that had no city, so it stops at the index of
                    // the one that supplied startCity.
                    ++posStart;
                }

                // The values are copied into a list so they can be reversed; walking that list
                // gives the last destination first.
                final var reverseDestinations = new ArrayList<>(t.getDestinations().values());
                Collections.reverse(reverseDestinations);

                for (var d : reverseDestinations) {
                    // Shipments are reversed as well, so the city comes from the last shipment of
                    // the last destination that has one.
                    final var shipments = new ArrayList<>(d.getShipments().values());
                    Collections.reverse(shipments);

                    for (var s : shipments) {
                        if (!s.getCity().isBlank()) {
                            endCity = s.getCity();
                            break;
                        }
                    }

                    if (endCity != null)
                        break;

                    --posEnd;
                }

                // If both ends name the same city, endCity is cleared and only that single name is
                // returned below.
                if (TextUtils.equals(startCity, endCity))
                    endCity = null;

            } catch (Throwable ignore) {
                return "";
            }

            // No non-blank city anywhere gives an empty string.
            if (startCity == null)
                return "";

            if (endCity == null)
                return startCity;

            if (startCity.isBlank() && endCity.isBlank())
                return "";

            // Example: five destinations with the first city at index 0 and the last at index 4
            // give 4 - 0 > 1, so the result is "A - ... - B". Cities at indices 1 and 2 give a
            // distance of 1, so the result is "A - B".
            if (posEnd - posStart > 1)
                return startCity + " - ... - " + endCity;

            return startCity + " - " + endCity;
        }

        // Orders carry a single city, which is returned as stored.
        if (tour instanceof YFOrder)
            return ((YFOrder) tour).getCity();

        return "";
    }

    // Own handling of escape sequences for API levels without String#translateEscapes
    public static String legacyTranslateEscapes(@NonNull String fText) {
        // Whitespace-only input also returns "", so its spaces are not preserved.
        if (fText.isBlank())
            return "";

        // From API level 34 the platform method is used; below that, the loop handles the escapes
        // listed in the switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return fText.translateEscapes();
        }

        // Decoded characters are written back into the same array. The write index outCount never
        // passes the read index i, because each step reads at least one character and writes at
        // most one, so no unread character is overwritten.
        char[] chars = fText.toCharArray();
        int outCount = 0;
        int length = chars.length;
        int ui;

        for (int i = 0; i < length; ) {
            char c = chars[i++];

            // A trailing lone backslash sets c to 0, which matches no case and so ends in the
            // IllegalArgumentException below.
            if (c == '\\') {
                if (i < length) {
                    c = chars[i++];
                } else {
                    c = 0;
                }
                // A backslash followed by a line terminator is a line continuation: both are
                // dropped and nothing is written.
                if (c == '\n') {
                    continue;
                } else if (c == '\r') {
                    if (i < length && chars[i] == '\n') {
                        i++;
                    }
                    continue;
                }

                ui = c;
                switch (ui) {
                    case 'b':
                        c = '\b';
                        break;
                    case 'f':
                        c = '\f';
                        break;
                    case 'n':
                        c = '\n';
                        break;
                    case 'r':
                        c = '\r';
                        break;
                    // "\s" decodes to a plain space.
                    case 's':
                        c = ' ';
                        break;
                    case 't':
                        c = '\t';
                        break;
                    // Quote, double quote and backslash decode to themselves, and c already holds
                    // that character.
                    case '\'':
                    case '\"':
                    case '\\':
                        break;
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7': {
                        // A leading digit 0 to 3 allows two more octal digits and 4 to 7 only one,
                        // so the value never exceeds octal 377 (255); m is clamped to the text
                        // length. Example: "\101" gives 1, then (1<<3)|0 = 8, then (8<<3)|1 = 65.
                        // "\477" gives (4<<3)|7 = 39, and the final '7' stays a literal character.
                        int m = Integer.min(i + (ui <= '3' ? 2 : 1), length);
                        c -= '0';
                        while (i < m) {
                            ui = chars[i];
                            // Digits stop at the first non-octal character, which the main loop
                            // then copies as a normal character.
                            if (ui < '0' || '7' < ui) {
                                break;
                            }
                            c = (char) ((c << 3) | (ui - '0'));
                            i++;
                        }
                        break;
                    }
                    default: {
                        // Any other escaped character, for example "\q", throws. applyLineBreak
                        // catches this and returns its input unchanged.
                        throw new IllegalArgumentException(String.format("Invalid escape sequence: \\%c \\\\u%04X", (char) ui, ui));
                    }
                }
            }
            // Both plain characters and decoded escapes are written here; continuation sequences
            // skip this step.
            chars[outCount++] = c;
        }

        return new String(chars, 0, outCount);
    }

    // Turns escapes and line breaks into HTML "<br>" tags. When rCount is given, it receives the
    // number of tags in the result and is reset to 0 first, so blank or failing input reports 0.
    @NonNull
    static String applyLineBreak(final String str, final AtomicInteger rCount) {
        if (rCount != null) {
            rCount.set(0);
        }

        if (str.isBlank()) {
            return "";
        }

        try {
            // Real newlines pass through unescaping unchanged and an escaped "\n" becomes a
            // newline, so both end up as "<br>".
            final String escaped = legacyTranslateEscapes(str);

            final StringBuilder result = new StringBuilder(escaped);
            for (int i = 0; i < result.length(); ++i) {
                final char c = result.charAt(i);

                // At index p the newline is deleted and i drops to p - 1, then "<br>" is inserted
                // at p. The loop's ++i resumes at '<' and scans "br>", which holds no newline.
                // Example: "a\nb" becomes "a<br>b".
                if (c == '\n') {
                    result.deleteCharAt(i--);
                    result.insert(i + 1, "<br>");
                }
            }

            if (rCount != null) {
                // Counts every "<br>" in the final text, including one that was already literal in
                // the input. Moving i one past each match skips its '<', and indexOf returning -1
                // ends the loop. Example: "x\ny\nz" gives a count of 2.
                for (int i = 0; i >= 0 && i < result.length(); ) {
                    i = result.indexOf("<br>", i);

                    if (i >= 0) {
                        ++i;
                        rCount.incrementAndGet();
                    }
                }
            }

            return result.toString();
        } catch (Throwable ignore) {
            return str; //Failsafe
        }
    }

    // Builds a description in three steps: escapes and line breaks, then runs of spaces, then link
    // conversion. A run of spaces is only written once a non-space character follows, so trailing
    // spaces are dropped: "ab  " becomes "ab".
    public static Spanned configureDescription(final String str) {
        final String escaped = applyLineBreak(str, null);

        int spaceCount = 0;
        final StringBuilder result = new StringBuilder();
        // The characters of inserted "<br>" tags are copied like any other text.
        for (int i = 0; i < escaped.length(); ++i) {
            final char c = escaped.charAt(i);

            if (c == ' ') {
                ++spaceCount;
                continue;
            }

            // A run of one or two spaces is kept as is. A run of n >= 3 becomes a space, n - 2
            // "&nbsp;" and a space, so it still spans n characters. Example: five spaces become "
            // &nbsp;&nbsp;&nbsp; ".
            if (spaceCount > 0) {
                if (spaceCount >= 3) {
                    result.append(' ');

                    for (int j = 0; j < spaceCount - 2; ++j) {
                        result.append("&nbsp;");
                    }

                    result.append(' ');
                } else {
                    for (int j = 0; j < spaceCount; ++j) {
                        result.append(' ');
                    }
                }
                spaceCount = 0;
            }

            result.append(c);
        }

        // The finished HTML-like string goes to LinkConverter.setLinks, which returns the Spanned
        // handed to callers.
        return LinkConverter.setLinks(result.toString());
    }

    // Runs the block and logs any Throwable under a fixed tag instead of passing it on, so callers
    // get no signal that it failed.
    public static void safeExecute(@NonNull final Executable exe) {
        try {
            exe.run();
        } catch (Throwable e) {
            Logger.get().a("CrossTour-safeExecute", "Failed on execution", e);
        }
    }

    /**
     * Translates a text of a tour element through the given localization and waits for the result.
     * A blank text is not sent; a failed translation gives the text itself.
     */
    public static String translateOnFly(final Localization localization, @NonNull final String src) {
        if (src.isBlank())
            return src;
        try {
            return localization.translate(src).get();
        } catch (Throwable e) {
            return src;
        }
    }

    // Answers whether the tour with this id is among the tours that the given WhichTours range
    // returns from TourStorage.
    public static boolean determineTourAbility(@NonNull final IStorage.WhichTours which, final long tourId) {
        // When no tour matches the id, false is returned without querying the range.
        final IStorage.ToursData inspect = TourStorage.instance().getTour(tourId);

        if (inspect.getTours().isEmpty()) {
            return false;
        }

        // The whole range is fetched and scanned in order, comparing each item with equals against
        // the first tour of the id lookup.
        final IStorage.ToursData recover = TourStorage.instance().getTours(which);

        boolean found = false;
        for (final var item : recover.getTours()) {
            if (item.equals(inspect.getTours().get(0))) {
                found = true;
                break;
            }
        }

        // A tour outside the range is logged at info level before false is returned.
        if (!found) {
            Logger.get().i("CrossTour-Ability", "Tour is not in the range '" + which + "'");
        }

        return found;
    }

    // Formats a package quantity. Zero, NaN and infinity give "", so nothing is shown. Whole
    // values drop the fraction: 3.0 gives "3". Other values use Double.toString, so 2.5 gives
    // "2.5" and 0.0005 gives "5.0E-4".
    public static String convertPackageNumerical(double val) {
        if (Double.isInfinite(val) || Double.isNaN(val) || val == 0.0)
            return "";

        // frac holds the floor, not the fractional part; equality with val means the value has no
        // fractional part.
        final double frac = Math.floor(val);
        if (val == frac) {
            return String.valueOf(Math.round(frac));
        }

        return String.valueOf(val);
    }

    // Returns a Calendar set to local midnight of the day that contains the stamp. Two stamps on
    // the same day therefore give equal calendars, which the same-day checks below rely on.
    @NonNull
    static Calendar getDateOf(final long stamp) {
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(stamp);

        final int dd = cal.get(Calendar.DAY_OF_MONTH), mm = cal.get(Calendar.MONTH), yy = cal.get(Calendar.YEAR);
        // clear resets every field, hour to millisecond included, so only year, month and day
        // remain after set.
        cal.clear();
        cal.set(yy, mm, dd);
        return cal;
    }

    // Finds the earliest start and latest end over all shipments of all destinations, in
    // milliseconds. Long.MAX_VALUE means no start was found and 0 means no end was found.
    private static Pair<Long, Long> getTourDeliveryTimes(@NonNull final YFTour tour) {
        long deliveryMin = Long.MAX_VALUE;
        long deliveryMax = 0L;

        for (YFDestination destination : tour.getDestinations().values()) {
            for (YFShipment shipment : destination.getShipments().values()) {
                // Stamps are seconds and become milliseconds by multiplying by 1000. Only positive
                // values count, so 0 or a negative stamp means the shipment has no bound.
                long dv = shipment.getDeliveryDateFrom() * 1000L;
                if (dv > 0 && dv < deliveryMin) {
                    deliveryMin = dv;
                }

                dv = shipment.getDeliveryDateTo() * 1000L;
                if (dv > 0 && dv > deliveryMax) {
                    deliveryMax = dv;
                }
            }
        }

        // The pair is swapped only when both ends are set and the start lies after the end.
        // Example: every shipment has from = 2000 s and to = 1000 s, giving min 2,000,000 and max
        // 1,000,000, which the swap turns into (1,000,000, 2,000,000).
        if (deliveryMin != Long.MAX_VALUE && deliveryMax != 0L && deliveryMin > deliveryMax) {
            var X = deliveryMin;
            deliveryMin = deliveryMax;
            deliveryMax = X;
        }

        // Callers must check for the Long.MAX_VALUE and 0 markers before formatting either value.
        return Pair.create(deliveryMin, deliveryMax);
    }

    // Same scan and swap as getTourDeliveryTimes, limited to the shipments of one destination.
    private static Pair<Long, Long> getDestinationDeliveryTimes(@NonNull final YFDestination destination) {
        long deliveryMin = Long.MAX_VALUE;
        long deliveryMax = 0L;

        for (YFShipment shipment : destination.getShipments().values()) {
            long dv = shipment.getDeliveryDateFrom() * 1000L;
            if (dv > 0 && dv < deliveryMin) {
                deliveryMin = dv;
            }

            dv = shipment.getDeliveryDateTo() * 1000L;
            if (dv > 0 && dv > deliveryMax) {
                deliveryMax = dv;
            }
        }

        if (deliveryMin != Long.MAX_VALUE && deliveryMax != 0L && deliveryMin > deliveryMax) {
            var X = deliveryMin;
            deliveryMin = deliveryMax;
            deliveryMax = X;
        }

        return Pair.create(deliveryMin, deliveryMax);
    }

    // A single shipment's window. Non-positive stamps are mapped to the same unset markers so the
    // result feeds calculateAnyTimes exactly like the aggregated pairs.
    private static Pair<Long, Long> getShipmentDeliveryTimes(@NonNull final YFShipment shipment) {
        long deliveryFrom = shipment.getDeliveryDateFrom() * 1000L;
        if (deliveryFrom <= 0) deliveryFrom = Long.MAX_VALUE;

        long deliveryTo = shipment.getDeliveryDateTo() * 1000L;
        if (deliveryTo <= 0) deliveryTo = 0L;

        // Example: from = 900 s and to = 600 s swap to (600,000, 900,000) milliseconds.
        if (deliveryFrom != Long.MAX_VALUE && deliveryTo != 0L && deliveryFrom > deliveryTo) {
            var X = deliveryTo;
            deliveryTo = deliveryFrom;
            deliveryFrom = X;
        }

        return Pair.create(deliveryFrom, deliveryTo);
    }

    // Returns a sort or display stamp in milliseconds: a tour's earliest start if any, else its
    // latest end, which is 0 when neither exists. An order's start is converted unchecked, so it
    // can be 0 or negative. Other types give 0.
    static long findRecentTime(@NonNull final YFBase tour) {
        if (tour instanceof YFTour) {
            final Pair<Long, Long> stampCombi = getTourDeliveryTimes((YFTour) tour);
            if (stampCombi.first != Long.MAX_VALUE)
                return stampCombi.first;
            return stampCombi.second;
        }

        if (tour instanceof YFOrder)
            return ((YFOrder) tour).getDeliveryDateFrom() * 1000L;

        return 0L;
    }

    // Creates new formatters on each call, none kept: first is the long date format and second the
    // short time format, both for the default locale and time zone.
    private static Pair<Format, Format> getDTFormat() {
        final Locale locale = Locale.getDefault();
        final DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
        final DateFormat tf = DateFormat.getDateInstance(DateFormat.LONG, locale);

        tf.setTimeZone(TimeZone.getDefault());
        df.setTimeZone(TimeZone.getDefault());

        return Pair.create(tf, df);
    }

    // Gives an order's single start stamp as both ends, so calculateAnyTimes takes its exact-time
    // path and returns one span. An order without a start gives an empty list.
    static List<AnyTimeSpan> calculateStaticOrderTime(@NonNull final YFOrder order, boolean withClockSymbol) {
        final long dateFrom = order.getDeliveryDateFrom() * 1000L;

        if (dateFrom <= 0)
            return Collections.emptyList();

        return calculateAnyTimes(dateFrom, dateFrom, withClockSymbol);
    }

    // The unset markers are passed through unchanged; calculateAnyTimes decides from them which
    // spans to build.
    static List<AnyTimeSpan> calculateStaticShipmentTimes(@NonNull final YFShipment shipment) {
        final Pair<Long, Long> timeSet = getShipmentDeliveryTimes(shipment);
        return calculateAnyTimes(timeSet.first, timeSet.second, false);
    }

    // Unlike calculateAnyTimes, this returns the date part as a span and the time as separate
    // text. It returns null when the destination has neither a start nor an end.
    static Pair<AnyTimeSpan, CharSequence> calculateStaticDestinationTimes(@NonNull final YFDestination destination) {
        final Pair<Long, Long> timeSet = getDestinationDeliveryTimes(destination);
        final Pair<Format, Format> formatSet = getDTFormat();

        final long dateFrom = timeSet.first;
        final long dateTo = timeSet.second;
        AnyTimeType type = null;

        // The type stays null when either bound is missing, and the "from" or "to" branches below
        // handle that case.
        if (dateFrom == Long.MAX_VALUE || dateTo == 0L) {
            type = null;
        } else if (dateFrom == dateTo) {
            type = AnyTimeType.EXACT_TIME;
        } else {
            final Calendar datePart1 = getDateOf(dateFrom);
            final Calendar datePart2 = getDateOf(dateTo);

            type = datePart1.equals(datePart2) ? AnyTimeType.SAME_DATE_RANGE : AnyTimeType.LONG_RANGE_BEGIN;
        }

        // For exact and same-day windows, the span holds only the date and the paired text is the
        // start time; the end time is not shown.
        if (type == AnyTimeType.SAME_DATE_RANGE || type == AnyTimeType.EXACT_TIME) {
            final String date = formatSet.first.format(dateFrom);
            final String time = formatSet.second.format(dateFrom);

            return Pair.create(new AnyTimeSpan(date, type), time);
        }

        // Reached for multi-day windows and for windows with no end. The text reads "from <date>"
        // with a bold prefix; it is tagged SAME_DATE_RANGE when an end exists and LONG_RANGE_BEGIN
        // otherwise.
        if (dateFrom != Long.MAX_VALUE) {
            final String date = formatSet.first.format(dateFrom);
            final String time = formatSet.second.format(dateFrom);

            final CharSequence info = formatTimeString("{0} " + date, R.string.from);
            return Pair.create(new AnyTimeSpan(info, dateTo > 0 ? AnyTimeType.SAME_DATE_RANGE : AnyTimeType.LONG_RANGE_BEGIN), time);
        }

        // Only an end is known: the text reads "to <date>", is tagged LONG_RANGE_END, and the
        // paired text is the end time.
        if (dateTo > 0) {
            final String date = formatSet.first.format(dateTo);
            final String time = formatSet.second.format(dateTo);

            final CharSequence info = formatTimeString("{0} " + date, R.string.to);
            return Pair.create(new AnyTimeSpan(info, AnyTimeType.LONG_RANGE_END), time);
        }

        // Neither bound is set, and callers must handle the null.
        return null;
    }

    // The scan covers every shipment of the tour, so the result spans the whole tour's delivery
    // window.
    static List<AnyTimeSpan> calculateStaticTourTimes(@NonNull final YFTour tour, boolean withClockSymbol) {
        // scan for intervals
        final Pair<Long, Long> timeSet = getTourDeliveryTimes(tour);
        return calculateAnyTimes(timeSet.first, timeSet.second, withClockSymbol);
    }

    // Turns a millisecond window into display spans. withClockSymbol drops the date from start
    // texts and tags those spans CLOCKED, so they land in the clock view of TourFewElementManager.
    private static List<AnyTimeSpan> calculateAnyTimes(final long dateFrom, final long dateTo, boolean withClockSymbol) {
        final Pair<Format, Format> formatSet = getDTFormat();

        AnyTimeType type = null;
        // Classification: either bound missing gives null, equal stamps give EXACT_TIME, the same
        // calendar day gives SAME_DATE_RANGE, and anything else gives LONG_RANGE_BEGIN.
        if (dateFrom == Long.MAX_VALUE || dateTo == 0L) {
            type = null;
        } else if (dateFrom == dateTo) {
            type = AnyTimeType.EXACT_TIME;
        } else {
            final Calendar datePart1 = getDateOf(dateFrom);
            final Calendar datePart2 = getDateOf(dateTo);

            type = datePart1.equals(datePart2) ? AnyTimeType.SAME_DATE_RANGE : AnyTimeType.LONG_RANGE_BEGIN;
        }

        // Same-day window, for example in a 24-hour locale "<date>   09:00 - 17:00", with three
        // spaces, or just "09:00 - 17:00" as CLOCKED.
        if (type == AnyTimeType.SAME_DATE_RANGE) {
            final String date = formatSet.first.format(dateFrom);
            final String timeStart = formatSet.second.format(dateFrom);
            final String timeEnd = formatSet.second.format(dateTo);

            final String combi = (withClockSymbol ? "" : date + "   ") + timeStart + " - " + timeEnd;
            return Collections.singletonList(new AnyTimeSpan(combi, withClockSymbol ? AnyTimeType.CLOCKED : type));
        }

        // A single instant shows "<date>   <time>", or only the time as CLOCKED.
        if (type == AnyTimeType.EXACT_TIME) {
            final String date = formatSet.first.format(dateFrom);
            final String time = formatSet.second.format(dateFrom);

            final String combi = withClockSymbol ? time : date + "   " + time;
            return Collections.singletonList(new AnyTimeSpan(combi, withClockSymbol ? AnyTimeType.CLOCKED : type));
        }

        // Multi-day windows and windows with one bound missing produce up to two spans, and none
        // when neither bound is set.
        final List<AnyTimeSpan> result = new ArrayList<>();
        if (dateFrom != Long.MAX_VALUE) {
            final String date = formatSet.first.format(dateFrom);
            final String time = formatSet.second.format(dateFrom);

            // The start span reads "from ..." with a bold prefix, without the date when the clock
            // symbol is requested.
            final CharSequence info = formatTimeString("{0} " + (withClockSymbol ? "" : date + "   ") + time, R.string.from);
            result.add(new AnyTimeSpan(info, withClockSymbol ? AnyTimeType.CLOCKED : AnyTimeType.LONG_RANGE_BEGIN));
        }

        if (dateTo > 0) {
            final String date = formatSet.first.format(dateTo);
            final String time = formatSet.second.format(dateTo);

            // The end span always includes date and time and is always tagged LONG_RANGE_END, even
            // when the clock symbol is requested.
            final CharSequence info = formatTimeString("{0} " + date + "   " + time, R.string.to);
            result.add(new AnyTimeSpan(info, AnyTimeType.LONG_RANGE_END));
        }

        return result;
    }

    // Replaces placeholder {0} in fmt with the given string resource, read through the application
    // context. A bold StyleSpan is supplied only when both the index and the position passed by
    // formatText are 0.
    private static CharSequence formatTimeString(String fmt, @StringRes final int id) {
        final String answer = YellowFleetApp.getAppContext().getString(id);

        return TextManipulation.formatText(fmt, (idx) -> {
            switch (idx) {
                case 0:
                    return answer;

                default:
                    return null;
            }
        }, (pos, idx) -> {
            if (idx == 0 && pos == 0) {
                return new StyleSpan(Typeface.BOLD);
            }
            return null;
        });
    }

    // Combines string hashes with XOR, skipping null and blank strings. Order therefore does not
    // matter, so ("a", "b") equals ("b", "a"), and two equal strings cancel: ("a", "a") gives 0,
    // the same as no strings at all.
    static int calculateMultiStringHash(final String... varargs) {
        int answer = 0;
        for (String fStr : varargs) {
            if (fStr == null || fStr.isBlank()) continue;
            answer ^= fStr.hashCode();
        }
        return answer;
    }

    // Counts completed shipments per destination and overall. Completed means Staging.COMPLETED,
    // which includes canceled and to_be_deleted. Example: destinations with 2 of 3 and 0 of 1 done
    // give shipmentCount 4, shipmentCompleted 2 and segments [(2,3), (0,1)].
    static TourGlobalProgress instantiateTourProgress(@NonNull final YFTour tour) {
        final List<Pair<Integer, Integer>> segmentInfos = new ArrayList<>();

        int progCounter = 0;
        int shipmentCount = 0;

        for (final YFDestination fDestination : tour.getDestinations().values()) {
            final Map<Long, YFShipment> shipmentMap = fDestination.getShipments();
            int localProgress = 0;

            shipmentCount += shipmentMap.size();

            for (final YFShipment shipments : shipmentMap.values()) {
                final SimpleState loc = new SimpleState(shipments.getProgressData().getProgress());
                if (loc.staging() == SimpleState.Staging.COMPLETED) {
                    progCounter++;
                    localProgress++;
                }
            }

            // One (completed, total) pair is added per destination in map order, including
            // destinations with no shipments as (0,0).
            segmentInfos.add(Pair.create(localProgress, shipmentMap.size()));
        }

        return new TourGlobalProgress(shipmentCount, progCounter, segmentInfos);
    }

    // Blocks on the localization setting future and reports whether translation is active; any
    // failure on the way gives false.
    public static boolean sureGetTranslationState() {
        try {
            return Localization.instance().setting().get().active();
        } catch (Throwable ignore) {
        }
        return false;
    }

    // Wraps a raw progress value and reduces it to three stages. The stage is recomputed on each
    // staging() call.
    public static class SimpleState {
        public enum Staging {
            NEW, ACTIVE, COMPLETED;

            /**
             * Maps each progress value to a stage. A null progress makes the switch throw a
             * NullPointerException.
             */
            public static Staging determine(final IStorage.Progress prog) {
                switch (prog) {
                    case neu:
                    case created:
                    case read:
                        return NEW;

                    case active:
                    case custom:
                        return ACTIVE;

                    case canceled:
                    case completed:
                    case final_state_sent:
                    case to_be_deleted:
                        return COMPLETED;
                }

                // Reached only by a Progress constant that none of the cases above list.
                throw new IncompatibleClassChangeError();
            }
        }

        private final IStorage.Progress mProgress;

        public SimpleState(final IStorage.Progress prog) {
            mProgress = prog;
        }

        public Staging staging() {
            return Staging.determine(mProgress);
        }

        public IStorage.Progress raw() {
            return mProgress;
        }
    }

    // segments holds one (completed, total) pair per destination, in the order that
    // instantiateTourProgress visited them.
    record TourGlobalProgress(int shipmentCount, int shipmentCompleted, List<Pair<Integer, Integer>> segments) {
    }

    // The type decides which text view of TourFewElementManager shows the text.
    record AnyTimeSpan(CharSequence formattedText, AnyTimeType type) {
    }

    // Each constant has its own text view in the summary row. CLOCKED marks time-only start texts
    // built with the clock symbol.
    enum AnyTimeType {
        SAME_DATE_RANGE,
        LONG_RANGE_BEGIN,
        LONG_RANGE_END,
        EXACT_TIME,
        CLOCKED,
    }

    // Overview filter persisted as an ordinal under KEY_TOUR_OVERVIEW_STATE.
    enum TourOverviewState {
        AT_WORK, OPEN;

        /**
         * An unknown stored ordinal falls back to AT_WORK, the same as a missing preference.
         */
        private static TourOverviewState from(final int which) {
            final TourOverviewState[] stati = values();
            for (TourOverviewState state : stati) {
                if (state.ordinal() == which) {
                    return state;
                }
            }

            return AT_WORK; //default
        }

        static TourOverviewState get(@NonNull final Context context) {
            final SharedPreferences perf = PreferenceManager.getDefaultSharedPreferences(context);
            return from(perf.getInt(KEY_TOUR_OVERVIEW_STATE, AT_WORK.ordinal()));
        }

        /**
         * apply updates the in-memory preferences at once and writes to disk asynchronously.
         */
        void set(@NonNull final Context context) {
            final SharedPreferences perf = PreferenceManager.getDefaultSharedPreferences(context);
            perf.edit().putInt(KEY_TOUR_OVERVIEW_STATE, this.ordinal()).apply();
        }
    }

    // How far the map is collapsed, persisted as an ordinal; the generic flavor ignores the stored
    // value.
    enum MapCollapseState {
        NO, SLIM, FULL;

        static MapCollapseState get(final Context context) {
            // In the generic flavor the state is fixed to NO and is never read or written.
            if (BuildConfig.FLAVOR.equals(YellowFleetApp.FLAVOR_GENERIC)) {
                return NO;
            }

            // A missing preference reads as SLIM, while a stored value outside the known ordinals
            // becomes FULL through from.
            return from(PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_MAP_COLLAPSING, SLIM.ordinal()));
        }

        void set(@NonNull final Context context) {
            if (BuildConfig.FLAVOR.equals(YellowFleetApp.FLAVOR_GENERIC)) {
                return;
            }

            PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putInt(KEY_MAP_COLLAPSING, this.ordinal())
                .apply();
        }

        static MapCollapseState from(final int which) {
            final var values = MapCollapseState.values();
            for (var fValue : values) {
                if (fValue.ordinal() == which) {
                    return fValue;
                }
            }

            return FULL; //default
        }
    }

    // Each constant carries the WhichTours range used for storage queries: NO selects active tours
    // and YES selects all tours.
    public enum ShowCompletedTours {
        NO(IStorage.WhichTours.active), YES(IStorage.WhichTours.all);

        private final IStorage.WhichTours mWhich;

        ShowCompletedTours(@NonNull final IStorage.WhichTours who) {
            mWhich = who;
        }

        public IStorage.WhichTours which() {
            return mWhich;
        }

        /**
         * An unknown stored ordinal falls back to NO, the same as a missing preference.
         */
        private static ShowCompletedTours from(final int which) {
            final ShowCompletedTours[] stati = values();
            for (ShowCompletedTours state : stati) {
                if (state.ordinal() == which) {
                    return state;
                }
            }

            return NO; //default
        }

        public static ShowCompletedTours get(@NonNull final Context context) {
            final SharedPreferences perf = PreferenceManager.getDefaultSharedPreferences(context);
            return from(perf.getInt(KEY_SHOW_COMPLETED_TOURS, NO.ordinal()));
        }

        public void set(@NonNull final Context context) {
            final SharedPreferences perf = PreferenceManager.getDefaultSharedPreferences(context);
            perf.edit().putInt(KEY_SHOW_COMPLETED_TOURS, this.ordinal()).apply();
        }
    }

    // Stored as a boolean rather than an ordinal; a missing key reads as YES.
    enum StrictFlowOnTour {
        NO, YES;

        private static StrictFlowOnTour from(final boolean flag) {
            return flag ? YES : NO;
        }

        static StrictFlowOnTour get(@NonNull final Context context) {
            final SharedPreferences perf = PreferenceManager.getDefaultSharedPreferences(context);
            return from(perf.getBoolean(KEY_STRICT_FLOW, true));
        }

        void set(@NonNull final Context context) {
            final SharedPreferences perf = PreferenceManager.getDefaultSharedPreferences(context);
            perf.edit().putBoolean(KEY_STRICT_FLOW, this == YES).apply();
        }
    }

    // Stored as a boolean; a missing key reads as YES.
    enum ShowSummaryInDestinations {
        NO, YES;

        private static ShowSummaryInDestinations from(final boolean flag) {
            return flag ? YES : NO;
        }

        static ShowSummaryInDestinations get(@NonNull final Context context) {
            final SharedPreferences perf = PreferenceManager.getDefaultSharedPreferences(context);
            return from(perf.getBoolean(KEY_SHOW_SUMMARY_IN_DESTINATIONS, true));
        }

        void set(@NonNull final Context context) {
            final SharedPreferences perf = PreferenceManager.getDefaultSharedPreferences(context);
            perf.edit().putBoolean(KEY_SHOW_SUMMARY_IN_DESTINATIONS, this == YES).apply();
        }
    }

    // Binds the small summary row (counts, attachment marker, delivery times, read state,
    // translation marker) for three entry kinds through its attach overloads. Each overload sets
    // the visibility of every registered time view, so a recycled row shows no text from an
    // earlier entry.
    static class TourFewElementManager {
        private final View mRoot;
        private final TextView mDestinations;
        private final TextView mShipments;
        private final View mAttachments;
        /**
         * One view per AnyTimeType, filled in the constructor. When the layout lacks one of the
         * ids, findViewById yields null and attach skips that type.
         */
        private final Map<AnyTimeType, TextView> mDeliveryTimes = new HashMap<>();

        private final View mReadArea;
        private final TextView mReadState;
        private final View mReadReady;

        private final View mTranslated;

        public TourFewElementManager(final View rootLayer) {
            // Every lookup runs under the container view, so these ids must exist inside it.
            mRoot = rootLayer.findViewById(R.id.tour_few_buttons_container);
            mDestinations = mRoot.findViewById(R.id.count_of_destinations);
            mShipments = mRoot.findViewById(R.id.count_of_shipments);
            mAttachments = mRoot.findViewById(R.id.attachment);

            TextView tw = mRoot.findViewById(R.id.general_delivery_time_start);
            mDeliveryTimes.put(AnyTimeType.LONG_RANGE_BEGIN, tw);

            tw = mRoot.findViewById(R.id.general_delivery_time_end);
            mDeliveryTimes.put(AnyTimeType.LONG_RANGE_END, tw);

            tw = mRoot.findViewById(R.id.general_delivery_time_exact);
            mDeliveryTimes.put(AnyTimeType.EXACT_TIME, tw);

            tw = mRoot.findViewById(R.id.general_delivery_time_range);
            mDeliveryTimes.put(AnyTimeType.SAME_DATE_RANGE, tw);

            tw = mRoot.findViewById(R.id.general_delivery_time_clock);
            mDeliveryTimes.put(AnyTimeType.CLOCKED, tw);

            mReadArea = mRoot.findViewById(R.id.read_area);
            mReadState = mReadArea.findViewById(R.id.read_state);
            mReadReady = mReadArea.findViewById(R.id.read_state_ready);

            mTranslated = mRoot.findViewById(R.id.translated);
        }

        /**
         * Returns the first span of the given type, or null when the list has none.
         */
        private static AnyTimeSpan findIn(final List<AnyTimeSpan> list, final AnyTimeType type) {
            for (final AnyTimeSpan span : list) {
                if (span.type() == type) {
                    return span;
                }
            }

            return null;
        }

        /**
         * For shipment bodies only delivery times are shown: counts, attachments, read area and
         * translation marker are hidden, and the whole row is hidden when there are no spans.
         */
        public void attach(final ElementTourPart.EntryShipmentBody entry) {
            mReadArea.setVisibility(View.GONE);
            mDestinations.setVisibility(View.GONE);
            mShipments.setVisibility(View.GONE);
            mAttachments.setVisibility(View.GONE);
            mTranslated.setVisibility(View.GONE);

            final List<AnyTimeSpan> spans = entry.deliveryTimes();
            mRoot.setVisibility(spans.isEmpty() ? View.GONE : View.VISIBLE);

            for (final AnyTimeType fType : AnyTimeType.values()) {
                final AnyTimeSpan span = findIn(spans, fType);
                final TextView tw = mDeliveryTimes.get(fType);

                if (span != null && tw != null) {
                    tw.setVisibility(View.VISIBLE);
                    tw.setText(span.formattedText());
                } else if (tw != null) {
                    tw.setVisibility(View.GONE);
                }
            }
        }

        public void attach(@NonNull final Context context, final ElementTourPart.EntryTour entry) {
            mReadArea.setVisibility(View.GONE);

            final Resources res = context.getResources();
            int contentMask = 0; //Count of elements, which was written to the screen (means data exits)
            boolean hasSummary = false; //Order or valid counts of destinations and shipments

            // Orders show no counts but still count as having a summary, which also turns the
            // translation marker on.
            if (entry.isOrder()) {
                mDestinations.setVisibility(View.GONE);
                mShipments.setVisibility(View.GONE);
                hasSummary = true;
            } else if (entry.cntDestinations() >= 0 && entry.cntShipments() >= 0) {
                mDestinations.setVisibility(View.VISIBLE);
                mDestinations.setText(res.getQuantityString(R.plurals.destinations, entry.cntDestinations(), entry.cntDestinations()));
                mShipments.setText(res.getQuantityString(R.plurals.shipments, entry.cntShipments(), entry.cntShipments()));
                mShipments.setVisibility(View.VISIBLE);
                hasSummary = true;
            } else {
                mDestinations.setVisibility(View.VISIBLE);
                mDestinations.setText(R.string.order);
                mShipments.setVisibility(View.GONE);
            }

            // contentMask counts visible items: 1 when there are attachments, plus 1 for each time
            // view that gets text below.
            contentMask |= entry.attachmentsCount() == 0 ? 0 : 1;
            mAttachments.setVisibility(entry.attachmentsCount() == 0 ? View.GONE : View.VISIBLE);

            final List<AnyTimeSpan> spans = entry.deliveryTimes();

            for (final AnyTimeType fType : AnyTimeType.values()) {
                final AnyTimeSpan span = findIn(spans, fType);
                final TextView tw = mDeliveryTimes.get(fType);

                if (span != null && tw != null) {
                    ++contentMask;
                    tw.setVisibility(View.VISIBLE);
                    tw.setText(span.formattedText());
                } else if (tw != null) {
                    tw.setVisibility(View.GONE);
                }
            }

            // The row is hidden only for an order with no visible content and no summary; every
            // other entry keeps it visible.
            mRoot.setVisibility((entry.isOrder() && contentMask == 0 && !hasSummary) ? View.GONE : View.VISIBLE);

            // The translation marker follows hasSummary, not a translation flag of the entry.
            mTranslated.setVisibility(hasSummary ? View.VISIBLE : View.GONE);
        }

        /**
         * Overview binding. The read state is shown here, and the translation marker follows the
         * container's own flag.
         */
        public void attach(@NonNull final Context context, final ElementTour.TourContainer tour) {
            final Resources res = context.getResources();
            boolean isTranslated = tour.isTranslated();

            // An errored tour shows the "failed" text, hides the shipment count and suppresses the
            // translation marker whatever isTranslated says.
            if (tour.hasError()) {
                mDestinations.setText(R.string.failed);
                mShipments.setVisibility(View.GONE);
                isTranslated = false;
            } else if (tour.cntDestinations() >= 0 && tour.cntShipments() >= 0) {
                mDestinations.setText(res.getQuantityString(R.plurals.destinations, tour.cntDestinations(), tour.cntDestinations()));
                mShipments.setText(res.getQuantityString(R.plurals.shipments, tour.cntShipments(), tour.cntShipments()));
                mShipments.setVisibility(View.VISIBLE);
            } else {
                mDestinations.setText(R.string.order);
                mShipments.setVisibility(View.GONE);
            }

            mAttachments.setVisibility(tour.attachments() == 0 ? View.GONE : View.VISIBLE);

            // neu and created count as unread; every other progress shows "read" with the ready
            // indicator.
            switch (tour.currentState().raw()) {
                case neu:
                case created:
                    mReadState.setText(R.string.unread);
                    mReadReady.setVisibility(View.GONE);
                    break;

                default:
                    mReadState.setText(R.string.read);
                    mReadReady.setVisibility(View.VISIBLE);
                    break;
            }

            final List<AnyTimeSpan> spans = tour.deliveryTimes();

            for (final AnyTimeType fType : AnyTimeType.values()) {
                final AnyTimeSpan span = findIn(spans, fType);
                final TextView tw = mDeliveryTimes.get(fType);

                if (span != null && tw != null) {
                    tw.setVisibility(View.VISIBLE);
                    tw.setText(span.formattedText());
                } else if (tw != null) {
                    tw.setVisibility(View.GONE);
                }
            }

            mTranslated.setVisibility(isTranslated ? View.VISIBLE : View.GONE);
        }
    }

    // Drives the swipe button that triggers the next tour state and optionally a trailer warning
    // view. Clicks are forwarded as ClickData to the consumer given at construction.
    static class SwipeButtonManager {
        private final SwipeButton mBtnStates;
        private final Consumer<OneTourAdapter.ClickData> mOnCommand; //Called on command
        private final View mTrailerWarning;

        /**
         * Generation counter, raised on every adjustStatus. An asynchronous translation is applied
         * only if no later call has rebound the button. Example: binding tour A sets 1 and
         * rebinding B sets 2 before A's translation arrives, so A's text is dropped.
         */
        private long mCurrentUIState = 0L;

        SwipeButtonManager(@NonNull final View parent, @NonNull final Consumer<OneTourAdapter.ClickData> onCommand, @Nullable final View trailerWarning) {
            mOnCommand = onCommand;
            mBtnStates = parent.findViewById(R.id.btn_states);
            mTrailerWarning = trailerWarning;
        }

        /**
         * Returns the visibility the caller should give the surrounding area: GONE only when the
         * button is hidden and no warning view was supplied.
         */
        int adjustStatus(final ElementTourPart.EntryTour fTour) {
            final long localState = ++mCurrentUIState;
            final SimpleState state = fTour.workingState();

            final List<ElementTourPart.TourStateTrans> referenced = new ArrayList<>();
            boolean hasCheckCondition = false;

            // States with an action map become button candidates. States without actions but with
            // a trailer_check condition only mark the warning; a state with both counts only as a
            // candidate.
            for (ElementTourPart.TourStateTrans fTrans : fTour.states()) {
                if (fTrans.tourState().getActions() != null) {
                    referenced.add(fTrans);
                } else if (fTrans.tourState().getCondition() != null && fTrans.tourState().getCondition().getFirst() == LoadWorkflow.Condition.Type.trailer_check) {
                    hasCheckCondition = true;
                }
            }

            int resultVisibility = View.VISIBLE;

            // The button is hidden when there is no candidate, the entry is completed, or its
            // element is not enabled. Listeners and twin callback are reset so a recycled button
            // cannot fire an earlier entry's command.
            if (referenced.isEmpty() || state.staging() == SimpleState.Staging.COMPLETED || fTour.processingEntity().getGuiState() != IGui.ElementState.enabled) {
                // With a warning view, it shows only if a trailer check condition exists and the
                // method returns VISIBLE; without one, the method returns GONE so the caller hides
                // the area.
                if (mTrailerWarning != null) {
                    mTrailerWarning.setVisibility(hasCheckCondition ? View.VISIBLE : View.GONE);
                } else {
                    resultVisibility = View.GONE; //Warning is not handled here
                }
                mBtnStates.setVisibility(View.GONE);
                mBtnStates.showIcon(false);
                mBtnStates.setOnClickListener(null);
                mBtnStates.setTwin(SwipeButton.TwinType.NO, (type, rObj) -> {});
            } else {
                if (mTrailerWarning != null) {
                    mTrailerWarning.setVisibility(View.GONE);
                }

                // More than one candidate enables the DOWN twin for further states; only the first
                // candidate supplies the label, state id and icon.
                final SwipeButton.TwinType twinState = (referenced.size() > 1) ? SwipeButton.TwinType.DOWN : SwipeButton.TwinType.NO;
                final ElementTourPart.TourStateTrans trans = referenced.get(0);
                final int sId = trans.tourState().getId();

                mBtnStates.setVisibility(View.VISIBLE);

                boolean openForm = false;
                // The candidate filter above already ensures the action map is non-null here; an
                // open_form action switches the form icon on.
                if (trans.tourState().getActions() != null) {
                    for (final NodeAction action : trans.tourState().getActions().keySet()) {
                        if (action == NodeAction.open_form) {
                            openForm = true;
                            break;
                        }
                    }
                }

                // A trailer check action gets a fixed label, and no translation is requested for
                // it.
                if (trans.tourState().getActions() != null && trans.tourState().getActions().get(NodeAction.start_trailer_check_condition) != null) {
                    mBtnStates.setText(R.string.trailer_check_btn);
                } else {
                    // The untranslated title shows at once and is replaced on the UI thread when
                    // the translation arrives, provided the generation is unchanged.
                    mBtnStates.setText(trans.titleTrans());
                    Localization.instance().translate(trans.titleTrans()).thenAcceptUI(fText -> {
                        if (localState == mCurrentUIState) {
                            mBtnStates.setText(fText);
                        }
                    });
                }

                final boolean fOpenForm = openForm;
                // A click sends STATUS_CLICKED with the first candidate's state id; anything the
                // consumer throws is swallowed.
                mBtnStates.setOnClickListener(view -> {
                    try {
                        mOnCommand.consume(new OneTourAdapter.ClickData(OneTourAdapter.Command.STATUS_CLICKED, new OneTourAdapter.CommandValue(sId), fTour, null));
                    } catch (Throwable ignore) {
                    }
                });

                mBtnStates.showIcon(fOpenForm);
                mBtnStates.setEnabled(true);
                // UP sends CLOSE_MORE_STATES, and DOWN sends OPEN_MORE_STATES carrying the object
                // passed in. NO leaves data null, and null is handed to the consumer.
                mBtnStates.setTwin(twinState, (type, rObj) -> {
                    OneTourAdapter.ClickData data = null;

                    switch (type) {
                        case NO:
                            break;

                        case UP:
                            data = new OneTourAdapter.ClickData(OneTourAdapter.Command.CLOSE_MORE_STATES, null, fTour, null);
                            break;
                        case DOWN:
                            data = new OneTourAdapter.ClickData(OneTourAdapter.Command.OPEN_MORE_STATES, null, fTour, rObj);
                            break;

                        default:
                            throw new IncompatibleClassChangeError();
                    }

                    try {
                        mOnCommand.consume(data);
                    } catch (Throwable ignore) {
                    }
                });
                // The shadow text comes from the entry's maxText.
                mBtnStates.setShadowText(fTour.maxText());
            }

            return resultVisibility;
        }
    }

    // Switches a shipment part between its collapsed look (no background) and its expanded look
    // (shipment color).
    static class ShipmentPartBkManager {

        private final View mArea;
        private final int mShipmentBkColor;
        private final View mFooter;

        ShipmentPartBkManager(@NonNull final View parent, @ColorInt int shipmentBkColor, final ItemType type) {
            mArea = parent.findViewById(R.id.area_collection);
            mShipmentBkColor = shipmentBkColor;
            // Only main shipment body items have a footer; for any other item type it stays null
            // and adjust skips it.
            mFooter = type.valueOfType() == TourItemType.SHIPMENT_BODY_MAIN.valueOfType() ? parent.findViewById(R.id.footer) : null;
        }

        /**
         * A collapsed part keeps its footer INVISIBLE rather than GONE, so the layout keeps the
         * footer's space.
         */
        void adjust(final boolean collapsed) {
            if (collapsed) {
                mArea.setBackground(null);

                if (mFooter != null) {
                    mFooter.setVisibility(View.INVISIBLE);
                }
            } else {
                mArea.setBackgroundColor(mShipmentBkColor);

                if (mFooter != null) {
                    mFooter.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    // Shows exactly one of two buttons: a collapsed part shows expand and an expanded part shows
    // collapse.
    static class CollapsableManager {
        private final View mBtnCollapse;
        private final View mBtnExpand;

        CollapsableManager(final View parent) {
            mBtnCollapse = parent.findViewById(R.id.collapse);
            mBtnExpand = parent.findViewById(R.id.expand);
        }

        void adjustCollapse(final boolean collapsed) {
            mBtnCollapse.setVisibility(collapsed ? View.GONE : View.VISIBLE);
            mBtnExpand.setVisibility(collapsed ? View.VISIBLE : View.GONE);
        }
    }

    // Binds a notice block with title, text, read-more button and swipe markers. The read-more
    // callback is held only weakly.
    static class NoticeManager {

        /**
         * Reused on every click to receive the clicked widget's visible rectangle.
         */
        private final Rect mBox = new Rect();
        private final SwipeFrame mSwipe;
        private final View mMainArea;
        private final WeakReference<Consumer<OneTourAdapter.ReadMoreData>> mReadMoreOpen;
        private final View mReadMore;
        private final TextView mTitleView, mText;
        private final View mTranslationState;
        private final IGui.ElementLevel mLevel;

        NoticeManager(final View root, IGui.ElementLevel level, final Consumer<OneTourAdapter.ReadMoreData> readMoreOpen, final Vibrator vibrator, final @ColorInt int dark, final @ColorInt int bright) {
            mLevel = level;
            mSwipe = root.findViewById(R.id.area_info);
            mMainArea = root.findViewById(R.id.main_area);

            // Read through get() at click time; once the callback has been collected, clicks do
            // nothing.
            mReadMoreOpen = new WeakReference<>(readMoreOpen); //For inside the stored lambda
            mReadMore = root.findViewById(R.id.read_more);
            mTitleView = root.findViewById(R.id.title);
            mText = root.findViewById(R.id.description);

            mTranslationState = mSwipe.findViewById(R.id.toggle_translate);

            final ImageView imgReply = mSwipe.findViewById(R.id.reply);
            final ImageView imgToggle = mSwipe.findViewById(R.id.reverse_translation);
            // The tint callback only affects the toggle marker: bright while inactive and dark
            // while active. The reply marker keeps its own tint.
            mSwipe.attachMarkers(
                imgReply,
                imgToggle,
                vibrator,
                (view, isActive) -> {
                    if (view == imgToggle) {
                        view.setImageTintList(ColorStateList.valueOf(!isActive ? bright : dark));
                    }
                }
            );
        }

        /**
         * Rebinds the block for new text. The accepted supplier receives the clicked widget's
         * visible rectangle and must return true before read-more opens.
         */
        void adjust(final Spanned text, final boolean singleNotice, final boolean multiLine, final Supplier<Rect, Boolean> accepted, boolean checkLinks, boolean showTranslation) {
            final Context ctx = mTitleView.getContext();

            final String typeTag;
            // The tour level picks the singular notice title when singleNotice is set; none and
            // unknown levels get the "unknown" title.
            switch (mLevel) {
                case tour:
                    typeTag = ctx.getString(singleNotice ? R.string.notice_text : R.string.notices_tour);
                    break;
                case destination:
                    typeTag = ctx.getString(R.string.notices_destination);
                    break;
                case shipment:
                    typeTag = ctx.getString(R.string.notices_shipment);
                    break;
                case order:
                    typeTag = ctx.getString(R.string.notice_text);
                    break;

                case none:
                default:
                    typeTag = ctx.getString(R.string.unknown);
                    break;
            }

            mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            mTitleView.setText(typeTag);

            // Null or blank text hides the main area and read-more and clears the click listener,
            // so no stale handler remains.
            final String hint = text == null ? null : text.toString();
            if (hint == null || hint.isBlank()) {
                mMainArea.setVisibility(View.GONE);
                mReadMore.setVisibility(View.GONE);
                mReadMore.setOnClickListener(null);
            } else {
                mMainArea.setVisibility(View.VISIBLE);

                mText.setText(text);

                // When requested, links are converted on the view after the text is set.
                if (checkLinks) {
                    LinkConverter.setLinks(mText);
                }

                // Read-more is visible only for multiLine text, but its listener is set whenever
                // text is present.
                mReadMore.setVisibility(multiLine ? View.VISIBLE : View.GONE);
                // The clicked button's rectangle is checked first. The opened view then gets the
                // main area's rectangle in a new Rect, because mBox is reused on every click.
                mReadMore.setOnClickListener(widget -> {
                    try {
                        widget.getGlobalVisibleRect(mBox);
                        if (accepted.supply(mBox)) {
                            final Consumer<OneTourAdapter.ReadMoreData> producer = mReadMoreOpen.get();

                            if (producer != null) {
                                final Rect box = new Rect();
                                mMainArea.getGlobalVisibleRect(box);

                                producer.consume(new OneTourAdapter.ReadMoreData(typeTag, text, box, mLevel, checkLinks));
                            }
                        }
                    } catch (Throwable ignore) {
                    }
                });
            }

            // Every adjust resets the swipe: it is enabled with no side effect and its listener is
            // removed.
            mSwipe.enableSwipe(SwipeFrame.SideEffect.NOTHING);
            mSwipe.setOnSwipeListener(null);

            mTranslationState.setVisibility(showTranslation ? View.VISIBLE : View.GONE);
        }
    }

    // Binds up to four inventory fields plus a "show all" button. When the list is longer than the
    // fields, the last field gives way to the button.
    public static class InventoryManager {
        private final View mRoot;
        private final TextView mTitle;
        private final TextView mBtnMore;
        private final View mArea;
        private final List<TextView> mFields = new ArrayList<>();
        private final Rect mBox = new Rect();

        InventoryManager(final View rootLayer) {
            mRoot = rootLayer.findViewById(R.id.layout_file_inventories);
            mTitle = mRoot.findViewById(R.id.title);

            mFields.add(mRoot.findViewById(R.id.field_file_1));
            mFields.add(mRoot.findViewById(R.id.field_file_2));
            mFields.add(mRoot.findViewById(R.id.field_file_3));
            mFields.add(mRoot.findViewById(R.id.field_file_4));
            mBtnMore = mRoot.findViewById(R.id.btn_more);
            mArea = mRoot.findViewById(R.id.area_collection);
        }

        /**
         * Titles depend on the level and on whether the entry is an order. The same level picks
         * the Level.Where passed to every open call.
         */
        void activateInventories(final ElementTourPart.EntryTour entry, final IGui.ElementLevel level, final Supplier<Rect, Boolean> accepted) {
            // The default branch covers tour, order and none levels.
            switch (level) {
                default:
                    mTitle.setText(entry.isOrder() ? R.string.inventories : R.string.title_inventory_tour);
                    break;
                case destination:
                    mTitle.setText(R.string.title_inventory_destination);
                    break;
                case shipment:
                    mTitle.setText(entry.isOrder() ? R.string.inventories : R.string.title_inventory_shipment);
                    break;
            }

            final Level.Where where;
            switch (level) {
                case destination:
                    where = Level.Where.LEVEL_DESTINATION;
                    break;
                case shipment:
                    where = Level.Where.LEVEL_SHIPMENT;
                    break;

                default:
                    where = Level.Where.LEVEL_TOUR;
                    break;
            }

            mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

            final List<IGUITour.Inventory> list = entry.inventories();
            final int cntInventories = list.size();

            final int fieldCount = mFields.size();
            // With more inventories than fields, one field is reserved for the button. Example:
            // six inventories fill fields 0 to 2 and the button shows "(6)". Four fill all four
            // fields, and two fill fields 0 and 1.
            final int usableFieldCount = cntInventories > fieldCount ? mFields.size() - 1 : mFields.size();
            int i = 0;

            while (i < Math.min(list.size(), usableFieldCount)) {
                // The area holding the last field is made visible only when that field gets an
                // inventory.
                if (i == mFields.size() - 1) {
                    mArea.setVisibility(View.VISIBLE);

                    mBtnMore.setVisibility(View.GONE);
                }

                TextView tw = mFields.get(i);
                final IGUITour.Inventory inventory = list.get(i);

                tw.setText(inventory.getTitle());
                tw.setVisibility(View.VISIBLE);
                // Each field opens its own inventory by uuid, title, level and portal id after the
                // rectangle check.
                tw.setOnClickListener(widget -> {
                    try {
                        widget.getGlobalVisibleRect(mBox);
                        if (accepted.supply(mBox)) {
                            Inventory.open(widget.getContext(), inventory.getUuid(), inventory.getTitle(), where, entry.portalId());
                        }
                    } catch (Throwable ignore) {
                    }
                });

                ++i;
            }

            // The leftover last field is hidden and the button is labelled with the total count;
            // the button opens the selector with the full list.
            if (i < list.size()) { //All fields are filled completely (by data)

                mArea.setVisibility(View.VISIBLE);
                mBtnMore.setVisibility(View.VISIBLE);

                TextView tw = mFields.get(mFields.size() - 1);
                tw.setVisibility(View.GONE);

                mBtnMore.setText(mRoot.getContext().getString(R.string.show_all_short) + " (" + list.size() + ")");
                mBtnMore.setOnClickListener(widget -> {
                    try {
                        widget.getGlobalVisibleRect(mBox);
                        if (accepted.supply(mBox)) {
                            openSelector(widget.getContext(), list, entry.portalId(), where);
                        }
                    } catch (Throwable ignore) {
                    }
                });
            } else {
                // Everything fitted, so the button is hidden. The leftover fields are hidden and
                // unbound, and the area holding the last field is hidden once that field is unused.
                mBtnMore.setVisibility(View.GONE);
                while (i < mFields.size()) {
                    TextView tw = mFields.get(i);
                    tw.setVisibility(View.GONE);
                    tw.setOnClickListener(null);

                    if (i == mFields.size() - 1) {
                        mArea.setVisibility(View.GONE);
                    }

                    ++i;
                }
            }

            // A click anywhere on the block opens the selector with the full list, even when every
            // inventory has its own field.
            mRoot.setOnClickListener(widget -> {
                try {
                    widget.getGlobalVisibleRect(mBox);
                    if (accepted.supply(mBox)) {
                        openSelector(widget.getContext(), list, entry.portalId(), where);
                    }
                } catch (Throwable ignore) {
                }
            });
        }

        /**
         * Copies each inventory into an InventoryLink (title, uuid), keeping list order, and hands
         * the array to Inventory.show.
         */
        public static void openSelector(final Context context, final List<IGUITour.Inventory> list, final long portalId, final Level.Where where) {
            final List<OrderTable.InventoryLink> lList = new ArrayList<>();
            for (IGUITour.Inventory inventory : list) {
                lList.add(new OrderTable.InventoryLink(inventory.getTitle(), inventory.getUuid()));
            }
            Inventory.show(context, lList.toArray(new OrderTable.InventoryLink[0]), where, portalId);
        }
    }

    // Binds up to six attachment fields with type icons. Pictures are merged into one field, and
    // clicks open a slideshow, a single document or the full list.
    public static class AttachmentManager {
        private final View mRoot;
        private final TextView mTitle;

        /**
         * The icons are taken from the left drawables of the first five fields at construction, so
         * the layout must set them in this order: pdf, spreadsheet, text, single picture, several
         * pictures.
         */
        private final Drawable mPicPdf;
        private final Drawable mPicExel;
        private final Drawable mPicText;
        private final Drawable mPicPic;
        private final Drawable mPicPics;
        private final List<TextView> mFields = new ArrayList<>();
        private final Rect mBox = new Rect();
        private final FragmentManager mFragmentManager;
        private final IGui.ElementLevel mLevel;

        AttachmentManager(final View rootLayer, IGui.ElementLevel level, final FragmentManager fragmentManager) {
            mFragmentManager = fragmentManager;
            mLevel = level;

            mRoot = rootLayer.findViewById(R.id.layout_file_attachments);
            mFields.add(mRoot.findViewById(R.id.field_file_1));
            mFields.add(mRoot.findViewById(R.id.field_file_2));
            mFields.add(mRoot.findViewById(R.id.field_file_3));
            mFields.add(mRoot.findViewById(R.id.field_file_4));
            mFields.add(mRoot.findViewById(R.id.field_file_5));
            mFields.add(mRoot.findViewById(R.id.field_file_6));
            mTitle = mRoot.findViewById(R.id.title);

            mPicPdf = mFields.get(0).getCompoundDrawables()[0];
            mPicExel = mFields.get(1).getCompoundDrawables()[0];
            mPicText = mFields.get(2).getCompoundDrawables()[0];
            mPicPic = mFields.get(3).getCompoundDrawables()[0];
            mPicPics = mFields.get(4).getCompoundDrawables()[0];
        }

        /**
         * Titles follow mLevel; the default branch covers tour, order and none.
         */
        void activateAttachments(final ElementTourPart.EntryTour entry, final Supplier<Rect, Boolean> accepted) {
            switch (mLevel) {
                default:
                    mTitle.setText(entry.isOrder() ? R.string.attachments : R.string.title_attachment_tour);
                    break;
                case destination:
                    mTitle.setText(R.string.title_attachment_destination);
                    break;
                case shipment:
                    mTitle.setText(R.string.title_attachment_shipment);
                    break;
            }

            mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

            final List<INotification.Attachment> list = entry.attachments();
            // Pictures are counted first to decide whether they get one merged field or their own
            // name.
            int cntPictures = 0;

            for (final INotification.Attachment attachment : list) {
                if (StorageUtils.isImage(attachment.getType())) {
                    ++cntPictures;
                }
            }

            int i = 0;
            // cx walks the attachments while i counts the fields used, since pictures after the
            // first do not take a field.
            for (int cx = 0; cx < list.size(); ++cx) {
                if (i >= mFields.size()) {
                    break;
                }
                final INotification.Attachment attachment = list.get(cx);
                // The field is fetched before the picture check, so the loop stops once all six
                // fields are filled, even when the next attachment is a picture that would be
                // skipped. The whole list stays reachable through the block's click listener.
                TextView tw = mFields.get(i);
                String fName;
                Drawable usePic = null;

                if (StorageUtils.isImage(attachment.getType())) {
                    // With several pictures, the first one takes one field labelled with the
                    // count, for example "3 <more pictures>". Resetting cntPictures to 0 makes
                    // every later picture skip. A single picture shows its own name.
                    if (cntPictures > 1) {
                        usePic = mPicPics;
                        fName = cntPictures + " " + mTitle.getContext().getString(R.string.more_pictures);
                        cntPictures = 0;
                    } else if (cntPictures == 1) {
                        usePic = mPicPic;
                        fName = attachment.getName();
                    } else {
                        continue;
                    }

                    // Every picture field opens the slideshow built from the whole attachment
                    // list.
                    tw.setOnClickListener(widget -> {
                        try {
                            widget.getGlobalVisibleRect(mBox);
                            if (accepted.supply(mBox)) {
                                showPictures(list, mFragmentManager);
                            }
                        } catch (Throwable ignore) {
                        }
                    });
                } else {
                    fName = attachment.getName();
                    // Other attachments get an icon by MIME type, with the text icon for any type
                    // not listed.
                    usePic = switch (attachment.getType()) {
                        case "application/pdf" -> mPicPdf;
                        case "application/vnd.ms-excel",
                             "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" -> mPicExel;
                        default -> mPicText;
                    };

                    tw.setOnClickListener(widget -> {
                        try {
                            widget.getGlobalVisibleRect(mBox);
                            if (accepted.supply(mBox)) {
                                showDocument(widget.getContext(), attachment);
                            }
                        } catch (Throwable ignore) {
                        }
                    });
                }

                tw.setVisibility(View.VISIBLE);
                tw.setCompoundDrawables(usePic, null, null, null);
                tw.setText(fName);

                ++i;
            }

            // Fields left over after the list are hidden and lose their listeners.
            while (i < mFields.size()) {
                TextView tw = mFields.get(i);
                tw.setVisibility(View.GONE);
                tw.setOnClickListener(null);

                ++i;
            }

            // A click on the block opens the list screen with every attachment.
            mRoot.setOnClickListener(widget -> {
                try {
                    widget.getGlobalVisibleRect(mBox);
                    if (accepted.supply(mBox)) {
                        showAll(widget.getContext(), list);
                    }
                } catch (Throwable ignore) {
                }
            });
        }

        /**
         * Runs FilesHelper.processCrossTours on the executor queue named "AG.common". The later
         * steps are chained on the returned future, so they start only after this processing has
         * run.
         */
        private static ChainableFuture<Void> preProcess(final INotification.Attachment... attachments) {
            return ChainableFuture.runAsync(() -> FilesHelper.processCrossTours(List.of(attachments)), QueuedExecutor.Pool.instance().byName("AG.common"));
        }

        /**
         * Collects the refs of all attachments, looks up their file table entries in the
         * background, builds the picture list and starts the slideshow at index 0 on the UI
         * thread.
         */
        private static void showPictures(final List<INotification.Attachment> attachments, final FragmentManager fragmentManager) {
            preProcess(attachments.toArray(new INotification.Attachment[0]))
                .thenApplyAsync(bool -> {
                    final List<String> list = new ArrayList<>();
                    for (INotification.Attachment attachment : attachments) {
                        list.add(attachment.getRef());
                    }
                    return FileDownloadUtils.getPicsList(FileDownloadUtils.getFileHashTableItem(list.toArray(new String[0])));
                })
                .thenAcceptUI(fList -> {
                    FileDownloadUtils.showSlideshow(fragmentManager, 0, fList);
                });
        }

        /**
         * Starts the list screen only when the lookup found entries; their ids are passed under
         * the "extra_att_files" extra.
         */
        public static void showAll(final Context context, final List<INotification.Attachment> attachments) {
            preProcess(attachments.toArray(new INotification.Attachment[0]))
                .thenApplyAsync(bool -> {
                    final List<String> list = new ArrayList<>();
                    for (INotification.Attachment attachment : attachments) {
                        list.add(attachment.getRef());
                    }
                    return FileDownloadUtils.getFileHashTableItem(list.toArray(new String[0]));
                })
                .thenAcceptUI(fList -> {
                    if (!fList.isEmpty()) {
                        Intent listAttachedFiles = new Intent(context, FileAttachmentsListActivity.class);
                        listAttachedFiles.putExtra("extra_att_files", FileDownloadUtils.idFrom(fList));
                        context.startActivity(listAttachedFiles);
                    }
                });
        }

        /**
         * Prepares one attachment, then opens it, reports it as deleted or only logs, depending on
         * the stored file state.
         */
        private static void showDocument(final Context context, final INotification.Attachment attachment) {
            preProcess(attachment)
                .thenApplyAsync(bool -> FileDownloadUtils.getFileHashTableItem(List.of(attachment.getRef()).toArray(new String[0])))
                .thenAcceptUI(fList -> {
                    // The lookup is made for a single ref, so its first entry is the one to open.
                    FileHashTable item = fList.get(0);
                    File fPath = FileDownloadUtils.getFilePath(item);

                    switch (item.State) {
                        case PERSIST:
                            // A persisted file that exists opens in a viewer with its MIME type.
                            // If it is missing on disk, a toast is shown and the file is requested
                            // again by hash.
                            if (fPath.exists()) {
                                FileDownloadUtils.launchFileViewer(context, fPath, item.Mime);
                            } else {
                                AppUtils.toast(R.string.elements_deleted, true);
                                FileDownloadUtils.acquire(item.Hash);
                            }
                            break;
                        // Files still being inserted or requested only log; nothing opens.
                        case INSERTED:
                        case REQUESTED:
                            Logger.get().d("FILE_OPEN_EXT", "The file is being handled, state " + item.State);
                            break;
                        case DELETED_REMOTE:
                            Logger.get().d("FILE_OPEN_EXT", "The file is removed by portal, state " + item.State);
                            AppUtils.toast(R.string.elements_deleted, true);
                            break;
                        default:
                            Logger.get().d("FILE_OPEN_EXT", "The file is frozen, state " + item.State);
                            break;
                    }
                });
        }
    }

    // Whether switching between tour UIs is allowed, derived from a stored int rather than a
    // stored ordinal.
    public enum AbilityChangeUI {
        ENABLED, DISABLED;

        static public AbilityChangeUI get(final Context context) {
            final SharedPreferences perf = PreferenceManager.getDefaultSharedPreferences(context);

            // ENABLED only when the stored int is exactly 1971; a missing key reads 0 and gives
            // DISABLED, as does any other value.
            return perf.getInt(KEY_ABILITY_LEGACY_UI, 0) == 1971 ? ENABLED : DISABLED;
        }

        /**
         * Resolves asynchronously whether the new tour UI is used; the result depends on the build
         * flavor and on this constant.
         */
        public ChainableFuture<Boolean> useNewUI() {
            // For the flavor checked here the answer is always true, and nothing is read.
            if (BuildConfig.FLAVOR.equals(YellowFleetApp.FLAVOR_VOLVO)) {
                return ChainableFuture.completedFuture(true);
            }

            final Context ctx = YellowFleetApp.getAppContext();

            // DISABLED asks the cached firm properties in the background. A missing property or
            // any failure gives false.
            if (this == DISABLED) {
                return ChainableFuture.produceAsync(() -> {
                    try {
                        return Objects.requireNonNull(FirmProperties.acquire(ApiUtils.CacheDefines.NORMAL).get().get(FirmProperties.Property.TEMP_NEW_TOUR_UI)).asBool();
                    } catch (Throwable ignore) {
                    }

                    return false;
                });
            }

            // ENABLED uses the local preference, true when unset, as an already completed future.
            return ChainableFuture.completedFuture(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(PREF_USE_NEW_UI, true));
        }
    }

}
