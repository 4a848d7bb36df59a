/*
 * Checks the shared utility classes against fixed inputs and expected outputs. It covers PNA
 * payload packing as plain or gzip-plus-Base64 text, gzip decoding, time parsing and formatting,
 * random numbers, hex text, Mercator conversion, string templates and number helpers. Only the
 * Berlin test changes shared state, the default time zone, and it restores that in a finally
 * block.
 */
package de.belmeza.yellowfleetapp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import de.belmeza.lib.common.virtual.NumberCommon;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FoundationUtilsTest {

    /** A PNA payload packed as GZIP_BASE64 comes back whole through the decoding of the PNA text. */
    @Test
    public void gzipPayloadRoundTripThroughPnaFormat() throws Exception {
        final CompressibleJSONObject out = new CompressibleJSONObject();
        out.put("text", "Abfahrt Lager ".repeat(50));
        final String pna = out.compress(CompressibleJSONObject.Type.GZIP_BASE64, true);

        // The prefix is how Base64 begins any gzip stream, so the output is the packed form and
        // not the JSON text.
        assertTrue(pna.startsWith("H4sI"));
        assertEquals(out.getString("text"), new CompressibleJSONObject(pna).getString("text"));
    }

    /** Plain text PNA data keeps URL-encoded text such as "%20" as it is. */
    @Test
    public void plainPayloadKeepsUrlEncodedText() throws Exception {
        final CompressibleJSONObject out = new CompressibleJSONObject();
        out.put("link", "https://example.com/Lager%20Nord?a=1 b");
        final String pna = out.compress(CompressibleJSONObject.Type.PLAIN_TEXT, false);

        // Read back as PLAIN_TEXT, the link is unchanged: %20 stays three characters and the blank
        // before b stays a blank.
        assertEquals(out.getString("link"), new CompressibleJSONObject(pna, CompressibleJSONObject.Type.PLAIN_TEXT).getString("link"));
    }

    @Test
    public void gzipRejectsDataThatIsNoGzip() {
        assertThrows(IOException.class, () -> GzipUtils.decompress("plain".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void portalTimeTextsParseToUtcTimeStamps() {
        assertEquals(1597071594000L, DateTimeUtils.getAsTimeStamp("2020-08-10T14:59:54Z"));
        // 16:59:54.123 at +02:00 is 14:59:54.123 UTC, which is the instant above plus 123 ms.
        assertEquals(1597071594123L, DateTimeUtils.getAsTimeStamp("2020-08-10T16:59:54.123+02:00"));
        // Without a zone the text is UTC; a blank may stand for the 'T'.
        assertEquals(1597071594000L, DateTimeUtils.getAsTimeStamp("2020-08-10 14:59:54"));
    }

    @Test
    public void missingOrBadTimeTextsGiveZero() {
        assertEquals(0, DateTimeUtils.getAsTimeStamp(null));
        assertEquals(0, DateTimeUtils.getAsTimeStamp(""));
        assertEquals(0, DateTimeUtils.getAsTimeStamp("null"));
        assertEquals(0, DateTimeUtils.getAsTimeStamp("10.08.2020"));
    }

    @Test
    public void protocolTimeIsUtcDigits() {
        assertEquals("19700101000000", DateTimeUtils.toProtocolDateTimeString(0));
        // The digits are UTC year, month, day, hour, minute and second: 1597071594000 is
        // 2020-08-10 14:59:54 UTC, as parsed above.
        assertEquals("20200810145954", DateTimeUtils.toProtocolDateTimeString(1597071594000L));
    }

    @Test
    public void timeSpanShowsHoursMinutesAndDays() {
        // Seconds are dropped: 90 s is 1 min 30 s and shows as 00:01.
        assertEquals("00:01", DateTimeUtils.formatTimeSpan(90));
        assertEquals("01:30", DateTimeUtils.formatTimeSpan(5400));
        // 93600 s is 26 h, which shows as 1 day and 02:00.
        assertEquals("1d 02:00", DateTimeUtils.formatTimeSpan(93600));
        assertEquals("00:00", DateTimeUtils.formatTimeSpan(-5));
    }

    @Test
    public void sameDayFollowsTheLocalCalendar() {
        final TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            // 22:00 UTC on 10.08. is already 00:00 on 11.08. in Berlin, like 01:30 local.
            assertTrue(DateTimeUtils.isSameDay(new Date(1597096800000L), new Date(1597102200000L)));
            // One second earlier is 23:59:59 on 10.08. in Berlin.
            assertFalse(DateTimeUtils.isSameDay(new Date(1597096799000L), new Date(1597102200000L)));
            // toShortTimeString also follows the default zone, so the same instant prints as the
            // local 00:00.
            assertEquals("00:00", DateTimeUtils.toShortTimeString(1597096800000L));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    /** The support screen derives its password from the first two digits: they must always exist. */
    @Test
    public void fullLengthRandomNumbersHaveAllDigits() {
        // The loop takes 200 draws of each kind. With true, 4 digits means 1000 to 9999 and never
        // a shorter number; with false, 1 digit allows 0 to 9.
        for (int i = 0; i < 200; i++) {
            final int n = RandomUtils.getRandomNumber(4, true);
            assertTrue(String.valueOf(n), n >= 1000 && n <= 9999);
            final int m = RandomUtils.getRandomNumber(1, false);
            assertTrue(String.valueOf(m), m >= 0 && m <= 9);
        }
    }

    /** CDT checksums are compared as upper case hex text. */
    @Test
    public void hexTextIsUpperCaseTwoDigitsPerByte() {
        // 0x0A keeps its leading zero, and the negative byte 0xFF shows as FF.
        assertEquals("0AFF7F", Converter.byteArrayToHexString(new byte[]{0x0A, (byte) 0xFF, 0x7F}));
    }

    /** A Mercator position less than one degree west and south of zero keeps its signs. */
    @Test
    public void mercatorNearZeroKeepsNegativeSigns() throws Exception {
        // Both inputs map to about half a degree west and south, within 0.001 degrees.
        final CoordUtils.LatLon pos = CoordUtils.mercator2LatLon(-55597, -55660);
        assertEquals(-0.5, pos.Lon, 0.001);
        assertEquals(-0.5, pos.Lat, 0.001);
    }

    /**
     * The template reads these fields by name. Name stays null, Price holds a dollar sign and City
     * a backslash, and the output must keep both as written.
     */
    public static class Order {
        public String Name = null;
        public String Price = "12,50 $";
        public String City = "Lager\\Nord";
    }

    /** Each field is filled in its own place; one that cannot be filled stays as written. */
    @Test
    public void templateFillsEachFieldInItsOwnPlace() {
        assertEquals("${order.Name} 12,50 $ Lager\\Nord", StringTemplate.format("${order.Name} ${order.Price} ${order.City}", "order", new Order()));
        // A value x that is not a number leaves its placeholder as written. 864000000 ms is ten
        // days into 1970, 7 with %02d gives 07, and 2.0 with %.0f gives 2.
        assertEquals("$date{x,yyyy} 1970 $int{x,%d} 07 $double{x,%.0f} 2",
                StringTemplate.format("$date{x,yyyy} $date{864000000,yyyy} $int{x,%d} $int{7,%02d} $double{x,%.0f} $double{2.0,%.0f}", new HashMap<>()));
    }

    @Test
    public void clampLimitsAndDivisionByZeroGivesZero() {
        assertEquals(0, NumberCommon.clamp(-3, 0, 2));
        assertEquals(2, NumberCommon.clamp(7, 0, 2));
        assertEquals(1f, NumberCommon.clamp(1.5f, 0f, 1f), 0f);
        // Division by zero gives 0 instead of infinity or an exception.
        assertEquals(0f, NumberCommon.div(5, 0), 0f);
        // roundBy keeps 5 decimals, so 8.123456 rounds up to 8.12346.
        assertEquals(8.12346, NumberCommon.roundBy(8.123456, 5), 1e-9);
    }
}
