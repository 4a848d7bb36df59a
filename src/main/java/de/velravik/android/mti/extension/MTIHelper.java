package de.velravik.android.mti.extension;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import de.velravik.android.mti.enums.ApiError;

/**
 * MTI Helper class to simplify usage.
 */
public class MTIHelper
{
    static
    {
        // load final MTI associated library for application to handle MTI messages
        System.loadLibrary("mti");
    }
    private static final String MTI_HELPER_TAG = "MTIHelper";
    private static MTIReceiver mtiReceiver;
    private static Context appContext;
    public final static String BROADCAST_PREFIX = "de.velravik.MTI.";
    private static final String EXTRA_MTI = "mti";
    private static final String EXTRA_MTI_SHOW_SERVER = "mti_show_server";
    private static final String EXTRA_MTI_REQUEST_ID = "mti_request_id";
    public final static String MAPTRIP_MANAGED_PLAY_PACKAGE_NAME = "de.velravik.maptrip.managed.playstore";
    public final static String MAPTRIP_PACKAGE_NAME_DEFAULT = "de.velravik.maptrip.navi.license";
    //mediator --> maptrip
    private static String MAPTRIP_PACKAGE_NAME = "de.velravik.maptrip.navi.license";
    private static Handler timeoutHandler;
    private static String json; //JSON data which should be send as response to the last sent message
    
    /**
     * Tells MTIHelper which MapTrip package is used.
     * @param   packageName Package name of MapTrip instance.
     */
    public static void setPackageName(String packageName)
    {
        MAPTRIP_PACKAGE_NAME = packageName;
    }
    
    /**
     * @return  Package name of MapTrip instance.
     */
    public static String getPackageName()
    {
        return MAPTRIP_PACKAGE_NAME;
    }
    
    /**
     * Determine wether MapTrip Instance is managed play store version or not.
     * @param   isMapTripManagedPlayStore   true ( if managed play store version used )
     *                                      false ( if standard maptrip is used (default) )
     */
    public static void setIsMapTripManagedPlayStore(boolean isMapTripManagedPlayStore)
    {
        if(isMapTripManagedPlayStore)
        {
            MAPTRIP_PACKAGE_NAME = MAPTRIP_MANAGED_PLAY_PACKAGE_NAME;
        }
        else
        {
            MAPTRIP_PACKAGE_NAME = MAPTRIP_PACKAGE_NAME_DEFAULT;
        }
    }
    
    /**
     * !!!DO NOT CALL!!! This is used by native library.
     * 
     * @param json serialized JSON of MTI data message
     */
    protected static native void receiveMTIMessage(String json);
    
