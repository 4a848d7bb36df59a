/*
 * Caches road routes between pairs of coordinates in one binary file in the app cache directory
 * and fetches missing routes from the fleet routing API. The constructor loads the file's index
 * into mRoutes. retrieveRoute looks a route up in that index and reads it from the file, or
 * requests it and has insert rewrite the whole file with the new route first. A static lock shared
 * by all instances covers loading the index, lookups and rewrites, and callers can hold it across
 * several lookups with beginFetching and endFetching.
 */
package de.belmeza.yellowfleetapp.tours.model;

import de.belmeza.api.ApiUtils;
import de.belmeza.api.FleetCommands;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.apicache.ApiProcessor;
import de.belmeza.lib.apicache.ApiRequest;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.navigator.Navigator;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoutingBuilder {

    private static final String  TAG = "CrossTour-Routing";
    private static final String  FILE_NAME = "routing.tour.cache.dat";
    /**
     * Cap on routes kept in the file; when insert exceeds it, the routes at the end of the list,
     * the least recently added, are dropped.
     */
    private static final int     MAX_SAVED_ROUTES = 200;
    /**
     * Byte sizes of the int and long values RandomAccessFile writes, used to compute header
     * offsets.
     */
    private static final int     INT_BYTES = Integer.SIZE / Byte.SIZE;
    private static final int     LONG_BYTES = Long.SIZE / Byte.SIZE;
    /**
     * Static and reentrant, so all instances share it and a thread holding it through
     * beginFetching can still call retrieveRoute.
     */
    private static final ReentrantLock gLock = new ReentrantLock();

    /**
     * Index entry: the raw bits of start and end latitude and longitude, plus the offset of the
     * route's block in the cache file.
     */
    private record TripInput(long keyLatStart, long keyLonStart, long keyLatEnd, long keyLonEnd, long filePosition){

        TripInput(final Navigator.Coordinate start, final Navigator.Coordinate end) {
            // Keys compare raw double bits, so a hit needs bit-identical coordinates, and 0.0 and
            // -0.0 give different keys; position 0 marks an entry not yet written.
            this(Double.doubleToLongBits(start.lat()), Double.doubleToLongBits(start.lon()), Double.doubleToLongBits(end.lat()), Double.doubleToLongBits(end.lon()), 0);
        }

        TripInput(final TripInput key, final long filePosition) {
            this(key.keyLatStart, key.keyLonStart, key.keyLatEnd, key.keyLonEnd, filePosition);
        }

        // equality ignores the file position
        @Override
        public boolean equals(final Object o) {
            return o instanceof TripInput other
                    && keyLatStart == other.keyLatStart && keyLonStart == other.keyLonStart
                    && keyLatEnd == other.keyLatEnd && keyLonEnd == other.keyLonEnd;
        }

    }

    /**
     * Index in file order, newest route first; each position refers to the cache file as last
     * written.
     */
    private final List<TripInput> mRoutes;

    public RoutingBuilder() {
        mRoutes = Collections.synchronizedList(new ArrayList<>());

        gLock.lock();
        try {
            final var cacheFile = new File(YellowFleetApp.getAppContext().getCacheDir(), FILE_NAME);
            if (cacheFile.isFile()) {
                try {
                    final var input = new ArrayList<TripInput>();

                    try (final var file = new RandomAccessFile(cacheFile, "r")) {

                        final var length = file.length();
                        // Files holding no more than the count int are skipped. The count is
                        // clamped to MAX_SAVED_ROUTES, and entries pointing past the file end are
                        // dropped. A read error, such as a count larger than the entries present,
                        // discards everything read, since entries are collected in a local list
                        // first.
                        if (length > 4) {
                            final var count = file.readInt();
                            for (int i = 0; i < Math.min(count, MAX_SAVED_ROUTES); ++i) {
                                final var pk = new TripInput(file.readLong(), file.readLong(), file.readLong(), file.readLong(), file.readLong());
                                if (pk.filePosition < length) input.add(pk);
                            }
                        }
                    }

                    mRoutes.addAll(input);
                } catch (Throwable ignored) { }
            }
        } finally {
            gLock.unlock();
        }
    }

    /**
     * Opens the cache file for each lookup; a missing file throws, which retrieveRoute treats like
     * a miss.
     */
    private List<Navigator.Coordinate> readRawRoute(final TripInput input) throws Exception {
        final var cacheFile = new File(YellowFleetApp.getAppContext().getCacheDir(), FILE_NAME);
        if (cacheFile.isFile()) {
            try (final var file = new RandomAccessFile(cacheFile, "r")) {
                return fetch(file, input);
            }
        }
        throw new IllegalStateException("No file");
    }

    /**
     * Reads one route block at the entry's offset: an int count n, then n latitude and longitude
     * double pairs, 4 + 16n bytes in all.
     */
    private static List<Navigator.Coordinate> fetch(final RandomAccessFile file, final TripInput input) throws IOException {
        file.seek(input.filePosition);
        final int size = file.readInt();
        final var route = new ArrayList<Navigator.Coordinate>();
        for (int i = 0; i < size; ++i)
            route.add(new Navigator.Coordinate(file.readDouble(), file.readDouble()));
        return route;
    }

    /**
     * Expects a polyline array of objects with lat and lon; a missing key throws JSONException.
     */
    private List<Navigator.Coordinate> convert(final JSONObject jo) throws JSONException {
        final var route = new ArrayList<Navigator.Coordinate>();
        final var ca = jo.getJSONArray("polyline");
        for (int i = 0; i < ca.length(); ++i) {
            final var jpoint = ca.getJSONObject(i);
            route.add(new Navigator.Coordinate(jpoint.getDouble("lat"), jpoint.getDouble("lon")));
        }
        return route;
    }

    /**
     * Rewrites the whole cache into a temp file, then puts it in place of the old one. Layout: the
     * count, one 40-byte header entry per route, then the route blocks in the same order.
     */
    private void insert(final TripInput input, final List<Navigator.Coordinate> route) throws Exception {
        final var cacheFile = new File(YellowFleetApp.getAppContext().getCacheDir(), FILE_NAME);
        final var swapFile  = new File(YellowFleetApp.getAppContext().getCacheDir(), FILE_NAME + ".tmp");
        final var routes    = new ArrayList<TripInput>();
        // Old entries keep their positions in the current file, which fetch needs to copy their
        // blocks; the new key goes to the front.
        final var existingRoutes = new ArrayList<>(mRoutes);
        existingRoutes.add(0, input);
        // The index stays empty until the rewrite succeeds, so an exception from here on leaves no
        // cached routes visible to lookups.
        mRoutes.clear();

        try (final var swap = new RandomAccessFile(swapFile, "rw")) {
            try (final var origin = cacheFile.isFile() ? new RandomAccessFile(cacheFile, "r") : null) {
                swap.setLength(0);

                // save header with empty position pointers
                final var max = origin != null ? Math.min(MAX_SAVED_ROUTES, existingRoutes.size()) : 1;
                swap.writeInt(max);

                for (int i = 0; i < max; ++i) {
                    final var pk = existingRoutes.get(i);
                    swap.writeLong(pk.keyLatStart);
                    swap.writeLong(pk.keyLonStart);
                    swap.writeLong(pk.keyLatEnd);
                    swap.writeLong(pk.keyLonEnd);
                    // Placeholder position, patched by putRoute once the block's offset is known.
                    swap.writeLong(0L);
                }

                var filePos = swap.getFilePointer();

                // put in new route
                routes.add(new TripInput(input, filePos));
                filePos = putRoute(swap, route, 0, filePos);

                if (origin != null) {
                    // read in previous routes
                    for (int i=1; i<max; ++i) {
                        final var pk = existingRoutes.get(i);
                        routes.add(new TripInput(pk, filePos));
                        // Copies each kept route's block from the old file to the next offset in
                        // the new one.
                        filePos = putRoute(swap, fetch(origin, pk), i, filePos);
                    }
                }
            }
        }

        if (cacheFile.isFile()) {
            // The old file must be removed before the rename; a failure at either step throws and
            // the index stays empty.
            if (!cacheFile.delete()) throw new IllegalStateException("No file");
        }
        if (!swapFile.renameTo(cacheFile)) throw new IllegalStateException("No file");
        mRoutes.addAll(routes);
    }

    /**
     * Appends a route block, patches the position slot of header entry index, and moves back to
     * the end. The slot sits at 4 + index*40 + 32, so index 0 gives 36 and index 2 gives 116.
     * Returns the offset where the next block starts.
     */
    private static long putRoute(final RandomAccessFile swap, final List<Navigator.Coordinate> route, final int index, final long filePos) throws IOException {
        swap.writeInt(route.size());
        for (var wp: route) {
            swap.writeDouble(wp.lat());
            swap.writeDouble(wp.lon());
        }

        final var nextFilePos = swap.getFilePointer();

        // update header with new filePos for the current route in the header
        swap.seek(/* int LENGTH */INT_BYTES + ( (long)index * /* pk + POINTER */(LONG_BYTES * 5) ) + /* pk */(LONG_BYTES * 4) );
        swap.writeLong(filePos);
        swap.seek(nextFilePos);
        return  nextFilePos;

    }

    /**
     * Holds the shared lock across several retrieveRoute calls; each call must be paired with
     * endFetching on the same thread.
     */
    public static void beginFetching() {
        gLock.lock();
    }

    public static void endFetching() {
        gLock.unlock();
    }

    /**
     * Returns the route from pt1 to pt2 as an unmodifiable list, or just the two points when both
     * attempts fail.
     */
    public List<Navigator.Coordinate> retrieveRoute(final Navigator.Coordinate pt1, final Navigator.Coordinate pt2) {
        // A point at exactly 0,0 is taken as unset, and no lookup or request is made.
        if (   (pt1.lat() == 0. && pt1.lon() == 0.)
            || (pt2.lat() == 0. && pt2.lon() == 0.)) {
            return List.of(pt1, pt2);
        }

        gLock.lock();
        try {
            final var pk = new TripInput(pt1, pt2);
            // Any error while reading a cached route falls through to a network request.
            try {
                for (var route : mRoutes) {
                    if (route.equals(pk)) return Collections.unmodifiableList(readRawRoute(route));
                }
            } catch (Throwable ignored) {}

            // At most two attempts: the first is a normal request, the second sets
            // simplifiedRouteRequest. A failure in convert or insert also counts as a failed
            // attempt.
            for (var retry=0; true; ++retry) {
                try {
                    final var body = new JSONObject().put("waypoints", new JSONArray()
                            .put(new JSONObject().put("lat", pt1.lat()).put("lon", pt1.lon()))
                            .put(new JSONObject().put("lat", pt2.lat()).put("lon", pt2.lon()))
                    );
                    if (retry > 0) body.put("simplifiedRouteRequest", true);

                    final var req = ApiUtils.makeRequest(b -> b.setUrlPath(FleetCommands.Cmd.CALCULATE_ROUTE)
                            .setContent(body).setMethod(ApiRequest.Method.POST)).hostAsync();
                    final var jo = ApiProcessor.<JSONObject>request(req)
                            .setConnectionTimeout(30, TimeUnit.SECONDS)
                            .setReadTimeout(30, TimeUnit.SECONDS)
                            .enqueue(YellowFleetApp.getAppContext()).get();
                    final var route = convert(jo);
                    insert(pk, route);
                    return Collections.unmodifiableList(route);
                } catch (Throwable ex) {
                    // A second failure is logged as an error and ends the loop; a first one only
                    // logs a warning and loops again.
                    if (retry > 0) {
                        ex = ChainableFuture.extractOriginException(ex);
                        Logger.get().e(TAG, "retrieveRoute(" + pt1 + " -> " + pt2 + ") failed: " + ex);
                        break;
                    }

                    Logger.get().w(TAG, "retrieveRoute(" + pt1 + " -> " + pt2 + ") failed -> try to retrieve an easy route");
                    if (retry != 0) break;
                }
            }
            return List.of(pt1, pt2);
        } finally {
            gLock.unlock();
        }
    }
}
