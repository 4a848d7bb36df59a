/*
 * Builds outgoing YFA frames and dispatches incoming YFC frames. An instance wraps a PortalMsgOut
 * given through setPnaPortalMessage, which must come before compile or any accessor. compile reads
 * the queued row and passes its fields to createYfa. The static compile builds a frame for an ad
 * hoc message with a fresh counter, and processYfc decodes an incoming frame by its com number and
 * starts a graph event or PortalMsgIn.
 */
package de.belmeza.yellowfleetapp.messagequeue;

import android.net.Uri;

import androidx.annotation.NonNull;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.gps.GpsPoint;
import de.belmeza.yellowfleetapp.database.LocationQueueTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.navigator.Eta;
import de.belmeza.yellowfleetapp.navigator.EtaManager;
import de.belmeza.yellowfleetapp.provider.LocationProvider;
import de.belmeza.yellowfleetapp.utils.CoordUtils;
import de.belmeza.yellowfleetapp.utils.Crypt;

import java.util.Locale;

import org.json.JSONObject;

public class YfPortalMessage
{
    //<editor-fold desc="com types">
    //-----------------------------------------------
    //                 com types
    //-----------------------------------------------
    public final static int DO_REQUEST = 101;
    public final static int SEND_EMPTY = 0;
    public final static int SEND_POSITION = 203;
    public final static int CONF_TIME_INTERVAL = 204;
    public final static int SEND_TELEMETRY = 415;
    public final static int IGNITION_INPUT = 7;
    public final static int CONF_TELEMETRY = 400;
    public final static int DISPLAY_UPLOAD = 713;
    /**
     * SEND_RS232 (704) is the com type compile uses for every row that is not a location row.
     */
    public static final int SEND_RS232 = 704;
    public static final int RECEIVE_RS232 = 705;
    private final static String TAG = "TunnelCommunication-YfPortalMessage";

    //</editor-fold>

    //<editor-fold desc="members">
    //-----------------------------------------------
    //                 members
    //-----------------------------------------------

    private PortalMsgOut mPnaPortalMessage;

    //</editor-fold>

    //<editor-fold desc="construction">
    //-----------------------------------------------
    //              construction
    //-----------------------------------------------

    public void setPnaPortalMessage(PortalMsgOut portalMessage)
    {
        // Until this is set, compile and every accessor below throw NullPointerException.
        mPnaPortalMessage = portalMessage;
    }

    //</editor-fold>

    //<editor-fold desc="public methods">
    //-----------------------------------------------
    //               public methods
    //-----------------------------------------------

    public String compile()
    {
        // Rows from LocationProvider use their stored MsgType and the ignition state of their
        // stored GPS string; all other rows are sent as 704 with unknown ignition.
        int localYfCounter = mPnaPortalMessage.getMessage().YfCounter;
        String localImei = mPnaPortalMessage.getMessage().Imei;
        long insertTime = mPnaPortalMessage.getMessage().InsertTime;
        String gpsString = mPnaPortalMessage.getMessage().Gps;
        String localData = mPnaPortalMessage.compile(false);
        int localComType = 704; //Send RS232 command is default

        GpsPoint.IgnitionState state = GpsPoint.IgnitionState.UNKNOWN;

        if (mPnaPortalMessage.getContentUri().equals(LocationProvider.URI))
        {
            LocationQueueTable locationMessage = (LocationQueueTable) mPnaPortalMessage.getMessage();
            localComType = locationMessage.MsgType;
            state = new GpsPoint(locationMessage.Gps).getState();
        }

        // A 704 message with an empty payload yields "" instead of a frame.
        if (localComType == 704 && localData.isEmpty()) { return ""; }
        else
        {
            return createYfa(localYfCounter, localImei, localComType, insertTime, localData, gpsString, mPnaPortalMessage.getMessage().DriverKey, state);
        }
    }

