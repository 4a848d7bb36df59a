/*
 * Builds a JSON crash report from device, build, app and driver data plus the stack trace, then
 * compresses and encodes it and hands it together with an error number to
 * PNAProcessor.number(890). handleError first asks the settings content provider whether the error
 * number is blacklisted, reports only if it is not, and shows a toast either way;
 * handleCriticalError reports without that check. Each report helper catches its own exceptions
 * and returns what it built so far, so a failing source drops only its own keys rather than the
 * whole report.
 */
package de.belmeza.yellowfleetapp.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Build;

import de.belmeza.yellowfleetapp.app.DeviceIdentification;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.database.DatabaseHelper;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.provider.SettingsProvider;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONObject;

/**
 * Diese Klasse stellt die Behandlung von Exceptions zur Verfügung.
 *
 */

public class YFErrorHandler
{
    private static boolean IsErrorBlacklisted(int errorNumber)
    {

        Context context = YellowFleetApp.getAppContext();
        boolean blacklisted = false;

        try
        {
            // Queries the settings provider URI ending in /100 with errornumber bound as text; any
            // returned row counts as blacklisted, and try-with-resources closes the cursor.
            try (Cursor cursor = context.getContentResolver().query(Uri.parse(SettingsProvider.CONTENT_URI + "/100"), new String[]{ "errornumbers" }, "errornumber=?", new String[]{ errorNumber + "" }, null))
            {
                // A null cursor, like every caught failure below, leaves the result false, so the
                // error is still reported.
                if (cursor != null)
                {
                    if (cursor.getCount() > 0) { blacklisted = true; }
                }
            }
        }
        catch (SQLException ex)
        {
            try
            {
                // On SQLException the blacklist table is created through DatabaseHelper so that
                // later queries can succeed; this call still returns false.
                DatabaseHelper.getInstance(context).createErrorBlackListTable();
            }
            catch (Exception ex2)
            {
                ex2.printStackTrace();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return blacklisted;
    }


    public static void handleError(Throwable e, int errorNumber)
    {
        try
        {
            // The blacklist check comes before any report is built, so a blacklisted number costs
            // only one provider query.
            if (!IsErrorBlacklisted(errorNumber))
            {
                handleCriticalError(e, errorNumber);
                // handleCriticalError catches every Throwable itself, so this toast follows any
                // call whose number is not blacklisted.
                AppUtils.toast("crashreport created and sent", false);
            }
            else
            {
                AppUtils.toast("crashreport suppressed due blacklist", false);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }


    /**
     * Behandelt eine Exception. Es wird ein Crash Report erstellt,
     * welcher anschließend übermittelt wird. Der Crash Report enthält
     * eine Reihe von Informationen wie beispielsweise: Gerätedaten,
     * Aktuell angemeldeter Fahrer, die Verwendete Android Version
     * und vieles mehr. Vor dem Versenden des Crash Reports wird noch
     * eine YF spezifische Fehlernummer ergänzt.
     */
    public static void handleCriticalError(Throwable e, int errorNumber)
    {
        try
        {
            String report = YFErrorHandler.createCrashReport(e);
            // The JSON text becomes bytes in the platform default charset, is passed through
            // GzipUtils.compress and Base64YF.encode, and is added as the third value after 0 and
            // the error number before handle() runs.
            PNAProcessor.number(890).addValues(0, errorNumber, Base64YF.encode(GzipUtils.compress(report.getBytes()))).handle();
        }
        catch (Throwable ignored) { }
    }


    private static JSONObject createCrashReportCustomData()
    {
        JSONObject result = new JSONObject();

        try
        {
            // Keys are added one at a time, so if Driver.get() throws, DEVICEID and IMEI stay in
            // the object while DRIVER and YFLOG are missing.
            result.put("DEVICEID", DeviceIdentification.get().DeviceId);
            result.put("IMEI", DeviceIdentification.get().getImei());
            // A null display text makes convertUTF8ToString throw, and the catch below absorbs it.
            result.put("DRIVER", convertUTF8ToString(Driver.get().getDisplayText(true)));
            result.put("YFLOG", String.valueOf(Logger.get().isEnabled()));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }


    private static JSONObject createCrashReportBuildData()
    {
        JSONObject result = new JSONObject();

        try
        {
            result.put("BOARD", Build.BOARD);
            result.put("BOOTLOADER", Build.BOOTLOADER);
            result.put("BRAND", Build.BRAND);
            result.put("CPU_ABI", Build.CPU_ABI);
            result.put("CPU_ABI2", Build.CPU_ABI2);
            result.put("DEVICE", Build.DEVICE);
            result.put("DISPLAY", Build.DISPLAY);
            result.put("FINGERPRINT", Build.FINGERPRINT);
            result.put("HARDWARE", Build.HARDWARE);
            result.put("HOST", Build.HOST);
            result.put("ID", Build.ID);
            result.put("MANUFACTURER", Build.MANUFACTURER);
            result.put("MODEL", Build.MODEL);
            result.put("PRODUCT", Build.PRODUCT);
            // SERIAL and UNKNOWN are written as fixed strings rather than read from Build.
            result.put("SERIAL", "");
            result.put("TAGS", Build.TAGS);
            result.put("TIME", Build.TIME);
            result.put("TYPE", Build.TYPE);
            result.put("UNKNOWN", "unknown");
            result.put("USER", Build.USER);
            result.put("VERSION", createCrashReportVersionData());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }


    private static JSONObject createCrashReportVersionData()
    {
        JSONObject result = new JSONObject();

        try
        {
            result.put("BASE_OS", "");
            result.put("CODENAME", Build.VERSION.CODENAME);
            result.put("INCREMENTAL", Build.VERSION.INCREMENTAL);
            result.put("PREVIEW_SDK_INT", 0);
            result.put("RELEASE", Build.VERSION.RELEASE);
            // The same SDK level is stored twice: as a string under SDK and as a number under
            // SDK_INT.
            result.put("SDK", String.valueOf(Build.VERSION.SDK_INT));
            result.put("SDK_INT", Build.VERSION.SDK_INT);
            result.put("SECURITY_PATCH", Build.VERSION.SECURITY_PATCH);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }


    private static String createCrashReportStacktrace(Throwable e)
    {
        String result = "";

        try
        {
            StringWriter writer = new StringWriter();
            // printStackTrace writes the whole trace, including any cause chain, into the
            // StringWriter.
            e.printStackTrace(new PrintWriter(writer));
            result = writer.toString();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return result;
    }


    private static JSONObject createCrashReportSignatureData(Throwable e)
    {
        JSONObject result = new JSONObject();

        try
        {
            // getMessage can return null, and org.json removes a key when put is given a null
            // value, so SIGNATURE is then an empty object.
            result.put("full", e.getMessage());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return result;
    }


    private static String createCrashReportFormattedTime()
    {
        String result = "";

        try
        {
            DateTime now = new DateTime();
            // Joda's ISO dateTime formatter prints date, time with milliseconds and the zone
            // offset, using the default time zone.
            DateTimeFormatter formatter = ISODateTimeFormat.dateTime();
            result = formatter.print(now);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Diese Methode erstellt einen Crash Report. Dafür werden die
     * Daten des Geräts, des Nutzers, der App sowie weitere Daten
     * die den Crash beschreiben in einem JSON Format erstellt und
     * als String zurück gegeben.
     */
    private static String createCrashReport(Throwable e)
    {
        JSONObject result = new JSONObject();

        try
        {
            // Every report gets its own random UUID as REPORT_ID, even when it is for the same
            // error.
            String uuid = UUID.randomUUID().toString();
            result.put("PACKAGE_NAME", YellowFleetApp.PACKAGE_NAME);
            result.put("IS_SILENT", true);
            result.put("LOGCAT", "");
            result.put("APP_VERSION_CODE", YellowFleetApp.getVersionCode());
            // The time is read once and written to both USER_CRASH_DATE and timestamp, so the two
            // fields agree.
            String formattedTime = createCrashReportFormattedTime();
            result.put("USER_CRASH_DATE", formattedTime);
            result.put("CUSTOM_DATA", createCrashReportCustomData());
            result.put("BRAND", Build.BRAND);
            result.put("REPORT_ID", uuid);
            result.put("APP_VERSION_NAME", YellowFleetApp.getVersionName());
            result.put("INSTALLATION_ID", "");
            result.put("BUILD", createCrashReportBuildData());
            result.put("STACK_TRACE", createCrashReportStacktrace(e));
            result.put("ANDROID_VERSION", Build.VERSION.RELEASE);
            result.put("PHONE_MODEL", Build.MODEL);
            result.put("timestamp", formattedTime);
            result.put("SIGNATURE", createCrashReportSignatureData(e));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // If a put throws, the keys added before it are still returned.
        return result.toString();
    }


    /**
     * Diese Methode interpretiert die ISO-8859-1 Bytes eines Strings
     * als UTF-8 und gibt das Ergebnis als String zurück.
     */
    private static String convertUTF8ToString(String toConvert)
    {
        try
        {
            // Encoding as ISO-8859-1 gives one byte per char up to U+00FF, and decoding those
            // bytes as UTF-8 joins multi-byte sequences, so the two-char text Ã¼ becomes ü.
            return new String(toConvert.getBytes("ISO-8859-1"), "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // Both charsets must be supported by every Java platform, so this fallback is not
            // expected to run.
            return "";
        }
    }

}
