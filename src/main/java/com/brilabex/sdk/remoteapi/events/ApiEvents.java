/*
 * Declares fixed integer event codes as public constants with no state or methods. They fall into
 * groups: application start and exit, route and itinerary progress, menus, language and
 * orientation, warnings and road conditions, clicks on map items, and one generic callback code.
 * Only the numeric values carry meaning, so changing one changes the code that callers receive.
 */
package com.brilabex.sdk.remoteapi.events;

/**
 * Provides interface definition to receive callback notifications.
 */
public class ApiEvents
{

    public static final int EVENT_APP_STARTED = 1010;
    public static final int EVENT_APP_EXIT = 1100;

    public static final int EVENT_ROUTE_USERCANCEL = 1101;
    public static final int EVENT_WAIPOINT_VISITED = 1102;
    public static final int EVENT_ROUTE_FINISH = 1103;

    public static final int EVENT_ROUTE_COMPUTED = 1105;
    public static final int EVENT_OFF_ROUTE = 1106;
    public static final int EVENT_OPTIMIZATION_FINISHED = 1107;
    public static final int EVENT_ITINERARY_CHANGED = 1108;
    public static final int EVENT_ITINERARY_WARNING = 1109;

    public static final int EVENT_MAIN_MENU = 1150;
    public static final int EVENT_EXIT_MENU = 1152;
    /**
     * The context menu is 1151, which falls between the main menu (1150) and the exit menu (1152),
     * although it is listed after both.
     */
    public static final int EVENT_CONTEXT_MENU = 1151;
    public static final int EVENT_CUSTOM_MENU = 1153;

    public static final int EVENT_CHANGE_LANGUAGE = 1160;
    /**
     * Being deprecated, any use of this constant raises a compiler warning, but the value 1161
     * stays defined.
     */
    @Deprecated
    public static final int EVENT_CHANGE_ORIENTATION = 1161;

    public static final int BITMAP_CLICK = 1190;

    /**
     * The codes in this group are not in declaration order: 1170 to 1173 come first, then 1180 to
     * 1182.
     */
    public static final int EVENT_POI_WARNING			= 1171;
    public static final int EVENT_RADAR_WARNING			= 1170;
    public static final int EVENT_GEOFENCE              = 1172;
    public static final int EVENT_BORDER_CROSSING = 1180;
    public static final int EVENT_SPEED_EXCEEDING = 1181;
    public static final int EVENT_SPEED_LIMIT_CHANGED = 1182;
    public static final int EVENT_RESTRICTED_ROAD		=	1173;

    public static final int EVENT_WAYPOINT_CLICKED = 1192;
    public static final int EVENT_POI_CLICK = 1191;
    public static final int EVENT_SHARE_POSITION = 1193;

    public static final int EVENT_CALLBACK = 2000;

}
