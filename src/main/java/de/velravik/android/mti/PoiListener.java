package de.velravik.android.mti;

import de.velravik.android.mti.enums.ApiError;

/** 
* All PoiListener callbacks.
*/
public interface PoiListener {
	/** Gives whether a request to add a POI item to an existing POI layer was successful.
	@param[in] error An error code that allows to decide whether the call was successful or failed.*/
	void addPoiItemResult(int requestId, ApiError error);
	/** Gives whether a request to add a POI layer to the map was successful.
	@param[in] error An error code that allows to decide whether the call was successful or failed.*/
	void addPoiLayerResult(int requestId, ApiError error);
	/** Gives whether a request to remove all POI layers from the map was successful.
	@param[in] error An error code that allows to decide whether the call was successful or failed.*/
	void deleteAllPoiLayerResult(int requestId, ApiError error);
	/** Gives whether a request to remove a POI item from an existing POI layer was successful.
	@param[in] error An error code that allows to decide whether the call was successful or failed.*/
	void deletePoiItemResult(int requestId, int requestStatus, ApiError error);
	/** Gives whether a request to remove a POI layer from the map was successful.
	@param[in] error An error code that allows to decide whether the call was successful or failed.*/
	void deletePoiLayerResult(int requestId, ApiError error);
	/** Callback received when POI item is clicked on the map
	@param[in] layerName Name of the poi layer
	@param[in] itemName Name of the poi item*/
	void onPoiClicked(String layerName, String itemName);
	/** Gives whether a request to show or hide an existing POI layer on the map was successful.
	@param[in] error An error code that allows to decide whether the call was successful or failed.*/
	void showPoiLayerResult(int requestId, ApiError error);
}
