package de.belmeza.yellowfleetapp.core.gps;

import android.location.Location;
import android.os.Bundle;

import androidx.annotation.NonNull;

import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;

import java.io.Serializable;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Contains the main data of one (gps) location
 */
public class GpsPoint implements Serializable {
	private static final String TAG = "GpsTracker-Point";

	/**
	 *  Defines how long an gps location point is valid
	 */
	static final long MAX_AGE = TimeUnit.MINUTES.toMillis(5);
	public enum IgnitionState {
		UNKNOWN(0),
		ON(1),
		OFF(2);

		public final int item;

		IgnitionState(int index) {
			item = index;
		}

		/**
		 * Returns the value for database storage
		 * @return value
		 */
		public int toDB() {
			return item;
		}

		/**
		 * Converts a database value into an ignition state
		 * @param value database item
		 * @return State
		 */
		public static IgnitionState fromDB(int value) {
			// Any unrecognized database value maps to UNKNOWN.
			switch (value) {
				case 1: return ON;
				case 2: return OFF;
			}
			return UNKNOWN;
		}
	}
	private final double mLatitude;
	private final double mLongitude;
	private final int mSatellites;
	private final float mSpeed;
	private final float mBearing;
	private final long mTimestamp;
	private final boolean mSystemTime;
	private final float mTempAccuracy;
	private final IgnitionState mState;

	// only to show on log messages
	private static float gLogAccuracy = 0f;
	/**
	 * Not final, because setFallback() marks the point after construction. Copies always start as
	 * non-fallback.
	 */
	private boolean mFallback = false;

	/**
	 * Empty dummy point
	 */
	public GpsPoint() {
		mLatitude = 0d;
		mLongitude = 0d;
		mSatellites = 0;
		mSpeed = 0f;
		mBearing = 0f;
		mTimestamp = 0;
		mSystemTime = false;
		mTempAccuracy = 0f;
		mState = IgnitionState.UNKNOWN;
	}

	/**
	 * Position only
	 * @param lat Latitude of position [deg]
	 * @param lon Longitude of position [deg]
	 */
	GpsPoint(double lat, double lon) {
		mLatitude = lat;
		mLongitude = lon;
		mSatellites = 0;
		mSpeed = 0f;
		mBearing = 0f;
		mTimestamp = 0;
		mSystemTime = false;
		mTempAccuracy = 0f;
		mState = IgnitionState.UNKNOWN;
	}

	/**
	 * Gps point from given values
	 * @param dLat geo latitude position [deg]
	 * @param dLon geo longitude position [deg]
	 * @param dSpeed the driving speed [km/h]
	 * @param accuracy the accuracy [m]
	 * @param dTrack the moving direction
	 * @param timeStamp time [Unix time]
	 */
	public GpsPoint(double dLat, double dLon, double dSpeed, double accuracy, double dTrack, long timeStamp) {
		mLatitude = dLat;
		mLongitude = dLon;
		// Converts km/h to m/s, for example 36 km/h gives 10 m/s.
		mSpeed = (float) (dSpeed / 3.6);
		mBearing = (float) dTrack;
		mTempAccuracy = (float) accuracy;
		// The satellite count is synthesized from accuracy so that isValid() (4 or more) passes
		// for any given accuracy.
		mSatellites = mTempAccuracy < 50f ? 8 : 4;
		mTimestamp = timeStamp;
		mSystemTime = false;
		mState = IgnitionState.UNKNOWN;
	}

	/**
	 * Extracts the data from the incoming locationPoint
	 * @param location Android location available from gps
	 * @param satellites number of satellites
	 * @param systemTime the device time should be used
	 */
	GpsPoint(Location location, int satellites, boolean systemTime) {
		mLatitude = location.getLatitude();
		mLongitude = location.getLongitude();
		mSpeed = location.hasSpeed() ? location.getSpeed() : 0f;
		mBearing = location.hasBearing() ? location.getBearing() : 0f;
		mTimestamp = systemTime ? System.currentTimeMillis() : location.getTime();
		mSystemTime = systemTime;
		mState = IgnitionState.UNKNOWN;
		mTempAccuracy = location.hasAccuracy() ? location.getAccuracy() : 0;

		int nSat = satellites;
		// Only an accuracy strictly between 0 and 100 m replaces the given satellite count. For
		// example, 30 m gives 8 and 70 m gives 4; 0 (no accuracy) or 120 m keeps the passed count.
		if (mTempAccuracy > 0f && mTempAccuracy < 100f) {
			nSat = mTempAccuracy < 50 ? 8 : 4;
			// Logs only when the accuracy moves into another 50 m band. For example,
			// floor(30/50)=0 and floor(70/50)=1 logs, while 30 to 45 does not.
			if ((gLogAccuracy == 0) || (Math.floor(mTempAccuracy / 50) != Math.floor(gLogAccuracy / 50))) {
				gLogAccuracy = mTempAccuracy;
				Logger.get().d(TAG, "accuracy changed to " + gLogAccuracy);
			}
		} else {
			// Resetting makes the next usable accuracy log again. The value is static, so it is
			// shared by all points.
			gLogAccuracy = 0;
			if (nSat >= 4) {
				Logger.get().d(TAG, "By invalid accuracy " + mTempAccuracy + " valid satellites found: " + nSat);
			}
		}
		Bundle extra = location.getExtras();
		// The extras count can only raise the derived count, never lower it.
		if (extra != null && extra.containsKey("satellites"))
			mSatellites = Math.max(nSat, extra.getInt("satellites"));
		else
			mSatellites = nSat;
	}

