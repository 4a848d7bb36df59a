package de.belmeza.yellowfleetapp.core.gps;

import de.belmeza.api.ApiUtils;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.device.VirtualCar;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.Events.Helper;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.messagequeue.ToDB;
import de.belmeza.yellowfleetapp.subcontractor.SCRegistration;
import de.belmeza.yellowfleetapp.subcontractor.SCSession;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Processor for PNA120 (once), YFC101 (once), PNA121 (every x minutes)
 */
public class LocationTrack extends IEventHandler<Void>
{
	public static final String EVENT_INIT               = "yf.graph.event.location.track.init";
	public static final String EVENT_TELEMETRY_IGNITION = "yf.graph.event.location.track.telemetry";
	public static final String EVENT_TELEMETRY_INTERVAL = "yf.graph.event.location.track.telemetry.interval";
	public static final String EVENT_ONCE_POSITION      = "yf.graph.event.location.track.once.position";

	private static boolean gUpgradableConfirmTracking;
	private static Tick    gInstance;

	private static final String TAG = "GpsTracker-TrackInterval";

	/**
	 * Event handler
	 */
	@Override
	public Void onEventProcessing( Graph.Completer<?> completer, String key, Object event ) throws Throwable
	{
		switch( key )
		{
			case EVENT_INIT:
				if( event != null )
				{
					// A payload that is not an Integer counts as interval 0, which turns ignition
					// telemetry off and closes any running tick. Nothing is confirmed back because
					// confirm is false.
					var interval = (event instanceof Integer ? (int)event : 0);
					Logger.get().d( TAG, "onEventProcessing() init the telemetry-interval internally: " + interval );

					onTelemetryIgnition( interval > 0, false );
					onTelemetryInterval( interval, false );

					locationTrackInit( interval );
				}
				else
				{
					Logger.get().d( TAG, "onEventProcessing() re-init the telemetry-interval" );

					// A null payload reuses the stored interval, so a running tick with the same
					// interval is kept.
					locationTrackInit( null );
				}
				break;

			case EVENT_TELEMETRY_IGNITION:
				// Only a positive Integer enables ignition telemetry. Any other payload, including
				// null, disables it.
				var on = ( event instanceof Integer && (int)event > 0 );
				Logger.get().d( TAG, "onEventProcessing() YFA 400 to set up the telemetry-ignition: " + on );

				onTelemetryIgnition( on, true );

				// Re-reads the stored interval, so this only restarts tracking if that interval
				// differs from the running one.
				locationTrackInit( null );
				break;

			case EVENT_TELEMETRY_INTERVAL:
				var interval = ( ( event instanceof Integer ) ? (int)event : 0 );
				Logger.get().d( TAG, "onEventProcessing() YFA 204 to set up the telemetry-interval: " + interval );

				onTelemetryInterval( interval, true );

				locationTrackInit( interval );
				break;

			case EVENT_ONCE_POSITION:
				onOnceLocationTrack( null );
				break;

			default:
				onIntervalPna( event );
				break;
		}

		return null;
	}

	/**
	 * The server wants the device to send telemetry data on ignition changes.
	 *
	 * @param ignition Is the telemetry on ignition changes enabled?
	 * @param confirm  Confirm the new setting with the current position
	 */
	private static void onTelemetryIgnition( boolean ignition, boolean confirm ) throws Exception
	{
		ConfigurationManager.Gps.telemetryIgnition( ignition );

		if( confirm )
		{
			ChainableFuture.runAsync( () -> {
				try( var token = GpsTracker.instance().acquire() )
				{
					ToDB.confirmTelemetry( token.now( true ).get(), ignition );
				}
			} );
		}

		String disableCaused = gpsApproval();
		if( disableCaused != null )
			PNAProcessor.number( 18 ).addValues( PNAProcessor.PNA18Type.ERROR.toPna(), ("Telemetrie ist nicht möglich. " + disableCaused) ).handle();
	}

	private static void onTelemetryInterval( int interval, boolean confirm )
	{
		setInterval( interval );
		if( confirm )
		{
			ChainableFuture.runAsync( () -> {
				try( var token = GpsTracker.instance().acquire() )
				{
					ToDB.confirmInterval( token.now( true ).get(), interval );
				}
			} );
		}
	}

