/*
 * Controls recording and replay of follow-me routes through static native methods. These record
 * events, list stored routes and events, and start, pause, continue or stop a GPS path or
 * simulation. A copy-on-write set holds FollowMeRouteListener instances, and every addListener
 * call runs the native initFollowMeRouteCallbacks hook.
 */
package de.velravik.android.mti;

import de.velravik.android.mti.enums.FmrStopMode;

import java.util.concurrent.CopyOnWriteArraySet;

public final class FollowMeRoute
{
	public static native int addFollowMeEventToRecord(String eventXML);
	public static native int getFollowMeRoutes();
	public static native int getFollowMeEvents();
	public static native int getFollowMeRouteFile();	
	public static native int getFollowMeRouteAt(int index);
	public static native int getFollowMeEventAt(int index);
	public static native int isFollowMeRoutePaused(); 
	public static native int pauseFollowGpsPath(); 
	public static native int stopFollowGpsPath();  
	public static native int continueFollowGpsPath();
	/**
	 * The stop mode crosses into native code as the FmrStopMode enum itself, not as an int.
	 */
	public static native int setStopMode(FmrStopMode stop); 
	public static native int startFollowGpsPath(String filename); 
	public static native int startFollowMeSimulation(String filename); 
	public static native int followMeStartAt(int index); 
	
	private static native void initFollowMeRouteCallbacks();
	
	//--- Listener administration ------------------------------------------------------------------
	private static CopyOnWriteArraySet<FollowMeRouteListener> followmerouteListeners = new CopyOnWriteArraySet<FollowMeRouteListener>();
	
	public static void addListener(FollowMeRouteListener listener)
	{		
		followmerouteListeners.add(listener);
		
		// Runs on each add, even when the listener was already in the set.
		FollowMeRoute.initFollowMeRouteCallbacks();
	}
	
	public static void removeListener(FollowMeRouteListener listener)
	{
		// Removal touches only the set and calls nothing native.
		followmerouteListeners.remove(listener);
	}
	
	public static void removeAllListeners()
	{
		followmerouteListeners.clear();
	}
}