	/**
	 * State only, without position
	 * @param state of ignition
	 */
	private GpsPoint(IgnitionState state) {
		mLatitude = 0;
		mLongitude = 0;
		mSatellites = 0;
		mSpeed = 0;
		mBearing = 0;
		mTimestamp = 0;
		mSystemTime = false;
		mTempAccuracy = 0;
		mState = state;
	}

	/**
	 * Copy of the position with the current system time
	 * @param basePoint the source
	 */
	GpsPoint(GpsPoint basePoint) {
		mLatitude = basePoint.mLatitude;
		mLongitude = basePoint.mLongitude;
		mSatellites = basePoint.mSatellites;
		mSpeed = basePoint.mSpeed;
		mBearing = basePoint.mBearing;
		mTempAccuracy = basePoint.mTempAccuracy;
		// A fresh system timestamp lets the copy pass the age check again. The ignition state is
		// reset to UNKNOWN.
		mTimestamp = System.currentTimeMillis();
		mSystemTime = true;
		mState = IgnitionState.UNKNOWN;
		mFallback = false;
	}

	/**
	 * Copy with another speed
	 * @param basePoint the source
	 * @param speed the device speed [m/s]
	 */
	GpsPoint(GpsPoint basePoint, float speed) {
		mLatitude = basePoint.mLatitude;
		mLongitude = basePoint.mLongitude;
		mSatellites = basePoint.mSatellites;
		mSpeed = speed;
		mBearing = basePoint.mBearing;
		mTempAccuracy = basePoint.mTempAccuracy;
		mTimestamp = System.currentTimeMillis();
		mSystemTime = true;
		mState = basePoint.mState;
		mFallback = false;
	}

	/**
	 * State only
	 * @param basePoint the source
	 * @param state of ignition
	 */
	GpsPoint(GpsPoint basePoint, IgnitionState state) {
		mLatitude = basePoint.mLatitude;
		mLongitude = basePoint.mLongitude;
		mSatellites = basePoint.mSatellites;
		mSpeed = basePoint.mSpeed;
		mBearing = basePoint.mBearing;
		mTempAccuracy = basePoint.mTempAccuracy;
		mTimestamp = System.currentTimeMillis();
		mSystemTime = true;
		mState = state;
		mFallback = false;
	}

	/**
	 * Private constructor for copy
	 * @param basePoint the source
	 * @param ignoreValidity if data should also returned for invalid destinations
	 * @param state of ignition
	 */
	private GpsPoint(GpsPoint basePoint, boolean ignoreValidity, IgnitionState state) {
		if (!basePoint.isValid() && !ignoreValidity) {
			mLatitude = 0;
			mLongitude = 0;
			mSatellites = 0;
			mSpeed = 0;
			mBearing = 0;
			mTimestamp = 0;
			mSystemTime = false;
			mTempAccuracy = 0;
		} else {
			mLatitude = basePoint.mLatitude;
			mLongitude = basePoint.mLongitude;
			mSatellites = basePoint.mSatellites;
			mSpeed = basePoint.mSpeed;
			mBearing = basePoint.mBearing;
			mTimestamp = basePoint.mTimestamp;
			mSystemTime = basePoint.mSystemTime;
			mTempAccuracy = basePoint.mTempAccuracy;
		}
		mState = state;
	}

	/**
	 * Restore from string
	 * @param data coded trace data
	 */
	public GpsPoint(@NonNull String data) {
		// With no override the timestamp stays 0, so isValid() is always false for the restored
		// point.
		this(data, 0);
	}

