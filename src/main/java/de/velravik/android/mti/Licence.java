/*
 * Reads the device ID and licence expiry, sets the device name and checks a licence string through
 * static native methods. LicenceListener instances are kept in a copy-on-write set, and each
 * addListener call runs initLicenceCallbacks.
 */
package de.velravik.android.mti;

import java.util.concurrent.CopyOnWriteArraySet;

public final class Licence
{
	public static native int getDeviceID();
	public static native int setDeviceName(String name);
	public static native int checkMaptripLicence(String licence);
	public static native int getExpiryDate();
	
	private static native void initLicenceCallbacks();
	
	//--- Listener administration ------------------------------------------------------------------
	
	private static CopyOnWriteArraySet<LicenceListener> licenceListeners = new CopyOnWriteArraySet<LicenceListener>();
	
	public static void addListener(LicenceListener listener)
	{		
		licenceListeners.add(listener);
		
		Licence.initLicenceCallbacks();
	}
	
	public static void removeListener(LicenceListener listener)
	{
		licenceListeners.remove(listener);
	}
	
	public static void removeAllListeners()
	{
		licenceListeners.clear();
	}

}
