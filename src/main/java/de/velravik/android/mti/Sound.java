package de.velravik.android.mti;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * API commands for sound.
 * Commands classes which belong to function groups that have big set of API commands
 * implement Listener pattern to receive async callbacks.
 * API class name consists of function group plus "Listener" affix, it has a set of
 * methods - one for each API callback exposed to the application - plus a static set of
 * Listener registration calls.
 */
public final class Sound {

	/**
	 * The listener is stored before initSoundCallbacks runs. A repeated add leaves one entry but
	 * calls init again.
	 */
	public static void addListener(SoundListener listener) {
		soundListeners.add(listener);
		initSoundCallbacks();
	}

	public static void removeListener(SoundListener listener) {
		soundListeners.remove(listener);
	}

	public static void removeAllListeners() {
		soundListeners.clear();
	}

	/**
	 * Static copy-on-write set shared by the whole process.
	 */
	private static CopyOnWriteArraySet<SoundListener> soundListeners  = new CopyOnWriteArraySet<SoundListener>();

	private static native void initSoundCallbacks();
	/** Set Muting on and off.
	@returns OK: The call has been queued for later execution.*/
	public static native int setMutingMode(boolean mode);
	/** Speak a text via TTS.
	@returns OK: The call has been queued for later execution.*/
	public static native int speakTtsPhrase(String text);
}
