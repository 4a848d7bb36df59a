package de.velravik.android.mti;

import de.velravik.android.mti.enums.ApiError;

/** 
* All OpenLRListener callbacks.
*/
public interface OpenLRListener {
	/** Gives whether a request to update all decoded features was successful.
	@param[in] requestId The request ID that was generated when the call was submitted.
	@param[in] iError: An error code that allows to decide whether the call was successful or failed.*/
	void triggerUpdateResult(int requestId, ApiError iError);
}
