/*
 * Static Android helpers that pick a platform API by SDK level: a vibrator lookup, window size in
 * pixels, typed Bundle reads, locale building and blocking reverse geocoding. The static methods
 * stand alone, except that extractWindowBounds uses the class-wide gUsedRectData rectangle as
 * scratch space. The nested MakeFullScreenHelper is a lifecycle observer that builds the insets
 * controller on the first lifecycle callback it gets. It hides the system bars at that point if
 * force was called earlier, or at once if the controller already exists.
 */
package de.belmeza.lib.common.yfui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import de.belmeza.app.libyfapl.ChainableFuture;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

public class CoreUIUtils {

    /**
     * Scratch rectangle overwritten by every extractWindowBounds call on API 30 and higher; only
     * its width and height are copied out before the method returns.
     */
    private static final Rect gUsedRectData = new Rect();

    @SuppressLint("NewApi") @SuppressWarnings("deprecation") @Nullable
    public static Vibrator extractVibrator(@NonNull Context context) {

        context = context.getApplicationContext();

        // Ab API 31 über den VibratorManager, davor direkt über den Vibrator-Dienst
        Vibrator vibrator; if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Object manager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            vibrator = (manager instanceof VibratorManager) ? ((VibratorManager)manager).getDefaultVibrator() : null;
        } else {
            Object manager = context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator = (manager instanceof Vibrator) ? (Vibrator)manager : null; }

        // Null is returned both when no service object is found and when the device reports no
        // vibrator hardware, so one null check covers both cases.
        return ((vibrator != null) && vibrator.hasVibrator()) ? vibrator : null; }

    /**
     * isFullscreen only matters on API 30 and higher; older versions fill destination from the
     * default display's size regardless of it.
     */
    @SuppressWarnings({"deprecation", "SuspiciousNameCombination"})
    @SuppressLint("NewApi")
    public static void extractWindowBounds(@NonNull Context context, boolean isFullscreen, @NonNull Point destination) {

        // Alle Werte sind Pixel.

        final var wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

        // API 30 oder höher: WindowMetrics nutzen
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            final var metric = wm.getCurrentWindowMetrics();
            final var size = gUsedRectData;
            size.set(metric.getBounds());

            // Ist der Fullscreen-Modus aktiv, dann werden Navigationsleiste und Kerbe nicht abgezogen
            if(!isFullscreen) {

                final var insets = metric.getWindowInsets();
                // The navigation bar and cutout are subtracted even while hidden, because
                // getInsetsIgnoringVisibility is used; for example, bounds of 1080x2400 with a 63
                // px bottom navigation bar give 1080x2337.
                final var flags = WindowInsets.Type.navigationBars() | WindowInsets.Type.displayCutout();

                // Ab API-Level 31 kann man "Rect.inset" nutzen, ansonsten jede Seite selbst abziehen
                final var bounds = insets.getInsetsIgnoringVisibility(flags);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    size.inset(bounds); }
                else {
                    // Same result as Rect.inset: left and top move inward by their insets, right
                    // and bottom move back by theirs.
                    size.left += bounds.left;
                    size.top += bounds.top;
                    size.right -= bounds.right;
                    size.bottom -= bounds.bottom; } }

            destination.set(size.width(), size.height() ); }

        // Unter API 30: deprecated
        else //noinspection deprecation
            wm.getDefaultDisplay().getSize(destination); }

    @SuppressWarnings("unchecked")
    public static<T extends Serializable> T getSerializableFrom(@NonNull String key, @NonNull Bundle bundle, @NonNull Class<T> type) {
        // Below API 33 the cast is unchecked, so a stored value of another type only fails with
        // ClassCastException where the caller uses it as T.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ? bundle.getSerializable(key, type) : (T)bundle.getSerializable(key); }

    public static<T> T getParcelableFrom(@NonNull String key, @NonNull Bundle bundle, @NonNull Class<T> type) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return bundle.getParcelable(key, type); }

        //noinspection deprecation
        return bundle.getParcelable(key); }

    public static Locale easyCreateLocale(@NonNull String language, @NonNull String country) {
        // Locale.Builder rejects ill-formed language or region codes with IllformedLocaleException
        // instead of storing them as given.
        return new Locale.Builder().setLanguage(language).setRegion(country).build(); }

    @SuppressWarnings({"deprecation"})
    public static Address determineAddress(@NonNull Context context, double lat, double lng) {
        try {
            final var gc = new Geocoder(context, Locale.getDefault());

            // The AtomicReference lets the anonymous listener store the list into a local variable
            // it could not reassign directly.
            final var listHandler = new AtomicReference<List<Address>>(null);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

                final var future = ChainableFuture.incompleteFuture();
                // Asks for up to five results; both callbacks complete the future so the wait
                // below ends on success and on error alike, and an empty or failed lookup leaves
                // the reference null.
                gc.getFromLocation(lat, lng, 5, new Geocoder.GeocodeListener() {
                    @Override
                    public void onGeocode(@NonNull List<Address> addresses) {
                        if(!addresses.isEmpty()) listHandler.set(addresses);
                        future.complete(null); }

                    @Override
                    public void onError(String msg) {
                        future.complete(null); } });

                // Warten bis das Ergebnis vorliegt...
                future.get(); }

            else
                listHandler.set(gc.getFromLocation(lat, lng, 1));

            // Returns the first address; a null reference on API 33 and higher, or an empty list
            // below it, throws here and the catch turns that into null.
            return Objects.requireNonNull(listHandler.get()).get(0); }

        catch (Throwable ignored) { return null; } }

    public static class MakeFullScreenHelper implements DefaultLifecycleObserver {

        private WindowInsetsControllerCompat mController = null;
        /**
         * Set when force runs before a controller exists, so init hides the bars as soon as the
         * controller is created.
         */
        private boolean mPendingHide = false;

        private void init(@NonNull LifecycleOwner owner) {
            // Only the first callback that finds no controller builds it; later onStart and
            // onResume calls do nothing, and requireActivity throws for a fragment that is not
            // attached.
            if(mController == null) {
                Window window;
                if(owner instanceof Activity) window = ((Activity)owner).getWindow();
                else if(owner instanceof Fragment) window = ((Fragment) owner).requireActivity().getWindow();
                else throw new IllegalStateException("The owner is not a valid UI. Expected Activity or Fragment.");

                mController = WindowCompat.getInsetsController(window, window.getDecorView());
                // Hidden bars can be shown briefly by a swipe from the screen edge.
                mController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                if(mPendingHide) force(); } }

        @Override public void onCreate(@NonNull LifecycleOwner owner) { init(owner); }

        @Override public void onStart(@NonNull LifecycleOwner owner) { init(owner); }

        @Override public void onResume(@NonNull LifecycleOwner owner) { init(owner); }

        /**
         * Removes itself so this observer gets no further callbacks from the owner's lifecycle.
         */
        @Override public void onDestroy(@NonNull LifecycleOwner owner) { owner.getLifecycle().removeObserver(this); }

        /**
         * Hides status and navigation bars now if the controller exists, otherwise defers the hide
         * until init creates it.
         */
        public void force() { if(mController != null) mController.hide(WindowInsetsCompat.Type.systemBars()); else mPendingHide = true; } }
}
