/*
 * Shared constants for the road-side integration messaging. The event codes are what
 * PtvNavigatorV2 and PtvNavigatorV8 put in Message.what when they translate service replies for
 * the application. The Bundle keys name the navigation, map-position and GPS fields those classes
 * copy or convert.
 */
package de.belmeza.yellowfleetapp.core.navigator;

public class PtvNavigator
{
    /**
     * Default what of every translated message; it stays in place when a reply or event type is
     * not recognised.
     */
    public static final int EVENT_INVALID_REGISTER = 0;

    // RoadsideIntegration zu Application
    public static final int EVENT_NAVIGATION_INFO = 10;
    public static final int EVENT_DESTINATION_REACHED = 11;
    public static final int EVENT_NAVIGATION_STOPPED = 12;
    public static final int EVENT_TEXT_INFO = 20;
    public static final int EVENT_PORTAL_INFO = 21;
    // Interne Event-Nummern
    public static final int EVENT_BCR_WITH_UI_LOADED = 9991;
    public static final int EVENT_TOUR_STARTED = 9992;
    public static final int EVENT_STATION_ADDED = 9993;
    public static final int EVENT_STATIONS_REMOVED = 9994;
    public static final int EVENT_NAVIGATION_CANCELLED = 9995;
    public static final int EVENT_ON_FRONT = 9996;
    public static final int EVENT_BCR_LOADED = 9997;
    public static final int EVENT_GPS = 9998;
    public static final int EVENT_MAP_POSITION = 9999;
    public static final int EVENT_SET_PREFERENCES = 9_990;

    // RoadsideIntegration extras
    public static final String NAV_INFO_POSITION_X = "PositionMercX";
    public static final String NAV_INFO_POSITION_Y = "PositionMercY";
    public static final String NAV_INFO_POSITION_SCALE = "Scale";
    public static final String NAV_INFO_POSITION_ORIENTATION = "Orientation";
    public static final String NAV_INFO_POSITION_LAT = "PositionLat";
    public static final String NAV_INFO_POSITION_LON = "PositionLon";
    public static final String NAV_INFO_DESTINATION_MERC_POS_X = "DestinationMercPosX";
    public static final String NAV_INFO_DESTINATION_MERC_POS_Y = "DestinationMercPosY";
    public static final String NAV_INFO_TIME_TO_DESTINATION = "TimeToDestination";
    public static final String NAV_INFO_DIST_TO_DESTINATION = "DistToDestination";
    public static final String NAV_INFO_GPS_POS_X = "MercPosX";
    public static final String NAV_INFO_GPS_POS_Y = "MercPosY";
    public static final String NAV_INFO_GPS_COURSE = "Course";
    public static final String NAV_INFO_GPS_VELOCITY = "Velocity";
}