    /**
     * Convert a message content to the YFA String and directly add time and position
     *
     * @param com      The YFC com number of the message
     * @param imei     The imei to added
     * @param message  The string to be converted
     * @param position The current position
     * @return A complete YFA String
     */
    public static String compile(int com, String imei, String message, GpsPoint position)
    {
        // Each call draws a new counter, so two calls with the same message give different frames.
        int localYfCounter = MessageQueueManager.getNextMsgEnum();

        return createYfa(localYfCounter, imei, com, System.currentTimeMillis(), message, position.toGpsString(), Driver.get().getKey(), GpsPoint.IgnitionState.UNKNOWN);
    }

    /**
     * convert a message and my properties to a yfa string
     */
    private static String createYfa(int localYfCounter, String localImei, int localComType, long insertTime, String localData, String gpsString, String driverId, GpsPoint.IgnitionState state)
    {
        // '/' separates frame fields, so it is escaped in the payload, e.g. "a/b" becomes
        // "a&#47;b". Apostrophes are escaped the same way.
        localData = localData.replaceAll("'", "&#39;").replaceAll("/", "&#47;");
        // selRetValue stays "", and it is appended when there is no payload.
        String selRetValue;
        StringBuilder ym = new StringBuilder();
        selRetValue = "";
        Locale locale = YellowFleetApp.PortalMassageLocale;
        String type;

        try
        {
            // If encryption throws, the frame is built without the encrypted IMEI part.
            type = Crypt.getEncrypted(localImei);
        }
        catch (Exception ex)
        {
            type = "";
        }

        // The body starts with the five-digit com type, the encrypted IMEI and the five-digit
        // counter, e.g. com 203 and counter 42 give "00203" + IMEI + "00042". Then come
        // '/'-separated fields.
        ym.append(String.format(locale, "%05d", localComType));
        ym.append(type);

        ym.append(String.format(locale, "%05d", localYfCounter));
        ym.append("/D:").append(PortalMsgOut.getTimeProtocolString(insertTime));
        ym.append("/GPS:").append(gpsString);

        // Only ON gives "1" as the first telemetry value; OFF and UNKNOWN both give "0".
        if (state == GpsPoint.IgnitionState.ON)
        {
            ym.append("/T:1|0|0");
        }
        else
        {
            ym.append("/T:0|0|0");
        }

        ym.append("/K:0");


        // The driver ID is left out when it is empty or when it is JSON with both fields and the
        // type FALLBACK_DRIVERNAME. A non-JSON key fails to parse and is sent as it is.
        boolean emtyDriverId = driverId.isEmpty();
        if (!emtyDriverId)
        {
            try
            {
                JSONObject o = new JSONObject(driverId);
                if (o.has("type") && o.has("value") && o.getString("type").equals("FALLBACK_DRIVERNAME"))
                {
                    emtyDriverId = true;
                }
            }
            catch (Throwable ignore) {}
        }

        ym.append(emtyDriverId ? "" : "/FID:" + driverId);
        // When an ETA exists, it is appended as seconds, latitude, longitude and distance, and its
        // send time is recorded. An exception during conversion drops only the ETA field.
        Eta etaText = EtaManager.get().getEta();
        if (etaText != null)
        {
            try
            {
                CoordUtils.LatLon latLon;
                if (etaText.UseLonLat == 1)
                {
                    latLon = new CoordUtils.LatLon(etaText.Latitude, etaText.Longitude);
                }
                else
                {
                    latLon = CoordUtils.mercator2LatLon(etaText.MercXDest, etaText.MercYDest);
                }
                // TimeToDest is divided by 1000, e.g. 90000 becomes 90.
                ym.append("/ETA:").append(etaText.TimeToDest / 1000L).append(':').append(latLon.Lat).append(':').append(latLon.Lon).append(':').append(etaText.DistToDest);
                EtaManager.get().setLastEtaSend(System.currentTimeMillis());
            }
            catch (Exception ignore) {}
        }
        ym.append(!localData.isEmpty() ? "/D1:" + localData : selRetValue);

        // Com type 0 also carries the plain IMEI and the app version.
        if (localComType == 0)
        {
            ym.append("/IMEI:").append(localImei);
            ym.append("/V:").append(YellowFleetApp.getVersionName());
        }

        // The 12 covers "&YFA", the four length digits and "&YFE", so the value is the whole frame
        // length, e.g. a body of 88 gives "0100". Longer frames are capped at "9999".
        String msgLength = String.format(Locale.GERMAN, "%04d", ym.length() + 12);

        return '&' +
               "YFA" +
               ((ym.length() + 12 > 9999) ? "9999" : msgLength) +
               ym.toString() +
               "&YFE";
    }

