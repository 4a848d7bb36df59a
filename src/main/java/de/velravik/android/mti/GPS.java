/*
 * Feeds position data to native code and configures odometry and server forwarding through static
 * native methods. GPSListener instances kept in a copy-on-write set receive the outcomes, and
 * every addListener call runs the native initGPSCallbacks hook.
 */
package de.velravik.android.mti;

import de.velravik.android.mti.enums.GpsMsgType;

import java.util.concurrent.CopyOnWriteArraySet;

public final class GPS 
{
	/**
	 * The timestamp is passed as separate fields down to microseconds in usecond, and the message
	 * kind as a GpsMsgType enum.
	 */
	public static native int sendGpsData(double latitude, double longitude, double altitude, double horizontalAccuracy, double verticalAccuracy, int numberOfSatellites, int fixType, GpsMsgType gpsType,
                                                int year, int month, int day, int hour, int minute, int second, int usecond);
	public static native int setOdometry(double distance, boolean bEmptyBuffer, boolean bSynchronous);
    public static native int setGpsModeSendToServer(boolean isSendingToServer);

	private static native void initGPSCallbacks();
	
	//--- Listener administration ------------------------------------------------------------------
	private static CopyOnWriteArraySet<GPSListener> gpsListeners = new CopyOnWriteArraySet<GPSListener>();
	
	public static void addListener(GPSListener listener)
	{		
		gpsListeners.add(listener);
		
		// Runs again on every add, including duplicates.
		GPS.initGPSCallbacks();
	}
	
	public static void removeListener(GPSListener listener)
	{
		gpsListeners.remove(listener);
	}
	
	public static void removeAllListeners()
	{
		gpsListeners.clear();
	}
}
