/*
 * Stand-in for the navigation app SDK's Log class (served by no registry), written from its
 * caller LogUtils: switchable static log flags, read and set by reflection, and error output.
 */
package com.obsatro.navui.api.util;

/**
 * Log switches of the navigation SDK. Each flag enables one kind of output; LogUtils sets them by
 * reflection (they must stay static, public and not final).
 */
public class Log
{
    public static boolean V = false;
    public static boolean P = false;
    public static boolean E = true;
    public static boolean MEM = false;
    public static boolean ENTRY = false;
    public static boolean EXIT = false;
    public static boolean INVALID_LOG_EXCEPTION = false;
    public static boolean JSON = false;
    public static boolean REFLECTION_VERBOSE = false;

    public static void e(String tag, String msg)
    {
        android.util.Log.e(tag, msg);
    }
}
