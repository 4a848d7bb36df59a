package de.velravik.android.mti;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * API commands for OpenLR.
 * Commands classes which belong to function groups that have big set of API commands
 * implement Listener pattern to receive async callbacks.
 * API class name consists of function group plus "Listener" affix, it has a set of
 * methods - one for each API callback exposed to the application - plus a static set of
 * Listener registration calls.
 */
public final class OpenLR {

	/**
	 * Same pattern as Navigation: a duplicate listener is kept once, yet initOpenLRCallbacks runs
	 * on every add.
	 */
	public static void addListener(OpenLRListener listener) {
		openlrListeners.add(listener);
		initOpenLRCallbacks();
	}

	public static void removeListener(OpenLRListener listener) {
		openlrListeners.remove(listener);
	}

	public static void removeAllListeners() {
		openlrListeners.clear();
	}

	/**
	 * Static copy-on-write set shared process-wide; iteration sees a snapshot.
	 */
	private static CopyOnWriteArraySet<OpenLRListener> openlrListeners  = new CopyOnWriteArraySet<OpenLRListener>();

	private static native void initOpenLRCallbacks();
	/** Triggers an update of all decoded features.
	@returns OK: The call has been queued for later execution.*/
	public static native int triggerUpdate();
}
