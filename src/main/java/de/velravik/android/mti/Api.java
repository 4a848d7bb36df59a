/*
 * Exposes the remote API as static native methods that each return an int, while outcomes are
 * reported through ApiListener methods that carry a requestId. Listeners are kept in a static
 * copy-on-write set, so the set can change while it is being iterated without a
 * ConcurrentModificationException. Each addListener call also runs the native initApiCallbacks
 * hook.
 */
package de.velravik.android.mti;

import java.util.concurrent.CopyOnWriteArraySet;

public class Api
{
	public static final native int init();
	public static final native int uninit();
	public final static native int findServer();
	public final static native int showServer();
	public final static native int hideServer();
    public final static native int stopServer();
	public final static native int showApp(String layoutType,String command);
	public static final native int getSettingsParameter(String section, String key);
	public static final native int setSettingsParameter(String section, String key, String value);
	public static final native int customFunction(String name, String parameters);
	public static final native int getMapVersion();
	public static final native int getMaptripVersion();
	public static final native int getApiVersion();
	public static final native int setDataUsageMonthlyLimit(int kilobytes);
    public static final native int resetDataUsageMonthlyLimit();
	public static final native int getDataUsageMonthlyLimit();
	public static final native int getDataUsageRemainingQuota();
    public static final native int enableNetworkConnections(boolean allow);
    public static final native int isNetworkConnectionEnabled();
    public static final native int sendText(String text);
    public static final native int enableLogging(final String logLocation,final int dwLevelUI,
                                                 final int dwLevelFile,final int dwLevelEC,
                                                 final boolean bExtractLate,final boolean bClear);
	
	//--- Listener administration ------------------------------------------------------------------
	
	private static CopyOnWriteArraySet<ApiListener> apiListeners = new CopyOnWriteArraySet<ApiListener>();
	private static native void initApiCallbacks();
	
	public static void addListener(ApiListener listener)
	{		
		// The set ignores duplicates, so adding the same listener twice keeps a single entry, yet
		// the native hook below still runs again.
		apiListeners.add(listener);
		
		// Runs after the add and on every call, not only for the first listener.
		Api.initApiCallbacks();
	}
	
	public static void removeListener(ApiListener listener)
	{
		// Only the set changes; nothing native is called, so initApiCallbacks is not undone.
		apiListeners.remove(listener);
	}
	
	public static void removeAllListeners()
	{
		// Empties the set only; there is no native teardown here.
		apiListeners.clear();
	}

}