	/**
	 * Dispatches PNA120 (one-time location) and PNA121 (interval location track).
	 */
	private static void onIntervalPna( Object event )
	{
		var values = Helper.getValues( event );
		// A non-numeric field throws NumberFormatException. Numbers other than 120 and 121 fall
		// through the switch and are ignored.
		var type   = Integer.parseInt( values[4] );  // Position at 4

		switch( type )
		{
			case 120: onOnceLocationTrack(values); break; // PNA120 - one time tracking
			case 121: onInterval(values); break;          // PNA121 - start the cyclic tracking
		}
	}

	/**
	 * YFC101/PNA120 request for a single location update.
	 */
	private static void onOnceLocationTrack( String[] pna )
	{
		Logger.get().d( TAG, "onOnceLocationTrack() " + (((pna == null) ? "YFC101" : "PNA120")) + " once location track" );

		ChainableFuture.runAsync( () -> {
			String disableCaused = gpsApproval();
			if( disableCaused == null )
			{
				if( pna != null )
					Helper.testValueCount( TAG, 120, pna, 6 );

				try( var token = GpsTracker.instance().acquire() )
				{
					ToDB.oncePosition( token.now( true ).get() );
				}
			}
			else
				PNAProcessor.number( 18 ).addValues( PNAProcessor.PNA18Type.ERROR.toPna(), ("Einmalige Ortung ist nicht möglich. " + disableCaused) ).handle();
		} ).whenCompleteAsync( Logger.onFailedResult( TAG, "onOnceLocationTrack() PNA120 failed" ) );
	}

	/**
	 * Handle the PNA121 (Periodische Standortsendung einschalten) and starts the track for the given interval
	 */
	private static void onInterval( String[] pna )
	{
		try
		{
			Helper.testValueCount( TAG, 121, pna, 7 );
			// An empty interval field counts as 0, which stops interval tracking and disables
			// ignition telemetry.
			var interval = ( pna[5].isEmpty()) ? 0 : Integer.parseInt( pna[5] );

			Logger.get().d( TAG, "onInterval() PNA 121 to set up the location interval: " + interval );

			// Ignition telemetry follows the interval: on for any positive interval, off for 0.
			onTelemetryIgnition( interval > 0, true );
			onTelemetryInterval( interval, true );

			locationTrackInit( interval );

			// Replies 0 with the interval on success, or 1 with the exception message if any
			// earlier step throws.
			PNAProcessor.number( 121 ).addValues( 0, interval ).handle();
		}
		catch( Exception e )
		{
			Logger.get().e( TAG, "onInterval() PNA 121 failed", e );
			PNAProcessor.number( 121 ).addValues( 1, e.getMessage() ).handle();
		}
	}

	/**
	 * Set the current interval of the state
	 */
	private static void setInterval( int interval )
	{
		// While the registration is not IDLE, the interval lives in the registration rather than
		// the configuration. getInterval must use the same condition, or a value written here is
		// not read back.
		if( SCSession.current( null ).registration().state( null ) != SCRegistration.State.IDLE )
			SCRegistration.setLocationTrackInterval( null, interval );
		else ConfigurationManager.Gps.telemetryInterval( interval );
	}

	/**
	 * Get the current interval of the state
	 */
	private static int getInterval()
	{
		return ( SCSession.current( null ).registration().state( null ) != SCRegistration.State.IDLE )
				? SCRegistration.getLocationTrackInterval( null )
				: ConfigurationManager.Gps.telemetryInterval();
	}

	/**
	 * Ist die Positionsübermittlung aktiv?
	 *
	 * @return true: aktiv, false: nicht aktiv
	 */
	public static boolean locationTrackingActive()
	{
		return ( ConfigurationManager.Gps.telemetryIgnition() || getInterval() > 0 );
	}

