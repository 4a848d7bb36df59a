/*
 * Protocol variant that talks to the road-side integration service through Messengers.
 * onServiceConnected registers four event types. send maps each application action to one service
 * request code, with replyTo set so that answers return to the receiver. handleMessage turns those
 * answers and pushed events into new Messages that use the shared PtvNavigator codes or Profiling
 * action ids; where a result has a status, arg1 is 0 for success or 1 for failure, with readable
 * text in obj. Mercator positions for GPS and map queries are converted to latitude and longitude
 * before they reach the application.
 */
package de.belmeza.yellowfleetapp.core.navigator;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.utils.CoordUtils;

public class PtvNavigatorV8 implements PtvNavigatorInterface
{
    // Event types send to application from RoadSideIntegration (RI)
    // Registered via MSG_RI_REGISTER_EVENT_LISTENER
    private static final int EVENT_GPS_INFO = 1;
    private static final int EVENT_NAVIGATION_INFO = 2;
    private static final int EVENT_DESTINATION_REACHED = 4;
    private static final int EVENT_NAVIGATION_STOPPED = 5;

    // Messages send from application to RoadSideIntegration (RI)
    private static final int MSG_RI_ADD_STATION = 100;
    private static final int MSG_RI_DELETE_ALL_STATIONS = 101;
    private static final int MSG_RI_LOAD_BCR_FROM_EXTERNAL_DIR = 303;
    private static final int MSG_RI_START_NAVIGATION = 300;
    private static final int MSG_RI_STOP_NAVIGATION = 305;
    private static final int MSG_RI_SET_PREFERENCES = 126;
    private static final int MSG_BRING_NAVIGATOR_TO_FRONT = 601;
    private static final int MSG_RI_QUERY_PROFILES = 400;
    private static final int MSG_RI_GET_CURRENT_PROFILE = 401;
    private static final int MSG_RI_SET_CURRENT_PROFILE = 402;
    /**
     * Code of pushed event messages, which are told apart only by their "EventType" extra.
     */
    private static final int MSG_RI_EVENT_DATA = 703;
    /**
     * Used both for registration requests and for the acknowledgement the service sends back for
     * each.
     */
    private static final int MSG_RI_REGISTER_EVENT_LISTENER = 701;
    private static final int MSG_RI_QUERY_MAP_POSITION = 410;
    private static final int MSG_RI_DOWNLOAD_AND_START_BCR = 307;

    private static final String XXTAG = "Navigator-Ptv-V8";

    @Override
    public void onServiceConnected(Messenger service, Messenger receiver)
        throws RemoteException
    {
        // Register for events
        Logger.get().d(XXTAG, "onServiceConnected()");

        // Register GPS-Info event handler
        Bundle regBundle = new Bundle();
        // One registration per event type follows, four in all, each with its own Bundle and
        // Message but the same replyTo.
        regBundle.putInt("EventType", EVENT_GPS_INFO);

        Message regMsg = Message.obtain(null, MSG_RI_REGISTER_EVENT_LISTENER);
        regMsg.replyTo = receiver;
        regMsg.setData(regBundle);
        // Messenger.send throws RemoteException when the service's handler is gone; the remaining
        // registrations are then skipped and the exception reaches the caller.
        service.send(regMsg);

        // Register for navi updates
        Bundle regNaviBundle = new Bundle();
        regNaviBundle.putInt("EventType", EVENT_NAVIGATION_INFO);

        regMsg = Message.obtain(null, MSG_RI_REGISTER_EVENT_LISTENER);
        regMsg.replyTo = receiver;
        regMsg.setData(regNaviBundle);
        service.send(regMsg);

        // Register destination reached event
        Bundle regDestBundle = new Bundle();
        regDestBundle.putInt("EventType", EVENT_DESTINATION_REACHED);

        regMsg = Message.obtain(null, MSG_RI_REGISTER_EVENT_LISTENER);
        regMsg.replyTo = receiver;
        regMsg.setData(regDestBundle);
        service.send(regMsg);

        // Register navi stopped event
        Bundle regNaviStoppedBundle = new Bundle();
        regNaviStoppedBundle.putInt("EventType", EVENT_NAVIGATION_STOPPED);

        regMsg = Message.obtain(null, MSG_RI_REGISTER_EVENT_LISTENER);
        regMsg.replyTo = receiver;
        regMsg.setData(regNaviStoppedBundle);
        service.send(regMsg);
    }

