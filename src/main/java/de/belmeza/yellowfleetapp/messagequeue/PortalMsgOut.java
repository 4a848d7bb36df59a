/*
 * Wraps one stored outgoing message row together with its content URI and a resend flag, and
 * compiles it into the text sent to the server. The row type chooses the format: PNA rows and
 * custom-dialog rows use their tables' prepare methods and can take a "§DD:" timestamp and an
 * optional "§DGPS:" position. Location rows become a short value chosen by message type.
 */
package de.belmeza.yellowfleetapp.messagequeue;

import android.net.Uri;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.database.LocationQueueTable;
import de.belmeza.yellowfleetapp.database.PBaseTable;
import de.belmeza.yellowfleetapp.database.PnaTable;
import de.belmeza.yellowfleetapp.database.PnfTable;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

// Sending of messages to the server
// --------------------------------------------------------------------------------------------------------------------
public class PortalMsgOut
{
  private static final String TAG = "PortalMsgOut";

  private final PBaseTable   mMessage;
  private final Uri          mUri;
  /**
   * Starts false and is changed only through the package-private setter.
   */
  private       boolean      mReSend = false;

  public PortalMsgOut(PBaseTable mMessage, Uri uri)
  {
    this.mMessage = mMessage;
    this.mUri     = uri;
  }

  void reSend (boolean reSend)
  {
    mReSend = reSend;
  }

  public boolean reSend ()
  {
    return mReSend;
  }

  public PBaseTable getMessage ()
  {
    return mMessage;
  }

  public Uri getContentUri ()
  {
    return mUri;
  }

  /**
   * additionalInformations applies only to PnaTable and PnfTable rows; location rows ignore it.
   * Any other row type compiles to "".
   */
  public String compile(boolean additionalInformations)
  {
    String result = "";

    // Standard PNA
    // --------------------------------------------------------------------------------------------
    if (mMessage instanceof PnaTable)
    {
      PnaTable pna = (PnaTable) mMessage;
      result = PnaTable.prepareMessage (pna) + (additionalInformations ? getAdditionalInformation(mMessage) : "");
    }

    // Custom dialog
    // --------------------------------------------------------------------------------------------
    else if (mMessage instanceof PnfTable)
    {
      PnfTable custom = (PnfTable) mMessage;
      result = PnfTable.prepareCustomDialog (custom) + (additionalInformations ? getAdditionalInformation(mMessage) : "");
    }

    // Location messages
    // --------------------------------------------------------------------------------------------
    else if (mMessage instanceof LocationQueueTable)
    {
      LocationQueueTable location = (LocationQueueTable) mMessage;

      // Type 415 always yields "7", and types 203 and 204 yield their interval. Any other type
      // yields the payload, with null turned into "".
      if      (location.MsgType == 415)
        result = String.valueOf( 7 );
      else if (location.MsgType == 203 || location.MsgType == 204)
        result = String.valueOf( location.Interval );
      else
      {
        result = (location.Payload == null ? "" : location.Payload);
      }
    }

    return result;
  }

  /**
   * Formats a millisecond time as GMT yyyyMMddHHmmss. Calendar months are zero-based, hence the
   * +1. For example, time 0 gives "19700101000000", which is also the fallback on failure.
   */
  public static String getTimeProtocolString(long time)
  {
    try
    {
      Calendar calendar = Calendar.getInstance (TimeZone.getTimeZone ("GMT"));

      calendar.setTime (new Date (time));

      return calendar.get (Calendar.YEAR) + String.format (YellowFleetApp.PortalMassageLocale, "%02d", calendar.get (Calendar.MONTH) + 1)
                                          + String.format (YellowFleetApp.PortalMassageLocale, "%02d", calendar.get (Calendar.DAY_OF_MONTH))
                                          + String.format (YellowFleetApp.PortalMassageLocale, "%02d", calendar.get (Calendar.HOUR_OF_DAY))
                                          + String.format (YellowFleetApp.PortalMassageLocale, "%02d", calendar.get (Calendar.MINUTE))
                                          + String.format (YellowFleetApp.PortalMassageLocale, "%02d", calendar.get (Calendar.SECOND));
    }
    catch (Exception exc)
    {
      if (Logger.get ().isEnabled ())
        Logger.get ().a (TAG, "getTimeProtocolString()", exc);

      return "19700101000000";
    }
  }

  private static String getAdditionalInformation(PBaseTable table)
  {
    StringBuilder additionals = new StringBuilder ();

    // DateTime
    additionals.append ("§DD:");
    // For example, InsertTime 0 without a GPS fix gives "§DD:19700101000000".
    additionals.append (getTimeProtocolString(table.InsertTime));

    // The GPS part is appended only when the row has a fix; otherwise only the timestamp is sent.
    if (table.GpsFix)
    {
      // GPS
      additionals.append ("§DGPS:");
      additionals.append (table.Gps);
    }

    return additionals.toString();
  }
}
