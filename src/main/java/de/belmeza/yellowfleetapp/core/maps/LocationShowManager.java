/*
 * Shows a single position pin on a map placed into a given container. attach asks MapsProvider to
 * create the map view and puts it behind the container's other children. Two futures then
 * complete: one after the view's first global layout and one when the map is ready. showLocation
 * removes the previous pin and then calls runWith. runWith waits for both futures and a cached pin
 * bitmap off the UI thread, then on the UI thread makes the first overview zoom and places the new
 * pin. Without attach those futures never complete, so the map action never runs.
 */
package de.belmeza.yellowfleetapp.core.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.QueuedExecutor;
import de.belmeza.app.libyfapl.RunOnce;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.virtual.fun.BiConsumer;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.lib.common.yfui.ImageManipulation;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.navigator.Navigator.Coordinate;
import de.belmeza.yellowfleetapp.logger.Logger;

public class LocationShowManager {

    /**
     * MapsProvider.create() returns a new LifecycleLayer for each manager.
     */
    private final MapsProvider mMapLayer = MapsProvider.create();

    private View mMap = null;
    /**
     * Completed with the Map that the provider passes to its onReady callback.
     */
    private final ChainableFuture<MapsProvider.Map> mCoreMap = ChainableFuture.incompleteFuture();

    /**
     * Completed on the map view's first global layout, so camera moves wait until the view has
     * been laid out and has a size.
     */
    private final ChainableFuture<Void> mLayoutReady = ChainableFuture.incompleteFuture();
    private final ViewTreeObserver.OnGlobalLayoutListener mLayoutListener = this::onGlobalLayoutChanged;

    private final RunOnce mZoomToMiddle = new RunOnce();

    private final String mTag;
    /**
     * The pin currently on the map, or null. showLocation removes it before placing a new one.
     */
    private MapsProvider.MapPoint mInvLocation = null;

    public LocationShowManager(final String tag) {
        mTag = tag;
    }

    private void onGlobalLayoutChanged() {
        // The listener removes itself, so only the first layout completes the future and later
        // layouts are not reported.
        mMap.getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
        mLayoutReady.complete(null);
    }

    /**
     * A static cache of generated pin bitmaps keyed by IconType ordinal and shared by all
     * managers, so each icon is scaled at most once while the class stays loaded.
     */
    private static final SparseArray<Bitmap> gHash = new SparseArray<>();
    private ChainableFuture<InPlaceBmp> retrieve(final Context context) {
        // The cache lookup and bitmap generation run on the pool executor named "AG.common", not
        // on the caller's thread.
        return ChainableFuture.produceAsync(() -> {
            Bitmap pin = gHash.get(IconType.CURRENT_POSITION.ordinal());

            if (pin == null) {
                pin = IconType.CURRENT_POSITION.generate(context);
                gHash.put(IconType.CURRENT_POSITION.ordinal(), pin);
            }

            return new InPlaceBmp(pin, IconType.CURRENT_POSITION.mX, IconType.CURRENT_POSITION.mY);
        }, QueuedExecutor.Pool.instance().byName("AG.common"));
    }

    private <UI extends Fragment> void runWith(final UI fragment, final BiConsumer<MapsProvider.Map, InPlaceBmp> gmAction, final Consumer<Throwable> onError) {
        // Waiting inside produceAsync keeps the UI thread from blocking on layout or map
        // readiness. The Pair carries the map and the pin bitmap.
        ChainableFuture.produceAsync(() -> {
            mLayoutReady.get();
            return Pair.create(mCoreMap.get(), retrieve(fragment.requireContext()).get());
        }).thenAcceptUI(pair -> {
            GraphicHelper.ensureActivityBy(fragment);

            // First comes an overview at zoom 5.5 around a fixed coordinate, run through
            // mZoomToMiddle. The caller's action follows, and in showLocation it animates on to
            // the pin.
            mZoomToMiddle.runSafe(() -> pair.first.showArea(mMapLayer.createBounds(new Coordinate(51.073238814, 10.21841674), 5.5F)));

            gmAction.consume(pair.first, pair.second);
        }).whenCompleteUI(Logger.onFailedResult(mTag, "GM handling failed", e -> {
            if (onError != null)
                onError.consume(e);
        }));
    }

    public void attach(final ViewGroup mapContainer, final Bundle savedInstanceState) {
        final Context ctx = mapContainer.getContext();

        try {
            // The view callback inserts the map at index 0 so it sits below other children, makes
            // it fill the container, and registers the layout listener. Readiness arrives later
            // through mCoreMap::complete.
            mMapLayer.attach(ctx, savedInstanceState, view -> {
                mMap = view;
                mapContainer.addView(mMap, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                mMap.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
            }, mCoreMap::complete);
        }
        catch (Throwable thr) {
            // If attaching throws, the provider falls back to its default map source and the whole
            // container is hidden.
            mMapLayer.setDefaultMapSource(ctx);
            mapContainer.setVisibility(View.GONE);
        }

        // Any attribution view the provider supplies is pinned to the bottom-right corner of the
        // container.
        mMapLayer.addAttribution(ctx, mapContainer, savedInstanceState, attribution -> mapContainer.addView(attribution, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM|Gravity.RIGHT)));
    }

    public void onSaveInstanceState(@NonNull final Bundle outState) {
        mMapLayer.onSaveInstanceState(outState);
    }

    public void onLowMemory() {
        mMapLayer.onLowMemory();
    }

    public <UI extends Fragment> void showLocation(final UI fragment, double lat, double lon, final String tag, final Consumer<Throwable> onError) {
        // The old pin is removed right away so it disappears before the map work runs. It is
        // removed again inside the action, because an earlier queued call may have placed a pin in
        // the meantime.
        if (mInvLocation != null) {
            mInvLocation.remove();
            mInvLocation = null;
        }

        runWith(fragment, (map, icon) -> {
            if (mInvLocation != null) {
                mInvLocation.remove();
                mInvLocation = null;
            }

            // The point 0,0 is treated as no position: the old pin is cleared and nothing new is
            // shown.
            if ((lat == 0.0) && (lon == 0.0))
                return;

            final Coordinate pos = new Coordinate(lat, lon);

            mInvLocation = mMapLayer
                    .createMapPointBuilder(pos)
                    .title(tag)
                    .icon(icon.bmp(), icon.anchorX(), icon.anchorY())
                    .create(map);

            // Animates to zoom level 15 centered on the new pin.
            map.showArea(mMapLayer.createBounds(pos, 15));
        }, onError);
    }

    private enum IconType {
        /**
         * The icon is a 40 dp square. The anchor 0.5,1.0 puts the bottom center of the bitmap on
         * the coordinate.
         */
        CURRENT_POSITION(R.drawable.gm_ic_pin_stop,40,0.5F, 1.0F);

        private final int mIcon;
        private final int mSize;

        private final float mX;
        private final float mY;

        IconType(final int icon, final int size, final float x, final float y) {
            mIcon = icon;
            mSize = size;
            mX = x;
            mY = y;
        }

        private Bitmap generate(final Context context) {
            // The dp size is converted to pixels, and the drawable is fit-centered into a square
            // of that size.
            final int pixels = GraphicHelper.dpToPx(context, mSize);
            return new ImageManipulation.BitmapBuilder(mIcon).bounds(pixels, pixels).scale(ImageManipulation.Scaling.FIT_CENTER).create(context);
        }
    }

    /**
     * Carries the bitmap together with its anchor so runWith can pass both to the marker builder.
     */
    private record InPlaceBmp(Bitmap bmp, float anchorX, float anchorY) {
    }
}
