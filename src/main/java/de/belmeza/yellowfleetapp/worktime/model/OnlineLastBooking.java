/*
 * Asks the server for the last booking of a device in the background and keeps one lookup per IMEI
 * in a shared map. The caller first calls begin to start the lookup, which also drops finished
 * lookups for other IMEIs. Later it calls lookUp, which takes a finished result without blocking,
 * or waitForCompletion, which blocks until the result is ready. Each answer is parsed into an
 * immutable RealBookingEntry. An HTTP 404 becomes a placeholder entry, and every other failure
 * becomes null.
 */
package de.belmeza.yellowfleetapp.worktime.model;

import android.content.res.Resources;

import de.belmeza.api.ApiUtils;
import de.belmeza.api.FleetCommands;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.apicache.ApiProcessor;
import de.belmeza.lib.apicache.ApiRequest;
import de.belmeza.lib.apicache.YfApiException;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public class OnlineLastBooking
    {
    /**
     * Created on first use inside instance(), which holds the class lock so that only one instance
     * is ever made.
     */
    private static OnlineLastBooking gInstance = null;
    /**
     * Holds at most one running or finished request per IMEI. The synchronized wrapper covers
     * single calls, but iterating over it needs its own lock, as begin does.
     */
    private final Map<String, ChainableFuture<RealBookingEntry>> mRequests = Collections.synchronizedMap(new HashMap<>());

    public static synchronized OnlineLastBooking instance()
        {
        if( gInstance == null )
            gInstance = new OnlineLastBooking();

        return gInstance;
        }

    private OnlineLastBooking()
        {
        }

    public void begin(String lastImei)
        {
        // A synchronized map requires manual locking while it is iterated, and the lock also keeps
        // the cleanup and the following put together as one step.
        synchronized( mRequests )
            {
            //Cleanup finished requests for other imeis
            for( Iterator<Map.Entry<String, ChainableFuture<RealBookingEntry>>> it = mRequests.entrySet().iterator(); it.hasNext(); )
                {
                Map.Entry<String, ChainableFuture<RealBookingEntry>> request = it.next();
                // The entry for lastImei is skipped because the put below replaces it anyway.
                // Requests for other IMEIs that are still running stay, so their results can still
                // be collected.
                if( !request.getKey().equals(lastImei) && request.getValue().isDone() )
                    it.remove();
                }

            // Replaces any earlier request for the same IMEI, even one still running, so its
            // result can no longer be collected.
            mRequests.put( lastImei
                         , execute(lastImei));
            }
        }

    private static ChainableFuture<RealBookingEntry> execute(String imei)
        {
        // Both timeouts are two seconds. A network error, a timeout or a parse failure in the
        // lambda below makes the returned future fail.
        return ApiProcessor.request(ApiUtils.makeRequest(b -> b.setUrlPath(FleetCommands.Cmd.GET_LAST_BOOKING, imei)
                                                               .setMethod(ApiRequest.Method.GET))
                                            .hostAsync())
                           .setConnectionTimeout(2, TimeUnit.SECONDS)
                           .setReadTimeout(2, TimeUnit.SECONDS)
                           .enqueue(YellowFleetApp.getAppContext())
                           .thenApplyAsync(o ->
                                                 {
                                                 // getString throws JSONException when "timestamp" is
                                                 // missing, and that fails the future.
                                                 long time = DateTimeUtils.getAsTimeStamp(o.getString("timestamp"));

                                                 String cc = null;
                                                 // The cost center is optional, and cc stays null
                                                 // without one. Hyphens are stripped from its id, so
                                                 // "12-34" becomes "1234".
                                                 JSONObject costcenter = o.optJSONObject("costcenter");
                                                 if( costcenter != null )
                                                     cc = costcenter.getString("id").replace("-", "");

                                                 String act = null;
                                                 JSONObject activity = o.optJSONObject("activity");
                                                 if( activity != null )
                                                     act = activity.getString("id").replace("-", "");
                                                 // A missing activity fails the future.
                                                 // extractModified then returns null for it, because
                                                 // this exception is not an HTTP 404.
                                                 if( act == null )
                                                     throw new Resources.NotFoundException("Wrong activity detected");

                                                 return new RealBookingEntry(time, cc, act, new AtomicReference<>(null));
                                                 });
        }

    /**
     * Blocks on get() if the request is still running. If the origin exception is a YfApiException
     * with HTTP 404, it returns a placeholder with time 0, no cost center and act "0", which lets
     * callers tell "nothing booked" apart from null for any other failure.
     */
    private RealBookingEntry extractModified(ChainableFuture<RealBookingEntry> request)
        {
        try
            {
            return request.get();
            }
        catch( Throwable e )
            {
            Throwable exception = ChainableFuture.extractOriginException(e);
            if( exception instanceof YfApiException
                && ((YfApiException) exception).httpResponse() == java.net.HttpURLConnection.HTTP_NOT_FOUND)
                return new RealBookingEntry(0, null, "0", new AtomicReference<>(null));
            }
        return null;
        }

    /**
     * Never blocks. The entry is removed even when its request has not finished, so null is
     * returned and later calls for that IMEI also give null until begin runs again.
     */
    public RealBookingEntry lookUp(String lastImei)
        {
        ChainableFuture<RealBookingEntry> request;
        request = mRequests.remove( lastImei );

        if( request != null && request.isDone() )
            return extractModified(request);

        return null;
        }

    /**
     * Blocks until the request finishes but leaves it in the map, so a later lookUp can still take
     * it.
     */
    public RealBookingEntry waitForCompletion(String lastImei)
        {
        ChainableFuture<RealBookingEntry> request = mRequests.get( lastImei );
        if( request != null )
            return extractModified(request);

        return null;
        }

    /**
     * Immutable apart from the string held in activityName.
     */
    public static final class RealBookingEntry
        {
        private final long time;
        private final String cc;
        private final String act;
        private final AtomicReference<String> activityName;

        public RealBookingEntry(Pair<String, String> lastImei)
            {
            // Time -1 marks an entry built from a stored pair and not fetched from the server,
            // with first as the cost center and second as the activity.
            this(-1, lastImei.first, lastImei.second, new AtomicReference<>(null));
            }

        public RealBookingEntry(long time, String cc, String act, AtomicReference<String> activityName)
            {
            this.time = time;
            this.cc = cc;
            this.act = act;
            this.activityName = activityName;
            }

        //region Hidden implementation
        @Override
        public final boolean equals(Object obj)
            {
            // AtomicReference does not override equals, so two entries are equal only when they
            // share the same activityName reference object, whatever name it holds.
            return fieldsEqual(obj);
            }

        @Override
        public final int hashCode()
            {
            return Objects.hash(fieldsAsObjects());
            }

        @Override
        public final String toString()
            {
            // record style: Name[field=value, ...]
            final String[] names = "time;cc;act;activityName".split(";");
            // The order here must match the order of the names array above, or toString will pair
            // labels with the wrong values.
            final Object[] values = fieldsAsObjects();
            final StringBuilder sb = new StringBuilder(RealBookingEntry.class.getSimpleName()).append('[');
            for( int i = 0; i < names.length; i++ )
                {
                if( i > 0 )
                    sb.append(", ");
                sb.append(names[i]).append('=').append(values[i]);
                }
            return sb.append(']').toString();
            }

        private boolean fieldsEqual(Object obj)
            {
            if( obj instanceof RealBookingEntry )
                {
                RealBookingEntry o = (RealBookingEntry) obj;
                return time == o.time && Objects.equals(cc, o.cc) && Objects.equals(act, o.act) &&
                       Objects.equals(activityName, o.activityName);
                }
            return false;
            }

        private Object[] fieldsAsObjects()
            {
            return new Object[]{ time, cc, act, activityName };
            }
        //endregion

        public long time()
            {
            return time;
            }

        public String cc()
            {
            return cc;
            }

        public String act()
            {
            return act;
            }

        public java.util.concurrent.atomic.AtomicReference<String> activityName()
            {
            return activityName;
            }
        }
    }
