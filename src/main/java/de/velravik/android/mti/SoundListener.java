package de.velravik.android.mti;

import de.velravik.android.mti.enums.ApiError;

/** 
* All SoundListener callbacks.
*/
public interface SoundListener {
	/** Gives whether a request to set the muting mode was successful.
	@param[in] error An error code that allows to decide whether the call was successful or failed.*/
	void setMutingModeResult(int requestId, ApiError error);
	/** Gives whether a request to speak a TTS phrase was successful.
	@param[in] error An error code that allows to decide whether the call was successful or failed.*/
	void speakTtsPhraseResult(int requestId, ApiError error);
}
