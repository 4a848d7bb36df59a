package de.velravik.android.mti;

import de.velravik.android.mti.enums.ApiError;

/** 
* All NavigationListener callbacks.
*/
public interface NavigationListener {
	/** Gives whether a request to append a destination address was successful.
	@param[in] requestId The request ID that was generated when the call was submitted.
	@param[in] iError: An error code that allows to decide whether the call was successful or failed.*/
	void appendDestinationAddressResult(int requestId, int internalIndex, ApiError iError);
	/** Gives whether a request to append a destination coordinate was successful.
	@param[in] requestId The request ID that was generated when the call was submitted.
	@param[in] iError: An error code that allows to decide whether the call was successful or failed.*/
	void appendDestinationCoordinateResult(int requestId, int internalIndex, ApiError iError);
	/** Gives whether a request to append a geocoded destination was successful.
	@param[in] requestId The request ID that was generated when the call was submitted.
	@param[in] iError: An error code that allows to decide whether the call was successful or failed.*/
	void appendGeocodedDestinationResult(int requestId, int internalIndex, ApiError iError);
	/** Gives whether a request to calculate routes was successful.
	@param[in] requestId The request ID that was generated when the call was submitted.
	@param[in] iError: An error code that allows to decide whether the call was successful or failed.*/
	void calculateRoutesResult(int requestId, ApiError iError);
	/** Returns info about a COI item
	@param[in] heading Current heading (Azimuth)*/
	void coiInfo(double cListLat, double cListLon, String cData, String cCoiType, double heading);
	/** Returns info about crossing
	@param[in] lat Current position, where the info applies
	@param[in] lon Current position, where the info applies
	@param[in] currentRoad Current road, otherwise unknown
	@param[in] nextCOICrossing Info of the next COI item (as formatted string) when available, otherwise unknown
	@param[in] nextIntersection Next intersection (as formatted string) or unknown
	@param[in] distToNextIntersection Distance to next intersection*/
	void crossingInfo(double lat, double lon, String currentRoad, String nextCOICrossing, String nextIntersection, double distToNextIntersection);
	/** Notification that the destination with the given Id has been reached.
	@param[in] index Index of the destination just reached*/
	void destinationReached(int index);
	/** Gives notification of the current destination
	@param[in] requestId The request ID that was generated when the call was submitted.
	@param[in] iError: An error code that allows to decide whether the call was successful or failed.*/
	void getCurrentDestinationResult(int requestId, ApiError iError, int currentDestination);
	/** Gives notification of number of destination coordinates
	@param[in] requestId The request ID that was generated when the call was submitted.
	@param[in] iError: An error code that allows to decide whether the call was successful or failed.*/
	void getDestinationCoordinateCountResult(int requestId, ApiError iError, int count);
	/** Gives notification of the coordinates of one destination
	@param[in] requestId The request ID that was generated when the call was submitted.
	@param[in] iError: An error code that allows to decide whether the call was successful or failed.*/
	void getDestinationCoordinateResult(int requestId, ApiError iError, double longitude, double latitude);
	/** Returns the current emergency route radius in metres
	@param[in] radius The current radius or 0 if there is no radius set*/
	void getEmergencyRouteRadiusResult(int requestId, ApiError iError, int radius);
	/** Returns the current emergency route state
	@param[in] isEnabled true if currently enabled, false otherwise
	@param[in] canEnable true if emergency routing can be enabled, false otherwise
	@param[in] explanationCode if API call disabled, indicates the reference error code*/
	void getEmergencyRoutingEnabledResult(int requestId, ApiError iError, boolean isEnabled, boolean canEnable, int explanationCode);
	/** Retrieves name of the reference route currently in use by emergency routing
	@param[in] file reference route file name or null if file does not exist*/
	void getReferenceRouteFileResult(int requestId, String file, ApiError iError);
	/** Gives whether a request to insert a destination address was successful.
	@param[in] requestId The request ID that was generated when the call was submitted.
	@param[in] iError: An error code that allows to decide whether the call was successful or failed.*/
	void insertDestinationAddressResult(int requestId, ApiError iError);
	/** Gives whether a request to insert a destination coordinate was successful.
	@param[in] requestId The request ID that was generated when the call was submitted.
	@param[in] iError: An error code that allows to decide whether the call was successful or failed.*/
	void insertDestinationCoordinateResult(int requestId, ApiError iError);
	/** Gives whether a request to insert a geocoded destination was successful.
	@param[in] requestId The request ID that was generated when the call was submitted.
	@param[in] iError: An error code that allows to decide whether the call was successful or failed.*/
	void insertGeocodedDestinationResult(int requestId, ApiError iError);
	/** Gives whether a request to mark a destination as a via point was successful.
	@param[in] requestId The request ID that was generated when the call was submitted.
	@param[in] iError: An error code that allows to decide whether the call was successful or failed.*/
	void markDestinationCoordinateAsViaPointResult(int requestId, ApiError iError);
	/** Gives whether a request navigateWithGuiGeocoding was successful.
	@param[in] iError: An error code that allows to decide whether the call was successful or failed.*/
	void navigateWithGuiGeocodingResult(int requestId, ApiError iError);
	/** Indicates that a new route as a result of an alternative route calculation is available and can be displayed*/
	void newRouteAvailable();
	/** Gives whether a request to remove all destinations was successful.
	@param[in] requestId The request ID that was generated when the call was submitted.
	@param[in] iError: An error code that allows to decide whether the call was successful or failed.*/
	void removeAllDestinationCoordinatesResult(int requestId, ApiError iError);
	/** Indicates that a route calculation is finished*/
	void routeCalculated();
	/** Indicates that a route is about to be calculated, and the UI may want to inhibit route specific interaction.*/
	void routingStarted();
	/** Gives whether a request to set current route as reference failed/succeeded.
	@param[in] iError: An error code that allows to decide whether the call was successful or failed.*/
	void setAsReferenceRouteResult(int requestId, ApiError iError);
	/** Gives whether a request to set emergency route radius failed/succeeded.
	@param[in] iError: An error code that allows to decide whether the call was successful or failed.*/
	void setEmergencyRouteRadiusResult(int requestId, ApiError iError);
	/** Gives whether a request to set emergency routing status failed/succeeded.
	@param[in] iError: An error code that allows to decide whether the call was successful or failed.*/
	void setEmergencyRoutingEnabledResult(int requestId, ApiError iError);
	/** Gives whether a request to setRoutingModeHybrid was successful.
	@param[in] iError: An error code that allows to decide whether the call was successful or failed.*/
	void setRoutingModeHybridResult(int requestId, ApiError iError);
	/** Gives whether a request to skip the next destination was successful.
	@param[in] requestId The request ID that was generated when the call was submitted.
	@param[in] iError: An error code that allows to decide whether the call was successful or failed.*/
	void skipNextDestinationResult(int requestId, ApiError iError);
	/** Gives whether a request to start alternative navigation was successful.
	@param[in] requestId The request ID that was generated when the call was submitted.
	@param[in] iError: An error code that allows to decide whether the call was successful or failed.*/
	void startAlternativeNavigationResult(int requestId, ApiError iError);
	/** Gives whether a request to start navigation was successful.
	@param[in] requestId The request ID that was generated when the call was submitted.
	@param[in] iError: An error code that allows to decide whether the call was successful or failed.*/
	void startNavigationResult(int requestId, ApiError iError);
	/** Gives whether a request to start a reference route was successful.
	@param[in] requestId The request ID that was generated when the call was submitted.
	@param[in] iError: An error code that allows to decide whether the call was successful or failed.*/
	void startReferenceRouteResult(int requestId, ApiError iError);
	/** Gives whether a request to calculate a route from a file was successful.
	@param[in] iError: An error code that allows to decide whether the call was successful or failed.*/
	void startRouteFromFileResult(int requestId, ApiError iError);
	/** Gives whether a request to start simulation was successful.
	@param[in] requestId The request ID that was generated when the call was submitted.
	@param[in] iError: An error code that allows to decide whether the call was successful or failed.*/
	void startSimulationResult(int requestId, ApiError iError);
	/** Gives whether a request to start a tour was successful.
	@param[in] requestId The request ID that was generated when the call was submitted.
	@param[in] iError: An error code that allows to decide whether the call was successful or failed.*/
	void startTourResult(int requestId, ApiError iError);
	/** Returns info about actual position, course and speed
	@param[in] heading Current heading (Azimuth)
	@param[in] speed Current speed in m/sec*/
	void statusInfo(double cListLat, double cListLon, double heading, double speed);
	/** Gives whether a request to stop navigation was successful.
	@param[in] requestId The request ID that was generated when the call was submitted.
	@param[in] iError: An error code that allows to decide whether the call was successful or failed.*/
	void stopNavigationResult(int requestId, ApiError iError);
	/** Gives whether a request to sync with the active navigation was successful.
	@param[in] requestId The request ID that was generated when the call was submitted.
	@param[in] iError: An error code that allows to decide whether the call was successful or failed.*/
	void syncWithActiveNavigationResult(int requestId, ApiError iError);
}
