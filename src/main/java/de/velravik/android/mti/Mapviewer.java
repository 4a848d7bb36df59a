/*
 * Controls the map view through static native methods: center point, viewing height, day/night
 * mode, and showing or hiding layers by id. MapviewerListener instances in a copy-on-write set
 * receive the results, and every addListener call runs initMapviewerCallbacks.
 */
package de.velravik.android.mti;

import de.velravik.android.mti.enums.DayNightMode;

import java.util.concurrent.CopyOnWriteArraySet;

public class Mapviewer
{
	public static final native int setCenterPoint(double latitude,double longitude);
	public static final native int setViewingHeight(double height);
	public static final native int setDayNightMode(DayNightMode dnm);
	/**
	 * The layer id is the key shared with hideLayer, which takes only the id.
	 */
	public static final native int showDynamicLayer(String id,String data);
	public static final native int hideLayer(String id);
	
	private static native void initMapviewerCallbacks();
	
	//--- Listener administration ------------------------------------------------------------------

	private static CopyOnWriteArraySet<MapviewerListener> mapviewerListeners = new CopyOnWriteArraySet<MapviewerListener>();
	
	public static void addListener(MapviewerListener listener)
	{		
		mapviewerListeners.add(listener);
		
		// Runs on each add, not only for the first listener.
		initMapviewerCallbacks();
	}
	
	public static void removeListener(MapviewerListener listener)
	{
		mapviewerListeners.remove(listener);
	}
	
	public static void removeAllListeners()
	{
		mapviewerListeners.clear();
	}
}