	/**
	 * Restore from string
	 * @param data coded trace data
	 * @param override instead of code time
	 */
	public GpsPoint(@NonNull String data, long override) {
		// The coded form is "lon|lat|satellites|speed km/h|bearing|validity|ignition"; longitude
		// comes first. The validity field (part[5]) is ignored on restore, and the ignition field
		// is read only when exactly seven fields are present.
		String [] part = data.split("\\|");
		mLongitude = Double.parseDouble(part[0]);
		mLatitude = Double.parseDouble(part[1]);
		// Parsed as a byte, so a count above 127 throws NumberFormatException.
		mSatellites = Byte.parseByte(part[2]);
		mSpeed = Float.parseFloat(part[3]) / 3.6f;
		mBearing = Float.parseFloat(part[4]);
		if (part.length == 7)
			mState = IgnitionState.fromDB(Integer.parseInt(part[6]));
		else
			mState = IgnitionState.UNKNOWN;
		mTimestamp = override;
		mSystemTime = override != 0;
		// Accuracy is derived back from the satellite count: below 4 gives 0, 4 to 7 gives 50, 8
		// or more gives 16.
		mTempAccuracy = mSatellites < 4 ? 0 : (mSatellites < 8 ? 50 : 16);
	}

	/**
	 * Checks if the saved infos valid
	 * @return true if data are valid
	 */
	public boolean isValid() {
		// A zero latitude or longitude counts as "no position", so points exactly on the equator
		// or the prime meridian are invalid.
		boolean cPosIsValid = mLatitude != 0d && mLongitude != 0d;
		boolean bSatAvail = mSatellites >= 4;
		long elTime = System.currentTimeMillis() - mTimestamp;
		boolean bTimeAvail = elTime < MAX_AGE;
		// A zero timestamp means "no time" and is not logged as too old.
		if (!bTimeAvail && mTimestamp != 0) {
			Logger.get().e(TAG, "Timestamp of this GPS point too old: " + (elTime / 60000L) + " minutes");
		}
		return cPosIsValid && bTimeAvail && bSatAvail;
	}

	/**
	 * @return true if this point is too old and because of this not valid
	 */
	boolean timestampCritical() {
		// True only for a point with a real timestamp that is at least 30 minutes old. A point
		// that is invalid for other reasons and recent gives false.
		if (isValid() || mTimestamp == 0) {
			return false;
		} else {
			long elTime = System.currentTimeMillis() - mTimestamp;
			return (elTime >= TimeUnit.MINUTES.toMillis(30));
		}
	}

	/**
	 * @return latitude
	 */
	public double getLatitude() {
		return mLatitude;
	}

	/**
	 * @return longitude
	 */
	public double getLongitude() {
		return mLongitude;
	}

	/**
	 * @return number of satellites
	 */
	public int getSatellites() {
		return mSatellites;
	}

	/**
	 * @return speed [m/s]
	 */
	public float getSpeed() {
		return mSpeed;
	}

	/**
	 * @return bearing
	 */
	public float getBearing() {
		return mBearing;
	}

	/**
	 * @return the time in millis
	 */
	public long getTimestamp() {
		return mTimestamp;
	}

	/**
	 * @return The ignition state
	 */
	public IgnitionState getState() {
		return mState;
	}

	/**
	 * Copy from this instance
	 * @param ignoreValidity override validation state
	 * @param state the ignition state
	 * @return the new instance
	 */
	GpsPoint getCopy(boolean ignoreValidity, IgnitionState state) {
		// An invalid point yields a state-only point with zero position unless validity is
		// ignored.
		if (!isValid() && !ignoreValidity)
			return new GpsPoint(state);
		return new GpsPoint(this, ignoreValidity, state);
	}

	/**
	 * Convert point to database storable string
	 * @return Point as string
	 */
	public String toGpsString() {
		// Locale.US keeps '.' as the decimal separator so the string constructor can parse it
		// back. Speed and bearing are rounded to whole numbers, and validity is evaluated at
		// formatting time.
		return String.format(Locale.US,"%.6f|%.6f|%d|%.0f|%.0f|%d|%d"
			, mLongitude
			, mLatitude
			, mSatellites
			, mSpeed * 3.6f					// [km/h]
			, mBearing
			, isValid() ? 1 : 0			    // Validity
			, mState.toDB()					// The ignition state
		);
	}

	/**
	 * Get information if data from android or from the own fallback provider
	 * @return true on own fallback provider
	 */
	boolean fromFallback() {
		return mFallback;
	}

	/**
	 * Mark this point as fallback
	 * @return the object itself
	 */
	GpsPoint setFallback() {
		mFallback = true;
		return this;
	}

	@NonNull
	@Override
	public String toString() {
		return "[FixState=" + isValid() +
				",Latitude=" + mLatitude +
				",Longitude=" + mLongitude +
				",Satellites=" + mSatellites +
				",Speed=" + mSpeed +
				",Bearing=" + mBearing +
				",Accuracy=" + mTempAccuracy +
				",Time=" + DateTimeUtils.toLogString(mTimestamp) +
				" (" + (mSystemTime ? "system" : "gps") + ")]";
	}
}
