/*
 * Queues outgoing PNA strings for delivery through the API request queue and later turns each
 * stored entry into an HTTP POST. rawSend waits for the PNA future and wraps its text with IMEI,
 * version, timestamp and optional driver data into a JSON object. It hands that object to
 * SafeQueue together with RequestCreator as the provider class. When the queue processes the item,
 * RequestCreator.produce rebuilds a gateway payload from that stored JSON and the item's location
 * and posts it. getCleanUpStrategy decides whether finished queue items are kept or removed.
 */
package de.belmeza.yellowfleetapp.messagequeue;

import de.belmeza.api.ApiUtils;
import de.belmeza.api.FleetCommands;
import de.belmeza.api.SafeQueue;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.apicache.ApiProcessor;
import de.belmeza.lib.apicache.ApiRequest;
import de.belmeza.yellowfleetapp.app.DeviceIdentification;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.async.notify.ModuleIdentifiers;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.gps.GpsPoint;
import de.belmeza.yellowfleetapp.database.ApiRequestQueueTable;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of SafeQueue to send Pnas over ApiRequestQueueTable.
 * Pna is sent through the gateway {@link FleetCommands.Cmd#PNA_OVER_API}
 */
public class PnaOverApi
{
  /**
   * Seconds, used for both the read timeout and the connection timeout in produce.
   */
  private static final    long      TIMEOUT                   = 30;
  /**
   * These keys name the fields rawSend stores and buildGatewayPayload reads back, so renaming one
   * breaks entries already queued.
   */
  public static final     String    KEY_PNA                   = "pna";
  private static final    String    KEY_IMEI                  = "imei";
  private static final    String    KEY_VERSION               = "version";
  private static final    String    KEY_TIMESTAMP             = "timestamp";
  private static final    String    KEY_DRIVER_KEY            = "driver.key";
  private static final    String    KEY_DRIVER_NAME           = "driver.name";

  /**
   * Builds JSON object text in which every key maps to null. A key whose last '#' is past index 0
   * is a range "prefix#start-end", expanded inclusively; for example ("a", "b#2-3") gives
   * {"a":null,"b2":null,"b3":null}.
   */
  private static String buildEmptyEntries( String... args )
  {
    StringBuilder builder = new StringBuilder().append( '{' );

    for ( String key : args )
    {
      final int count = key.lastIndexOf( '#' );
      if ( count > 0 )
      {
        // The range bounds are split at the last '-', so the text after '#' must hold a '-' or the
        // substring call throws.
        int pol = key.lastIndexOf( '-' );
        int start = Integer.parseInt( key.substring( count + 1, pol ) );
        int end = Integer.parseInt( key.substring( pol + 1 ) );
        String prefix = key.substring( 0, count );

        for ( int g = start; g <= end; g++ )
        {
          // The builder holds only "{" before the first entry, so every entry except the first
          // gets a leading comma.
          if( builder.length() > 1 ) builder.append( ',' );
          builder.append( '"' ).append( prefix ).append( g ).append( '"' ).append( ":null" );
        }
      }
      else
      {
        if( builder.length() > 1 ) builder.append( ',' );
        builder.append( '"' ).append( key ).append( '"' ).append( ":null" );
      }
    }

    return builder.append( '}' ).toString();
  }

  /**
   * imei, version, timestamp and pna are read with getString, so a missing one throws
   * JSONException; the driver key falls back to "". The PNA goes into dataBlock behind the fixed
   * prefix "/A:M/M:EAN ".
   */
  public static JSONObject buildGatewayPayload( JSONObject data, GpsPoint point ) throws JSONException
  {
    final String driverKey = data.optString( KEY_DRIVER_KEY, "" );
    final String imei = data.getString( KEY_IMEI );
    final String deviceVersion = data.getString( KEY_VERSION );
    final String timestamp = data.getString( KEY_TIMESTAMP );
    final String dataBlock = "/A:M/M:EAN "+ data.getString( KEY_PNA );

    // The unused gateway fields are pre-filled as nulls by buildEmptyEntries, and the known values
    // are then put over that skeleton.
    return new JSONObject( buildEmptyEntries( "extraData", "mainVoltage", "odometer", "eta" ) )
      .put( "deviceIdent"           , imei                                           )
      .put( "deviceVersion"         , deviceVersion                                  )
      .put( "dataBlock"             , dataBlock                                      )
      .put( "gpsDate"               , timestamp                                      )
      .put( "ignition"              , "null"                                         )
      .put( "gpsData"               , new JSONObject()
        .put( "longitude"           , String.valueOf( point.getLongitude()         ) )
        .put( "latitude"            , String.valueOf( point.getLatitude ()         ) )
        .put( "velocity"            , String.valueOf( Math.round(point .getSpeed() * 3.6f )) )
        .put( "direction"           , String.valueOf( Math.round(point.getBearing ()) ) )
        .put( "satellites"          , point.getSatellites()                              )
        .put( "gpsfix"              , true                                           )
      )
      .put( "inputData"             , new JSONObject( buildEmptyEntries( "input#1-6" ) ) )
      .put( "analogData"            , new JSONObject( buildEmptyEntries( "analog#1-2" ) ))
      .put( "driverData"            , new JSONObject( buildEmptyEntries( "driverIdent2", "privateDriving" ) )
        .put( "driverIdent"         , driverKey                                      )
      )
      .put( "temperatureData"       , new JSONObject( buildEmptyEntries( "temperature#1-4", "setPoint#1-4" ) ) )
      .put( "fmsData"               , new JSONObject( buildEmptyEntries( "fmsCollection" ) )  )
      .put( "bluetoothData"         , new JSONObject( buildEmptyEntries( "status" ) )         )
      .put( "operationCounterData"  , new JSONObject( buildEmptyEntries( "operationCounter#1-2" ) ) )
      .put( "outputData"            , new JSONObject( buildEmptyEntries( "output#1-2" ) ))
      ;
  }

  /**
   * The JSON is built only after the PNA future completes, so an invalid IMEI fails the future
   * with a SecurityException instead of throwing here. putOpt skips a null value, so both driver
   * fields are left out when driver is null. The timestamp records the time of queueing, not the
   * time of sending.
   */
  public static ChainableFuture<Long> rawSend( boolean internal, Driver.Storage driver, ChainableFuture<String> pna, ModuleIdentifiers module )
  {
    return SafeQueue.add( pna.thenApplyAsync(s -> {

      return new JSONObject()
        .putOpt   ( KEY_DRIVER_KEY , driver  == null ? null : driver.Key  )
        .putOpt   ( KEY_DRIVER_NAME, driver  != null ? driver.Name : null )
        .put      ( KEY_IMEI       , getImeiOrThrow()                     )
        .put      ( KEY_VERSION    , "4.4.2.0"                            )
        .put      ( KEY_TIMESTAMP  , new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH).format( System.currentTimeMillis())    )
        .put      ( KEY_PNA        , s )
        ;
    }) , PnaOverApi.RequestCreator.class, null, module, internal, true );
  }

  /***
   * Sends a PNA over ApiRequestQueueTable and logs a failure
   * @param internal   passed on to the SafeQueue
   * @param driver the driver from which to use key and name or null to omit those values
   * @param pna    the future delivering the PNA to send
   * @param module the module identifiers passed on to the SafeQueue
   */
  public static void safeSend( boolean internal, Driver.Storage driver, ChainableFuture<String> pna, ModuleIdentifiers module )
  {
    // Fire-and-forget: any failure of the queued send is only logged under the given tag, and the
    // caller gets no result.
    rawSend(internal, driver, pna, module).whenCompleteAsync(Logger.onFailedResult( "TunnelCommunication-PnaOverApi", "send() failed"));
  }

  /**
   * Queries DeviceIdentification twice, once to validate and once to read the IMEI.
   */
  private static String getImeiOrThrow()
  {
    if (!DeviceIdentification.get().isImeiValid())
      throw new SecurityException( "IMEI is invalid or missing" );
    else
      return DeviceIdentification.get().getImei();
  }

  // called from api queue processor to create the request for a pna entry
  public static class RequestCreator implements ApiRequestQueueTable.RequestProvider
  {
    /**
     * A stored entry without raw input fails at once with NullPointerException. Its stored
     * location supplies the GPS part of the payload.
     */
    @Override public ApiProcessor.YfRequest produce(ApiRequestQueueTable item) throws Throwable
    {
      JSONObject gatewayPayload = buildGatewayPayload(
        Objects.requireNonNull(item.inputRaw()),
        item.location()
      );

      // The server receives {"entry":{"type":"posmsg","payload":<gateway payload>}}.
      JSONObject entry = new JSONObject().put(
        "entry", new JSONObject()
          .put( "type", "posmsg" )
          .put( "payload", gatewayPayload )
      );

      return ApiProcessor.request(
        ApiUtils.makeRequest( c -> c
          .setUrlPath (FleetCommands.Cmd.PNA_OVER_API)
          .setMethod  ( ApiRequest.Method.POST    )
          .setContent (entry)
        ).hostAsync()
      )
        .setReadTimeout  ( TIMEOUT, TimeUnit.SECONDS )
        .setConnectionTimeout( TIMEOUT, TimeUnit.SECONDS );
    }

    /**
     * Invalid items are always removed. Completed items are removed after 90 days, or right away
     * when their protocol id is listed in gPnasToBeDeletedAfterAck. Error items are removed after
     * 90 days. Every other case is retained.
     */
    @Override public ApiRequestQueueTable.CleanUpStrategy getCleanUpStrategy(ApiRequestQueueTable item)
    {
      if (!item.isValid()) return ApiRequestQueueTable.CleanUpStrategy.REMOVE;

      // items completed 90 days ago or earlier are removed
      final boolean cleanUp = (System.currentTimeMillis() - item.dateCompleted()) >= TimeUnit.DAYS.toMillis(90);

      switch (item.status()) {
        case STATUS_COMPLETED:
          if(cleanUp) return ApiRequestQueueTable.CleanUpStrategy.REMOVE;

          try
          {
            JSONObject data = Objects.requireNonNull(item.inputRaw());
            // The protocol id is the fourth '|' field; for example "a|b|c|42|x" gives 42. Fewer
            // than four fields throw and end in the catch below.
            String[] arrPapPna = data.getString("pna").split("\\|");
            int protocolId = Integer.parseInt(arrPapPna[3]);

            //Allow PNA to be deleted after ack
            if (YellowFleetApp.gPnasToBeDeletedAfterAck.contains(protocolId))
            {
              return ApiRequestQueueTable.CleanUpStrategy.REMOVE;
            }
          }
          catch ( Throwable t )
          {
            // Any failure to read the stored PNA makes the entry removable rather than leaving it
            // kept forever.
            Logger.get().e("APISafeQueue", "clean up for PNA failed -> remove it", t);

            return ApiRequestQueueTable.CleanUpStrategy.REMOVE;
          }
          break;
        // When cleanUp is false this falls through to default and ends as RETAIN.
        case STATUS_ERROR    : if(cleanUp) return ApiRequestQueueTable.CleanUpStrategy.REMOVE;
        default              : break;
      }
      return ApiRequestQueueTable.CleanUpStrategy.RETAIN;
    }
  }
}