    /**
     * Converts the action id to a Profiling value and sends exactly one request per call. Data is
     * attached only for actions that carry parameters: setting a profile, map query, both BCR
     * loads, adding a station and preferences. Every request sets replyTo to receiver so the
     * answer reaches handleMessage; here sender is the Messenger the request goes to.
     */
    @Override
    public void send(Navigator.SendAction action, Bundle data, Messenger sender, Messenger receiver)
        throws Exception
    {
        Navigator.Profiling delegatedAction = Navigator.Profiling.from(action.getNavigatorActionId());

        switch(delegatedAction) {
            case GET_CURRENT_PROFILE: {
                // arg1 and arg2 are sent as 0 on every request.
                Message profileMsg = Message.obtain(null, MSG_RI_GET_CURRENT_PROFILE, 0, 0);
                profileMsg.replyTo = receiver;
                sender.send(profileMsg);
                break;
            }
            case QUERY_PROFILES: {
                Message profileMsg = Message.obtain(null, MSG_RI_QUERY_PROFILES, 0, 0);
                profileMsg.replyTo = receiver;
                sender.send(profileMsg);
                break;
            }
            case SET_CURRENT_PROFILE: {
                Message profileMsg = Message.obtain(null, MSG_RI_SET_CURRENT_PROFILE, 0, 0);
                profileMsg.replyTo = receiver;
                // data carries the profile to activate.
                profileMsg.setData(data);
                sender.send(profileMsg);
                break;
            }
            case GET_GPS_POSITION: {
                Message msg = Message.obtain(null, MSG_RI_QUERY_MAP_POSITION, 0, 0);
                msg.replyTo = receiver;
                msg.setData(data);
                sender.send(msg);
                break;
            }
            // LOAD_BCR and LOAD_BCR_WITH_UI differ only in the request code: load from the
            // external directory versus download and start.
            case LOAD_BCR: {
                Message msg = Message.obtain(null, MSG_RI_LOAD_BCR_FROM_EXTERNAL_DIR, 0, 0);
                msg.replyTo = receiver;
                msg.setData(data);
                sender.send(msg);
                break;
            }
            case LOAD_BCR_WITH_UI: {
                Message msg = Message.obtain(null, MSG_RI_DOWNLOAD_AND_START_BCR, 0, 0);
                msg.replyTo = receiver;
                msg.setData(data);
                sender.send(msg);
                break;
            }
            case SHOW: {
                Message showMsg = Message.obtain(null, MSG_BRING_NAVIGATOR_TO_FRONT, 0, 0);
                showMsg.replyTo = receiver;
                sender.send(showMsg);
                break;
            }
            // Stop, delete-all, show, start and the two profile queries send no Bundle.
            case STOP_ALL_NAVIGATION: {
                Message stopMsg = Message.obtain(null, MSG_RI_STOP_NAVIGATION, 0, 0);
                stopMsg.replyTo = receiver;
                sender.send(stopMsg);
                break;
            }
            case REMOVE_ALL_STATIONS: {
                Message deleteAllMsg = Message.obtain(null, MSG_RI_DELETE_ALL_STATIONS, 0, 0);
                deleteAllMsg.replyTo = receiver;
                sender.send(deleteAllMsg);
                break;
            }
            case ADD_STATION: {
                Message addStationMsg = Message.obtain(null, MSG_RI_ADD_STATION, 0, 0);
                addStationMsg.replyTo = receiver;
                addStationMsg.setData(data);
                sender.send(addStationMsg);
                break;
            }
            case START_TOUR: {
                Message startMsg = Message.obtain(null, MSG_RI_START_NAVIGATION, 0, 0);
                startMsg.replyTo = receiver;
                sender.send(startMsg);
                break;
            }
            case SET_PREFERENCES: {
                Message setPrefMsg = Message.obtain(null, MSG_RI_SET_PREFERENCES, 0, 0);
                setPrefMsg.replyTo = receiver;
                setPrefMsg.setData(data);
                sender.send(setPrefMsg);
                break;
            }
            // Any Profiling value without a case above lands here; nothing is sent, and the
            // exception goes to the caller.
            default:
                throw new Exception("Unknown message.");
        }
    }

