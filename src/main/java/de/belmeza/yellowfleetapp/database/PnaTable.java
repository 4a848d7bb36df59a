package de.belmeza.yellowfleetapp.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import de.belmeza.api.ApiUtils;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.messagequeue.MessageQueueManager;
import de.belmeza.yellowfleetapp.provider.PnaProvider;

import java.util.Objects;

import org.json.JSONException;

/**
 * class holds database columns
 *
 * The PNA Table has the message queue structure with an additional entry "PnaNumber"
 */
public class PnaTable extends PBaseTable
{
  private static final String TAG = "PnaQueueTable";

  public static final String TABLE = "pnatoyfqueue";

  public static final String COLUMN_PNA_NUMBER = "pna_number";
  public static final String COLUMN_PNA        = "pna";

  /**
   * Same columns as the base message queue plus the PNA number and the PNA text. Because of "if
   * not exists", running this on an existing table changes nothing, so new columns here never
   * reach an existing table.
   */
  public static final String DATABASE_CREATE = "create table if not exists " + TABLE
      + " (_id integer primary key autoincrement, "
      + "yfcounter integer not null, "
      + "imei text not null, "
      + "inserttime integer not null, "
      + "updatetime integer not null, "
      + "status integer not null, "
      + "gpsfix integer not null, "
      + "gps text not null, "

      + "trycounter integer not null, "
      + "driverkey text not null, "
      + "drivername text not null, "

      + COLUMN_PNA_NUMBER + " integer not null, "
      + COLUMN_PNA + " text not null);";


  public int PnaNumber;
  public String Pna;

  /**
   * Reads data from cursor and generates new PnaTable object out of the data
   *
   * @param cursor Cursor object that represent data from database
   * @return PnaTable object
   * @throws JSONException stupid JSON Object doing shit what i do not want to have to deal with :D
   */
  public static PnaTable getItem(Cursor cursor) throws JSONException
  {
    final PnaTable rval = new PnaTable();
    // Base queue fields are filled first. getColumnIndexOrThrow throws IllegalArgumentException if
    // the cursor lacks either PNA column, so queries must project both.
    getBaseItem(rval, cursor);

    rval.PnaNumber = cursor.getInt(cursor.getColumnIndexOrThrow(PnaTable.COLUMN_PNA_NUMBER));
    rval.Pna = cursor.getString(cursor.getColumnIndexOrThrow(PnaTable.COLUMN_PNA));

    return rval;
  }

  /**
   * returns message, that should be sent
   *
   * @param item pna to format
   *
   * @return message as String
   */
  public static String prepareMessage(PnaTable item)
  {
    // The stored text is sent exactly as stored. Nothing is escaped or framed here, unlike the PNF
    // message.
    return item.Pna;
  }

  /**
   * Stores complete incoming pna message to local db to process it there
   *
   * @param pna    pna message
   * @param number pna nummer identifier
   *
   * @return future with table row
   */
  public static ChainableFuture<Uri> storeIncomingPna(String pna, int number)
  {
    Logger.get().d(TAG, String.format("storeIncomingPnaToQueue() - pna: %s", pna));
    // The row values are built inside the async step, so yfcounter is taken from the queue manager
    // only when that step runs.
    return store(ChainableFuture.produceAsync(() ->
    {
      ContentValues values = new ContentValues();
      values.put("yfcounter", MessageQueueManager.getNextMsgEnum());
      values.put("imei", ApiUtils.fetchImei(null));
      values.put("inserttime", System.currentTimeMillis());
      values.put("updatetime", System.currentTimeMillis());
      // Incoming rows start as complete, while migrated rows take their status from the source
      // row.
      values.put("status", MSG_STATE.STATUS_COMPLETE.toDB());
      // There is no GPS or driver for an incoming PNA. Zero and empty strings only satisfy the NOT
      // NULL columns.
      values.put("gpsfix", 0);
      values.put("gps", "");
      values.put("trycounter", 0);

      values.put("driverkey", "");
      values.put("drivername", "");
      values.put(COLUMN_PNA_NUMBER, number);
      values.put(COLUMN_PNA, pna);
      return values;
    }));
  }

  /**
   * Stores complete outgoing pna message to local db to process it there
   *
   * @param queueItem migration table row with data from the extra queue
   * @param future    future with the already created outgoing pna message
   * @param number    pna nummer identifier
   *
   * @return future with table row
   */
  public static ChainableFuture<Uri> storeMigrationPna(
      BaseQueueTable queueItem,
      ChainableFuture<String> future,
      int number)
  {
    return store(future.thenApplyAsync(pna ->
    {
      ContentValues values = new ContentValues();

      // Finished rows (complete or error) get -1 and do not use up a message counter. Only pending
      // rows draw a new counter.
      if(MSG_STATE.STATUS_COMPLETE == queueItem.Status || MSG_STATE.STATUS_ERROR == queueItem.Status)
      {
        values.put("yfcounter", -1);
      }
      else
      {
        values.put("yfcounter", MessageQueueManager.getNextMsgEnum());
      }

      // Times, status and try counter are copied so the migrated row keeps the state of the source
      // row.
      values.put("imei", queueItem.Imei);
      values.put("inserttime", queueItem.InsertTime);
      values.put("updatetime", queueItem.UpdateTime);
      values.put("status", queueItem.Status.toDB());
      values.put("gpsfix", queueItem.GpsFix);
      values.put("gps", queueItem.Gps);
      values.put("trycounter", queueItem.TryCounter);

      values.put("driverkey", queueItem.DriverKey);
      values.put("drivername", queueItem.DriverName);
      values.put(COLUMN_PNA_NUMBER, number);
      values.put(COLUMN_PNA, pna);
      return values;
    }));
  }

  /**
   * inserts pna to database
   *
   * @param future ContentValues representing the pna row
   *
   * @return URI with row number
   */
  private static ChainableFuture<Uri> store(ChainableFuture<ContentValues> future)
  {
    Logger.get().d(TAG, "store()");
    return future
        .thenApplyAsync(values ->
        {
          // A null URI from the provider becomes a NullPointerException, which fails the returned
          // future.
          Uri uri = Objects.requireNonNull(YellowFleetApp.getAppContext().getContentResolver().insert(PnaProvider.URI, values));
          // The path must reduce to just the row id once "pnatoyf/" is removed, e.g. "pnatoyf/12"
          // gives 12. Any other leftover text makes parseLong throw NumberFormatException.
          long id = Long.parseLong(Objects.requireNonNull(uri.getEncodedPath()).replace("pnatoyf/", ""));
          if(id == -1)
          {
            throw new SQLException("Values could not save: " + future);
          }
          return uri;
        });
  }
}
