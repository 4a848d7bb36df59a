package de.velravik.android.mti;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * API commands for poi.
 * Commands classes which belong to function groups that have big set of API commands
 * implement Listener pattern to receive async callbacks.
 * API class name consists of function group plus "Listener" affix, it has a set of
 * methods - one for each API callback exposed to the application - plus a static set of
 * Listener registration calls.
 */
public final class Poi {

	/**
	 * The listener is stored first, then native callbacks are wired up. An already registered
	 * listener is kept once, but initPoiCallbacks still runs again.
	 */
	public static void addListener(PoiListener listener) {
		poiListeners.add(listener);
		initPoiCallbacks();
	}

	/**
	 * No native call is made here, so initPoiCallbacks stays in effect after the last listener is
	 * removed.
	 */
	public static void removeListener(PoiListener listener) {
		poiListeners.remove(listener);
	}

	public static void removeAllListeners() {
		// Affects every caller in the process, since the set is static.
		poiListeners.clear();
	}

	/**
	 * Copy-on-write: each change copies the array, so a listener may remove itself while callbacks
	 * are being iterated.
	 */
	private static CopyOnWriteArraySet<PoiListener> poiListeners  = new CopyOnWriteArraySet<PoiListener>();

	private static native void initPoiCallbacks();
	/** Adds a POI item to an existing POI layer.
	@param[in] layerName Name of the poi layer
	@param[in] itemName Name of the poi item
	@param[in] latitude Latitude of the poi item
	@param[in] longitude Longitude of the poi item
	@returns OK: The call has been queued for later execution.*/
	public static native int addPoiItem(String layerName, String itemName, double latitude, double longitude);
	/** Adds a POI layer from a file to the map.
	@param[in] layerName Name of the poi layer
	@param[in] fileName Name of the poi layer file
	@returns OK: The call has been queued for later execution.*/
	public static native int addPoiLayer(String layerName, String fileName);
	/** Removes all POI layers from the map.
	@returns OK: The call has been queued for later execution.*/
	public static native int deleteAllPoiLayer();
	/** Removes a POI item from an existing POI layer.
	@param[in] layerName Name of the poi layer
	@param[in] itemName Name of the poi item
	@returns OK: The call has been queued for later execution.*/
	public static native int deletePoiItem(String layerName, String itemName);
	/** Removes a POI layer from the map.
	@param[in] layerName Name of the poi layer
	@returns OK: The call has been queued for later execution.*/
	public static native int deletePoiLayer(String layerName);
	/** Shows or hides an existing POI layer on the map.
	@param[in] layerName Name of the poi layer
	@param[in] enable true to show the POI layer on the map, false to hide
	@returns OK: The call has been queued for later execution.*/
	public static native int showPoiLayer(String layerName, boolean enable);
}