    /**
     * Builds a new Message from the pool that starts as EVENT_INVALID_REGISTER with no data. The
     * matching branch overwrites what, and where relevant arg1, obj and data. A what that matches
     * no branch, or a pushed event type that is not handled, returns the default unchanged.
     */
    @Override
    public Message handleMessage(Message suppliedMsg)
        throws Exception
    {
        Message msg = Message.obtain(null, PtvNavigator.EVENT_INVALID_REGISTER);

        Bundle dataSupplied = suppliedMsg.getData();
        // Read before branching; getInt returns 0 when the key is absent, which matches no event
        // type.
        int eventType = dataSupplied.getInt("EventType");

        // Catch EVENT_DATA related messages, they have to be mapped (RI has own events, represented by eventType from above, 1 to 5)
        if(suppliedMsg.what == MSG_RI_REGISTER_EVENT_LISTENER) { // PTV callback with event to register
            // Registration acknowledgements become text info events that name the registered type.
            if(eventType == EVENT_GPS_INFO) {
                msg.what = PtvNavigator.EVENT_TEXT_INFO;
                msg.obj = "Register GPS Info";
            }
            else if(eventType == EVENT_NAVIGATION_INFO) {
                msg.what = PtvNavigator.EVENT_TEXT_INFO;
                msg.obj = "Register NaviInfo";
            }
            else if(eventType == EVENT_DESTINATION_REACHED) {
                msg.what = PtvNavigator.EVENT_TEXT_INFO;
                msg.obj = "Register destination reached";
            }
            else if(eventType == EVENT_NAVIGATION_STOPPED) {
                msg.what = PtvNavigator.EVENT_TEXT_INFO;
                msg.obj = "Register navigation stopped";
            }
            else {
                // An unknown type keeps the invalid code and names the number; type 9, for
                // example, gives "Unknown 9".
                msg.what = PtvNavigator.EVENT_INVALID_REGISTER;
                msg.obj = "Unknown " + eventType;
            }
        }
        else if(suppliedMsg.what == MSG_RI_EVENT_DATA) { // PTV callback with event
            // GPS and navigation info events carry data, while destination reached and navigation
            // stopped carry only the code.
            if(eventType == EVENT_GPS_INFO) {
                msg.what = PtvNavigator.EVENT_GPS;

                Bundle data = new Bundle();

                int mercPosX = dataSupplied.getInt(PtvNavigator.NAV_INFO_GPS_POS_X);
                int mercPosY = dataSupplied.getInt(PtvNavigator.NAV_INFO_GPS_POS_Y);
                int course = dataSupplied.getInt(PtvNavigator.NAV_INFO_GPS_COURSE);
                int velocity = dataSupplied.getInt(PtvNavigator.NAV_INFO_GPS_VELOCITY);
                // The position arrives as Mercator ints and is converted; course and velocity are
                // passed through as ints.
                CoordUtils.LatLon latLon = CoordUtils.mercator2LatLon(mercPosX, mercPosY);

                data.putDouble(PtvNavigator.NAV_INFO_POSITION_LAT, latLon.Lat);
                data.putDouble(PtvNavigator.NAV_INFO_POSITION_LON, latLon.Lon);
                data.putInt(PtvNavigator.NAV_INFO_GPS_COURSE, course);
                data.putInt(PtvNavigator.NAV_INFO_GPS_VELOCITY, velocity);

                msg.setData(data);
            }
            else if(eventType == EVENT_NAVIGATION_INFO) {
                msg.what = PtvNavigator.EVENT_NAVIGATION_INFO;

                Bundle data = new Bundle();
                // The destination stays in Mercator ints here; only GPS and map positions are
                // converted.
                data.putInt(PtvNavigator.NAV_INFO_DESTINATION_MERC_POS_X, dataSupplied.getInt(PtvNavigator.NAV_INFO_DESTINATION_MERC_POS_X));
                data.putInt(PtvNavigator.NAV_INFO_DESTINATION_MERC_POS_Y, dataSupplied.getInt(PtvNavigator.NAV_INFO_DESTINATION_MERC_POS_Y));
                data.putLong(PtvNavigator.NAV_INFO_TIME_TO_DESTINATION, dataSupplied.getLong(PtvNavigator.NAV_INFO_TIME_TO_DESTINATION));
                data.putLong(PtvNavigator.NAV_INFO_DIST_TO_DESTINATION, dataSupplied.getLong(PtvNavigator.NAV_INFO_DIST_TO_DESTINATION));

                msg.setData(data);
            }
            else if(eventType == EVENT_DESTINATION_REACHED) {
                msg.what = PtvNavigator.EVENT_DESTINATION_REACHED;
            }
            else if(eventType == EVENT_NAVIGATION_STOPPED) {
                msg.what = PtvNavigator.EVENT_NAVIGATION_STOPPED;
            }
        }
        else if(suppliedMsg.what == MSG_RI_GET_CURRENT_PROFILE) {
            // Get the currently active profile - handle message
            msg.obj = dataSupplied.getString("Profile", "");
            // Profile answers use the Profiling action id as what, so callers can match them to
            // their request; a missing profile name becomes an empty string.
            msg.what = Navigator.Profiling.GET_CURRENT_PROFILE.getNavigatorActionId();
        }
        else if(suppliedMsg.what == MSG_RI_QUERY_PROFILES) {
            // Query the available profiles - handle message
            String[] profiles = dataSupplied.getStringArray("Profiles");

            // Names are joined with ';', so {"A","B"} gives "A;B". An empty array gives "", and a
            // missing array gives the fixed "result empty" text.
            StringBuilder sbProfileList = new StringBuilder();

            if(profiles != null) {
                for(String sProfile : profiles) {
                    if(sbProfileList.length() > 0)
                        sbProfileList.append(';');

                    sbProfileList.append(sProfile);
                }
            }
            else
                sbProfileList.append("PTV profiles result empty");

            msg.obj = sbProfileList.toString();
            msg.what = Navigator.Profiling.QUERY_PROFILES.getNavigatorActionId();
        }
        else if(suppliedMsg.what == MSG_RI_SET_CURRENT_PROFILE) {
            // Change current profile - handle message
            switch(suppliedMsg.arg1) {
                // Service status 0 is success and echoes the profile name; 101 is reported as no
                // such profile and any other status as a general error, both with arg1 1.
                case 0:
                    msg.arg1 = 0;
                    msg.obj = dataSupplied.getString("Profile", "");
                    break;
                case 101:
                    msg.arg1 = 1;
                    msg.obj = "No such profile.";
                    break;
                default:
                    msg.arg1 = 1;
                    msg.obj = "Error while setting profile.";
            }

            msg.what = Navigator.Profiling.SET_CURRENT_PROFILE.getNavigatorActionId();
        }
        else if(suppliedMsg.what == MSG_RI_QUERY_MAP_POSITION) {
            // Map related - handle message
            msg.what = PtvNavigator.EVENT_MAP_POSITION;

            Bundle data = new Bundle();

            // The map position uses the Position keys, unlike GPS events, which use the MercPos
            // keys.
            int mercPosX = dataSupplied.getInt(PtvNavigator.NAV_INFO_POSITION_X);
            int mercPosY = dataSupplied.getInt(PtvNavigator.NAV_INFO_POSITION_Y);
            int scale = dataSupplied.getInt(PtvNavigator.NAV_INFO_POSITION_SCALE);
            int orientation = dataSupplied.getInt(PtvNavigator.NAV_INFO_POSITION_ORIENTATION);
            CoordUtils.LatLon latLon = CoordUtils.mercator2LatLon(mercPosX, mercPosY);

            data.putDouble(PtvNavigator.NAV_INFO_POSITION_LAT, latLon.Lat);
            data.putDouble(PtvNavigator.NAV_INFO_POSITION_LON, latLon.Lon);
            data.putInt(PtvNavigator.NAV_INFO_POSITION_SCALE, scale);
            data.putInt(PtvNavigator.NAV_INFO_POSITION_ORIENTATION, orientation);

            msg.setData(data);
        }
        else if(suppliedMsg.what == MSG_RI_LOAD_BCR_FROM_EXTERNAL_DIR) {
            // BCR settings - handle message
            msg.what = PtvNavigator.EVENT_BCR_LOADED;

            // Status 0 is success. Otherwise the text names the known service codes: 7 gives "BCR
            // could not be loaded - RI_ERROR_RI_DISABLED" and 42 gives "... - Other error 42".
            if (suppliedMsg.arg1 == 0) {
                msg.arg1 = 0;
                msg.obj = "BCR loaded successfully";
            }
            else {
                msg.arg1 = 1;
                msg.obj = "BCR could not be loaded - " + switch (suppliedMsg.arg1) {
                    case 6 -> "RI_ERROR_IS_INITIALIZING";                     // The road side integration already is initializing a new BCR
                    case 7 -> "RI_ERROR_RI_DISABLED";                         // The road side integration is disabled
                    case 301 -> "RI_ERROR_FILE_ACCESS";                       // Error on accessing/reading the file
                    default -> "Other error " + suppliedMsg.arg1;
                };
            }
        }
        else if(suppliedMsg.what == MSG_RI_DOWNLOAD_AND_START_BCR) {
            // BCR settings - handle message
            msg.what = PtvNavigator.EVENT_BCR_WITH_UI_LOADED;

            // Status 8 counts as success along with 0 here, unlike the plain load branch above.
            if(suppliedMsg.arg1 == 0 || suppliedMsg.arg1 == 8) {
                msg.arg1 = 0;

                Bundle returnData = suppliedMsg.getData();
                if (returnData != null) {
                    // pressedBtn falls back to 0 when the answer lacks it, giving "BCR loaded
                    // successfully, answer: 0".
                    int pressedBtn = returnData.getInt("pressedBtn", 0);
                    msg.obj = "BCR loaded successfully, answer: " + pressedBtn;
                }
                else
                    msg.obj = "BCR loaded successfully";
            }
            else {
                msg.arg1 = 1;
                msg.obj = "BCR could not be loaded - " + switch(suppliedMsg.arg1) {
                    case 6 -> "RI_ERROR_IS_INITIALIZING";                     // The road side integration already is initializing a new BCR
                    case 7 -> "RI_ERROR_RI_DISABLED";                         // The road side integration is disabled
                    case 301 -> "RI_ERROR_FILE_ACCESS";                       // Error on accessing/reading the file
                    default -> "Other error " + suppliedMsg.arg1;
                };
            }
        }
        else if(suppliedMsg.what == MSG_BRING_NAVIGATOR_TO_FRONT) {
            // Turn-by-turn related - handle message
            msg.what = PtvNavigator.EVENT_ON_FRONT;

            // A non-zero status means the navigator could not be brought to the front.
            if(suppliedMsg.arg1 == 0) {
                msg.arg1 = 0;
                msg.obj = "Navigator on front";
            }
            else {
                msg.arg1 = 1;
                msg.obj = "Show not possible";
            }
        }
        else if(suppliedMsg.what == MSG_RI_STOP_NAVIGATION) {
            // Turn-by-turn related - handle message
            msg.what = PtvNavigator.EVENT_NAVIGATION_CANCELLED;
            // The stop answer is always reported as success; the service's arg1 is not read.
            msg.arg1 = 0;
            msg.obj = "Navigation cancelled";
        }
        else if(suppliedMsg.what == MSG_RI_DELETE_ALL_STATIONS) {
            // As with stop, arg1 from the service is ignored and success is reported.
            msg.what = PtvNavigator.EVENT_STATIONS_REMOVED;
            msg.arg1 = 0;
            msg.obj = "Stations removed";
        }
        else if(suppliedMsg.what == MSG_RI_ADD_STATION) {
            // Toure related - handle message
            msg.what = PtvNavigator.EVENT_STATION_ADDED;

            // arg1 0 from the service means the station was added; anything else is reported as a
            // failure.
            if(suppliedMsg.arg1 == 0) {
                msg.arg1 = 0;
                msg.obj = "Station added";
            }
            else {
                msg.arg1 = 1;
                msg.obj = "Station could not be added";
            }
        }
        else if(suppliedMsg.what == MSG_RI_START_NAVIGATION) {
            // Toure related - handle message
            msg.what = PtvNavigator.EVENT_TOUR_STARTED;

            // The start-navigation answer becomes a tour-started event with a success or failure
            // status.
            if(suppliedMsg.arg1 == 0) {
                msg.arg1 = 0;
                msg.obj = "Tour started";
            }
            else {
                msg.arg1 = 1;
                msg.obj = "Tour failed";
            }
        }
        else if(suppliedMsg.what == MSG_RI_SET_PREFERENCES) {
            // Preference related - handle message

            if(suppliedMsg.arg1 == 0) {
                // Any non-zero status is reported as a wrong preference type.
                msg.arg1 = 0;
                msg.obj = "Set";
            }
            else {
                msg.arg1 = 1;
                msg.obj = "Wrong preference type";
            }

            msg.what = PtvNavigator.EVENT_SET_PREFERENCES;
        }

        // The result is a separate Message, not suppliedMsg itself.
        return msg;
    }
}
