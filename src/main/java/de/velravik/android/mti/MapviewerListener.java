/*
 * Receives one Result callback for each of the five Mapviewer requests, with the requestId and an
 * ApiError code.
 */
package de.velravik.android.mti;

import de.velravik.android.mti.enums.ApiError;

public interface MapviewerListener 
{
	public void setCenterPointResult(int requestId, ApiError errorCode);
	public void setViewingHeightResult(int requestId, ApiError errorCode);
	public void setDayNightModeResult(int requestId, ApiError errorCode);
	public void showDynamicLayerResult(int requestId, ApiError errorCode);
	public void hideLayerResult(int requestId, ApiError errorCode);
}
