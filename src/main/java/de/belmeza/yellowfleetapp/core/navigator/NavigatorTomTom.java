/*
 * Connects the app's Navigator abstraction to an external navigation app through the navapp client
 * library. start() builds the client, registers a trip listener and a trip-progress listener with
 * its trip manager, and requests map info. Each progress callback becomes an Eta passed to
 * refreshEta, while a cleared trip or an arrival passes null. A client error discards the client,
 * and retryStart() re-runs start() after a delay, a limited number of times. navigation() and
 * location() start other activities with view intents, or move this app's task to the back; they
 * read the inherited mEta field.
 */
package de.belmeza.yellowfleetapp.core.navigator;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.obsatro.navapp.ErrorCallback;
import com.obsatro.navapp.MapInfo;
import com.obsatro.navapp.NavAppClient;
import com.obsatro.navapp.NavAppError;
import com.obsatro.navapp.Routeable;
import com.obsatro.navapp.Trip;
import com.obsatro.navapp.TripManager;

import de.belmeza.yellowfleetapp.core.device.Device;
import de.belmeza.yellowfleetapp.core.gps.Gps;
import de.belmeza.yellowfleetapp.core.gps.GpsPoint;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.navigator.Eta;

import org.json.JSONObject;

////////////////////////////////////////////////////////////////////////////////////
// class NavigatorTomTom
////////////////////////////////////////////////////////////////////////////////////

