package de.velravik.android.mti;

import de.velravik.android.mti.enums.ApiError;
import de.velravik.android.mti.enums.VehicleLoadTrc;
import de.velravik.android.mti.enums.VehicleType;

/** 
* All VehicleProfileListener callbacks.
*/
public interface VehicleProfileListener {
	/** Gives whether a request to activate extended vehicle attributes was successful.
	@param[in] error An error code that allows to decide whether the call was successful or failed.*/
	void activateExtendedVehicleAttributesResult(int requestId, ApiError error);
	/** Gives whether the activation of a vehicle profile was successful.
	@param[in] error An error code that allows to decide whether the call was successful or failed.*/
	void activateVehicleProfileResult(int requestId, ApiError error);
	/** Returns the index of the currently active vehicle profile.
	@param[in] error An error code that allows to decide whether the call was successful or failed.*/
	void getActiveVehicleProfileResult(int requestId, ApiError error, int profileIndex);
	/** Notify the customer application about the vehicle profile data of a certain profile
	@param[in] vType type of the vehicle, i.e. Car, Truck, Bus, Taxi, Ped, Bike....
	@param[in] maxSpeed km/h
	@param[in] grossWeight tonne (t) (total allowed incl. trailer), 1 decimal precision
	@param[in] axleLoad tonne (t), 1 decimal precision. Note that ALL weight+axle fields belong together. Alternatively, all can be zero
	@param[in] vLoadType type of the vehicle load
	@param[in] error Result of the call. Be sure to check if this indicates that this call went well.*/
	void getVehicleProfileResult(int requestId, ApiError error, String name, VehicleType vType, int maxSpeed, double grossWeight, double axleLoad, double length, double width, double height, int vLoadType, VehicleLoadTrc trloadClass);
	/** Returns the number of vehicle profiles in the database.
	@param[in] count Number of vehicle profiles
	@param[in] error Result of the call. Be sure to check if this indicates that this call went well.*/
	void getVehicleProfilesCountResult(int requestId, int count, ApiError error);
	/** Notify the customer application whether setting the extended vehicle attributes was successful or failed
	@param[in] error An error code that allows to decide whether the call was successful or failed.*/
	void setExtendedVehicleAttributesResult(int requestId, ApiError error);
}
