/*
 * Implements MapsProvider on top of a Google Maps MapView. attach creates the view, hands it to
 * the caller's container callback, and later delivers a MapImpl wrapping the GoogleMap once
 * getMapAsync answers. Routes, markers and camera bounds are built from Navigator coordinates, and
 * they accept only the MapImpl and BoundsImpl made here; anything else makes them throw
 * IllegalArgumentException. The lifecycle callbacks forward to the MapView held in mMap and do
 * nothing until attach has run. Map source selection, attribution and offline support have empty
 * bodies here, and both availability checks return false.
 */
package de.belmeza.yellowfleetapp.core.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;

import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.virtual.fun.Supplier;
import de.belmeza.yellowfleetapp.core.navigator.Navigator.Coordinate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class LifecycleLayer extends MapsProvider {
    /**
     * Set by attach. It stays null before that, which makes every lifecycle forwarder below a
     * no-op.
     */
    private MapView mMap = null;

    @Override
    public MapPointBuilder createMapPointBuilder(final Coordinate coordinate) {
        return new MapPointBuilderImpl(coordinate);
    }

    @Override
    public Route createRoute(final Map map, final int color, final int width, final Collection<Coordinate> forPath) {
        // Polylines need the GoogleMap inside MapImpl, so a Map from any other implementation is
        // rejected.
        if (!(map instanceof MapImpl))
            throw new IllegalArgumentException("Wrong Map instance");

        return new Route() {
            private final Polyline mPolyline;

            {
                // The instance initializer draws the line at once, so the route is already on the
                // map when createRoute returns and stays there until remove() is called.
                final List<LatLng> aPath = new ArrayList<>();

                for (Coordinate item : forPath)
                    aPath.add(new LatLng(item.lat(), item.lon()));

                // Coordinates become LatLng in iteration order, so the collection's order is the
                // drawing order. An empty collection yields a polyline with no points.
                mPolyline = ((MapImpl)map).mGm.addPolyline(new PolylineOptions().add(aPath.toArray(new LatLng[0])));
                // Round caps and round joints keep a wide line free of square ends and sharp
                // corners. Google Maps takes the width in screen pixels.
                mPolyline.setStartCap(new RoundCap());
                mPolyline.setEndCap(new RoundCap());
                mPolyline.setWidth(width);
                mPolyline.setColor(color);
                mPolyline.setJointType(JointType.ROUND);
            }

            @Override
            public void remove() {
                mPolyline.remove();
            }
        };
    }

    @Override
    public Bounds createBounds(final Collection<Coordinate> points, int padding) {
        return new BoundsImpl(points, padding);
    }

    @Override
    public Bounds createBounds(final Coordinate center, final float zoom) {
        return new BoundsImpl(center, zoom);
    }

    @Override
    public void attach(final Context ctx, final Bundle state, final Consumer<View> addToContainer, final Consumer<Map> onReady) {
        // Each call to attach makes a fresh MapView and replaces the earlier one, so the lifecycle
        // forwarders only reach the newest view.
        mMap = new MapView(ctx);

        // Any exception from the container callback is swallowed, so the view is still created and
        // the map still requested even if the view could not be added.
        try {
            addToContainer.consume(mMap);
        }
        catch (Throwable ignore) {}

        // MapView needs onCreate before getMapAsync. Passing the saved bundle lets the view
        // restore its own state.
        mMap.onCreate(state);
        // Google Maps runs this callback later on the main thread. Only then does onReady receive
        // a MapImpl, and any exception thrown by onReady is swallowed.
        mMap.getMapAsync(gm -> {
            gm.setMapType(GoogleMap.MAP_TYPE_NORMAL);

            try {
                onReady.consume(new MapImpl(gm));
            }
            catch (Throwable ignore) {
            }
        });
    }

    @Override
    public void setDefaultMapSource(final Context context) {

    }

    @Override
    public boolean mapSourcesAvailable() {
        return false;
    }

    @Override
    public <F extends Fragment> void selectMapSource(final F fragment, final Supplier<F, MapsProvider> onCompletion) {

    }

    @Override
    public void addAttribution(final Context context, final ViewGroup viewGroup, final Bundle state, final Consumer<View> onAttribution) {

    }

    @Override
    public boolean offlineAvailable() {
        return false;
    }

    @Override
    public <F extends Fragment> void makeOffline(final F fragment, final Supplier<F, MapsProvider> onCompletion) {

    }

    @Override
    public void onDestroy(@NonNull final LifecycleOwner owner) {
        // Besides destroying the view, the observer unregisters itself so the owner stops calling
        // into this instance. mMap itself is not cleared.
        if (mMap != null) {
            owner.getLifecycle().removeObserver(this);
            mMap.onDestroy();
        }
    }

    /**
     * Each lifecycle event is passed straight to the MapView, which Google Maps needs in order to
     * start, pause and release the view's rendering.
     */
    @Override
    public void onPause(@NonNull final LifecycleOwner owner) {
        if (mMap != null)
            mMap.onPause();
    }

    @Override
    public void onResume(@NonNull final LifecycleOwner owner) {
        if (mMap != null)
            mMap.onResume();
    }

    @Override
    public void onStart(@NonNull final LifecycleOwner owner) {
        if (mMap != null)
            mMap.onStart();
    }

    @Override
    public void onStop(@NonNull final LifecycleOwner owner) {
        if (mMap != null)
            mMap.onStop();
    }

    /**
     * Saved state and low memory are not DefaultLifecycleObserver callbacks, so the hosting screen
     * has to call these two methods itself.
     */
    @Override
    public void onSaveInstanceState(final Bundle state) {
        if (mMap != null)
            mMap.onSaveInstanceState(state);
    }

    @Override
    public void onLowMemory() {
        if (mMap != null)
            mMap.onLowMemory();
    }

    /**
     * Wraps the GoogleMap delivered by getMapAsync. createRoute and MapPointImpl read mGm directly
     * to add their overlays.
     */
    private static class MapImpl implements Map {

        private final GoogleMap mGm;

        private MapImpl(final GoogleMap gm) {
            mGm = gm;
        }

        @Override
        public void showArea(final Bounds bounds) {
            if (!(bounds instanceof BoundsImpl))
                throw new IllegalArgumentException("Wrong bounds parameter");

            final BoundsImpl mb = (BoundsImpl)bounds;

            if (mb.mBounds != null)
                mGm.animateCamera(CameraUpdateFactory.newLatLngBounds(mb.mBounds, mb.mPadding));
            else if (mb.mCenter != null)
                mGm.animateCamera(CameraUpdateFactory.newLatLngZoom(mb.mCenter, mb.mZoom));
        }
    }

    /**
     * Collects marker settings without touching the map until create is called. The same builder
     * can create several markers, each with the settings it holds at that moment.
     */
    private static class MapPointBuilderImpl implements MapPointBuilder {
        private final Coordinate mCoordinate;

        private Bitmap mIcon = null;
        /**
         * The anchor matters only with a custom icon, because MapPointImpl applies the anchor
         * together with the icon.
         */
        private float mAnchorX = 0.0F;
        private float mAnchorY = 0.0F;
        private float mAlpha = 1.0F;
        private String mTitle = null;

        private MapPointBuilderImpl(final Coordinate coordinate) {
            mCoordinate = coordinate;
        }

        @NonNull
        @Override
        public MapPointBuilder icon(final Bitmap icon, float xAnchor, float yAnchor) {
            mIcon = icon;
            mAnchorX = xAnchor;
            mAnchorY = yAnchor;
            return this;
        }

        @NonNull
        @Override
        public MapPointBuilder alpha(float alpha) {
            mAlpha = alpha;
            return this;
        }

        @NonNull
        @Override
        public MapPointBuilder title(String title) {
            mTitle = title;
            return this;
        }

        @Override
        public MapPoint create(final Map map) {
            if (!(map instanceof MapImpl))
                throw new IllegalArgumentException("Wrong Map instance");

            return new MapPointImpl((MapImpl)map, this);
        }
    }

    private static class MapPointImpl implements MapsProvider.MapPoint {
        private final Marker mMarker;

        /**
         * The builder fields are read once here, so later changes to the builder do not affect
         * this marker.
         */
        private MapPointImpl(final MapImpl mapImpl, final MapPointBuilderImpl mapPointBuilde) {
            final MarkerOptions options = new MarkerOptions()
                    .position(new LatLng(mapPointBuilde.mCoordinate.lat(), mapPointBuilde.mCoordinate.lon()))
                    .alpha(mapPointBuilde.mAlpha);

            // Without an icon, Google Maps uses its default marker and that marker's default
            // anchor.
            if (mapPointBuilde.mIcon != null)
                options.icon(BitmapDescriptorFactory.fromBitmap(mapPointBuilde.mIcon)).anchor(mapPointBuilde.mAnchorX, mapPointBuilde.mAnchorY);
            // An empty title is treated the same as none, so no title is set on the marker.
            if (mapPointBuilde.mTitle != null && !mapPointBuilde.mTitle.isEmpty())
                options.title(mapPointBuilde.mTitle);

            mMarker = mapImpl.mGm.addMarker(options);
        }

        @Override
        public void remove() {
            mMarker.remove();
        }

        @Override
        public boolean isInfoShown() {
            return mMarker.isInfoWindowShown();
        }

        @Override
        public void hideInfo() {
            mMarker.hideInfoWindow();
        }

        @Override
        public void showInfo() {
            mMarker.showInfoWindow();
        }
    }

    private static class BoundsImpl implements Bounds {
        /**
         * Only one form is filled in. The point constructor sets mBounds and mPadding, and the
         * center constructor sets mCenter and mZoom. MapImpl.showArea relies on the unused form
         * being null.
         */
        private final LatLngBounds mBounds;

        private final int mPadding;
        private final LatLng mCenter;
        private final float mZoom;

        private BoundsImpl(final Collection<Coordinate> points, int padding) {
            mCenter = null;
            mZoom = 0;

            mPadding = padding;

            // The first point seeds all four extremes, and each later point widens them. For
            // example, (50,8), (52,7) and (51,10) give lat 50..52 and lon 7..10. With no points
            // the loop never runs, and the box collapses to the single point 0,0.
            double minLat = 0, minLon = 0;
            double maxLat = 0, maxLon = 0;

            boolean first = true;
            Coordinate min, max;

            for (Coordinate item : points) {
                if (first) {
                    minLat = item.lat();
                    minLon = item.lon();
                    maxLat = minLat;
                    maxLon = minLon;

                    first = false;
                }

                // An else-if is enough here: after seeding, min never exceeds max, so one value
                // cannot lie both below the minimum and above the maximum.
                if (item.lat() < minLat)
                    minLat = item.lat();
                else if (item.lat() > maxLat)
                    maxLat = item.lat();

                if (item.lon() < minLon)
                    minLon = item.lon();
                else if (item.lon() > maxLon)
                    maxLon = item.lon();
            }

            // LatLngBounds takes the southwest corner first and the northeast corner second, which
            // is what min and max are.
            min = new Coordinate(minLat, minLon);
            max = new Coordinate(maxLat, maxLon);
            mBounds = new LatLngBounds(new LatLng(min.lat(), min.lon()), new LatLng(max.lat(), max.lon()));
        }

        /**
         * Used to show one point at a fixed zoom. Padding plays no part in this form.
         */
        private BoundsImpl(final Coordinate center, final float zoom) {
            mBounds = null;
            mPadding = 0;
            mCenter = new LatLng(center.lat(), center.lon());
            mZoom = zoom;
        }
    }
}
