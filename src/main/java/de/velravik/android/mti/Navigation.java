package de.velravik.android.mti;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * API commands for navigation.
 * Commands classes which belong to function groups that have big set of API commands
 * implement Listener pattern to receive async callbacks.
 * API class name consists of function group plus "Listener" affix, it has a set of
 * methods - one for each API callback exposed to the application - plus a static set of
 * Listener registration calls.
 */
public final class Navigation {

	/**
	 * Registers a listener for navigation callbacks. The set compares by equals, so adding the
	 * same listener a second time still leaves only one entry.
	 */
	public static void addListener(NavigationListener listener) {
		// The listener is stored before the native init. If callbacks start as soon as they are
		// wired up, this listener is already in the set.
		navigationListeners.add(listener);
		// This runs on every add, not only the first, and also when the add above changed nothing.
		// Repeated calls therefore have to be harmless.
		initNavigationCallbacks();
	}

	/**
	 * Removing a listener that was never added does nothing. No native call is made, so
	 * initNavigationCallbacks is not undone, even when the set becomes empty; a later add calls it
	 * again.
	 */
	public static void removeListener(NavigationListener listener) {
		navigationListeners.remove(listener);
	}

	/**
	 * The set is static, so this clears every listener registered from anywhere in the process. As
	 * with removeListener, no native call is made.
	 */
	public static void removeAllListeners() {
		navigationListeners.clear();
	}

	/**
	 * Copy-on-write: each add or remove copies the backing array, while iteration walks a
	 * snapshot. A listener may add or remove listeners from inside a callback without a
	 * ConcurrentModificationException. The set is static, so one set is shared by the whole
	 * process.
	 */
	private static CopyOnWriteArraySet<NavigationListener> navigationListeners  = new CopyOnWriteArraySet<NavigationListener>();

