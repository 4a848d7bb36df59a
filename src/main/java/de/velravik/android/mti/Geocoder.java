/*
 * Geocodes an address split into country, zip, city, street, house number and area, and fetches
 * single results by index, through static native methods. GeocoderListener instances are kept in a
 * copy-on-write set, and each addListener call runs initGeocoderCallbacks.
 */
package de.velravik.android.mti;

import java.util.concurrent.CopyOnWriteArraySet;

public final class Geocoder
{
	public static native int geocodeAddress(String country, String zip, String city, String street, String housenr, String area);
	public static native int getGeocodedAddress(int index);
	
	private static native void initGeocoderCallbacks();

	//--- Listener administration ------------------------------------------------------------------
	private static CopyOnWriteArraySet<GeocoderListener> geocoderListeners = new CopyOnWriteArraySet<GeocoderListener>();
	
	public static void addListener(GeocoderListener listener)
	{		
		geocoderListeners.add(listener);
		
		// Runs after every add, even when the set already held the listener.
		Geocoder.initGeocoderCallbacks();
	}
	
	public static void removeListener(GeocoderListener listener)
	{
		geocoderListeners.remove(listener);
	}
	
	public static void removeAllListeners()
	{
		geocoderListeners.clear();
	}

}
