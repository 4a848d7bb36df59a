package de.belmeza.lib.inventory;

import android.annotation.SuppressLint;

import de.belmeza.lib.common.virtual.IExLogger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Implements some times methods for Inventory module.
 */
@SuppressLint("SimpleDateFormat")
class DateTimeUtils {
    /**
     * Patterns are tried in this order and the first successful parse wins. parse() does not need
     * to consume the whole string, so the zone-less pattern also accepts zoned input and must stay
     * last.
     */
    private static final List<DateFormat> gVariants = List.of(
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.Sz", Locale.GERMANY),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", Locale.GERMANY),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.GERMANY),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMANY)
    );

    private static final String TAG = "Inventory-Utils-DateTime";

    private static DateFormat gShortTmFormat = null;

    static {
        // Patterns with 'z' take the zone from the text itself. A literal 'Z' or a missing zone is
        // read as GMT.
        gVariants.get(0).setTimeZone(TimeZone.getDefault());
        gVariants.get(1).setTimeZone(TimeZone.getDefault());
        gVariants.get(2).setTimeZone(TimeZone.getTimeZone("GMT"));
        gVariants.get(3).setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Parse given text to time stamp.
     *
     * @param dtS - Input date time string.
     * @return Time stamp or 0, if invalid time text.
     */
    static long getAsTimeStampUTC(final String dtS) {
        // The literal text "null" counts as missing.
        if (dtS != null && !dtS.isEmpty() && !dtS.equals("null")) {
            for(final DateFormat df : gVariants) {
                try {
                    final Date t = df.parse(dtS);
                    if(t != null) {
                        return t.getTime();
                    }
                }
                catch (final Throwable t) {
                    // Ignore all variants
                }
            }
        }

        // Null, empty and unparseable input are logged and give 0.
        InvCoreImpl.instance().logOut(TAG, IExLogger.LogLevel.ERROR, "getAsTimeStampUTC("+dtS+") failed", null);
        return 0;
    }

    /**
     * Formats a UNIX timestamp in UTC to the format specified by the device's current locale.
     *
     * @param utcTimestamp The time stamp in UTC.
     * @return Formatted representation of the time stamp in the locale format specified
     * by the locale of the device.
     */
    @SuppressWarnings({"SimpleDateFormat", "MagicConstant"})
    static String fromUnix(long utcTimestamp) {
        // Created lazily with the device locale current at the first call. Output is shown in GMT,
        // not local time.
        final DateFormat format = gShortTmFormat != null ? gShortTmFormat : (gShortTmFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT));
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(utcTimestamp);
    }

    /**
     * Converts UNIX time stamp to simply format that is applicable for sending to BelmeZa own API.
     *
     * @param utcTimestamp - UTC time stamp.
     * @return String in the format like 2020-08-10T14:59:54Z
     */
    static String toYfTimeEntry(long utcTimestamp) {
        // Uses the same instance as parsing, with GMT and a literal 'Z'.
        final DateFormat format = gVariants.get(2);
        return format.format(utcTimestamp);
    }
}