	/**
	 * Sets the given interval (minutes) to the gInstance and start the gps position tracking for a valid interval also
	 * the old one has to be closed
	 *
	 * @param interval interval
	 */
	private static void locationTrackInit( Integer interval ) throws IOException
	{
		// null means the stored interval from getInterval().
		interval = ( interval == null ) ? getInterval() : interval;
		if( interval == 0 )
		{
			if( gInstance != null )
				gInstance.close();
		}
		else
		{
			// Only a changed interval restarts the timer. close() sets gInstance to null, so the
			// block below then creates the new Tick.
			if( ( gInstance != null ) && ( gInstance.mInterval != interval ) )
				gInstance.close();

			if( gInstance == null )
			{
				// One-shot flag set by migrateToProperlyTracking. It is cleared before the async
				// confirm, so only the first new Tick sends the confirmation.
				if( gUpgradableConfirmTracking )
				{
					gUpgradableConfirmTracking = false;
					final int trackInterval = interval;

					ChainableFuture.runAsync( () -> {

						try( GpsTracker.Token token = GpsTracker.instance().acquire() )
						{
							var point = token.now( true ).get();
							ToDB.confirmTelemetry( point, true );
							ToDB.confirmInterval( point, trackInterval );
						}
					} );
				}
				gInstance = new Tick( interval );
			}
		}
	}

	/**
	 * Prüft, ob die Positionsermittlung erlaubt ist (Disponent, Benutzer, Berechtigungen).
	 *
	 * @return null wenn alle Prüfungen positiv sind, andernfals eine Fehlermeldung
	 */
	private static String gpsApproval() throws ExecutionException, InterruptedException
	{
		// Blocks on the approval lookup. null means locating is allowed, otherwise the result is
		// the user-facing reason.
		return switch( Gps.retrieveSettingApproval( ApiUtils.CacheDefines.NORMAL ).get() )
		{
			case ENABLED_BY_USER_PERMISSION_ALARM, ENABLED_BY_DISPATCHER_PERMISSION_ALARM -> "Die Standort-Berechtigungen sind nicht erteilt.";
			case DISABLED_BY_USER -> "Der GPS-Empfänger kann nicht benutzt werden.";
			case DISABLED_BY_DISPATCHER -> "Der GPS-Empfänger darf nicht benutzt werden.";
			default -> null;
		};
	}

	/**
	 * The function {@link LocationTrack.Tick#onTick()} only sends positions if the telemetry ignition is on.
	 * Up to upgrade, if the interval position sending is on, the telemetry ignition has to get on too
	 */
	public static void migrateToProperlyTracking( YellowFleetApp.UpgradeStatus status, int previousVersion )
	{
		// Runs only on an upgrade from version 4305 or older, and only if interval tracking is on
		// while ignition telemetry is off.
		if( ( status == YellowFleetApp.UpgradeStatus.UPGRADE ) && previousVersion <= 4305 )
		{
			if( getInterval() > 0 && !ConfigurationManager.Gps.telemetryIgnition() )
			{
				ConfigurationManager.Gps.telemetryIgnition( true );

				// confirm telemetry and interval with the next track init
				gUpgradableConfirmTracking = true;
			}
		}
	}

	/**
	 * Periodic position sender, running on a timer with the configured interval in minutes.
	 */
	private static class Tick
	{
		private final int                                 mInterval;
		private final AtomicReference<GpsTracker.Token>   mGpsToken    = new AtomicReference<>( null );
		private final AtomicBoolean                       mBusy        = new AtomicBoolean( false );
		private final AtomicBoolean                       mIgnitionOff = new AtomicBoolean( false );
		private final Timer                               mTimer;

		private Tick( int interval )
		{
			mInterval = interval;
			try
			{
				// Sends one telemetry position at once. If this fails, it is logged and the timer
				// is still started.
				if( checkAbility( mGpsToken, interval ) )
					ToDB.telemetry( mGpsToken.get().now( true ).get() );
			}
			catch( Exception e )
			{
				Logger.get().e( TAG, "new Tick(" + interval + ") failed", e );
			}

			mTimer = new Timer( "gps.track:interval" );
			// The first tick comes one full interval after start, then repeats at a fixed delay.
			// For example, interval 5 gives 300000 ms.
			mTimer.schedule( new TimerTask()
			{
				@Override
				public void run()
				{
					onTick();
				}
			}, TimeUnit.MINUTES.toMillis( interval ), TimeUnit.MINUTES.toMillis( interval ) );
		}