    //</editor-fold>

    //<editor-fold desc="from message">
    //-----------------------------------------------
    //                from message
    //-----------------------------------------------

    public int getMessageId()
    {
        // These accessors read and write straight through to the wrapped message row, so setters
        // change the row object that the PortalMsgOut holds.
        return mPnaPortalMessage.getMessage().Id;
    }

    public String getMessageImei()
    {
        return mPnaPortalMessage.getMessage().Imei;
    }

    public void setMessageImei(String imei)
    {
        mPnaPortalMessage.getMessage().Imei = imei;
    }

    public Uri getContentUri()
    {
        return mPnaPortalMessage.getContentUri();
    }

    public int getYfCounter()
    {
        return mPnaPortalMessage.getMessage().YfCounter;
    }

    public void setYfCounter(int publicYfCounter)
    {
        mPnaPortalMessage.getMessage().YfCounter = publicYfCounter;
    }

    public boolean isReSend()
    {
        return mPnaPortalMessage.reSend();
    }

    public int tryCounter()
    {
        return mPnaPortalMessage.getMessage().TryCounter;
    }

    //</editor-fold>

    //<editor-fold desc="static">
    //-----------------------------------------------
    //                 static
    //-----------------------------------------------
    public static ChainableFuture<Void> processYfc(@NonNull String dataTun)
    {
        // Fixed offsets are used after trimming: characters 4 to 8 are the com number, e.g.
        // "00204" gives 204. The payload runs from index 19 up to the last four characters. A
        // short or non-numeric frame throws directly instead of returning a failed future.
        dataTun = dataTun.trim();

        int com = Integer.parseInt(dataTun.substring(4, 9));
        String msg = dataTun.substring(19, dataTun.length() - 4);

        Logger.get().d(TAG, "processYfc(" + com + ") " + Logger.cut(msg));

        switch (com)
        {
            // A 101 request starts the once-position graph with no argument.
            case DO_REQUEST:
                return Graph.instance().start(Void.class, "yf.graph.event.location.track.once.position", null)
                    .whenCompleteAsync(Logger.onFailedResult(TAG, "YFC 101 once position"));

            // 705 payloads are handed whole to PortalMsgIn.
            case RECEIVE_RS232:
                return PortalMsgIn.processPna(msg);

            // The 204 payload must be a plain integer, the new interval.
            case CONF_TIME_INTERVAL:
                return Graph.instance().start(Void.class, "yf.graph.event.location.track.telemetry.interval", Integer.parseInt(msg))
                    .whenCompleteAsync(Logger.onFailedResult(TAG, "YFC 204 telemetry interval"));

            // The 400 payload is parsed as an integer and passed to the telemetry graph.
            case CONF_TELEMETRY:
                return Graph.instance().start(Void.class, "yf.graph.event.location.track.telemetry", Integer.parseInt(msg))
                    .whenCompleteAsync(Logger.onFailedResult(TAG, "YFC 400 telemetry could not be switched"));
        }

        // Any other com number gives a failed future naming the number.
        return ChainableFuture.failedFuture(new IllegalStateException("Type not implemented. (" + com + ")"));
    }

    //</editor-fold>
}
