package de.belmeza.yellowfleetapp.core.gps;

import android.location.Location;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.FlowEvent;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.device.VirtualCar;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.ToDB;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Virtual Ignition
 *
 * <p>The ignition state is derived from the speed of consecutive gps locations compared to thresholds.</p>
 *
 * <p>On a state change an ignition changed event is published and, if the telemetry ignition is set and no virtual
 * vehicle is bound, the gps location is sent to db as a telemetry message.</p>
 */
class VIgnition
{
	private static final String TAG = "GpsTracker-VIgnition";

	/**
	 * Distance in metres, compared against Location.distanceTo.
	 */
	private static final int MAX_DIST_TO_USE_POS_OFF = 300;
	/**
	 * Points closer than this to the last kept point are ignored, so the window holds at most
	 * about one point per second.
	 */
	private static final int MIN_TIME_BETWEEN_POINTS = 1000; // ms

	private final AtomicReference<GpsPoint.IgnitionState> mIgnitionState = new AtomicReference<>( GpsPoint.IgnitionState.UNKNOWN );
	private final List<GpsPoint>                          mGpsPoints     = new ArrayList<>();

	public VIgnition()
	{
	}

	/**
	 * Is a virtual vehicle bound? A failed request counts as bound.
	 */
	private static boolean sureWait( ChainableFuture<? extends VirtualCar.VehicleWithParam<?>> virtualVehicle )
	{
		try
		{
			return ( virtualVehicle.get().vehicle() != null );
		}
		catch( Throwable e )
		{
			// failed -> treat as bound
			return true;
		}
	}

	/**
	 * Handle a gps location event. Either a valid gps location or null if no location could be retrieved.
	 *
	 * @param gps            Gps location
	 * @param virtualVehicle completable future on the requested bound vv
	 */
	void onLocation( GpsPoint gps, ChainableFuture<? extends VirtualCar.VehicleWithParam<?>> virtualVehicle )
	{
		// get the last known state and cache it
		var cachedState = mIgnitionState.get();

		// A missing location forces OFF, using a copy of the tracker's current point, and resets
		// the window.
		if( gps == null )
		{
			// no gps position: the virtual ignition changes to off
			mIgnitionState.set( setState( GpsTracker.instance().now().getCopy( false, GpsPoint.IgnitionState.OFF ),
										  cachedState,
										  sureWait( virtualVehicle ) ) );
			mGpsPoints.clear();
			return;
		}

		// An invalid point restarts the window, so the counts below always cover consecutive valid
		// points.
		if( !gps.isValid() )
		{
			mGpsPoints.clear();
			return;
		}

		// The first point only starts the time window; no evaluation happens yet.
		if( mGpsPoints.isEmpty() )
		{
			// first point: reference for the time window
			mGpsPoints.add( gps );
			return;
		}

		var lastUsedGpsPoint = mGpsPoints.get( mGpsPoints.size() - 1 );
		if( ( gps.getTimestamp() - lastUsedGpsPoint.getTimestamp() ) < MIN_TIME_BETWEEN_POINTS )
			return;

		mGpsPoints.add( gps );

		// Window length in ms, from the first kept point to this one.
		var timestamp = ( gps.getTimestamp() - mGpsPoints.get( 0 ).getTimestamp() );
		var bound     = sureWait( virtualVehicle );

		// process the gps points depending on the cached state
		switch( cachedState )
		{
			// From UNKNOWN, ON is tried first, then OFF. The state is only stored when it changed.
			default:
				var window   = new ArrayList<>( mGpsPoints );
				var newState = canSwitchON( timestamp, cachedState, bound );
				if( newState == cachedState )
				{
					mGpsPoints.clear();
					mGpsPoints.addAll( window );
					newState = canStayON( timestamp, cachedState, bound );
				}
				if( newState != cachedState )
					mIgnitionState.set( newState );
				break;

			case OFF:  mIgnitionState.set( canSwitchON( timestamp, cachedState, bound ) ); break;
			case ON:   mIgnitionState.set( canStayON( timestamp, cachedState, bound ) );   break;
		}
	}

	/**
	 * Return the current ignition state.
	 *
	 * @return actual state
	 */
	GpsPoint.IgnitionState get()
	{
		return mIgnitionState.get();
	}