		/**
		 * Check if location eligible
		 *
		 * @return true: position can be retrieved (token acquired), false: position dropped
		 */
		private static boolean checkAbility( AtomicReference<GpsTracker.Token> gpsToken, int interval ) throws Exception
		{
			// Is it allowed to get locations
			String disableCaused = gpsApproval();
			// Both a missing approval and a disabled provider report PNA18 on every check, so each
			// tick repeats the message.
			if( disableCaused != null || GpsTracker.instance().isEnabled() == GpsTracker.ProviderAvailable.DISABLED )
			{
				PNAProcessor.number( 18 ).addValues( PNAProcessor.PNA18Type.ERROR.toPna(), ("Positionsmeldung (alle " + interval + " min) nicht möglich. "
						+ ( disableCaused == null ? "Der GPS-Empfänger ist deaktiviert." : disableCaused )) ).handle();
				return false;
			}

			if( ConfigurationManager.Gps.telemetryIgnition() )
			{
				try
				{
					// If the virtual car lookup throws, it is swallowed and the point is dropped,
					// the same as when a vehicle is bound.
					if( VirtualCar.current( false, ChainableFuture.completedFuture( null ) ).get().vehicle() == null )
					{
						// only if not bound to a virtual vehicle
						if( gpsToken.get() == null )
							gpsToken.set( GpsTracker.instance().acquire() );
						return true;
					}
				}
				catch( Throwable ignored )
				{
				}
				Logger.get().w( TAG, "Tick::checkAbility() device is virtual bound -> position dropped" );

				// Releases the held token while bound, so the GPS is not kept acquired. The next
				// allowed check acquires it again.
				var oldToken = gpsToken.getAndSet( null );
				if( oldToken != null )
					oldToken.close();
			}
			else
			{
				Logger.get().w( TAG, "Tick::checkAbility() telemetry ignition is not set -> position dropped" );

				// Releases the held token while ignition telemetry is off. The next allowed check
				// acquires it again.
				var oldToken = gpsToken.getAndSet( null );
				if( oldToken != null )
					oldToken.close();
			}

			return false;
		}

		/**
		 * Cancel the existing timer and close the gps token (if it is acquired);
		 */
		private void close() throws IOException
		{
			 // gInstance is cleared first so locationTrackInit can create a replacement. mBusy
			 // stays true, so a tick that fires before cancel is rejected.
			 gInstance = null;
			 mBusy.set( true );

			if( mTimer != null )
			{
				mTimer.cancel();
				mTimer.purge();
			}

			var old = mGpsToken.getAndSet( null );
			if( old != null )
				old.close();

			Logger.get().i( TAG, "Interval location track stopped." );
		}

		/**
		 * Timer callback: reads the gps position asynchronously and stores it while the ignition is on.
		 */
		private void onTick()
		{
			// Overlapping ticks are skipped, not queued, while a previous retrieval is still
			// running.
			if( mBusy.compareAndSet( false, true ) )
				ChainableFuture.runAsync( () -> {
					if( checkAbility( mGpsToken, mInterval ) )
					{
						var point = mGpsToken.get().now( true ).get();
						// Positions are stored only while the ignition is ON. The first OFF point
						// releases the token exactly once per off phase, via compareAndSet.
						if( point.getState() == GpsPoint.IgnitionState.ON )
						{
							mIgnitionOff.set( false );
							ToDB.position( point, mInterval );
						}
						else if( mIgnitionOff.compareAndSet( false, true ) )
						{
							Logger.get().w( TAG, "onTick() ignition OFF -> stop begin" );

							var old = mGpsToken.getAndSet( null );
							if( old != null )
								old.close();
						}
					}
				} ).whenCompleteAsync( (v,e) ->
						 {
							 // mBusy is reset on success and on failure, otherwise every later
							 // tick would be skipped.
							 mBusy.set( false );
							 if( e != null )
								 Logger.get().e( TAG, "onTick() failed", e );
						 } );
			else Logger.get().w( TAG, "onTick() Gap detected: the GPS retrieval was too long" );
		}
	}
}
