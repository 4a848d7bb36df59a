/*
 * Switches static boolean flags of the Log class on or off by reflection. setupLogs builds a
 * directory under the data files path and passes it to enableLogFromFilePresence once for each of
 * eight flag names. That method sets a flag to true only when a file named like Log.V exists in
 * the directory. enableLog sets any named Log field to a given value, and logEnabled reads one
 * back. A missing field or an access error is logged through Log.e when Log.E is set, instead of
 * being thrown.
 */
package com.obsatro.navui.api.util;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Utils class for switching on fields of the Log class. NB: To be used for debugging only.
 */
public class LogUtils {

    private static final String TAG = "LogUtils";

    private static final String LOG_ENABLE_DIR = "/NavAppLogEnable/";

    /**
     * Enables a boolean field of the given class if a file named after the class and the field exists in the
     * given directory.
     * 
     * For instance, with clazz <code>android.media.MediaPlayer</code> the file has to be xxxx/NavAppLogEnable/MediaPlayer.fieldName
     */
    public static void enableLogFromFilePresence(final Class<?> clazz, final String fieldName, final File logDirectory) {
        // The file name is the simple class name, a dot and the field name, for example Log.MEM;
        // only the file's existence is checked, never its content.
        final File fileLog = new File(logDirectory, clazz.getSimpleName() + "." + fieldName);
        if (fileLog.exists()) {
            try {
                final Field field = clazz.getDeclaredField(fieldName);
                // The null receiver makes this a static field write; this path can only switch a
                // flag on, never off.
                field.setBoolean(null, true);
            } catch (final NoSuchFieldException e) {
                if (Log.E) {
                    Log.e(TAG, "Cannot enable log field: " + fieldName + "in class: " + clazz.getSimpleName() + ". Field does not exist.");
                }
            } catch (final IllegalAccessException e) {
                if (Log.E) {
                    Log.e(TAG, "Cannot enable log field: " + fieldName + "in class: " + clazz.getSimpleName()
                        + ". Field cannot be modified due to IllegalAccessException.");
                }
            }
        }
    }

    public static void enableLog(String fieldName, boolean enabled) {
        try {
            final Field field = Log.class.getDeclaredField(fieldName);
            // Unlike the file-based method, this always targets Log and can also switch a flag
            // off.
            field.setBoolean(null, enabled);
        } catch (final NoSuchFieldException e) {
            if (Log.E) {
                Log.e(TAG, "Cannot enable log field: " + fieldName + "in class: Log. Field does not exist.");
            }
        } catch (final IllegalAccessException e) {
            if (Log.E) {
                Log.e(TAG, "Cannot enable log field: " + fieldName + "in class: Log. Field cannot be modified due to IllegalAccessException.");
            }
        }
    }

    public static boolean logEnabled(String tag) {
        try {
            Field field = Log.class.getDeclaredField(tag);
            return field.getBoolean(null);
        } catch (final NoSuchFieldException e) {
            if (Log.E) {
                Log.e(TAG, "Cannot enable log field: " + tag + "in class: Log. Field does not exist.");
            }
        } catch (final IllegalAccessException e) {
            if (Log.E) {
                Log.e(TAG, "Cannot enable log field: " + tag + "in class: Log. Field cannot be modified due to IllegalAccessException.");
            }
        }
        // False is returned both when the flag is off and when it cannot be read, so callers
        // cannot tell the two apart.
        return false;
    }

    private static String getDataFilesDir() {
        return "/mnt/sdcard/ttndata/files/";
    }

    /**
     * Uses reflection to set bucket of debugging fields by means of file presence.
     */
    public static void setupLogs() {
        // LOG_ENABLE_DIR starts with a slash, but File(parent, child) still resolves it below the
        // data files directory.
        File logDirectory = new File(getDataFilesDir(), LOG_ENABLE_DIR);
        // Each flag is checked on its own, so any subset can be enabled by creating only the
        // matching files.
        enableLogFromFilePresence(Log.class, "V", logDirectory);
        enableLogFromFilePresence(Log.class, "P", logDirectory);
        enableLogFromFilePresence(Log.class, "MEM", logDirectory);
        enableLogFromFilePresence(Log.class, "ENTRY", logDirectory);
        enableLogFromFilePresence(Log.class, "EXIT", logDirectory);
        enableLogFromFilePresence(Log.class, "INVALID_LOG_EXCEPTION", logDirectory);
        enableLogFromFilePresence(Log.class, "JSON", logDirectory);
        enableLogFromFilePresence(Log.class, "REFLECTION_VERBOSE", logDirectory);
    }

}