	/**
	 * Can switch the ignition state to ON?
	 *
	 * ON if there are at least 7 locations within at least 6 seconds and none has a speed below 2 km/h.
	 */
	private GpsPoint.IgnitionState canSwitchON( long timestamp, GpsPoint.IgnitionState cachedState, boolean bound )
	{
		// For example, 7 points one second apart span 6000 ms, the shortest window that can switch
		// to ON.
		if( ( mGpsPoints.size() < 7 ) || ( timestamp < 6000 ) )
			return cachedState;

		for( var gps : mGpsPoints )
		{
			// 2 km/h / 3.6 = 0.5556 m/s. One slow point discards the whole window.
			if( gps.getSpeed() < 0.5555556f)
			{
				// there is a velocity lower 2 km/h -> it is possible the ignition is off
				mGpsPoints.clear();
				return cachedState;
			}
		}

		var newState = setState( mGpsPoints.get( mGpsPoints.size() - 1 ).getCopy( true, GpsPoint.IgnitionState.ON ), cachedState, bound );
		mGpsPoints.clear();
		return newState;
	}

	/**
	 * Can stay the ignition state to ON?
	 *
	 * With at least 70 locations within at least 2 minutes:
	 * OFF if more than 20 percent of these locations have a speed below 1.5
	 */
	private GpsPoint.IgnitionState canStayON( long timestamp, GpsPoint.IgnitionState cachedState, boolean bound )
	{
		// 70 points spanning at least 120000 ms are needed. The window is cleared after each
		// evaluation, whatever the outcome.
		if( ( mGpsPoints.size() < 70 ) || ( timestamp < 120000 ) )
			return cachedState;

		int slowTicks = 0;
		for( var gps : mGpsPoints )
		{
			if( gps.getSpeed() < ( 1.5f ) )
				slowTicks += 1;
		}
		// Integer division: 15 slow out of 70 gives 21, which switches to OFF; 14 gives 20, which
		// stays ON.
		int percent = ( slowTicks * 100 ) / mGpsPoints.size();
		if( percent > 20 )
			cachedState = setState( mGpsPoints.get( mGpsPoints.size() - 1 ).getCopy( true, GpsPoint.IgnitionState.OFF ), cachedState, bound );
		mGpsPoints.clear();
		return cachedState;
	}

	/**
	 * Set's the current state with a given gps location point.
	 * Handles the position correction of the position while the ignition it off
	 */
	private GpsPoint.IgnitionState setState( GpsPoint newPoint, GpsPoint.IgnitionState cachedState, boolean bound )
	{
		var now = newPoint.getState();

		// 1. Special positioning if the ignition turns on near the stored off position
		if( now == GpsPoint.IgnitionState.ON )
		{
			// Replace it only if an ignition off was stored and the new on point is near to the last off.
			var offPoint = ConfigurationManager.Gps.getGpsPointAtIgnitionOff();
			// An ON point within 300 m of the stored off point takes over the off coordinates. The
			// stored point is then cleared, so it is reused only once.
			if( ( offPoint != null ) && ( Math.abs( getDiffBetweenPoints( newPoint, offPoint ) ) < MAX_DIST_TO_USE_POS_OFF ) )
			{
				newPoint = new GpsPoint( offPoint, GpsPoint.IgnitionState.ON );
				ConfigurationManager.Gps.setGpsAtIgnitionOff( null );
			}
		}
		else
		if( now == GpsPoint.IgnitionState.OFF )
			ConfigurationManager.Gps.setGpsAtIgnitionOff( newPoint );

		// 2. send a state update to everyone who can use it (and send a telemetry message if allowed)
		if( cachedState != now )
		{
			// The ignition event is always published on a change. Telemetry is sent only with
			// ignition telemetry enabled and no bound vehicle; a failed lookup counts as bound.
			var sendTelemetry = ( ConfigurationManager.Gps.telemetryIgnition() && !bound );
			Flow.instance().surePublish( FlowEvent.IGNITION_CHANGED, now );

			// 3. and send the new state over the messaging system
			if( sendTelemetry ) ToDB.telemetry( new GpsPoint( newPoint, 0f ) );

			Logger.get().d( TAG, "Ignition state changed," + ( (sendTelemetry) ? " telemetry" : "" ) + now );
		}
		return now;
	}

	/**
	 * Calculate the distance in m between two gps points
	 */
	private float getDiffBetweenPoints( GpsPoint now, GpsPoint last )
	{
		var locationStart = new Location( "" );

		locationStart.setLatitude( now.getLatitude() );
		locationStart.setLongitude( now.getLongitude() );

		var locationEnd = new Location( "" );
		locationEnd.setLongitude( last.getLongitude() );
		locationEnd.setLatitude( last.getLatitude() );

		return Math.abs( locationEnd.distanceTo( locationStart ) );
	}

}
