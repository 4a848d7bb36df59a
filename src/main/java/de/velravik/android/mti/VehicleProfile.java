package de.velravik.android.mti;

import de.velravik.android.mti.enums.VehicleLoadTrc;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * API commands for vehicleprofile.
 * Commands classes which belong to function groups that have big set of API commands
 * implement Listener pattern to receive async callbacks.
 * API class name consists of function group plus "Listener" affix, it has a set of
 * methods - one for each API callback exposed to the application - plus a static set of
 * Listener registration calls.
 */
public final class VehicleProfile {

	/**
	 * Adds the listener, then calls initVehicleProfileCallbacks every time, even when the listener
	 * was already present. The set keeps only one copy.
	 */
	public static void addListener(VehicleProfileListener listener) {
		vehicleprofileListeners.add(listener);
		initVehicleProfileCallbacks();
	}

	/**
	 * Removing an unknown listener does nothing. No native call is made, even when the set ends up
	 * empty.
	 */
	public static void removeListener(VehicleProfileListener listener) {
		vehicleprofileListeners.remove(listener);
	}

	/**
	 * Clears listeners for the whole process, since the set is static.
	 */
	public static void removeAllListeners() {
		vehicleprofileListeners.clear();
	}

	/**
	 * Copy-on-write: listeners can be added or removed during iteration, which always sees the
	 * snapshot taken when it began.
	 */
	private static CopyOnWriteArraySet<VehicleProfileListener> vehicleprofileListeners = new CopyOnWriteArraySet<VehicleProfileListener>();

	/**
	 * Called from every addListener, so it may run many times.
	 */
	private static native void initVehicleProfileCallbacks();
	/** Activates or deactivates the extended vehicle attributes.
	@param[in] enable true to activate, false to deactivate
	@returns OK: The call has been queued for later execution.*/
	public static native int activateExtendedVehicleAttributes(boolean enable);
	/** Activates the vehicle profile with the specified index.
	@returns OK: The call has been queued for later execution.*/
	public static native int activateVehicleProfile(int profileIndex);
	/** Request the currently active vehicle profile.
	@returns OK: The call has been queued for later execution.*/
	public static native int getActiveVehicleProfile();
	/** Request data of a vehicle profile.
	@returns OK: The call has been queued for later execution.*/
	public static native int getVehicleProfile(int profileIndex);
	/** Request the vehicle profile count of the database.
	@returns OK: The call has been queued for later execution.*/
	public static native int getVehicleProfilesCount();
	/** Sets extended vehicle attributes, overwriting the currently set attributes.
	@param[in] maxSpeed km/h
	@param[in] weight tonne (t) (total allowed including trailer), 2 decimal precision
	@param[in] axleLoad tonne (t), 2 decimal precision. Note that ALL weight+axle fields belong together. Alternatively, all can be zero
	@param[in] trloadClass dangerous goods class of the load
	@param[in] name Overrides the name of an already activated profile. May be empty ("") to keep old name
	@returns OK: The call has been queued for later execution.*/
	public static native int setExtendedVehicleAttributes(int maxSpeed, double height, double width, double length, double weight, double axleLoad, int vLoadType, VehicleLoadTrc trloadClass, String name);
}
