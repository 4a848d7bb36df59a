/*
 * Delivers the results of the four Licence requests, each with its requestId and an ApiError code.
 */
package de.velravik.android.mti;

import de.velravik.android.mti.enums.ApiError;

import java.util.Date;

public interface LicenceListener
{
	public void getDeviceIDResult(int requestId, String deviceId, ApiError errorCode);
	public void setDeviceNameResult(int requestId, ApiError errorCode);
	public void checkMaptripLicenceResult(int requestId, boolean valid, ApiError errorCode);
	/**
	 * The expiry arrives as a java.util.Date, not as a string.
	 */
	public void getExpiryDateResult(int requestId, Date expiryDate, ApiError errorCode);
}
