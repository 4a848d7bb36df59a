package de.belmeza.yellowfleetapp.drivingtimeprotocol.model;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class Utils
{
    /**
     * Erstelle langes Aktuelles Datum + Zeit von Datum (TS) und Uhrzeit (HH:mm)
     *
     * @param date Das Datum
     * @param time Die Zeit
     * @return long Das Aktuelle Datum + Zeit
     */
    public static long getTSfromDate( long date, String time )
    {
        String[] timeStrings = time.split(":");

        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(date);
        instance.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeStrings[0]));
        instance.set(Calendar.MINUTE, Integer.parseInt(timeStrings[1]));

        return instance.getTimeInMillis();
    }

    /**
     * Erstelle eine Zeitstempel
     *
     * @param year Das Jahr
     * @param month Der Monat (0-11 !)
     * @param day Der Tag (1-31)
     * @param hour Die Stunde (0-23)
     * @param minute Die Minute (0-59)
     * @param second Die Sekunde (0-59)
     * @return Ein Zeitstempel
     */
    public static long getTimestampFromDate( int year, int month, int day, int hour, int minute, int second )
    {
        // Returns seconds, not milliseconds like getTSfromDate. The current milliseconds stay in
        // the calendar but are dropped by the division by 1000.
        Calendar calender = new GregorianCalendar();
        calender.setTimeZone(TimeZone.getDefault());
        calender.set( year, month, day );
        calender.set(Calendar.HOUR_OF_DAY, hour);
        calender.set(Calendar.MINUTE, minute);
        calender.set(Calendar.SECOND, second );
        //Returns seconds:
        return calender.getTime().getTime() / 1000;
    }

}
