/*
 * Checks whether an hour:minute time lies inclusively between two others by converting each to
 * minutes since midnight, so "08:30" becomes 510. A range that crosses midnight, such as 22:00 to
 * 02:00, matches nothing.
 */
package de.belmeza.yellowfleetapp.core.utils;

public class TimeUtils {
    public static boolean checkTimeRange(final String current, final String from, final String to) {
        int tMax    = getTimeAsMinutes(to);
        int tMin    = getTimeAsMinutes(from);
        int tDate   = getTimeAsMinutes(current);
        return tDate >= tMin && tDate <= tMax;
    }

    private static int getTimeAsMinutes(String source) {
        if(source.equals(""))
            return 0;

        String[] time = source.split(":");
        int hour = Integer.parseInt(time[0]);
        int minutes = Integer.parseInt(time[1]);

        return hour * 60 + minutes;
    }
}
