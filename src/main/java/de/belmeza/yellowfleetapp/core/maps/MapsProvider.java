/*
 * Defines the map abstraction the app uses: an abstract provider plus small interfaces for maps,
 * markers, marker builders, routes and camera bounds. create() returns a LifecycleLayer. The
 * provider is a DefaultLifecycleObserver, so a lifecycle owner can drive its map view. Bounds,
 * routes and markers are meant to go back to maps of the same provider. migrateToGoogle removes
 * old map storage when given matching upgrade information.
 */
package de.belmeza.yellowfleetapp.core.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.DefaultLifecycleObserver;

import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.virtual.fun.Supplier;
import de.belmeza.yellowfleetapp.activities.BuildConfig;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.app.YellowFleetApp.UpgradeStatus;
import de.belmeza.yellowfleetapp.core.navigator.Navigator.Coordinate;
import de.belmeza.yellowfleetapp.utils.StorageUtils;

import java.io.File;
import java.util.Collection;

public abstract class MapsProvider implements DefaultLifecycleObserver {
    /**
     * Callers get a new LifecycleLayer on each call; there is no shared instance.
     */
    public static MapsProvider create() {
        return new LifecycleLayer();
    }

    public static void migrateToGoogle(final UpgradeStatus upgradeStatus, final int oldVersionCode) {
        // The "osm" directory under the origin storage path is deleted only on an upgrade from
        // version code 4380 or lower, and only when the build flavor equals
        // YellowFleetApp.FLAVOR_PLAYSTORE. Errors while deleting are ignored, so the upgrade
        // continues.
        if ((upgradeStatus == UpgradeStatus.UPGRADE) && (oldVersionCode <= 4380) && BuildConfig.FLAVOR.equals(YellowFleetApp.FLAVOR_PLAYSTORE)) {
            File map = new File(StorageUtils.StoragePath.ORIGIN.fullPath(), "osm");

            if (map.isDirectory()) {
                try {
                    StorageUtils.delete(map);
                } catch (Throwable ignore) {
                }
            }
        }
    }

    public abstract MapPointBuilder createMapPointBuilder(final Coordinate coordinate);

    /**
     * Default for an optional feature: no imaging bounds. createBounds by code returns null unless
     * a subclass overrides it, so callers must handle null.
     */
    public boolean hasImagingBounds() {
        return false;
    }

    public Bounds createBounds(final String code) {
        return null;
    }

    /**
     * The Map argument must come from this same provider; LifecycleLayer throws for any other Map.
     */
    public abstract Route createRoute(final Map map, final int color, final int width, final Collection<Coordinate> forPath);
    public abstract Bounds createBounds(final Collection<Coordinate> points, int padding);
    public abstract Bounds createBounds(final Coordinate center, final float zoom);

    /**
     * In LifecycleLayer, addToContainer receives the view during attach, and onReady is called
     * later with the ready Map.
     */
    public abstract void attach(final Context ctx, final Bundle state, final Consumer<View> addToContainer, final Consumer<Map> onReady);

    public abstract boolean mapSourcesAvailable();

    public abstract void setDefaultMapSource(final Context context);

    public abstract <F extends Fragment> void selectMapSource(final F fragment, final Supplier<F, MapsProvider> onCompletion);

    public abstract boolean offlineAvailable();

    public abstract <F extends Fragment> void makeOffline(final F fragment, final Supplier<F, MapsProvider> onCompletion);

    public abstract void addAttribution(final Context context, final ViewGroup viewGroup, final Bundle state, final Consumer<View> onAttribution);

    /**
     * LocationShowManager forwards its own onSaveInstanceState and onLowMemory calls here.
     */
    public abstract void onSaveInstanceState(final Bundle state);
    public abstract void onLowMemory();

    /**
     * A marker interface. Implementations carry the area data, and Map.showArea interprets it.
     */
    public interface Bounds {
    }

    public interface Map {
        void showArea(Bounds bounds);
    }

    /**
     * isInfoShown, hideInfo and showInfo control the marker's info window.
     */
    public interface MapPoint {
        void remove();

        boolean isInfoShown();
        void hideInfo();
        void showInfo();
    }

    /**
     * Setters return the builder for chaining, and create places the marker on the given Map.
     */
    public interface MapPointBuilder {
        MapPointBuilder icon(Bitmap icon, float xAnchor, float yAnchor);
        MapPointBuilder alpha(float alpha);
        MapPointBuilder title(String title);

        MapPoint create(final Map mapView);
    }

    public interface Route {
        void remove();
    }
}
