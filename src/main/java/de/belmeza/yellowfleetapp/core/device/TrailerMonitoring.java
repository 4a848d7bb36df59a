/*
 * Checks that the trailer whose beacon MAC a tour expects is actually connected. add parses a JSON
 * array of beacon objects and keeps one Watch per MAC in a shared synchronized map. Each Watch
 * subscribes to trailer-change events, records a timestamped match sample on every change and
 * schedules one timer for eight minutes later. When the timer fires, the Watch unsubscribes,
 * removes itself from the map and judges the last sample. If the check fails, it logs a
 * wrong-trailer message, starts the wrong-trailer event and, for non-condition checks, shows a
 * warning dialog; condition checks always report their result to the trailer-check process.
 */
package de.belmeza.yellowfleetapp.core.device;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.async.RunOnce;
import de.belmeza.yellowfleetapp.async.graph.Graph;
import de.belmeza.yellowfleetapp.communication.event.WrongTrailerDetected;
import de.belmeza.yellowfleetapp.core.gps.GpsTracker;
import de.belmeza.yellowfleetapp.core.utils.GuiUtils;
import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.ToDB;
import de.belmeza.yellowfleetapp.tours.model.FormSrcType;
import de.belmeza.yellowfleetapp.ui.event.GraphUiEvent;
import de.belmeza.yellowfleetapp.utils.Pair;
import de.belmeza.yellowfleetapp.workflows.model.Level;
import de.belmeza.yellowfleetapp.workflows.model.PResponse;
import de.belmeza.yellowfleetapp.workflows.process.ProcessingTrailerCheck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrailerMonitoring {

    private final static String TAG = "TrailerMonitoring";
    private static TrailerMonitoring instance = null;

    /**
     * Keyed by beacon MAC. The synchronized map guards single calls, and add also locks it so its
     * get-then-put sequence is atomic.
     */
    private final Map<String, Watch> mTrailers = Collections.synchronizedMap(new HashMap<>());

    /**
     * The instance is created lazily, and the method is synchronized so that concurrent first
     * calls create only one instance.
     */
    public static synchronized TrailerMonitoring getInstance() {
        if (instance == null)
            instance = new TrailerMonitoring();
        return instance;
    }

    public void add(@NonNull final String beacons, @Nullable final CustomDialogTable form, @NonNull final Level.Info tourInfo, final boolean isCondition) throws Exception {
        Logger.get().d(TAG, "TrailerMonitoring() - trailers: " + beacons);
        // Any non-empty text must be a JSON array of objects that carry beaconMac and vehicleSign;
        // otherwise a JSON exception reaches the caller.
        if (beacons.isEmpty()) return;

        final JSONArray jsonBeacons = new JSONArray(beacons);
        for (int i = 0; i < jsonBeacons.length(); i++) {
            final JSONObject object = jsonBeacons.getJSONObject(i);
            final String mac = object.getString("beaconMac");
            final String vehicleSign = object.getString("vehicleSign");

            synchronized (mTrailers) {
                final Watch watch = mTrailers.get(mac);
                // An inactive Watch is replaced with a fresh one, while an active one is kept, so
                // a repeated add for the same MAC does not start a second timer.
                if (watch == null) mTrailers.put(mac, new Watch(vehicleSign, mac, form, tourInfo, isCondition));
                else {
                    if (!watch.isActive()) {
                        mTrailers.remove(mac);
                        mTrailers.put(mac, new Watch(vehicleSign, mac, form, tourInfo, isCondition));
                    } else
                        Logger.get().d(TAG, "add() - watch for this beacon already running");
                }
            }
        }
    }

    private void remove(@NonNull final String mac) {
        final Watch watch = mTrailers.remove(mac);
        if (watch != null) Logger.get().d(TAG, "Watching for " + mac + " removed");
    }

    private static class Watch {

        private static final String TAG = "TrailerMonitoring_Watch";

        /**
         * The check runs once, TIMEOUT (8 minutes) after construction. The trailer must by then
         * have been connected for MIN_CONNECTED (2 minutes), that is, since minute 6 at the
         * latest.
         */
        private static final Long TIMEOUT = TimeUnit.MINUTES.toMillis(8);
        private static final Long MIN_CONNECTED = TimeUnit.MINUTES.toMillis(2);

        private CustomDialogTable mForm = null;
        private Level.Info mTourInfo = null;
        /**
         * Holds the Flow subscription token; it is null before register and 0 after unregister,
         * and isActive treats both as inactive.
         */
        private Long mTrailersToken;
        /**
         * Holds (timestamp, MAC matches) samples, one per determineTrailers call; only the last
         * one decides the outcome.
         */
        private final List<de.belmeza.yellowfleetapp.utils.Pair<Long, Boolean>> mIsConnected = new ArrayList<>();

        private String mVehicleSign;
        private String mBeaconMac;
        private String mLastConnectedBeacon;

        Watch(@NonNull final String sign, @NonNull final String mac, @Nullable final CustomDialogTable form, @NonNull final Level.Info tourInfo, final boolean isCondition) {
            Logger.get().d(TAG, "Watch() - beacon: " + mac + " sign " + sign);
            // With an empty MAC nothing subscribes and no timer starts, so the Watch stays
            // inactive and the next add replaces it.
            if (mac.isEmpty()) return;
            mBeaconMac = mac;
            mVehicleSign = sign;
            mForm = form;
            mTourInfo = tourInfo;

            // register records an initial sample at once, so the list is not empty when the timer
            // reads it.
            register();

            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Logger.get().d(TAG, "Timer - run() - finished");
                    unregister();

                    final de.belmeza.yellowfleetapp.utils.Pair<Long, Boolean> connection = mIsConnected.get(mIsConnected.size() - 1);
                    boolean success;
                    // Example: if the last sample says connected and is 5 minutes old, then 5 ≥ 2
                    // and the check succeeds. If it was taken at minute 7, only 1 minute has
                    // passed, and the trailer counts as not connected.
                    if (connection.second && (System.currentTimeMillis() - connection.first) >= MIN_CONNECTED) {
                        Logger.get().d(TAG, "Trailer is connected");
                        success = true;
                    } else {
                        Logger.get().d(TAG, "Trailer is not connected");
                        // Condition checks skip the dialog, and their outcome goes to the
                        // trailer-check process below instead.
                        if (!isCondition) showDialog(mVehicleSign, mForm, mTourInfo);
                        // If no trailer is currently connected, the connected part is formatted as "null".
                        sendWrongTrailerMessage(mBeaconMac, mLastConnectedBeacon);
                        Graph.instance().start(Void.class, WrongTrailerDetected.EVENT, null);
                        success = false;
                    }

                    if (isCondition) {
                        // tourInfo here is the constructor argument captured by the timer task, so
                        // the result is tied to the tour that started this Watch.
                        Graph.instance().start(PResponse.class, "yf.workflows.process.trailercheck",
                            new ProcessingTrailerCheck.TrailerCheckResult(tourInfo, success));
                    }
                }
            }, TIMEOUT);
        }

        public boolean isActive() {
            return mTrailersToken != null && mTrailersToken != 0L;
        }

        private void sendWrongTrailerMessage(@NonNull final String currentTrailer, @Nullable final String connectedTrailer) {
            ToDB.yfaMessage(GpsTracker.instance().now(), 1225, String.format("%s:%s", currentTrailer, connectedTrailer));
        }

        private void register() {
            // Every trailer-change event re-evaluates the current map and adds a new sample.
            mTrailersToken = Flow.instance().subscribe(Trailers.FlowEvent.CHANGED, (Map<String, String> map) -> determineTrailers(map));
            determineTrailers(Trailers.instance().current());
        }

        private void unregister() {
            TrailerMonitoring.getInstance().remove(mBeaconMac);
            // The Watch leaves the map before it unsubscribes. Resetting the token to 0 makes
            // isActive false, so add may replace it.
            Flow.instance().unsubscribe(mTrailersToken);
            mTrailersToken = 0L;
        }

        private void determineTrailers(@NonNull final Map<String, String> current) {
            // There can be theoretically be two trailers connected, but we don't register them
            // so always the last one is the right one
            mLastConnectedBeacon = null;
            // Keeps the last key in iteration order; with an empty map the value stays null.
            for (String beacon : current.keySet())
                mLastConnectedBeacon = beacon;
            // equals returns false for a null last beacon, so an empty trailer map records a
            // not-connected sample.
            mIsConnected.add(Pair.create(System.currentTimeMillis(), mBeaconMac.equals(mLastConnectedBeacon)));
            Logger.get().d(TAG, "determineTrailers(): " + Arrays.toString(mIsConnected.toArray()));
        }
    }

    public static void showDialog(@NonNull final String sign, @Nullable final CustomDialogTable form, @NonNull final Level.Info tourInfo) {
        // Builds and shows the dialog on the UI thread; any failure is logged through
        // whenCompleteAsync.
        ChainableFuture.runAsyncUI(() -> {
            final Context context = YellowFleetApp.getAppContext();
            // The same RunOnce instance is invoked from the OK, cancel and dismiss callbacks,
            // which can all fire for a single dialog.
            final RunOnce submitForm = new RunOnce(() -> Graph.instance().start(Void.class, "yf.graph.event.ui.show.form.at",
                    new de.belmeza.yellowfleetapp.ui.event.GraphUiEvent.FormData(form, new de.belmeza.yellowfleetapp.tours.model.Level.FormInfo(FormSrcType.get(tourInfo.Where.toDB()), tourInfo.ID))));
            final AlertDialog.Builder dialogBuilder =
                    new AlertDialog.Builder(context, androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog)
                            .setTitle(R.string.trailers_state)
                            .setMessage(GuiUtils.formatText(context, R.string.wrong_trailer_warning,
                                p1 -> {
                                    // Argument 0 is replaced with the warning word and every other
                                    // argument with the vehicle sign. The span at position 0 is
                                    // bold, position 1 is enlarged 1.5 times, and other positions
                                    // get no style.
                                    if (p1 == 0)
                                        return context.getString(R.string.text_warning);
                                    return sign;
                                },
                                (pos, argIdx) -> {
                                    if (pos == 0)
                                        return new StyleSpan(Typeface.BOLD);
                                    else if (pos == 1)
                                        return new RelativeSizeSpan(1.5f);
                                    return null;
                                }))
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                // Without a form the dialog only informs; with one, closing the
                                // dialog opens the form.
                                if (form != null) submitForm.runSafe();
                            })
                            .setOnCancelListener(dialog -> {
                                if (form != null) submitForm.runSafe();
                            });
            dialogBuilder.setOnDismissListener(dialog -> {
                if (form != null) submitForm.runSafe();
            });

            final AlertDialog dialog = dialogBuilder.create();
            // The app context has no activity window, so the dialog is shown as a system-level
            // window. It uses TYPE_SYSTEM_ERROR before Android O and TYPE_APPLICATION_OVERLAY from
            // O on, which needs the overlay permission.
            Objects.requireNonNull(dialog.getWindow()).setType(Build.VERSION.SDK_INT < Build.VERSION_CODES.O ?
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            dialog.show();
        }).whenCompleteAsync(Logger.onFailedResult(TAG, "showDialog() failed"));
    }
}