    /**
     * Use this method to send MTI message to MapTrip.
     * 
     * @param   message             message containng JSON data of MTI message
     */
    protected static void sendMTIMessage(final String message)
    {
        if(appContext == null)
        {
            return;
        }
        final String SHOW_SERVER_METHOD = "Api.showServer";
        try
        {
            MTIJsonData data = new MTIJsonData(message);
            String methodName = data.getCommandId();
            Integer requestId = data.getRequestId();
            //on Android 10 and above the server is shown via the companion activity
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
            {
                if(methodName.equalsIgnoreCase(SHOW_SERVER_METHOD))
                {
                    showServerFromCallingApp(requestId);
                    return;
                }
            }
            String timeOutEventName = null;
            if(methodName.equalsIgnoreCase("Api.init"))
            {
                timeOutEventName = "ApiListener.initResult";
            }
            else if(methodName.equalsIgnoreCase("Api.findServer"))
            {
                timeOutEventName = "ApiListener.findServerResult";
            }
            if(timeOutEventName != null)
            {
                //prepare timeout response
                MTIJsonData timeoutResponseData = new MTIJsonData();
                timeoutResponseData.setCommandId(timeOutEventName);
                timeoutResponseData.setRequestId(requestId);
                timeoutResponseData.setReturnCode(ApiError.TIMEOUT.getIntVal());
                json = timeoutResponseData.getJSON();
                //start timeout
                startTimeout(INIT_TIMEOUT_DELAY);
            }
        }
        catch(Exception e)
        {}
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "command");
        intent.setPackage(MAPTRIP_PACKAGE_NAME);
        intent.putExtra("json", message);
        appContext.sendBroadcast(intent);
    }
    
    /**
     * Starts the MapTrip companion activity from the calling app so that MapTrip shows the server.
     * @param   requestID via which the maptrip application should show the server.
     */
    private static void showServerFromCallingApp(Integer requestID)
    {
        Intent companion = new Intent();
        companion.setComponent(new ComponentName(MAPTRIP_PACKAGE_NAME, "de.velravik.maptrip.CompanionActivity"));
        companion.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        companion.putExtra(EXTRA_MTI_SHOW_SERVER, true);
        companion.putExtra(EXTRA_MTI, true);
        companion.putExtra(EXTRA_MTI_REQUEST_ID, requestID);
        appContext.startActivity(companion);
    }
    
    /**
     * Method to be called from the activity where MTI is used. MTI initialization will be done here. This method should be called from onCreate() of this activity.
     * 
     * @param context The Application context which is used by mti to connect to MapTrip.
     */
    public static void initialize(Context context)
    {
        if(mtiReceiver != null)
        {
            unregisterReceiver(appContext, mtiReceiver);
        }
        appContext = context;
        mtiReceiver = new MTIReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(MTIHelper.BROADCAST_PREFIX + "listener");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            appContext.registerReceiver(mtiReceiver, filter, Context.RECEIVER_EXPORTED);
            return;
        }
        appContext.registerReceiver(mtiReceiver, filter);
    }
    
    private static void unregisterReceiver(Context context, MTIReceiver mtiReceiver)
    {
        if(context != null)
        {
            try
            {
                context.unregisterReceiver(mtiReceiver);
            }
            catch(IllegalArgumentException e)
            {
                Log.d(MTI_HELPER_TAG, "Could not unregister MTIReceiver. Probably it was unregistered already.");
            }
        }
    }
    
    /**
      * Method called when the application/activity is terminated(onDestory). It is useful to call this method explicitly to safely unregister any broadcast receivers.
     */
    public static void uninitialize()
    {
        if(appContext == null)
        {
            return;
        }
        if(mtiReceiver != null)
        {
            unregisterReceiver(appContext, mtiReceiver);
            mtiReceiver = null;
        }
        appContext = null;
    }
    
    static void resetTimeout()
    {
        if(timeoutHandler != null)
        {
            timeoutHandler.removeCallbacksAndMessages(null);
        }
    }
    
    private static void startTimeout(int delay)
    {
        if(timeoutHandler == null)
        {
            timeoutHandler = new Handler(Looper.getMainLooper());
        }
        //reset old caller
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.postDelayed(new Runnable()
        {
            public void run()
            {
                if(json != null)
                {
                    receiveMTIMessage(json);
                    json = null;
                }
            }
        }, delay);
    }
    
    public static Context getAppContext()
    {
        return appContext;
    }
    
    private static int INIT_TIMEOUT_DELAY = 5000; //5s
    
    /**
     * Sets delay to trigger ApiListener.initResult with timeout result if no response from MapTrip is received yet
     * @param delay on ms after which timeout result should be triggered
     */
    public static void setInitTimeoutDelay(int delay)
    {
        if(delay <= 0)
        {
            throw new IllegalArgumentException("Delay should be greater than 0");
        }
        INIT_TIMEOUT_DELAY = delay;
    }
    
    /**
     * @return delay on ms after which timeout result for ApiListener.initResult should be triggered
     */
    public static int getInitTimeoutDelay()
    {
        return INIT_TIMEOUT_DELAY;
    }
}
