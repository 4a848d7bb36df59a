/*
 * Receives position updates through onGps and Result callbacks, each with a requestId and an
 * ApiError, for GPS-related requests.
 */
package de.velravik.android.mti;

import de.velravik.android.mti.enums.ApiError;
import de.velravik.android.mti.enums.GpsMsgType;

public interface GPSListener
{
	/**
	 * Unlike GPS.sendGpsData, these updates carry speed and angle, and the timestamp stops at
	 * seconds.
	 */
	public void onGps(double latitude, double longitude, double altitude, double horizontalAccuracy, double verticalAccuracy, double speed, double angle, GpsMsgType msgType, int numberOfSatellites, 
			int year, int month, int day, int hour, int minute, int second);
	public void setGpsModeSendToServerResult(int requestId, ApiError errorCode);
	public void sendGpsDataResult(int requestId, ApiError errorCode);
	public void setOdometryResult(int requestId, ApiError errorCode);

	public void startCreatingNmeaFileResult(int requestId, ApiError errorCode);
	public void stopCreatingNmeaFileResult(int requestId, ApiError errorCode);
	public void appendGpsSignalToNmeaFileResult(int requestId, ApiError errorCode);
}