	/**
	 * This is declared native, so the implementation comes from a native library. Calling it
	 * before that library is loaded throws UnsatisfiedLinkError.
	 */
	private static native void initNavigationCallbacks();
	/** Appends new destination as specified by coordinates and address.
	@param[in] latitude The requested destination's latitude
	@param[in] longitude The requested destination's longitude
	@param[in] country: Country code in ISO 3166 1-3 letters format.
	@param[in] state Name of state or province
	@param[in] city Name of city
	@param[in] postalCode Postal code
	@param[in] street Name of street
	@param[in] houseNumber House number (which can be a string)
	@param[in] district An optional district that disambiguates the location
	@returns OK: The call has been queued for later execution.*/
	public static native int appendDestinationAddress(double latitude, double longitude, String country, String state, String city, String postalCode, String street, String houseNumber, String district);
	/** Appends new destination as specified by coordinates.
	@param[in] latitude The requested destination's latitude
	@param[in] longitude The requested destination's longitude
	@returns OK: The call has been queued for later execution.*/
	public static native int appendDestinationCoordinate(double latitude, double longitude);
	/** Convert a geocoding request ID into this geocoding result into a destination that gets appended to the destination list
	@param[in] geocodingRequestId The request ID that was generated when the address to geocode was submitted.
	@returns OK: The call has been queued for later execution.*/
	public static native int appendGeocodedDestination(int geocodingRequestId);
	/** Forces calculation of routes with configured route parameters.
	This call works asynchronously. The result is reported via NavigationListener.calculateRoutesResult, and NavigationListener.routeCalculated is triggered when the set of routes is ready to use.
	@returns OK: The call has been queued for later execution.*/
	public static native int calculateRoutes();
	/** Retrieves the Id of the item in the current destination list that is the current destination.
	@returns OK: The call has been queued for later execution.*/
	public static native int getCurrentDestination();
	/** Returns the geographical coordinates of the destination with the specified index.
	@param[in] index The destination's index which coordinate is demanded
	@returns OK: The call has been queued for later execution.*/
	public static native int getDestinationCoordinate(int index);
	/** Returns the number of coordinates which the destination list contains.
	@returns OK: The call has been queued for later execution.*/
	public static native int getDestinationCoordinateCount();
	/** Retrieves the radius of the emergency route fence in metres
	@returns OK: The call has been queued for later execution.*/
	public static native int getEmergencyRouteRadius();
	/** Retrieves the status of emergency routing option
	@returns OK: The call has been queued for later execution.*/
	public static native int getEmergencyRoutingEnabled();
	/** Retrieves name of the reference route currently in use by emergency routing
	@returns OK: The call has been queued for later execution.*/
	public static native int getReferenceRouteFile();
	/** Retrieves the total length of a route in meters
	@param[in] index The route index for which the route length is desired
	@returns OK: The call has been queued for later execution.*/
	public static native int getRouteLength(int index);
	/** Retrieve the number of routes that have been calculated
	@returns OK: The call has been queued for later execution.*/
	public static native int getRouteResultsCount();
	/** Retrieves the total time to travel a route in seconds
	@param[in] index The route index for which the total travel time is desired
	@returns OK: The call has been queued for later execution.*/
	public static native int getRouteTime(int index);
	/** Inserts a destination address into the destination list, which will take effect when the next route calculation is started.
	@param[in] index The index at which to insert the destination
	@param[in] latitude The requested destination's latitude
	@param[in] longitude The requested destination's longitude
	@param[in] country: Country code in ISO 3166 1-3 letters format.
	@param[in] state Name of state or province
	@param[in] city Name of city
	@param[in] postalCode Postal code
	@param[in] street Name of street
	@param[in] houseNumber House number (which can be a string)
	@param[in] district An optional district that disambiguates the location
	@returns OK: The call has been queued for later execution.*/
	public static native int insertDestinationAddress(int index, double latitude, double longitude, String country, String state, String city, String postalCode, String street, String houseNumber, String district);
	/** Inserts a destination coordinate into the destination list, which will take effect when the next route calculation is started.
	@param[in] index The index at which to insert the destination
	@param[in] latitude The requested destination's latitude
	@param[in] longitude The requested destination's longitude
	@returns OK: The call has been queued for later execution.*/
	public static native int insertDestinationCoordinate(int index, double latitude, double longitude);
	/** Convert a geocoding request ID into this geocoding result into a destination that gets inserted into the destination list
	@param[in] index The index at which to insert the destination
	@param[in] geocodingRequestId The request ID that was generated when the geocoding was submitted.
	@returns OK: The call has been queued for later execution.*/
	public static native int insertGeocodedDestination(int index, int geocodingRequestId);
	/** Marks a given destination as a VIA point.
	@param[in] index The index of the destination that shall be treated as a VIA destination.
	@param[in] viaIndex An index that orders the multiple destinations earmarked as VIA, in ascending order starting with 1
	@returns OK: The call has been queued for later execution.*/
	public static native int markDestinationCoordinateAsViaPoint(int index, int viaIndex);
	/** Starts navigation to the given address using the navigation GUI for geocoding
	@param[in] country: Country code in ISO 3166 1-3 letters format.
	@param[in] city Name of city
	@param[in] street Name of street
	@param[in] houseNumber House number (which can be a string)
	@returns OK: The call has been queued for later execution.*/
	public static native int navigateWithGuiGeocoding(String country, String city, String street, String houseNumber);
	/** Remove all destinations from the destination list
	@returns OK: The call has been queued for later execution.*/
	public static native int removeAllDestinationCoordinates();
	/** Sets current route as a reference route for emergency routing
	@returns OK: The call has been queued for later execution.*/
	public static native int setAsReferenceRoute();
	/** set the radius of the emergency route fence
	@param[in] radius The radius in metres
	@returns OK: The call has been queued for later execution.*/
	public static native int setEmergencyRouteRadius(int radius);
	/** activate or deactivates emergency routing option
	@param[in] enabled true to activate, false to deactivate using currently set emergency route fence and reference route
	@returns OK: The call has been queued for later execution.*/
	public static native int setEmergencyRoutingEnabled(boolean enabled);
	/** Activates or deactivates hybrid routing in routing module.
	@param[in] mode if true, hybrid routing is activated, otherwise deactivated
	@returns OK: The call has been queued for later execution.*/
	public static native int setRoutingModeHybrid(boolean mode);
	/** Skips the next destination and continues navigating to the following destination(s).
	@returns OK: The call has been queued for later execution.*/
	public static native int skipNextDestination();
	/** Starts the calculation of the alternative route.
	@returns OK: The call has been queued for later execution.*/
	public static native int startAlternativeNavigation();
	/** Starts navigation and guidance along the active route.
	@returns OK: The call has been queued for later execution.*/
	public static native int startNavigation();
	/** Starts navigation and guidance along a route loaded from a file
	@param[in] path Name of path to load, may contain a path relative to the default data directory.
	@returns OK: The call has been queued for later execution.*/
	public static native int startRouteFromFile(String path);
	/** Starts navigating along the simulated and map-matched path along the map in parallel.
	@returns OK: The call has been queued for later execution.*/
	public static native int startSimulation();
	/** If a set of routes is available, create a tour and start it.
	@returns OK: The call has been queued for later execution.*/
	public static native int startTour();
	/** Stops navigation and guidance and returns from navigation mode to normal mode without cancelling the route (and destinations) itself.
	@returns OK: The call has been queued for later execution.*/
	public static native int stopNavigation();
	/** Syncs control data with an active navigation, i.e. any active route is taken as the navigation route that it follows or alternative routes are calculated.
	@returns OK: The call has been queued for later execution.*/
	public static native int syncWithActiveNavigation();

	/** Starts a reference route for emergency routing from the given path.
	@returns OK: The call has been queued for later execution.*/
	public static native int startReferenceRoute(String path, boolean folderIsOctCrashReport);
}
