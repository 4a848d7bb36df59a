package de.belmeza.yellowfleetapp.core.navigator;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.UiThread;
import androidx.appcompat.app.AppCompatActivity;

import de.belmeza.api.ApiUtils;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.apicache.YfApiException;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.virtual.fun.Completer;
import de.belmeza.lib.common.virtual.fun.Executable;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.device.FirmProperties;
import de.belmeza.yellowfleetapp.core.gps.Gps;
import de.belmeza.yellowfleetapp.core.gps.GpsPoint;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.navigator.Eta;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public class NavigatorPtvG2 extends Navigator {

    private static final String TAG                  = "Navigator-PtvG2";
    private static final String PTV_PACKAGE          = "com.ptv.navigation.app";
    private static final String PTV_SERVICE          = "com.ptv.navigation.ri.RIService";

    /**
     * Wait before rebinding after ordinary failures.
     */
    private static final long STD_RE_BIND_DELAY      = TimeUnit.SECONDS.toMillis(5);
    /**
     * Longer wait after PTV is launched because of RI_ERROR_NOT_INITIALIZED. It also sets the 40 s
     * launch throttle and the 10 s toast interval.
     */
    private static final long PRE_LAUNCH_RE_BIND_DELAY = TimeUnit.SECONDS.toMillis(20);

    private static String gAppReadableName           = "PTV Navigator G2";
    private static float  gAppVersionCode            = 0.0F;


    private static long   gLastDirectShow            = 0L;                          // time in ms of the last direct launch; throttles repeated forced launches

    /**
     * Check if PTV is available on this device
     *
     * @return true when PTV is installed
     */
    static boolean isAvailable() {
        Context  context = YellowFleetApp.getAppContext();
        PackageManager pm = context.getPackageManager();

        // Presence is judged by the launch intent, so a PTV install without a launcher activity
        // counts as unavailable.
        if( pm.getLaunchIntentForPackage(PTV_PACKAGE) != null ) {
            PackageInfo pi;
            try {
                pi = pm.getPackageInfo(PTV_PACKAGE, 0);

                // getLongVersionCode exists from Android 9 (P) on; older versions only have the
                // int versionCode.
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P )
                    gAppVersionCode = pi.getLongVersionCode();
                else
                    gAppVersionCode = pi.versionCode;

            } catch(Throwable t) {
                Logger.get().e(TAG, "no package info", t);
                // PTV counts as installed even without a version; the default name and 0 stay in
                // place.
                return true;
            }

            try {
                // For example, versionName "5.2" and code 1234 give "<label> - 5.2 (1234.0)",
                // because the code is held as a float.
                gAppReadableName = pm.getApplicationLabel(pm.getApplicationInfo(PTV_PACKAGE, 0)) + " - " + pi.versionName + " (" + gAppVersionCode + ")";
            } catch (Throwable ignore) {}

            return true;
        } else
            return false;
    }


    /**
     * Nested class to hold information about PTV
     */
    private static class Ptv {

        private boolean                         mBound                  = false;
        private final Messenger                 mSender;
        private final Messenger                 mReceiver;
        private final List<YfCmd>               mPending                = new ArrayList<>();

        private Pair<Commands, Long>            mWaitForResponse        = Pair.create(Commands.YF_UNKNOWN_COMMAND, 0L);

        private boolean                         mEtaWasReceived         = false;

        private final Map<Commands,Object>      mInputParameters        = new HashMap<>();

        /**
         * URI for BCR file or null when no BCR is sent to PTV
         */
        private Uri                             mBcrFile                = null;


        private Ptv(@NonNull NavigatorPtvG2 parent, @NonNull IBinder binder) {
            mSender = new Messenger(binder);
            // Handler() binds to the looper of the current thread. onServiceConnected runs on the
            // main thread, so responses are handled there, as the @UiThread methods expect.
            mReceiver = new Messenger(new IncomingHandler(parent));

            // The connect sequence is queued here and sent one by one after setBound(true):
            // licence commands, compatibility mode off, then listeners for GPS, navigation info,
            // destination reached and navigation stopped.
            String licenceCode = getLicenseKey();
            // Any non-null result, including "", queues the licence commands.
            if( licenceCode != null ) {
                // GET_LICENSE_KEY has no data keys, so addSingleValue(false) adds nothing.
                mPending.add(new YfCmd(Commands.MSG_RI_GET_LICENSE_KEY)
                        .addSingleValue(false));
                mPending.add(new YfCmd(Commands.MSG_RI_SET_LICENSE_KEY)
                        .addMultiValue(DataKeys.LICENCE_KEY, licenceCode));
            }

            // handleMessages expects PTV to confirm CompatibilityMode as false and releases the
            // service without retry otherwise.
            mPending.add(new YfCmd(Commands.MSG_RI_SET_COMPATIBILITY_MODE)
                    .addSingleValue(false));

            mPending.add(new YfCmd(Commands.MSG_RI_REGISTER_EVENT_LISTENER)
                    .addSingleValue(Events.EVENT_GPS_INFO.event()));

            mPending.add(new YfCmd(Commands.MSG_RI_REGISTER_EVENT_LISTENER)
                    .addSingleValue(Events.EVENT_NAVIGATION_INFO.event()));

            mPending.add(new YfCmd(Commands.MSG_RI_REGISTER_EVENT_LISTENER)
                    .addSingleValue(Events.EVENT_DESTINATION_REACHED.event()));

            mPending.add(new YfCmd(Commands.MSG_RI_REGISTER_EVENT_LISTENER)
                    .addSingleValue(Events.EVENT_NAVIGATION_STOPPED.event()));
        }


        /**
         * @param bound true when PTV is bound
         */
        private void setBound(boolean bound) throws RemoteException {
            mBound = bound;

            if( mBound )
                checkPendingAndSend();
        }


        /**
         * Releases the awaited command when it was sent more than a minute ago
         * or when it is the given command
         *
         * @param elidedCommand any command, which should arrive from PTV
         * @return true when the awaited command was released, otherwise false
         */
        @UiThread
        private boolean checkAndEliminateWaiting(Commands elidedCommand) {
            // The one-minute limit keeps a lost answer from blocking the queue for good.
            if( mWaitForResponse.first != Commands.YF_UNKNOWN_COMMAND && // is there a command which waits for response
                    System.currentTimeMillis() - mWaitForResponse.second > TimeUnit.MINUTES.toMillis(1) ) { // was it sent more than a minute ago
                Logger.get().d(TAG, "Ptv#checkAndEliminateWaiting() awaited command " + mWaitForResponse.first + " is too old -> ignore it");
                mWaitForResponse = Pair.create(Commands.YF_UNKNOWN_COMMAND, 0L);
                return true;
            }
            else if( mWaitForResponse.first == elidedCommand ) { // awaited command (match expectation)
                mWaitForResponse = Pair.create(Commands.YF_UNKNOWN_COMMAND, 0L);
                return true;
            }
            return false;
        }


        /**
         * Sends a command at PTV
         *
         * @param yfCmd the command and data for PTV
         * @throws RemoteException when sending fails
         */
        @UiThread
        private void send(@NonNull YfCmd yfCmd) throws RemoteException {
            // A non-repeatable command drops at most one earlier queued copy of itself, so the
            // newest request wins. Repeatable ones may be queued several times; the four listener
            // registrations in the constructor rely on this.
            if( !yfCmd.cmd().isRepeatable() ) {
                for (Iterator<YfCmd> pi = mPending.iterator(); pi.hasNext(); ) {
                    if( pi.next().cmd() == yfCmd.cmd() ) {
                        pi.remove();
                        break;
                    }
                }
            }

            // Sends at once when nothing is awaited or the awaited command is more than a minute
            // old. Otherwise the command is queued behind the one in flight, so only one command
            // is tracked as awaited at a time.
            if( (mWaitForResponse.first == Commands.YF_UNKNOWN_COMMAND && mBound) || checkAndEliminateWaiting(Commands.YF_UNKNOWN_COMMAND) ) {
                Logger.get().d(TAG, "Ptv#send() is sending command " + yfCmd.mCmd);
                // The send time is recorded so checkAndEliminateWaiting can release the command
                // after 60 s. For example, a command sent at t is freed by any send or response
                // after t + 60 000 ms.
                mWaitForResponse = Pair.create(yfCmd.mCmd, System.currentTimeMillis()); // the sent command is now on a wait list

                Message msg = Message.obtain(null, yfCmd.mCmd.command());
                msg.setData(yfCmd.mData);
                msg.replyTo = mReceiver;
                mSender.send(msg);
            }
            else { // no response --> insert to pending
                Logger.get().d(TAG, "Ptv#send() is waiting for response -> insert to pending " + yfCmd.mCmd);
                mPending.add(yfCmd);
            }
        }


        /**
         * Method is called when PTV signals response.<br>
         * It is checked, if the sent command is the command of the arrived
         *
         * @param in message from PTV
         * @return data of the message re-parsed as {@link YfCmd}
         */
        @UiThread
        private YfCmd onResponse(@NonNull Message in) {
            YfCmd response = new YfCmd(in);

            // Unknown command ids never release the awaited command; only a response with the same
            // command id or the time-out does.
            if( response.isMine() ) // cmd is determined a known cmd (not YF_UNKNOWN_COMMAND)
                checkAndEliminateWaiting(response.cmd());

            Logger.get().d(TAG, "Incoming message " + response);

            return response;
        }


        /**
         * Checks if there is any command in the waiting queue and then sends it to PTV
         *
         * @throws RemoteException when sending fails.
         */
        @UiThread
        private void checkPendingAndSend() throws RemoteException {
            // Only the head is sent; the rest follow one per incoming message via handleMessages.
            // If a command is still awaited, send() appends the removed head to the tail again, so
            // the queue rotates.
            if (!mPending.isEmpty())
                send(mPending.remove(0));
        }


        /**
         * @return true when the first ETA was received from PTV
         */
        private boolean isEtaReceived() {
            return mEtaWasReceived;
        }


        /**
         * Flag an ETA received
         */
        private void etaReceived() {
            mEtaWasReceived = true;
        }
    }


    /**
     * Static handler holding only a weak reference to the navigator to prevent leaks.
     */
    private static class IncomingHandler extends Handler {

        private final WeakReference<NavigatorPtvG2> mParent;

        private IncomingHandler(@NonNull NavigatorPtvG2 parent) {
            mParent = new WeakReference<>(parent);
        }

        @Override
        @UiThread
        public void handleMessage(@NonNull Message msg) {
            NavigatorPtvG2 navPtv = mParent.get();
            if( navPtv == null ) {
                // The navigator was collected; the message is dropped.
                return;
            }

            try {
                navPtv.handleMessages(msg);
            } catch (Throwable t) {
                navPtv.teardown();
                // A RemoteException releases the service without rebinding. Any other failure,
                // including the IllegalStateException from DataKeys.get or handleAddStation,
                // rebinds after 5 s.
                boolean retry = !(t instanceof RemoteException);
                Logger.get().e(TAG, "IncomingHandler#handleMessage() failed -> rebind: " + retry, t);
                navPtv.freeService(retry, STD_RE_BIND_DELAY);
            }
        }
    }


    /**
     * A PTV command with its data and response code.
     * Data can only be added for the data keys determined for the command.
     */
    private static class YfCmd {

        private final Commands      mCmd;
        private final Errors        mResponseCode;
        private final Bundle        mData;
        private final List<DataKeys> mDataKeys          = new ArrayList<>();


        /**
         * Constructor<br>
         * Used, when a response from PTV should be handled
         *
         * @param in message sent by PTV. No validation of the data will be done
         */
        private YfCmd(@NonNull Message in) {
            mCmd = Commands.from(in);
            // The data is taken as is; reading a key missing from it throws in DataKeys.get.
            mData = in.getData();
            mDataKeys.addAll(determine(mCmd));

            mResponseCode = Errors.from(in);
        }


        /**
         * Constructor<br>
         * Used, when a data node for sending to PTV should be build
         *
         * @param cmd command to send to PTV which defines the type of data. Only determined keys allows adding data to this object
         */
        private YfCmd(@NonNull Commands cmd) {
            mCmd = cmd;
            mData = new Bundle();
            mDataKeys.addAll(determine(mCmd));
            mResponseCode = Errors.RI_ERROR_NONE;
        }


        /**
         * The keys a command may carry; addSingleValue and addMultiValue only write these.
         */
        @NonNull
        private static List<DataKeys> determine(@NonNull Commands c) {
            switch( c ) {
                case MSG_RI_ADD_STATION:

                    return List.of(DataKeys.NAME, DataKeys.LONGITUDE, DataKeys.LATITUDE);

                case MSG_RI_SET_LICENSE_KEY:

                    return Collections.singletonList(DataKeys.LICENCE_KEY);

                case MSG_RI_START_NAVIGATION:

                    return Collections.singletonList(DataKeys.SHOW_ROUTE_OVERVIEW);

                case MSG_RI_LOAD_BCR_FROM_EXTERNAL_DIR:

                    return Collections.singletonList(DataKeys.FILE_NAME);

                case MSG_RI_SET_CURRENT_PROFILE:

                    return Collections.singletonList(DataKeys.PROFILE);

                case MSG_RI_REGISTER_EVENT_LISTENER:
                case MSG_RI_UNREGISTER_EVENT_LISTENER:
                case MSG_RI_EVENT_DATA:

                    return Collections.singletonList(DataKeys.EVENT_TYPE);

                case MSG_RI_SET_COMPATIBILITY_MODE:

                    return Collections.singletonList(DataKeys.COMPATIBILITY_MODE);

                case YF_UNKNOWN_COMMAND:
                default:
                    return new ArrayList<>();
            }
        }


        /**
         * Add a single data value to {@link YfCmd#mData}, if exactly one data key is determined for the command
         *
         * @param value value in the type of the data key
         * @param <T> type of the value
         */
        @NonNull
        @UiThread
        private <T> YfCmd addSingleValue(@NonNull T value) {
            // Adds nothing when the command has zero or several keys; use addMultiValue for those.
            if (mDataKeys.size() == 1) {
                DataKeys dk = mDataKeys.get(0);
                dk.addData(mData, value);
            }

            return this;
        }


        @NonNull
        @UiThread
        private <T> YfCmd addMultiValue(@NonNull DataKeys key, @NonNull T data) {
            for (DataKeys dk : mDataKeys) {
                if (key == dk) {
                    dk.addData(mData, data);
                    return this;
                }
            }
            // Unlike addSingleValue, this fails for a key the command does not define.
            throw new IllegalArgumentException("Missing key for value of type " + key);
        }


        /**
         * @return true when {@link #mCmd} is a known command
         */
        private boolean isMine() {
            return mCmd != Commands.YF_UNKNOWN_COMMAND;
        }


        /**
         * @return PTV command type
         */
        private Commands cmd() {
            return mCmd;
        }


        /**
         * @return PTV response
         */
        private Errors responseCode() {
            return mResponseCode;
        }


        /**
         * @return Bundle with data to use.
         */
        private Bundle data() {
            return mData;
        }


        /**
         * @return true, when the response code of the command is classified as fatal
         */
        @AnyThread
        private boolean isFatal() {
            switch (mCmd) {
                case MSG_RI_STOP_NAVIGATION:
                    // STOP_NAVIGATION with RI_ERROR_OPERATION_NOT_ALLOWED is not fatal here and
                    // counts as success in onResponse(), so the route chain goes on to
                    // DELETE_ALL_STATIONS.
                    return responseCode() != Errors.RI_ERROR_OPERATION_NOT_ALLOWED && responseCode().isFatal();

                case MSG_RI_ADD_STATION:
                case MSG_RI_DELETE_ALL_STATIONS:
                case MSG_RI_GET_CURRENT_PROFILE:
                case MSG_RI_GET_CURRENT_TOUR:
                case MSG_RI_GET_LICENSE_KEY:
                case MSG_RI_QUERY_PROFILES:
                case MSG_RI_SET_LICENSE_KEY:
                case MSG_RI_LOAD_BCR_FROM_EXTERNAL_DIR:
                case MSG_RI_REGISTER_EVENT_LISTENER:
                case MSG_RI_UNREGISTER_EVENT_LISTENER:
                case MSG_RI_SET_CURRENT_PROFILE:
                case MSG_RI_SET_COMPATIBILITY_MODE:
                case MSG_RI_START_NAVIGATION:
                case MSG_BRING_NAVIGATOR_TO_FRONT:
                case MSG_RI_EVENT_DATA:
                case YF_UNKNOWN_COMMAND:
                default:
                    return responseCode().isFatal();
            }
        }


        /**
         * @return continuation on response
         */
        @UiThread
        private Continuation onResponse() {
            switch (mCmd) {
                case MSG_RI_STOP_NAVIGATION:
                    return responseCode() == Errors.RI_ERROR_OPERATION_NOT_ALLOWED
                                ? Continuation.TREAT_AS_SUCCESS
                                : mCmd.onResponse(responseCode());

                case MSG_RI_ADD_STATION:
                case MSG_RI_DELETE_ALL_STATIONS:
                case MSG_RI_GET_CURRENT_PROFILE:
                case MSG_RI_GET_CURRENT_TOUR:
                case MSG_RI_GET_LICENSE_KEY:
                case MSG_RI_QUERY_PROFILES:
                case MSG_RI_LOAD_BCR_FROM_EXTERNAL_DIR:
                case MSG_RI_REGISTER_EVENT_LISTENER:
                case MSG_RI_UNREGISTER_EVENT_LISTENER:
                case MSG_RI_SET_LICENSE_KEY:
                case MSG_RI_SET_CURRENT_PROFILE:
                case MSG_RI_START_NAVIGATION:
                case MSG_BRING_NAVIGATOR_TO_FRONT:
                case MSG_RI_SET_COMPATIBILITY_MODE:
                case MSG_RI_EVENT_DATA:
                case YF_UNKNOWN_COMMAND:
                default:
                    return mCmd.onResponse(responseCode());
            }
        }


        @Override
        @NonNull
        public String toString() {
            return "[" + mCmd + "; response: " + mResponseCode + "]";
        }
    }


    /**
     * Commands of the PTV remote interface with their message ids.<br>
     * Repeatable commands may be pending more than once.
     */
    private enum Commands {

        /**
         * The second argument is repeatable: several copies may be pending at once (see Ptv.send).
         */
        MSG_RI_ADD_STATION( 100, true),

        MSG_RI_DELETE_ALL_STATIONS( 101, false),

        /**
         * Sets the license key.<br>
         * Needs input parameter: {@link DataKeys#LICENCE_KEY}
         */
        MSG_RI_SET_LICENSE_KEY( 130, false),

        /**
         * Requests the license key.
         */
        MSG_RI_GET_LICENSE_KEY( 131, false),

        /**
         * Starts the navigation.<br>
         * Needs input parameter: {@link DataKeys#SHOW_ROUTE_OVERVIEW}
         */
        MSG_RI_START_NAVIGATION( 300, false),

        MSG_RI_GET_CURRENT_TOUR( 310, false),

        /**
         * Loads a BCR file.<br>
         * Needs input parameter: {@link DataKeys#FILE_NAME}
         */
        @SuppressWarnings("SpellCheckingInspection")
        MSG_RI_LOAD_BCR_FROM_EXTERNAL_DIR( 303, false),

        /**
         * Stops the navigation.
         */
        MSG_RI_STOP_NAVIGATION( 305, false),

        /**
         * Queries all profiles.<br>
         * <b>Output:</b> {@link DataKeys#PROFILES}
         */
        MSG_RI_QUERY_PROFILES( 400, false),

        /**
         * Gets the current profile.<br>
         * <b>Output:</b> {@link DataKeys#PROFILE}
         */
        MSG_RI_GET_CURRENT_PROFILE( 401, false),

        /**
         * Sets the current profile.<br>
         * Needs input parameter: {@link DataKeys#PROFILE}
         */
        MSG_RI_SET_CURRENT_PROFILE( 402, false),

        /**
         * Navigator is brought to the foreground.
         */
        MSG_BRING_NAVIGATOR_TO_FRONT( 601, false),

        /**
         * Registers an event listener.<br>
         * Needs input parameter {@link DataKeys#EVENT_TYPE}
         */
        MSG_RI_REGISTER_EVENT_LISTENER( 701, true),

        /**
         * Cancels a registration to an event listener.<br>
         * Needs input parameter {@link DataKeys#EVENT_TYPE}
         */
        MSG_RI_UNREGISTER_EVENT_LISTENER( 702, true),

        /**
         * Delivers an event.
         */
        MSG_RI_EVENT_DATA( 703, false),

        /**
         * Sets the compatibility mode.<br>
         * Needs input parameter: {@link DataKeys#COMPATIBILITY_MODE}
         */
        MSG_RI_SET_COMPATIBILITY_MODE( 3000, false),

        /**
         * Unknown command
         */
        YF_UNKNOWN_COMMAND( -1, false);

        private final int     mCmd;
        private final boolean mRepeatable;

        Commands(int cmd, boolean repeatable) {
            mCmd = cmd;
            mRepeatable = repeatable;
        }

        private int command() {
            return mCmd;
        }

        private boolean isRepeatable() {
            return mRepeatable;
        }

        /**
         * Unknown msg.what values become YF_UNKNOWN_COMMAND, which never releases an awaited
         * command.
         */
        @AnyThread
        private static Commands from(@NonNull Message msg) {
            for( Commands commands : values() )
                if( msg.what == commands.mCmd )
                    return commands;

            return YF_UNKNOWN_COMMAND;
        }

        @AnyThread
        private Continuation onResponse(Errors response) {
            // RI_ERROR_NONE always counts as success, before any per-command rule.
            if( response == Errors.RI_ERROR_NONE )
                return Continuation.TREAT_AS_SUCCESS;

            switch( this ) {
                case MSG_RI_ADD_STATION:
                case MSG_RI_DELETE_ALL_STATIONS:
                case MSG_RI_GET_CURRENT_TOUR:
                case MSG_RI_GET_CURRENT_PROFILE:

                case MSG_RI_SET_LICENSE_KEY:
                case MSG_RI_QUERY_PROFILES:

                case MSG_RI_START_NAVIGATION:
                case MSG_RI_LOAD_BCR_FROM_EXTERNAL_DIR:
                case MSG_RI_REGISTER_EVENT_LISTENER:

                case MSG_RI_SET_COMPATIBILITY_MODE:
                    return Continuation.FATAL;

                case MSG_RI_SET_CURRENT_PROFILE:
                    // A missing profile goes to handleProfileSet as success, so it can be reported
                    // as not found instead of causing a rebind.
                    return response == Errors.RI_ERROR_NO_SUCH_PROFILE
                                ? Continuation.TREAT_AS_SUCCESS
                                : Continuation.FATAL;

                case MSG_RI_STOP_NAVIGATION:
                case MSG_BRING_NAVIGATOR_TO_FRONT:
                case MSG_RI_UNREGISTER_EVENT_LISTENER:
                case MSG_RI_EVENT_DATA:
                case YF_UNKNOWN_COMMAND:
                    return Continuation.DO_NOTHING;

                // Commands not listed above throw; the exception reaches IncomingHandler, which
                // rebinds.
                default:
                    throw new IllegalStateException("Please implement continuation on response");
            }
        }
    }


    /**
     * Data keys of PTV messages; the data is always sent in a Bundle
     */
    private enum DataKeys {

        EVENT_TYPE(                         "EventType",                    Integer.class),

        COMPATIBILITY_MODE(                 "CompatibilityMode",            Boolean.class),

        LATITUDE(                           "Latitude",                     Double.class),      // EVENT_GPS_INFO
        ETA_LATITUDE(                       "DestinationLatitude",          Double.class),      // EVENT_NAVIGATION_INFO
        LONGITUDE(                          "Longitude",                    Double.class),      // EVENT_GPS_INFO
        ETA_LONGITUDE(                      "DestinationLongitude",         Double.class),      // EVENT_NAVIGATION_INFO
        ALTITUDE(                           "Altitude",                     Double.class),      // EVENT_GPS_INFO
        COURSE(                             "Course",                       Double.class),      // EVENT_GPS_INFO
        SPEED(                              "Speed",                        Double.class),      // EVENT_GPS_INFO
        ACCURACY(                           "Accuracy",                     Double.class),      // EVENT_GPS_INFO
        TIMESTAMP(                          "Time",                         Long.class),        // EVENT_GPS_INFO
        ETA_TIME(                           "TimeToDestination",            Long.class),        // EVENT_NAVIGATION_INFO
        ETA_DISTANCE(                       "DistToDestination",            Long.class),        // EVENT_NAVIGATION_INFO

        PROFILES(                            "Profiles",                     String[].class),    // MSG_RI_QUERY_PROFILES
        PROFILE(                             "Profile",                     String.class),      // MSG_RI_GET_CURRENT_PROFILE, MSG_RI_SET_CURRENT_PROFILE

        NAME(                               "Name",                         String.class),      // MSG_RI_ADD_STATION

        FILE_NAME(                          "FileName",                     String.class),      // MSG_RI_LOAD_BCR_FROM_EXTERNAL_DIR

        SHOW_ROUTE_OVERVIEW(                "ShowRouteOverview",            Boolean.class),     // MSG_RI_START_NAVIGATION

        LICENCE_KEY(                       "LicenseKey",                    String.class);      // MSG_RI_SET_LICENSE_KEY

        private final String        mKey;
        private final Class<?>      mClazz;

        DataKeys(String keyValue, Class<?> clazz) {
            mKey = keyValue;
            mClazz = clazz;
        }


        /**
         * Checks if y given {@link Bundle} contains this key in {@link #mKey}
         *
         * @param in bundle to check
         * @return true when the {@link #mKey} is contained
         */
        private boolean has(@NonNull Bundle in) {
            return in.containsKey(mKey);
        }

        /**
         * Extracts data from a {@link Bundle}
         *
         * @param in bundle to extract data from
         * @param defaultVal a default value to return
         * @param <T> can only be the given type of the dataKey from where the {@link #mClazz} was extracted
         * @return the value inside the given {@link Bundle} or default value
         * @throws IllegalStateException if {@link #mKey} is missing
         * @throws IllegalStateException if the implementation lacks support for {@link DataKeys}
         * @throws IllegalArgumentException if the default value does not match {@link DataKeys#mClazz}
         */
        @SuppressWarnings("EnhancedSwitchMigration")
        private <T> T get(@NonNull Bundle in, @NonNull T defaultVal) {
            // A missing key throws instead of yielding defaultVal. Callers either check has()
            // first or let the exception reach IncomingHandler, which tears down and rebinds. The
            // default is only returned when the Bundle holds the key with a value of another type.
            if( !in.containsKey(mKey) )
                throw new IllegalStateException("This Bundle does not contain the key " + mKey);
            // defaultVal also fixes the expected type: ETA_DISTANCE.get(data, 0L) passes, but
            // ETA_DISTANCE.get(data, 0) throws because an Integer is not a Long.
            if( !mClazz.isAssignableFrom(defaultVal.getClass()) )
                throw new IllegalArgumentException("Wrong value type for " + mKey);

            // The cases follow declaration order (ordinal), so inserting or reordering constants
            // in this enum changes which Bundle getter a key uses. Ordinals 15 to 18 (NAME to
            // LICENCE_KEY) cannot be read here and throw.
            switch( ordinal() ) {
                case 0:  return (T) Integer.valueOf(in.getInt(mKey, (Integer) mClazz.cast(defaultVal)));
                case 1:  return (T) Boolean.valueOf(in.getBoolean(mKey, (Boolean) mClazz.cast(defaultVal)));
                case 2:  return (T) Double.valueOf(in.getDouble(mKey, (Double) mClazz.cast(defaultVal)));
                case 3:  return (T) Double.valueOf(in.getDouble(mKey, (Double) mClazz.cast(defaultVal)));
                case 4:  return (T) Double.valueOf(in.getDouble(mKey, (Double) mClazz.cast(defaultVal)));
                case 5:  return (T) Double.valueOf(in.getDouble(mKey, (Double) mClazz.cast(defaultVal)));
                case 6:  return (T) Double.valueOf(in.getDouble(mKey, (Double) mClazz.cast(defaultVal)));
                case 7:  return (T) Double.valueOf(in.getDouble(mKey, (Double) mClazz.cast(defaultVal)));
                case 8:  return (T) Double.valueOf(in.getDouble(mKey, (Double) mClazz.cast(defaultVal)));
                case 9:  return (T) Double.valueOf(in.getDouble(mKey, (Double) mClazz.cast(defaultVal)));
                case 10: return (T) Long.valueOf(in.getLong(mKey, (Long) mClazz.cast(defaultVal)));
                case 11: return (T) Long.valueOf(in.getLong(mKey, (Long) mClazz.cast(defaultVal)));
                case 12: return (T) Long.valueOf(in.getLong(mKey, (Long) mClazz.cast(defaultVal)));
                // PROFILES does not use defaultVal. getStringArray gives null when the stored
                // value has another type, so callers must handle null.
                case 13: return (T) in.getStringArray(mKey);
                case 14:
                    return (T) in.getString(mKey, (String) mClazz.cast(defaultVal));

                default:
                    throw new IllegalStateException("Please implement data extracting for " + this);
            }
        }


        /**
         * Add data to {@link #mKey}
         *
         * @param in bundle to insert data into
         * @param data a data value
         * @param <T> can only be the given type of the dataKey from where the {@link #mClazz} was inserted
         * @throws IllegalArgumentException if the data does not match {@link DataKeys#mClazz}
         */
        @SuppressWarnings("EnhancedSwitchMigration")
        private <T> void addData(@NonNull Bundle in, @NonNull T data) {
            if( !mClazz.isAssignableFrom(data.getClass()) )
                throw new IllegalArgumentException("Wrong value type for " + mKey);

            // Same ordinal coupling as get(). Only EVENT_TYPE, COMPATIBILITY_MODE, LATITUDE,
            // LONGITUDE, PROFILE, NAME, FILE_NAME, SHOW_ROUTE_OVERVIEW and LICENCE_KEY can be
            // written; any other key throws IllegalStateException.
            switch( ordinal() ) {
                case 0:  in.putInt(mKey, (Integer) mClazz.cast(data)); break;
                case 1:  in.putBoolean(mKey, (Boolean) mClazz.cast(data)); break;
                case 2:  in.putDouble(mKey, (Double) mClazz.cast(data)); break;
                case 4:  in.putDouble(mKey, (Double) mClazz.cast(data)); break;
                case 14:
                case 15:
                case 16:
                case 18:
                    in.putString(mKey, (String) mClazz.cast(data));
                    break;
                case 17: in.putBoolean(mKey, (Boolean) mClazz.cast(data)); break;

                default:
                    throw new IllegalStateException("Please implement data inserting for " + this);
            }
        }
    }


    /**
     * Error codes from PTV
     */
    private enum Errors {

        /**
         * Columns are code (msg.arg1), fatal, restartable and showDirect. Only
         * RI_ERROR_NOT_INITIALIZED shows PTV directly; non-fatal codes are handled by
         * Commands.onResponse.
         */
        RI_ERROR_NONE(                                       0, false, true,  false),
        RI_ERROR_NOT_IMPLEMENTED(                            1, true,  false, false),
        RI_ERROR_LONGTIME_OPERATION_IN_PROGRESS(             2, false, false, false),
        RI_ERROR_FAILED(                                     3, true,  true,  false),
        RI_ERROR_NOT_INITIALIZED(                            4, true,  true,  true),
        RI_ERROR_NOT_ALLOWED(                                5, true,  true,  false),
        RI_ERROR_IS_INITIALIZING(                            6, false, false, false),
        RI_ERROR_RI_DISABLED(                                7, true,  false, false),
        RI_INFO_MESSAGE_RECEIVED(                            8, false, false, false),
        RI_ERROR_NO_LICENSE(                                 9, true,  false, false),

        RI_ERROR_OPERATION_NOT_ALLOWED(                      100, true,  true,  false),
        RI_ERROR_NO_SUCH_PROFILE(                            101, false, false, false),
        RI_ERROR_NO_FILE_FOUND(                              102, false, false, false),
        RI_ERROR_NO_RESULT_FOUND(                            103, false, false, false),
        RI_ERROR_BCR(                                        104, false, false, false),
        RI_ERROR_ROUTE_CALC(                                 105, false, false, false),
        RI_ERROR_NO_STREET_FOUND(                            106, false, false, false),
        RI_ERROR_NO_SUCH_KEY(                                107, false, false, false),
        RI_ERROR_INVGEOCODE_FAILED(                          108, false, false, false),
        RI_ERROR_NOT_DURING_NAVIGATION(                      109, false, false, false),
        RI_ERROR_NOT_IN_THIS_ACTIVITY(                       110, false, false, false),
        RI_ERROR_SEND_LOCATION_NOT_ALLOWED(                  111, false, false, false),
        RI_ERROR_UNSUPPORTED_EVENT_TYPE(                     112, true,  false, false),
        RI_ERROR_INVALID_PARAMETER(                          113, true,  true,  false),
        RI_ERROR_NO_ROUTE_FOUND(                             114, false, false, false),

        RI_ERROR_DIALOG_DISMISSED(                           120, false, false, false),

        RI_ERROR_ROUTE_CALC_IDENTICAL_START_AND_END(         200, false, false, false),
        RI_ERROR_ROUTE_CALC_NO_TARGET(                       201, false, false, false),

        RI_ERROR_FILE_ACCESS(                                301, false, false, false),


        RI_WARNING_ALREADY_IN_MAIN_ACTIVITY(                 100000, false, false, false),

        /**
         * Unknown error
         */
        YF_UNKNOWN_ERROR(                                    -1, false, false, false);

        private final int     mCode;
        private final boolean mFatal;
        private final boolean mRestartable;
        private final boolean mShowDirect;

        /**
         * Constructor
         *
         * @param c code
         * @param fatal true if the error is fatal
         * @param restartable true if fatal error is restartable
         * @param showDirect true if fatal error shall immediate show
         */
        Errors(int c, boolean fatal, boolean restartable, boolean showDirect) {
            mCode = c;
            mFatal = fatal;
            mRestartable = restartable;
            mShowDirect = showDirect;
        }

        /**
         * Creates errors from a message
         *
         * @param msg message to be parsed
         * @return parsed error or {@link #YF_UNKNOWN_ERROR}
         */
        @AnyThread
        private static Errors from(@NonNull Message msg) {
            // Unknown arg1 values become YF_UNKNOWN_ERROR, which is not fatal; Commands.onResponse
            // then decides, for example FATAL for ADD_STATION.
            for( Errors errors : values() )
                if( msg.arg1 == errors.mCode )
                    return errors;

            return YF_UNKNOWN_ERROR;
        }


        /**
         * @return true when the error is classified as fatal
         */
        private boolean isFatal() {
            return mFatal;
        }


        /**
         * @return true if the application is allow to restart the PTV connection
         */
        private boolean restartable() {
            return mRestartable;
        }


        /**
         * @return true if the navigator shall immediately activate
         */
        private boolean showDirect() {
            return mShowDirect;
        }
    }


    /**
     * Event codes for {@link Messenger#send(Message)} and received via {@link Messenger} receiver
     */
    private enum Events {

        EVENT_GPS_INFO(                     1),
        EVENT_NAVIGATION_INFO(              2),
        EVENT_SPEEDLIMIT(                   3),
        EVENT_DESTINATION_REACHED(          4),
        EVENT_NAVIGATION_STOPPED(           5),
        EVENT_REROUTE(                      6),
        EVENT_LOCATION_CONTEXT(            17),

        /**
         * Unknown event
         */
        YF_UNKNOWN_EVENT(                  -1);



        private final int mEvent;

        Events(int eventCode) {
            mEvent = eventCode;
        }

        private int event() {
            return mEvent;
        }

        private static Events from(int event) {
            for( Events events : values() )
                if( events.mEvent == event )
                    return events;

            return YF_UNKNOWN_EVENT;
        }
    }


    private enum Continuation {

        DO_NOTHING,
        TREAT_AS_SUCCESS,
        FATAL
    }


    /**
     * Reference to PTV properties holder
     */
    private final AtomicReference<Ptv> mPtv  = new AtomicReference<>(null);

    /**
     * Holds up to 10 recent GPS points from PTV, newest last.
     */
    private final BlockingQueue<GpsPoint>   mGpsNow          = new LinkedBlockingQueue<>(10);

    /**
     * Flag binding called
     */
    private boolean                         mBindingCalled   = false;

    /**
     * Flag true while initialization is in progress.
     * Is needed, if several bind concerning calls are received at once.
     */
    private boolean                         mInitializing    = false;

    /**
     * Time in ms of last toast showing
     */
    private long                            mLastToastShowing = 0L;


    /**
     * @see Navigator
     */
    protected NavigatorPtvG2() {
        // Reads the static name and version as they are at construction, so isAvailable() must run
        // first or the defaults are used.
        super(Type.PTV_G2, gAppReadableName, gAppVersionCode);
    }


    /**
     * Start PTV service (binds to it)
     */
    @Override
    public void start() {
        bindService(0L);
    }


    @Override
    public void stop() {
        // Releases without retry and clears the ETA.
        freeService(false, 0L);

        refreshEta(null);
    }


    /**
     * Use the Navigator to open; shows PTV
     *
     * @param appContext context
     * @return true
     * @throws Exception when an exception occurred
     */
    @Override
    public boolean open(AppCompatActivity appContext) throws Exception {
        return location(appContext, 0.0D, 0.0D, "");
    }


    /**
     * Use the Navigator for navigation
     *
     * @param appContext context for starting PTV
     * @param latitude for navigation
     * @param longitude for navigation
     * @param nameOfDestination for navigation
     * @return true
     * @throws Exception when an exception occurred
     */
    @Override
    public boolean navigation(AppCompatActivity appContext, double latitude, double longitude, String nameOfDestination) throws Exception {
        startToNavigate(appContext, latitude, longitude, nameOfDestination);

        return true;
    }


    /**
     * Use the Navigator for location; shows PTV
     *
     * @param appContext context
     * @param latitude for location
     * @param longitude for location
     * @param nameOfArea for location
     * @return true
     * @throws Exception when an exception occurred
     */
    @Override
    public boolean location(AppCompatActivity appContext, double latitude, double longitude, String nameOfArea) throws Exception {
        showPtv();

        return true;
    }


    /**
     * Send an action from the driver to the application
     *
     * @param action to send to the application
     * @param data additional data for the request
     */
    @Override
    public void sendAction(@NonNull SendAction action, Bundle data) {
        // Runs on the UI thread, like all other access to Ptv state.
        ChainableFuture.runAsyncUI(() -> {
            Ptv ptv = mPtv.get();
            if( ptv != null && ptv.mBound ) {
                switch( Profiling.from(action.getNavigatorActionId()) ) {
                    case QUERY_PROFILES:
                        ptv.send(new YfCmd(Commands.MSG_RI_QUERY_PROFILES));
                        break;

                    case GET_CURRENT_PROFILE:
                        ptv.send(new YfCmd(Commands.MSG_RI_GET_CURRENT_PROFILE));
                        break;

                    case SET_CURRENT_PROFILE:
                        // data must not be null for SET_CURRENT_PROFILE. Without a "Profile" entry
                        // nothing is sent and no answer is produced.
                        if (data.containsKey("Profile")) {
                            String newProfile = data.getString("Profile");
                            // Kept for handleProfileSet, which reports the result using this
                            // value.
                            ptv.mInputParameters.put(Commands.MSG_RI_SET_CURRENT_PROFILE, newProfile);
                            ptv.send(new YfCmd(Commands.MSG_RI_SET_CURRENT_PROFILE)
                                    .addSingleValue(newProfile));
                        }

                        break;

                    default:
                        break;
                }
            } else switch( Profiling.from(action.getNavigatorActionId()) ) {
                case QUERY_PROFILES:
                    PNAProcessor.number(800).addValues(1, "PTV G2 not initialized").handle();
                    break;

                case GET_CURRENT_PROFILE:
                    PNAProcessor.number(801).addValues(1, "PTV G2 not initialized").handle();
                    break;

                case SET_CURRENT_PROFILE:
                    PNAProcessor.number(802).addValues(1, "PTV G2 not initialized").handle();
                    break;

                default:
                    PNAProcessor.number(18).addValues(PNAProcessor.PNA18Type.INFO.toPna(), "PTV G2 Abfrage - Navigator nicht initialisiert.").handle();
            }
        }).whenCompleteAsync(Logger.onFailedResult(TAG, "sendAction() failed"));
    }


    /**
     * @return the estimated times for the current navigator
     */
    @Override
    public Eta getEta() {
        return mEta;
    }


    /**
     * Show the application<br>
     * Call context: UI thread
     */
    private void showPtv() {
        ChainableFuture.runAsyncUI(() -> {
            Ptv ptv = mPtv.get();
            if( ptv != null && ptv.mBound ) {

                // From Android 14 (UPSIDE_DOWN_CAKE) on, PTV is started through its launch intent
                // instead of MSG_BRING_NAVIGATOR_TO_FRONT, so on those versions handleShowApp is
                // not reached from here.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                    launchPtvDirect(false);
                else {
                    ptv.send(new YfCmd(Commands.MSG_BRING_NAVIGATOR_TO_FRONT));
                }

            } else {
                Logger.get().d(TAG, "Binding missing (show PTV)");
                // Not bound: release and rebind at once. This call does not show PTV.
                freeService(true, 0L);
            }
        });
    }


    /**
     * Set the start point and destination on the navigator
     *
     * @param appContext provided context for usage at {@link Context#startActivity(Intent)}
     * @param latitude for the navigator
     * @param longitude for the navigator
     * @param nameOfDestination for the navigator
     */
    private void startToNavigate(AppCompatActivity appContext, double latitude, double longitude, String nameOfDestination) {
        Gps.getLocation(latitude, longitude, gpsPoint -> {
            // For example, 52.5, 13.4 and "Depot" give "geo:0,0?q=52.5,13.4(Depot)"; a null or
            // empty name leaves out the parentheses.
            String geoPos = "geo:0,0?q=" + gpsPoint.getLatitude() + "," + gpsPoint.getLongitude();
            if (nameOfDestination != null && !nameOfDestination.isEmpty()) {
                geoPos += "(" + nameOfDestination + ")";
            }

            Logger.get().d(TAG, "start PTV with URI: " + geoPos);
            appContext.startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(geoPos))
                            .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            );

            Ptv ptv = mPtv.get();
            // The launch happens in any case; a missing binding only triggers a rebind.
            if (ptv == null || !ptv.mBound) {
                Logger.get().d(TAG, "Binding missing (navigate PTV)");
                freeService(true, 0L);
            }
        });
    }


    /**
     * Launch PTV by its launch intent
     *
     * @param parallelLaunch true when launched because of a fatal error; then the launch is throttled,
     *                       started in a new cleared task and runs asynchronously on the UI thread
     * @throws Throwable when launching fails
     */
    private static void launchPtvDirect(boolean parallelLaunch) throws Throwable {
        Executable launch = () -> {

            long current = System.currentTimeMillis() - gLastDirectShow;
            // Only forced launches are throttled. They are skipped within 40 s (2 × 20 s) of the
            // previous direct launch of either kind. For example, after a launch at t, a second
            // RI_ERROR_NOT_INITIALIZED at t + 30 s launches nothing, and one at t + 41 s launches
            // again.
            if(parallelLaunch && current <= PRE_LAUNCH_RE_BIND_DELAY * 2) {
                return;
            }

            Logger.get().d(TAG, "launchPtvDirect()");

            Context context   = YellowFleetApp.getAppContext();
            // Throws NullPointerException when PTV has no launcher activity. For parallelLaunch
            // the failure is only logged by the future.
            Intent launchIntent = Objects.requireNonNull(context.getPackageManager().getLaunchIntentForPackage(PTV_PACKAGE));

            // REORDER_TO_FRONT is left out only for a plain show on Android 14 and later.
            if( parallelLaunch || Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE )
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            if(parallelLaunch)
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            context.startActivity(launchIntent);
            // Also set by plain launches from showPtv, so those suppress forced launches for the
            // next 40 s as well.
            gLastDirectShow = System.currentTimeMillis();
        };

        if( parallelLaunch )
            ChainableFuture.runAsyncUI(launch).whenCompleteAsync(Logger.onFailedResult(TAG, "launchPtvDirect() failed"));
        else
            launch.run();
    }


    /**
     * Bind to PTV service
     *
     * @param delay time to wait before the actual binding
     */
    private void bindService(long delay) {
        ChainableFuture.runAsyncUI(() -> {
            // A bind request while bound releases the binding and rebinds after delay, because
            // freeService(true, …) clears mBindingCalled and calls back here.
            if(mBindingCalled) {
                freeService(true, delay);
                return;
            }

            // A delayed bind is already under way. This request is swallowed and the user is asked
            // to wait, at most once every 10 s (PRE_LAUNCH_RE_BIND_DELAY / 2).
            if(mInitializing) {
                final long now = System.currentTimeMillis();
                if( now - mLastToastShowing >= PRE_LAUNCH_RE_BIND_DELAY / 2 ) {
                    mLastToastShowing = now;
                    AppUtils.toast(R.string.ptv_connection_wait, false);
                }
                return;
            }

            Logger.get().d(TAG, "bindService(delay: " + delay + ")");
            mInitializing = true;

            Completer<Void> completer = (unused, throwable) -> {
                mInitializing = false;

                // Checked again after the delay, because another path may have bound in the
                // meantime.
                if( mBindingCalled )
                    return;

                Logger.get().d(TAG, "bindService(): launcher started");
                mBindingCalled = true;

                Intent intent = new Intent()
                        .setClassName(PTV_PACKAGE, PTV_SERVICE);

                YellowFleetApp.getAppContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            };

            if(delay > 0)
                ChainableFuture.runAsync(() -> Thread.sleep(delay)).whenCompleteUI(completer);
            else
                completer.complete(null, null);
        });
    }


    /**
     * Create a new PTV class instance
     *
     * @see Ptv
     */
    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Logger.get().d(TAG, "Service connected");

            try {
                // Each connection gets a fresh Ptv with its own queue, so the licence,
                // compatibility and listener commands are sent again after every rebind.
                Ptv didBound = new Ptv(NavigatorPtvG2.this, service);
                Ptv wasBound = mPtv.getAndSet(didBound);

                if( wasBound != null )
                    wasBound.setBound(false);

                // Marking it bound sends the first queued command.
                didBound.setBound(true);
            } catch (Throwable t) {
                Logger.get().e(TAG, "onServiceConnected()-initialize() failed", t);
                // Same policy as IncomingHandler: a RemoteException releases without retry, and
                // any other failure rebinds at once.
                freeService(!(t instanceof RemoteException), 0L);
            }
        }


        @Override
        public void onServiceDisconnected(ComponentName className) {
            Logger.get().d(TAG, "Service disconnected");
            teardown();
        }
    };


    /**
     * Sets mPtv to null and marks the previous holder as unbound.
     */
    private void teardown() {
        // With mPtv null, handleMessages drops every message and sendAction answers "not
        // initialized".
        Ptv wasBound = mPtv.getAndSet(null);

        try {
            if( wasBound != null )
                wasBound.setBound(false);
        } catch(Throwable ignore) {}
    }


    /**
     * Call this method to release the bind to the PTV service.<br>
     *
     * Use {@link #bindService(long)} to request connection.
     * @param retry true if binding should be called again otherwise false
     * @param delay time to wait before the actual binding
     */
    private void freeService(boolean retry, long delay) {
        ChainableFuture.runAsyncUI(() -> {
            // teardown() runs here because Android does not call onServiceDisconnected after an
            // explicit unbindService. Unbinding only when bindService was issued avoids the
            // exception unbindService throws for an unregistered connection.
            if( mBindingCalled ) {
                Logger.get().d(TAG, "freeService(reBound: " + retry + ", delay: " + delay + ")");

                mBindingCalled = false;
                teardown();
                YellowFleetApp.getAppContext().unbindService(mConnection);
            }

            // retry rebinds even when nothing was bound, so freeService(true, …) also serves as
            // the connect-now entry.
            if( retry )
                bindService(delay);
        });
    }


    /**
     * PTV callback
     *
     * @throws Throwable when fails
     */
    @UiThread
    private void handleMessages(Message msg) throws Throwable {

        Ptv ptv = mPtv.get();
        if( ptv == null ) {
            Logger.get().d(TAG, "PTV is unbound -> message ignored");
            return;
        }

        YfCmd response = ptv.onResponse(msg);

        Logger.get().d(TAG, "Incoming message: " + response.mCmd);

        // Fatality comes from the error table, apart from the STOP_NAVIGATION exception in
        // YfCmd.isFatal(). Only showDirect errors (RI_ERROR_NOT_INITIALIZED) launch PTV and wait
        // 20 s before rebinding; the others wait 5 s. A rebind happens only for restartable
        // errors; RI_ERROR_NO_LICENSE, for example, releases without retry.
        if( response.isFatal() ) {
            boolean immediate = response.responseCode().showDirect();
            long   delay = immediate ? PRE_LAUNCH_RE_BIND_DELAY : STD_RE_BIND_DELAY;

            if(immediate)
                launchPtvDirect(true);
            freeService(response.responseCode().restartable(), delay);
            return;
        }
        else {
            Logger.get().i(TAG, "Non Fatal!");
        }

        if( response.responseCode() != Errors.RI_ERROR_NONE ) {
            // These two codes are progress notices. The message is dropped, and because of the
            // early return the next pending command waits for the following message.
            if ( (response.responseCode() == Errors.RI_ERROR_LONGTIME_OPERATION_IN_PROGRESS ||
                 response.responseCode() == Errors.RI_ERROR_IS_INITIALIZING) )               {
                 return;                                                                        // message ignored
            }
        }

        // TREAT_AS_SUCCESS runs the handlers below, DO_NOTHING only logs, and FATAL rebinds after
        // 5 s. Every path except the explicit returns ends by sending the next pending command.
        switch( response.onResponse() ) {
            case TREAT_AS_SUCCESS:
                Bundle data = response.data();
                switch( response.cmd() ) {
                    case MSG_RI_ADD_STATION:
                        handleAddStation(ptv);
                        break;

                    case MSG_RI_DELETE_ALL_STATIONS:
                        handleDeleteAllStations(ptv);
                        break;

                    case MSG_RI_START_NAVIGATION:
                        handleStartNavigation();
                        break;

                    case MSG_RI_LOAD_BCR_FROM_EXTERNAL_DIR:
                        handleAddBCR(ptv);
                        break;

                    case MSG_RI_STOP_NAVIGATION:
                        handleStopNavigation(ptv);
                        break;

                    case MSG_RI_QUERY_PROFILES:
                        handleProfileQuery(data);
                        break;

                    case MSG_RI_GET_CURRENT_PROFILE:
                        handleProfileGet(data);
                        break;

                    case MSG_RI_SET_CURRENT_PROFILE:
                        handleProfileSet(ptv, response.responseCode());
                        break;

                    case MSG_BRING_NAVIGATOR_TO_FRONT:
                        handleShowApp(ptv);
                        break;

                    case MSG_RI_REGISTER_EVENT_LISTENER:
                        // A registration confirmation without EventType is not accepted; the
                        // service is released without retry.
                        if(DataKeys.EVENT_TYPE.has(data)) {
                            Events events = Events.from(DataKeys.EVENT_TYPE.get(data, Events.YF_UNKNOWN_EVENT.event()));
                            Logger.get().d(TAG, "Event registration completed for " + events);
                        } else {
                            Logger.get().d(TAG, "Event type is not supplied in confirmation");
                            freeService(false, STD_RE_BIND_DELAY);
                            return;
                        }
                        break;

                    case MSG_RI_EVENT_DATA:
                        handleEvents(ptv, data);
                        break;

                    case MSG_RI_SET_COMPATIBILITY_MODE:
                        // PTV must echo CompatibilityMode=false. If the key is missing or true,
                        // the mode stayed on and the service is released without retry.
                        if( !DataKeys.COMPATIBILITY_MODE.has(data) || DataKeys.COMPATIBILITY_MODE.get(data, true) ) {
                            Logger.get().d(TAG, "Cannot disable compatibility mode!");
                            freeService(false, STD_RE_BIND_DELAY);
                            return;
                        }
                        break;

                    case YF_UNKNOWN_COMMAND:
                        Logger.get().d(TAG, "handleMessages: unknown command received");
                        break;

                    default:
                        break;
                }

                break;

            case DO_NOTHING:
                Logger.get().d(TAG, "Non-fatal error " + response.responseCode() + " occurred, nothing todo");
                break;

            default:
                Logger.get().d(TAG, "Fatal error " + response.responseCode() + " for " + response.cmd() + " occurred -> re-bind");
                freeService(true, STD_RE_BIND_DELAY);
                break;
        }

        ptv.checkPendingAndSend();
    }


    @UiThread
    private void handleEvents(@NonNull Ptv ptv, @NonNull Bundle data) {
        if( DataKeys.EVENT_TYPE.has(data) ) {
            // Unknown event codes become YF_UNKNOWN_EVENT and are ignored.
            Events events = Events.from(DataKeys.EVENT_TYPE.get(data, Events.YF_UNKNOWN_EVENT.event()));
            Logger.get().d(TAG, "Incoming event: " + events);
            switch( events ) {
                case EVENT_GPS_INFO:
                    // This event is received after {@link Commands#MSG_RI_REGISTER_EVENT_LISTENER} (EVENT_GPS_INFO).
                    ptv.etaReceived();
                    handleGpsInfo(data);
                    break;

                case EVENT_NAVIGATION_INFO:
                    ptv.etaReceived();
                    handleETA(data);
                    break;

                case EVENT_DESTINATION_REACHED:
                case EVENT_NAVIGATION_STOPPED:
                    refreshEta(null);
                    break;

                default:
                    break;
            }
        } else
            Logger.get().d(TAG, "Incoming event does not have an event!");
    }


    @UiThread
    private void handleGpsInfo(@NonNull Bundle data) {
        double lat      = DataKeys.LATITUDE.get(data, 0.0);
        double lon      = DataKeys.LONGITUDE.get(data, 0.0);
        double alt      = DataKeys.ALTITUDE.get(data, 0.0);
        double direc    = DataKeys.COURSE.get(data, 0.0);
        double speed    = DataKeys.SPEED.get(data, 0.0);
        double accuracy = DataKeys.ACCURACY.get(data, 101.0);
        // Every key must be present, since get() throws otherwise; these defaults apply only when
        // a value has another type.
        long timestamp  = DataKeys.TIMESTAMP.get(data, System.currentTimeMillis());

        GpsPoint gpsPoint = new GpsPoint(lat, lon, speed, accuracy, direc, timestamp);

        Logger.get().d(TAG, "handleGpsInfo(): " + gpsPoint + "; altitude: " + alt);

        // With capacity 10, the oldest point is dropped when the queue is full, so the newest fix
        // always fits.
        while(!mGpsNow.offer(gpsPoint)) // offer() returns false when the queue is full
            mGpsNow.poll(); // then discard the oldest element
    }


    @UiThread
    private void handleETA(@NonNull Bundle data) {
        double targetLat = DataKeys.ETA_LATITUDE.get(data, 0.0);
        double targetLon = DataKeys.ETA_LONGITUDE.get(data, 0.0);
        long secondsToDest = DataKeys.ETA_TIME.get(data, System.currentTimeMillis());
        long remainingDistance = DataKeys.ETA_DISTANCE.get(data, 0L);

        // Absolute arrival time is now plus the remaining seconds; for example, 90 s left gives
        // now + 90 000 ms. The GMT zone does not change the epoch milliseconds returned.
        final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.add(Calendar.SECOND, (int) secondsToDest);

        Eta estimate = new Eta();
        estimate.UseLonLat  = 1;
        estimate.CreatedOn  = System.currentTimeMillis();
        estimate.TimeToDest = calendar.getTimeInMillis();
        estimate.DistToDest = remainingDistance;
        estimate.Latitude   = targetLat;
        estimate.Longitude  = targetLon;

        Logger.get().d(TAG, "handleETA(): " + estimate);

        refreshEta(estimate);
    }


    @UiThread
    private void handleProfileQuery(@NonNull Bundle data) {
        String[] profileList = DataKeys.PROFILES.get(data, new String[0]);
        StringBuilder profiles = new StringBuilder();
        // Null and empty results both report the placeholder text. For example, {"Truck", "Car"}
        // becomes "Truck;Car".
        if(profileList != null && profileList.length > 0) {
            for(String p : profileList) {
                if( profiles.length() > 0 )
                    profiles.append(';');
                profiles.append(p);
            }
        } else
            profiles.append("PTV profiles result empty");

        Logger.get().d(TAG, "Profiles: " + profiles);
        PNAProcessor.number(800).addValues(0, profiles.toString()).handle();
    }

    @UiThread
    private void handleProfileGet(@NonNull Bundle data) {
        String pr = DataKeys.PROFILE.get(data, "");
        Logger.get().d(TAG, "Current profile: " + pr);
        PNAProcessor.number(801).addValues(0, pr).handle();
    }

    @UiThread
    private void handleProfileSet(@NonNull Ptv ptv, @NonNull Errors responseCode) {
        // remove() pairs each answer with the profile stored by sendAction, so a second answer
        // without a new request ends in the missing-parameter branch.
        Object profile = ptv.mInputParameters.remove(Commands.MSG_RI_SET_CURRENT_PROFILE);
        if( profile instanceof String) {
            // RI_ERROR_NO_SUCH_PROFILE arrives here as success and is reported as not found.
            if( responseCode == Errors.RI_ERROR_NONE )
                PNAProcessor.number(802).addValues(0, profile).handle();
            else
                PNAProcessor.number(802).addValues(1, "PTV G2 profile '" + profile + "' not found").handle();
        }
        else
            PNAProcessor.number(18).addValues(PNAProcessor.PNA18Type.SYS_LOG.toPna(), "PTV G2 unknown error: input profile parameter missing").handle();
    }


    @UiThread
    private void handleShowApp(@NonNull Ptv ptv) throws RemoteException {
        Logger.get().d(TAG, "Navigator was successfully shown");
        // Without a pending BCR, a successful show ends here; with one, the route chain continues.
        if( ptv.mBcrFile != null ) {
            Logger.get().i(TAG, "App appeared -> stop navigation");
            ptv.send(new YfCmd(Commands.MSG_RI_STOP_NAVIGATION));
        }
    }


    @UiThread
    private void handleStopNavigation(@NonNull Ptv ptv) throws RemoteException {
        if( ptv.mBcrFile != null ) {
            Logger.get().i(TAG, "Stop Navigation -> delete all stations");
            ptv.send(new YfCmd(Commands.MSG_RI_DELETE_ALL_STATIONS));
        }
    }


    @UiThread
    private void handleDeleteAllStations(@NonNull Ptv ptv) throws RemoteException {
        if( ptv.mBcrFile != null ) {
            Logger.get().i(TAG, "Delete all stations -> add BCR");
            handleAddStation(ptv);
        }
    }


    @UiThread
    private void handleAddStation(@NonNull Ptv ptv) throws RemoteException {
        // Reached from a successful ADD_STATION response or from handleDeleteAllStations. Without
        // a pending BCR the exception goes to IncomingHandler, which tears down and rebinds after
        // 5 s.
        if( ptv.mBcrFile == null )
            throw new IllegalStateException("Wrong routing state");

        // The URI's string form is sent as FileName.
        String bcrFileName = Objects.requireNonNull(ptv.mBcrFile.toString());
        ptv.send(new YfCmd(Commands.MSG_RI_LOAD_BCR_FROM_EXTERNAL_DIR)
                .addSingleValue(bcrFileName));
    }


    @UiThread
    private void handleAddBCR(@NonNull Ptv ptv) throws RemoteException {
        if( ptv.mBcrFile != null ) {
            Logger.get().i(TAG, "handleAddBCR() succeeded -> start route");
            // Cleared before sending, so later BRING_TO_FRONT confirmations, for example from
            // showPtv, do not restart the chain.
            ptv.mBcrFile = null;
            ptv.send(new YfCmd(Commands.MSG_RI_START_NAVIGATION)
                    .addSingleValue(true));
        }
    }


    @UiThread
    private void handleStartNavigation() {
        Logger.get().i(TAG, "handleStartNavigation() succeeded -> show navigator");
    }


    /**
     * Get the license key for PTV
     *
     * @return the license key, an empty string when the licence option is not active,
     *         or null when the key is blank or could not be determined
     */
    private static String getLicenseKey() {
        try {
            FirmProperties.Container tcLicence = ((Map<FirmProperties.Property, FirmProperties.Container>)
                    FirmProperties.acquire(ApiUtils.CacheDefines.NORMAL).get()).get(FirmProperties.Property.PTVG2_TARIFF_OPTION);

            // Option active: the key comes from the metadata. A blank key gives null, so no
            // licence commands are queued.
            if(tcLicence != null && tcLicence.asBool()) {
                String meta = tcLicence.metaAsString();
                Logger.get().d(TAG, "License received, blank: " + meta.isBlank());
                return meta.isBlank() ? null : meta;
            }

            return "";
        } catch(Exception ex) {
            Throwable rootCause = ChainableFuture.extractOriginException(ex);
            if( !(rootCause instanceof YfApiException) )
                return null;

            YfApiException appAcc = (YfApiException) rootCause;
            // 403 and 404 from the API count like an inactive option (""); any other failure gives
            // null.
            return appAcc.httpResponse() == HttpURLConnection.HTTP_FORBIDDEN || appAcc.httpResponse() == HttpURLConnection.HTTP_NOT_FOUND ? "" : null;
        }
    }


    /**
     * Frees the service and binds again, when no PTV is bound or no ETA was received yet
     */
    @Override
    public void recheckBindingOnIdle() {
        Ptv ptv = mPtv.get();
        // Rebinds when PTV is unbound, or bound without any GPS or navigation event yet.
        if( ptv != null && ptv.isEtaReceived() )
            return;

        Logger.get().d(TAG, "recheckBindingOnIdle(), reason: no ETA received");
        freeService(true, 0L);
    }


    /**
     * @return true when PTV is bound
     */
    @Override
    public boolean canProduceGpsPosition() {
        Ptv ptv = mPtv.get();
        return ptv != null && ptv.mBound;
    }


    /**
     * This method is invoked, when the GPS position is required
     *
     * @param timeout to wait for value
     * @return the latest GPS position from PTV or null
     */
    @Override
    public GpsPoint getActualGpsPosition(long timeout) {
        try {
            Ptv ptv = mPtv.get();
            if( ptv != null && ptv.mBound ) {
                // poll() removes the point, so each caller consumes it. It waits up to timeout ms
                // and gives null on time-out; an interrupt also ends in null through the catch.
                final GpsPoint current = mGpsNow.poll(timeout, TimeUnit.MILLISECONDS);
                Logger.get().d(TAG, "getActualGpsPosition() returns " + current);
                return current;
            }
        } catch(Throwable ignore) {}
        return null;
    }


    /**
     * Loads the route by launching PTV with the route URI
     *
     * @param appContext provided context for getting the launch intent
     * @param initialBcr the routing file to be loaded by the navigator
     */
    @UiThread
    private void alternateBCRLoad(AppCompatActivity appContext, Uri initialBcr) {
        Intent intent = Objects.requireNonNull(appContext.getApplicationContext()
                        .getPackageManager()
                        .getLaunchIntentForPackage(PTV_PACKAGE))
                        .setAction(Intent.ACTION_VIEW)
                        .setData(initialBcr)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        YellowFleetApp.getAppContext().startActivity(intent);
    }


    /**
     * Set (BCR-)route on the navigator.
     *
     * @param appContext context for launching PTV
     * @param initialBcr the routing file to be loaded by the navigator
     */
    @Override
    public void setRoute(AppCompatActivity appContext, Uri initialBcr) {
        // The 500 ms pause runs off the UI thread. If PTV is still not bound afterwards, the route
        // is dropped without notice.
        ChainableFuture.runAsync(() -> Thread.sleep(500L)).thenAcceptUI(T -> { // give some time for service binding
            Ptv ptv = mPtv.get();

            if( ptv == null || !ptv.mBound )
                return;

            // The alternate path hands the URI to PTV's activity and leaves mBcrFile unset, so no
            // command chain follows.
            if( ConfigurationManager.Gps.alternateBCRLoading() ) {
                Logger.get().i(TAG, "Set route -> launch with URI");
                alternateBCRLoad(appContext, initialBcr);
            } else {
                Logger.get().i(TAG, "Set route -> show app");
                // Starts the route chain: BRING_TO_FRONT -> handleShowApp sends STOP_NAVIGATION ->
                // handleStopNavigation sends DELETE_ALL_STATIONS -> handleDeleteAllStations ->
                // handleAddStation sends LOAD_BCR with this URI -> handleAddBCR clears mBcrFile
                // and sends START_NAVIGATION. Each step continues only while mBcrFile is set.
                ptv.mBcrFile = initialBcr;
                ptv.send(new YfCmd(Commands.MSG_BRING_NAVIGATOR_TO_FRONT));

            }
        });
    }


    /**
     * Get information from this {@link Navigator}
     *
     * @return a {@link JSONObject} with data or null
     */
    @Override
    public JSONObject getNavigatorInfo() {
        JSONObject json = new JSONObject();

        try {
            json.put("packageName", PTV_PACKAGE);

            return json;
        } catch (Exception e) {
            Logger.get().e(TAG, "getNavigatorInfo()", e);
        }

        return null;
    }
}
