/*
 * Scans for Bluetooth LE advertisements that carry manufacturer data under a single fixed
 * manufacturer ID, turns each into a Beacon and keeps them in a shared synchronized list.
 * Registered listeners receive the full list and the changed entries after each discovery or
 * timeout. A lazily created singleton registers a Bluetooth state receiver and acquires a GPS
 * token. Scanning starts when a listener registers and stops when the last listener leaves through
 * BeaconInterface.close, which also drops the singleton. Start and stop requests are queued on one
 * named executor. While scanning, a 25-second timer sends ready beacons with the last obtained
 * position, ages out beacons and restarts the scan after 15 minutes without results.
 */
package de.belmeza.yellowfleetapp.core.beacons;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.QueuedExecutor;
import de.belmeza.app.libyfapl.YFTimer;
import de.belmeza.app.libyfapl.ble.TeltonikaEye;
import de.belmeza.lib.common.virtual.fun.BiConsumer;
import de.belmeza.yellowfleetapp.app.DeviceIdentification;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.device.Device;
import de.belmeza.yellowfleetapp.core.gps.GpsPoint;
import de.belmeza.yellowfleetapp.core.gps.GpsTracker;
import de.belmeza.yellowfleetapp.core.messages.MessageWorker;
import de.belmeza.yellowfleetapp.core.utils.Permissions;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.MessageQueueManager;
import de.belmeza.yellowfleetapp.messagequeue.YfPortalMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class BeaconScanner
{
	static final String CORE_TAG = "BeaconScanner";
	private static final String TAG = CORE_TAG + "-Core";
	
	//-- CONSTANTS -------------------------------------------------------------------------------------------------------
	private static final int[] gManufacturerIDs = new int[] { 0x089A };
	
	/**
	 * sendBeacons compares this with the count of beacons already appended; once that count is
	 * greater than this value, further beacons are skipped.
	 */
	private static final int gMaximumBeaconsSendCount = 100;
	/**
	 * Seconds, used as both the initial delay and the period of the reorganize timer, so sending
	 * and cleanup run every 25 seconds while a scan is active.
	 */
	private static final long gBeaconsSendInterval = 25L;

	//-- ATTRIBUTES ------------------------------------------------------------------------------------------------------
	private static BluetoothAdapter gBluetoothAdapter;

	/**
	 * Chosen by SDK level in the constructor; checked before every scan start and exposed through
	 * getPermissions so callers can request them.
	 */
	private final String[] mMyPermissions;
	private BluetoothLeScanner mBLEScanner;
	/**
	 * Registered in the constructor and unregistered once the last listener leaves, so Bluetooth
	 * on/off events stop reaching this instance.
	 */
	private BroadcastReceiver mStateReceiver;

	/**
	 * Cleared in unregisterListener, so the next instance() call builds a fresh scanner with a new
	 * receiver and a new GPS token.
	 */
	private static BeaconScanner gInstance = null;
	/**
	 * When true, sendBeacons transmits nothing, and registering a null (anonymous) listener does
	 * not start a scan.
	 */
	private boolean mBeaconTransmissionDisabled;
	/**
	 * Set only inside startBLEScan and stopBLEScan, which run on the queued executor; it blocks a
	 * second start or a stop without a scan.
	 */
	private boolean mScanIsRunning = false;

	/**
	 * synchronizedList guards only single calls, so every iteration or copy here locks on the list
	 * itself.
	 */
	private final List<Beacon> mAvailableBeacons = Collections.synchronizedList(new ArrayList<>());
	/**
	 * A null entry marks an anonymous registration; registerListener lets at most one null in.
	 */
	private final List<BiConsumer<Collection<Beacon>, Collection<Beacon>>> mCurrentListener = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Starts already completed with an empty GpsPoint, so the first timer tick finds it done and
	 * issues a real position request.
	 */
	private final AtomicReference<ChainableFuture<GpsPoint>> mGPSPoint = new AtomicReference<>( ChainableFuture.completedFuture( new GpsPoint() ) );
	
	/**
	 * Requests positions on each timer tick; closed and set to null when the last listener
	 * unregisters.
	 */
	private GpsTracker.Token mGPSToken;
	private YFTimer.Cancelable mReorganizeTimer = null;
	/**
	 * Updated on scan start and on every scan result. stopBLEScan sets Long.MAX_VALUE so the
	 * elapsed time becomes negative and the restart check cannot fire while stopped.
	 */
	private long mLastDiscovery;
	/**
	 * 15 minutes, which is 900000 ms.
	 */
	private static final long gRestartScanAfterLastFound = TimeUnit.MINUTES.toMillis( 15L );
	
	private BeaconScanner()
	{
		// Permissions
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S )
			mMyPermissions = new String[] { Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT };
		else 
			mMyPermissions = new String[] { Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN };

		// Attach BluetoothLeScanner
		if( Device.get().hasBluetoothLE() )
		{
			// The system service comes from the MessageWorker context, while the state receiver is
			// registered on the application context.
			final BluetoothManager manager = (BluetoothManager) MessageWorker.getContext().getSystemService( Context.BLUETOOTH_SERVICE );

			gBluetoothAdapter = manager.getAdapter();
			mBLEScanner = manager.getAdapter().getBluetoothLeScanner();

			// Listen if Bluetooth is switched on or off and act accordingly
			IntentFilter    filter          = new IntentFilter( BluetoothAdapter.ACTION_STATE_CHANGED );
			BroadcastReceiver receiver      = new BroadcastReceiver() 
			{
				@Override
				public void onReceive( Context context, Intent intent ) 
				{
					if( !BluetoothAdapter.ACTION_STATE_CHANGED.equals( intent.getAction() ) )
						return;
					
					// A missing extra yields -1, which handleBluetoothChange ignores through its
					// default case.
					handleBluetoothChange( intent.getIntExtra( BluetoothAdapter.EXTRA_STATE, -1 ) );
				}
			};
			YellowFleetApp.getAppContext().registerReceiver( receiver, filter );
			mStateReceiver = receiver;

			// Acquire the GpsTracker
			mGPSToken = GpsTracker.instance().acquire();

			// On BLE devices transmission starts enabled, so even an anonymous listener starts
			// scanning.
			mBeaconTransmissionDisabled = false;
		}
		else
		{
			gBluetoothAdapter = null;
			mBLEScanner = null;
			// Without BLE the adapter stays null, so every start attempt returns early in
			// startBLEScan.
			mBeaconTransmissionDisabled = true;
		}
	}

	/**
	 * Synchronized, so concurrent first callers share one instance. After unregisterListener
	 * clears gInstance, this creates a new scanner.
	 */
	public static synchronized BeaconScanner instance()
	{
		var sIn = gInstance;

		if( sIn == null )
			gInstance = sIn = new BeaconScanner();

		return sIn;
	}

	/**
	 * Reads data only for the first manufacturer ID. mLastDiscovery is updated even when a result
	 * has no such data, so any callback counts as activity for the 15-minute restart check.
	 */
	private void deviceDiscovered( ScanResult pResult )
	{
		// Check input
		if( pResult == null )
			return;

		// Get relevant data
		final ScanRecord scanRecord         = pResult.getScanRecord();

		byte[] messageData = null;
		if( scanRecord != null )
			messageData = scanRecord.getManufacturerSpecificData( gManufacturerIDs[0] );

		// Handle device
		if( messageData != null )
			handleBeacon( parseTeltonika( pResult, messageData ) );
		
		// Save the last discovery date
		mLastDiscovery = System.currentTimeMillis();
	}

	/**
	 * findBeacon runs while the list lock is held, so the returned index stays valid for the get.
	 * A known beacon is merged with rediscovered instead of being added twice. The broadcast runs
	 * after the lock is released, so listeners never run while it is held.
	 */
	private void handleBeacon( final Beacon pBeacon )
	{
		synchronized( mAvailableBeacons )
		{
			int listIndex = findBeacon( pBeacon );

			if( listIndex > -1 )
				mAvailableBeacons.get( listIndex ).rediscovered( pBeacon );
			else
				mAvailableBeacons.add( pBeacon );
		}

		broadcastBeacons();
	}

	/**
	 * Removal happens in two passes. Beacons marked DELETED on an earlier tick are removed now.
	 * Beacons that time out now are only marked DELETED and broadcast, so listeners see them among
	 * the changes before they disappear. Every remaining beacon also gets wasSent on each tick.
	 */
	private void reorganizeBeacons()
	{
		boolean mayHaveChanged = false;

		synchronized( mAvailableBeacons )
		{
			final Iterator<Beacon> iterator = mAvailableBeacons.iterator();

			while( iterator.hasNext() )
			{
				final Beacon currentBeacon = iterator.next();

				if( currentBeacon.getState() == Beacon.State.DELETED )
				{
					iterator.remove();
				}
				else
				{
					currentBeacon.wasSent();

					if( currentBeacon.timedOut() )
					{
						currentBeacon.setState( Beacon.State.DELETED );

						mayHaveChanged = true;
					}
				}
			}
		}

		if( mayHaveChanged )
			broadcastBeacons();
	}

	/**
	 * Linear isSame search over a copy. Callers hold the list lock, so positions in the copy match
	 * the live list. Returns -1 when no entry matches, including on an empty list.
	 */
	private int findBeacon( final Beacon pBeacon )
	{
		final List<Beacon> snapshot = new ArrayList<>( mAvailableBeacons );

		for( final Beacon b : snapshot )
			if( b.isSame( pBeacon ) )
				return snapshot.indexOf( b );

		return -1;
	}

	public boolean permissionsGranted()
	{ return Permissions.get().checkPermissionsGranted( YellowFleetApp.getAppContext(), mMyPermissions ); }

	public String[] getPermissions()
	{ return mMyPermissions; }

	/**
	 * Each start re-fetches the scanner from the adapter, because it can change after Bluetooth is
	 * switched off and on. Resetting mLastDiscovery makes the 15-minute restart window count from
	 * this start.
	 */
	private void startBLEScan()
	{
		// Only start a BLE Scanner if we have a adapter
		// Only start a BLE Scanner if something is listening
		// Only start a BLE Scanner if the previous one is stopped
		if( isAvailable()       	== false
		||  mCurrentListener.isEmpty() 	== true
		||  mScanIsRunning        	== true )
			return;

		// Get the permissions
		final boolean permissionsOKAY = Permissions.get().checkPermissionsGranted( YellowFleetApp.getAppContext(), mMyPermissions );
		if( permissionsOKAY == true )
		{
			// Only watch for Teltonika BLEs with manufacturer id 
			final ScanFilter.Builder builder                         = new ScanFilter.Builder();
			final List<ScanFilter>   filters                         = new ArrayList<>();

			for( final int manufacturerId : gManufacturerIDs )
				filters.add( builder.setManufacturerData( manufacturerId, new byte[0] ).build() );

			final ScanSettings settings = new ScanSettings.Builder()
						.setCallbackType( ScanSettings.CALLBACK_TYPE_ALL_MATCHES )
				  		.build();

			Logger.get().i( TAG, "Start Scanning!" );

			mBLEScanner = gBluetoothAdapter.getBluetoothLeScanner();
			mBLEScanner.startScan( filters, settings, mScanCallback );
			mScanIsRunning = true;
			
			startReorganizeTimer();

			// Save the last discovery date
			mLastDiscovery = System.currentTimeMillis();
		}
		
		if( !permissionsOKAY )
			Logger.get().e( TAG, "startBLEScan() missing permissions!" );
	}

	/**
	 * Logs on every call, but acts only while a scan runs. Errors from stopScan are swallowed, for
	 * example when the adapter is already off. The list is cleared without a broadcast, so
	 * listeners are not told that the beacons are gone.
	 */
	private void stopBLEScan()
	{
		Logger.get().i( TAG, "Stopping Intent" );

		// Only stop a BLE Scanner if one is running
		if( mScanIsRunning == true )
		{
			Logger.get().i( TAG, "Stop Scanning!" );

			try { mBLEScanner.stopScan( mScanCallback ); } catch( final Throwable t ) { /* Do nothing here */ }

			mAvailableBeacons.clear();

			mLastDiscovery = Long.MAX_VALUE;
			mScanIsRunning = false;
			
			// mReorganizeTimer is non-null here because startBLEScan always creates it after
			// setting mScanIsRunning.
			mReorganizeTimer.cancel();
			mReorganizeTimer = null;
		}
	}

	/**
	 * Every toggle runs on the same named queued executor, so start and stop requests are handled
	 * one after another in the order they were submitted.
	 */
	private void executeBLEToggleSynced( final BLEToggleMode pMode )
	{
		ChainableFuture.runAsync( () -> 
		{
			switch( pMode )
			{
				// RESTART shares the STOP block and, because there is no break, falls through into
				// START. STOP leaves the lambda before reaching START.
				case BTM_RESTART:
				case BTM_STOP:
				{
					// Stop the scan
					stopBLEScan();
	
					// Only stopping was requested
					if( pMode == BLEToggleMode.BTM_STOP )
						return;
				}
	
				// START falls into default, whose break ends the switch.
				case BTM_START:
				{
					// And/Or start a scan
					startBLEScan();
				}
	
				default:
					break;
			}
		}, QueuedExecutor.Pool.instance().byName( "AG.common" ) );
	}

	public void restartBLEScan()
	{
		Logger.get().d( TAG, "restartBLEScan()" );
		executeBLEToggleSynced( BLEToggleMode.BTM_RESTART );
	}

	//-- BEACON CALLBACKs -------------------------------------------------------------------------------------------------
	private final ScanCallback mScanCallback = new ScanCallback()
	{
		// Only single results are forwarded; batch results and scan failures keep ScanCallback's
		// default handling.
		@Override
		public void onScanResult( final int callbackType, final ScanResult pResult )
		{
			deviceDiscovered( pResult );
		}
	};

	//-- BEACON Listener -------------------------------------------------------------------------------------------------
	private void broadcastBeacons()
	{
		// Listeners and beacons are copied first, so callbacks run without any lock held. Each
		// listener receives the full list plus the entries whose state is not NOCHANGE. An
		// exception from one listener is logged and does not stop the others. Afterwards DELETED
		// entries are removed and all others reset to NOCHANGE, so each change is reported in
		// exactly one broadcast.
		List<BiConsumer<Collection<Beacon>, Collection<Beacon>>> currentListeners;
		ArrayList<Beacon> completeBeaconsList;

		synchronized( mCurrentListener )
		{
			currentListeners = new ArrayList<>( mCurrentListener );
		}

		synchronized( mAvailableBeacons )
		{
			completeBeaconsList = new ArrayList<> (mAvailableBeacons);
		}

		for( final BiConsumer<Collection<Beacon>, Collection<Beacon>> bc : currentListeners )
		{
			if( bc == null )
				continue;
			
			try {
				bc.consume( completeBeaconsList, getCurrentChanges() );
			} catch( final Throwable t ) {
				Logger.get().e( TAG, "broadcastBeacons on Index" + mCurrentListener.indexOf( bc ) + " failed", t );
			}
		}
		
		synchronized( mAvailableBeacons )
		{
			final Iterator<Beacon> iterator = mAvailableBeacons.iterator();

			while( iterator.hasNext() )
			{
				final Beacon currentBeacon = iterator.next();
				
				if( currentBeacon.getState() == Beacon.State.DELETED )
				{
					iterator.remove();
				}
				else
				{
					currentBeacon.setState( Beacon.State.NOCHANGE );
				}
			}
		}
	}

	/**
	 * A null listener registers anonymously; it is added only if no null entry exists yet. The
	 * scan starts if it is not running and the listener is non-null or transmission is enabled.
	 * For example, a null listener with transmission disabled is stored but starts nothing. The
	 * returned handle unregisters the same listener on close.
	 */
	public BeaconInterface registerListener( final BiConsumer<Collection<Beacon>, Collection<Beacon>> pListener )
	{
		boolean start = false;
		
		synchronized( mCurrentListener )
		{
			if( pListener !=null || !mCurrentListener.contains( null ) )
				mCurrentListener.add( pListener );

			// Start if the scan is not running and either the listener is not anonymous or transmission is enabled
			if( mScanIsRunning == false 
			&& ( pListener != null || mBeaconTransmissionDisabled == false ) )
			{
				start = true;
			}
		}
		
		if( start )
			executeBLEToggleSynced( BLEToggleMode.BTM_START );

		return new BeaconInterface( pListener );
	}
	
	/**
	 * When the list becomes empty, the GPS token is closed, the state receiver is unregistered and
	 * the singleton is cleared, all under the listener lock. The stop is then queued on this
	 * instance.
	 */
	private void unregisterListener( BiConsumer<Collection<Beacon>, Collection<Beacon>> pListener )
	{
		boolean stop = false;
		
		synchronized( mCurrentListener )
		{
			mCurrentListener.remove( pListener );

			if( mCurrentListener.isEmpty() )
			{
				try { mGPSToken.close(); } catch( final Throwable t ) { /* do nothing here */ }
				mGPSToken = null;
				if( mStateReceiver != null )
				{
					try { YellowFleetApp.getAppContext().unregisterReceiver( mStateReceiver ); } catch( final Throwable t ) { /* do nothing here */ }
					mStateReceiver = null;
				}
				gInstance = null;
				
				stop = true;
			}
		}
		
		if( stop )
			executeBLEToggleSynced( BLEToggleMode.BTM_STOP );
	}

	public Collection<Beacon> getCompleteList()
	{
		synchronized( mAvailableBeacons )
		{ return new ArrayList<>( mAvailableBeacons ); }
	}

	/**
	 * Returns current beacons that match a previous entry by isSame but differ from it by equals.
	 * Beacons that are new since the previous list are not returned, and a current beacon is added
	 * once for each previous entry it matches.
	 */
	public Collection<Beacon> getDifferences( Collection<Beacon> pPreviousBeaconList )
	{
		final ArrayList<Beacon> newBeacons = new ArrayList<Beacon>();
		final List<Beacon> nowBeacons;
		
		synchronized( mAvailableBeacons )
		{
			nowBeacons = new ArrayList<Beacon>( mAvailableBeacons );
		}

		for( Beacon discoveredBeacon : nowBeacons )
		{
			for( Beacon knownBeacon : pPreviousBeaconList )
			{
				if( discoveredBeacon.isSame( knownBeacon ) 
				&& !discoveredBeacon.equals( knownBeacon ) )
				{
					newBeacons.add( discoveredBeacon );
				}
			}
		}

		return newBeacons;
	}

	/**
	 * False without BLE support or while the user has Bluetooth switched off.
	 */
	private boolean isAvailable()
	{
		// Device supports Bluetooth LE?
		// User enabled Bluetooth?
		if( gBluetoothAdapter == null ) 
			return false;

		return gBluetoothAdapter.isEnabled();
	}

	public boolean isRunning()
	{ return mScanIsRunning; }

	/**
	 * ON queues a start, which still does nothing without listeners. OFF queues a stop.
	 * Transitional states are ignored.
	 */
	private void handleBluetoothChange( final int state )
	{
		Logger.get().d( TAG, "Bluetooth state changed to: " + state );

		switch( state )
		{
			case BluetoothAdapter.STATE_ON:
			{
				Logger.get().d( TAG, "Bluetooth turned ON" );
				BeaconScannerManager.sendStatusPNA( true );
				executeBLEToggleSynced( BLEToggleMode.BTM_START );
			}
			break;
			
			case BluetoothAdapter.STATE_OFF:
			{
				Logger.get().d( TAG, "Bluetooth turned OFF" );
				BeaconScannerManager.sendStatusPNA( true );
				executeBLEToggleSynced( BLEToggleMode.BTM_STOP );
			}
			break;
			
			default:
				break;
		}
	}

	private enum BLEToggleMode { BTM_STOP, BTM_START, BTM_RESTART };

	/**
	 * Collects entries marked as changed, meaning any state other than NOCHANGE, including
	 * DELETED.
	 */
	private Collection<Beacon> getCurrentChanges()
	{
		Collection<Beacon> currentBeacons = new ArrayList<>();
		Collection<Beacon> completeList;

		synchronized( mAvailableBeacons )
		{
			completeList = new ArrayList<>( mAvailableBeacons );
		}

		for( final Beacon b : completeList )
			if( b.getState() != Beacon.State.NOCHANGE )
				currentBeacons.add( b );

		return currentBeacons;
	}

	/**
	 * Sends only when transmission is enabled and the position is valid. Beacons are sorted
	 * ascending by getLastPositionMessage, and each ready one is appended as address;rssi| and
	 * marked sent. For example, two ready beacons give "A;-60|B;-72|". The message is queued only
	 * over a TCP/IP connection; on other connection types it is only logged. Failures are
	 * swallowed.
	 */
	private void sendBeacons( final GpsPoint pCurrentPosition )
	{
		Logger.get().d( TAG, "sendBeacons: Disabled: " + mBeaconTransmissionDisabled );
		
		// Send beacons in 25 sec intervals
		if( mBeaconTransmissionDisabled == false )
		{
			int readyBeacons = 0;
			final StringBuilder beaconsToSend = new StringBuilder();
	
			if( pCurrentPosition.isValid() )
			{
				// Prepare beacon output
				List<Beacon> completeList;
	
				synchronized( mAvailableBeacons )
				{
					completeList = new ArrayList<>( mAvailableBeacons );
				}
	
				Collections.sort( completeList, (b1, b2) -> ( int ) ( b1.getLastPositionMessage() - b2.getLastPositionMessage() ) );
	
				for( final Beacon b : completeList )
				{
					if( readyBeacons > gMaximumBeaconsSendCount || b.isReadyToSend() == false )
						continue;
	
					beaconsToSend
							.append( b.getStripedAddress() )
							.append( ";" )
							.append( b.getRssi() )
							.append( "|" );
	
					b.wasSent();
					readyBeacons++;
				}
	
				// Send
				if( readyBeacons > 0 )
				{
					final String message = YfPortalMessage.compile( 0x068B, DeviceIdentification.get().getImei(), beaconsToSend.toString(), pCurrentPosition );
	
					beaconsToSend.deleteCharAt( beaconsToSend.length() - 1 );
	
					try
					{
						// Only queue the message directly on a TCP/IP connection
						if( ConfigurationManager.Connection.getConnection().ConnectionType == ConfigurationManager.Connection.Type.TCPIP )
						{
							if( !MessageQueueManager.SerialMessage.instance().add( message ) )
								Logger.get().d( TAG, "No connection to accept a fragment." );
						}
						else
						{
							Logger.get().d( TAG, "Use API!" );
						}
					}
					catch( final Throwable t )
					{
						// Do nothing here
					}
				}
			}
			else
				Logger.get().d( TAG, "GPSPoint not valid." );
		}
		else
			Logger.get().d( TAG, "Beacon-transmission disabled!" );
	}

	/**
	 * Cancels any previous timer first, so only one runs. On each tick, a finished GPS request is
	 * swapped for a new one and its result is used, so beacons carry the position requested on the
	 * previous tick. Example: if results stop 3 minutes after a start at 0 s, the tick at 1100 s
	 * is the first at or past 18 minutes and triggers a restart.
	 */
	private void startReorganizeTimer()
	{
		// Stop old
		if( mReorganizeTimer != null )
			mReorganizeTimer.cancel();
		
		// Start new
		mReorganizeTimer = YFTimer.instance().schedule( () ->
		{
			// Acquire the position
			if( mGPSPoint.get().isDone() )
			{
				final var newPosition = mGPSPoint.getAndSet( mGPSToken.now( false ) );
				
				try
				{ sendBeacons( newPosition.get() ); }
				catch( final Throwable t )
				{ /* do nothing here */ }
			}
	
			reorganizeBeacons();
			
			// 15 minutes since last discover? restart scan.
			if( ( System.currentTimeMillis() - mLastDiscovery ) >= gRestartScanAfterLastFound )
				restartBLEScan();
				
		}, gBeaconsSendInterval, gBeaconsSendInterval, TimeUnit.SECONDS );
	}

	/**
	 * Parses raw advertisement manufacturer data into Teltonika Beacon object
	 *
	 * @param result           the result from a scan
	 * @param pMessageData     the raw data
	 *
	 * @return discovered Beacon
	 */
	private static Beacon parseTeltonika( ScanResult result, byte[] pMessageData )
	{
		final BluetoothDevice   device      = result.getDevice();
		final String            name        = device.getName();
		final int               rssi        = result.getRssi();
		final String            address     = device.getAddress();

		return createTeltonikaBeacon( name, address, rssi, pMessageData );
	}

	/**
	 * Fills Teltonika beacon
	 *
	 * @param name             the name
	 * @param address          the address
	 * @param rssi             the rssi
	 * @param pMessageData     the data
	 * @return created Beacon
	 */
	static Beacon createTeltonikaBeacon( final String name, final String address, final int rssi, final byte[] pMessageData )
	{
		final Beacon teltonika = new Beacon();

		teltonika.setType( Beacon.Type.TELTONIKA_EYE_BEACON );
		teltonika.setName( name );
		teltonika.setAddress( address );
		teltonika.setRssi( rssi );

		// Only the battery state is taken from the payload; name, address and RSSI come from the
		// scan result.
		teltonika.setBatteryState( TeltonikaEye.batteryState( pMessageData ) );

		return teltonika;
	}
	
	/**
	 * Disabling stops the scan only when no listener is registered; an anonymous null entry still
	 * counts as a listener. Enabling starts a scan if listeners exist and none is running.
	 */
	void setBeaconTransmission( boolean pDisableBeaconTransmission )
	{
		mBeaconTransmissionDisabled = pDisableBeaconTransmission;
		
		if( mBeaconTransmissionDisabled )
		{
			shutdownIfNobodyIsListening();
			return;
		}
		
		if( !mCurrentListener.isEmpty() 
		&& mScanIsRunning == false )
		{
			executeBLEToggleSynced( BLEToggleMode.BTM_START );
		}
	}

	private void shutdownIfNobodyIsListening()
	{
		// Deactivate intent if nobody is listening right now
		if( mCurrentListener.isEmpty() )
			executeBLEToggleSynced( BLEToggleMode.BTM_STOP );
	}

	/**
	 * Handle returned by registerListener. When added as a lifecycle observer, onDestroy closes
	 * it, which ties the registration to the owner's lifetime.
	 */
	public static class BeaconInterface implements DefaultLifecycleObserver, AutoCloseable
	{
		private BiConsumer<Collection<Beacon>, Collection<Beacon>> mListener;

		private BeaconInterface( BiConsumer<Collection<Beacon>, Collection<Beacon>> pListener )
		{
			mListener = pListener;
		}

		@Override
		public void close() throws Exception
		{
			BeaconScanner.instance().unregisterListener( mListener );
			mListener = null;
		}

		@Override
		public void onDestroy( @NonNull final LifecycleOwner owner )
		{
			try
			{ close(); }
			catch( final Exception e )
			{ /* Do nothing here */ }
		}
	}
}