class NavigatorTomTom extends Navigator
////////////////////////////////////////////////////////////////////////////////////
{

  private static final String TAG = "NavigatorTomTom";


  ///////////////////////////////////////////////////////////////////////////////////
  // class instances
  ///////////////////////////////////////////////////////////////////////////////////

  private NavAppClient mNavappClient = null;
  /**
   * Taken from the client in start(); it is kept only so the listeners stay registered on the same
   * manager.
   */
  private TripManager  mTripManager  = null;
  /**
   * Counts client errors over the object's lifetime and caps how many delayed restarts
   * retryStart() posts.
   */
  private int          mRetryCounter = 0;


  ///////////////////////////////////////////////////////////////////////////////////
  // class listeners
  ///////////////////////////////////////////////////////////////////////////////////

  private final Trip.Listener mTripListener = trip ->
  {
    if ( Logger.get().isEnabled() )
      Logger.get().d( TAG, "onTripActive()" );

    // A null trip means no route is active, so any earlier estimate is withdrawn by passing null.
    if ( null == trip )
    {
      Log.d( TAG, "onTripActive() - navigation not active anymore" );
      refreshEta( null );
    }
  };

  private final Trip.ProgressListener mTripProgressListener = new Trip.ProgressListener()
  {
    // timeToDest_sec arrives in seconds and distToDest_m in metres; both are copied into a new Eta
    // together with the trip destination's coordinates.
    @Override public void onTripProgress( final Trip trip, final long timeToDest_sec, final int distToDest_m )
    {
      if ( Logger.get().isEnabled() )
        Logger.get().d( TAG, "onTripProgress()" );

      Eta eta = null;

      if ( trip != null )
      {
        Routeable routeDest = trip.getDestination();
        eta = new Eta();
        eta.CreatedOn   = System.currentTimeMillis();
        eta.Latitude    = routeDest.getLatitude();
        eta.Longitude   = routeDest.getLongitude();
        eta.DistToDest  = distToDest_m;
        // Eta holds milliseconds, so 90 s to go becomes 90000.
        eta.TimeToDest  = ( timeToDest_sec * 1000 );
        // No Mercator coordinates are supplied; UseLonLat = 1 marks latitude and longitude as the
        // valid position.
        eta.MercXDest   = 0;
        eta.MercYDest   = 0;
        eta.UseLonLat   = 1;
      }

      // Runs for a null trip too, clearing the estimate just as onTripArrival does.
      refreshEta( eta );
    }

    @Override public void onTripArrival( final Trip navigationSession )
    {
      if ( Logger.get().isEnabled() )
        Logger.get().d( TAG, "onTripArrival()" );

      refreshEta( null );
    }
  };


  private final ErrorCallback mErrorCallback = new ErrorCallback()
  {
    @Override public void onError( final NavAppError baseError )
    {
      if ( Logger.get().isEnabled() )
        Logger.get().e( TAG, "onError(" + baseError.getErrorMessage() + ")\n" + baseError.getStackTraceString() );

      // Clearing the client lets the null check in start() pass again, so the next attempt builds
      // a new client instead of returning early.
      mNavappClient = null;
      retryStart();
    }
  };


  private final MapInfo.Listener mMapInfoListener = info ->
  {
    if ( Logger.get().isEnabled() )
      Logger.get().d( TAG, "onMapInfo() " + info );

    if ( null != info )
    {
      try
      {
        JSONObject mapInfo = info.getMapInfo();
        // opt() returns null instead of throwing for a missing key, so an absent entry shows as
        // "null" in the name rather than reaching the catch block.
        setNavigatorName( Device.get().Info() + " " + mapInfo.opt( "name" ) + " (" + mapInfo.opt( "release_number" ) + ")" );
      }
      catch ( Exception e )
      {
        Logger.get().a( TAG, "onMapInfo()", e );
      }
    }
  };


  ///////////////////////////////////////////////////////////////////////////////////
  // constructor ...
  ///////////////////////////////////////////////////////////////////////////////////

  protected NavigatorTomTom()
  ///////////////////////////////////////////////////////////////////////////////////
  {
    // The device info is the initial navigator name; the map info callback replaces it once it
    // arrives.
    super( Navigator.Type.TOMTOM, Device.get().Info(), 0.0f );
  }


  ///////////////////////////////////////////////////////////////////////////////////
  // method start()
  ///////////////////////////////////////////////////////////////////////////////////

  @Override public void start()
  ///////////////////////////////////////////////////////////////////////////////////
  {
    if ( Logger.get().isEnabled() )
      Logger.get().d( TAG, "start()" );

    // Makes start() a no-op while a client exists, so repeated calls or retries never register the
    // listeners twice.
    if ( null == mNavappClient )
    {
      try
      {
        // The error callback is passed here, so later client failures go through retryStart().
        mNavappClient = NavAppClient.Factory.make( getContext(), mErrorCallback );
        mTripManager  = mNavappClient.getTripManager();

        mTripManager.registerTripListener        ( mTripListener         );
        mTripManager.registerTripProgressListener( mTripProgressListener );

        // Asynchronous; the name is updated in mMapInfoListener when the reply arrives.
        mNavappClient.getUtils().getMapInfo( mMapInfoListener );
      }
      catch ( Exception e )
      {
        Logger.get().e( TAG, "init() - Exception", e );
      }

      Logger.get().d( TAG, "initNavAppCLient() - init done" );
    }
  }


  ///////////////////////////////////////////////////////////////////////////////////
  // method stop()
  ///////////////////////////////////////////////////////////////////////////////////

  @Override public void stop()
  ///////////////////////////////////////////////////////////////////////////////////
  {
    // Only logs; the client and listeners stay in place, so a later start() finds mNavappClient
    // set and does nothing.
    if ( Logger.get().isEnabled() )
      Logger.get().d( TAG, "stop()" );
  }


  ///////////////////////////////////////////////////////////////////////////////////
  // method open()
  ///////////////////////////////////////////////////////////////////////////////////

  @Override public boolean open( AppCompatActivity act )
  ///////////////////////////////////////////////////////////////////////////////////
  {
    // Coordinates 0,0 always take the move-to-back branch of location(), so this only brings
    // whatever is behind this app to the front.
    return location( act, 0, 0, "" );
  }


  ///////////////////////////////////////////////////////////////////////////////////
  // method navigation()
  ///////////////////////////////////////////////////////////////////////////////////

  @Override public boolean navigation( final AppCompatActivity act, double latitude, double longitude, String name )
  ///////////////////////////////////////////////////////////////////////////////////
  {
    Logger.get().d( TAG, "navigation()" );

    // The intent is built inside the callback from the point it supplies, not from the raw
    // arguments; name is not used.
    Gps.getLocation( latitude, longitude, ( GpsPoint gpsPoint ) ->
    {
      Intent geoIntent = new Intent();
      geoIntent.setAction( Intent.ACTION_VIEW );
      geoIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
      // With %s each double is formatted by Double.toString, so the decimal separator is a dot in
      // every locale.
      geoIntent.setData( Uri.parse( String.format( "google.navigation:q=%s,%s", gpsPoint.getLatitude(), gpsPoint.getLongitude() ) ) );
      act.startActivity( geoIntent );
    } );

    // Returns true before the callback has run, so a failure to start the activity is not reported
    // to the caller.
    return true;
  }


  ///////////////////////////////////////////////////////////////////////////////////
  // method location()
  ///////////////////////////////////////////////////////////////////////////////////

  @Override public boolean location( final AppCompatActivity act, double latitude, double longitude, String name )
  ///////////////////////////////////////////////////////////////////////////////////
  {
    Logger.get().d( TAG, "location()" );

    // A non-null estimate means a trip is in progress, so the app steps aside instead of opening a
    // new location view.
    if ( null != mEta )
    {
      act.moveTaskToBack( true );
    }
    else if ( ( 0 == latitude ) && ( 0 == longitude ) )
    {
      act.moveTaskToBack( true );
    }
    else
    {
      // Reached only when no estimate exists and at least one coordinate is non-zero; name is
      // ignored.
      Intent geoIntent = new Intent();
      geoIntent.setAction( Intent.ACTION_VIEW );
      geoIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
      // For example, 52.5 and 13.4 give "geo:52.5,13.4".
      geoIntent.setData( Uri.parse( String.format( "geo:%s,%s", latitude, longitude ) ) );
      act.startActivity( geoIntent );
    }

    return true;
  }


  ///////////////////////////////////////////////////////////////////////////////////
  // method getEta()
  ///////////////////////////////////////////////////////////////////////////////////

  @Override public Eta getEta()
  ///////////////////////////////////////////////////////////////////////////////////
  {
    return mEta;
  }


  ///////////////////////////////////////////////////////////////////////////////////
  // method retryStart()
  ///////////////////////////////////////////////////////////////////////////////////

  private void retryStart()
  ///////////////////////////////////////////////////////////////////////////////////
  {
    if ( Logger.get().isEnabled() )
      Logger.get().d( TAG, "retryStart()" );

    // Pre-increment: the first error gives 1, so restarts are posted for counts 1 to 9; the tenth
    // error gives 10 and stops further retries.
    if ( ++mRetryCounter < 10 )
    {
      // new Handler() binds to the calling thread's Looper, so start() runs again on that thread
      // five seconds later.
      new Handler().postDelayed( new Runnable()
        {
          public void run()
          {
            start();
          }
        },
        1000 * 5
      );
    }
  }

}
////////////////////////////////////////////////////////////////////////////////////
// end of class NavigatorTomTom
////////////////////////////////////////////////////////////////////////////////////
