/*
 * Keeps two warning views in step with the device's mobile-network and airplane-mode state, and
 * tells the app when the overall warning state changes. A single instance holds weak references to
 * the internet and airplane views, so it does not keep a destroyed activity's views alive.
 * registerManager listens for changes to the airplane-mode setting and for connectivity
 * broadcasts, and each event runs updateView. updateView sets the two views' visibility, stores
 * the overall warning visibility, and sends a local ACTION_CONNECTIVITY_CHANGED broadcast only
 * when that value changes.
 */
package de.belmeza.yellowfleetapp.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.device.Device;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.utils.DeviceUtils;

import java.lang.ref.WeakReference;

public class ConnectivityActivityManager {

    private static final String TAG = "ConnectivityActivityManager";

    public static final String ACTION_CONNECTIVITY_CHANGED = "action_connectivity_changed";

    /**
     * Created lazily under the class lock in get; every caller shares this instance and its view
     * references.
     */
    private static ConnectivityActivityManager mInstance;
    private WeakReference<View> mViewAirPlain;
    private WeakReference<View> mViewInternet;
    /**
     * Starts at 0, which is View.VISIBLE, until updateView first stores a value; that happens only
     * once both views are set.
     */
    private int mWarningVisibility;

    private ConnectivityActivityManager() {
        mViewAirPlain = new WeakReference<>(null);
        mViewInternet = new WeakReference<>(null);
    }

    public static synchronized ConnectivityActivityManager get() {
        if (mInstance == null)
            mInstance = new ConnectivityActivityManager();
        return mInstance;
    }

    public void setAirPlainView(View view) {
        mViewAirPlain = new WeakReference<>(view);
        updateView();
    }

    public void setInternetView(View view) {
        mViewInternet = new WeakReference<>(view);
        updateView();
    }

    /**
     * Maps the stored value onto exactly one of VISIBLE, INVISIBLE or GONE; anything else is
     * reported as GONE.
     */
    public int getWarningVisibility() {
        if (mWarningVisibility == View.VISIBLE)
            return View.VISIBLE;

        if (mWarningVisibility == View.INVISIBLE)
            return View.INVISIBLE;

        return View.GONE;
    }

    ///+++ You receive a notification when airplane mode changes.
    private final ContentObserver mAirPlainContentObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            if (Logger.get().isEnabled())
                Logger.get().d(TAG, "onChange() AirPlain mode");

            super.onChange(selfChange);
            updateView();
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Returning true means notifications are delivered even when caused by this observer.
            return true;
        }
    };
    //---

    ///+++ Connectivity changes
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Logger.get().isEnabled())
                Logger.get().d(TAG, "onReceive()");
            updateView();
        }
    };
    //---

    public void registerManager() {

        if (Logger.get().isEnabled())
            Logger.get().d(TAG, "registerManager() IsGarmin: " + Device.get().isGarmin());

        // Brings the views up to date right away, because the listeners registered below report
        // only later changes.
        updateView();

        ///+++ You receive a notification when airplane mode changes.
        final Uri airPlainUri = Settings.Global.getUriFor(Settings.Global.AIRPLANE_MODE_ON);

        // Registers on the application context so the listeners outlive any single activity.
        final Context context = YellowFleetApp.getAppContext();
        context.getContentResolver().registerContentObserver(airPlainUri, false, mAirPlainContentObserver);
        //---

        ///+++ Connectivity changes
        context.registerReceiver(mBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        //---
    }

    public void unregisterManager() {

        if (Logger.get().isEnabled())
            Logger.get().d(TAG, "unregisterManager()");

        if (!Device.get().isGarmin()) {
            ///+++ You receive a notification when airplane mode changes.
            final Context context = YellowFleetApp.getAppContext();
            context.getContentResolver().unregisterContentObserver(mAirPlainContentObserver);
            //---

            ///+++ Connectivity changes
            context.unregisterReceiver(mBroadcastReceiver);
            //---
        }
    }

    private void setVisibility(View view, int visibility) {
        // Changes visibility only when it differs, which avoids needless layout passes on repeated
        // events.
        if (view != null && view.getVisibility() != visibility)
            view.setVisibility(visibility);
    }

    private void updateView() {

        if (Logger.get().isEnabled())
            Logger.get().d(TAG, "updateView()");

        final View viewInternet = mViewInternet.get();
        final View viewAirPlain = mViewAirPlain.get();

        int warnStatus = View.GONE;

        // Both views must be set; until then nothing changes, including the stored warning state,
        // and no broadcast is sent.
        if (viewInternet == null || viewAirPlain == null)
            return;

        try {
            final Context context = YellowFleetApp.getAppContext();
            // The warning is shown only when mobile data is off. Airplane mode then decides which
            // of the two views explains why; with mobile data on, both are hidden and the warning
            // is GONE.
            if (DeviceUtils.isMobileNetworkDeactivated(context)) {

                if (DeviceUtils.airplainModeOn(context)) {
                    warnStatus = View.VISIBLE;
                    setVisibility(viewInternet, View.GONE);
                    setVisibility(viewAirPlain, View.VISIBLE);
                } else {
                    warnStatus = View.VISIBLE;
                    setVisibility(viewInternet, View.VISIBLE);
                    setVisibility(viewAirPlain, View.GONE);
                }
            } else {
                setVisibility(viewInternet, View.GONE);
                setVisibility(viewAirPlain, View.GONE);
            }

            // The local broadcast fires only on a change of overall warning state, not on every
            // connectivity event.
            if (mWarningVisibility != warnStatus) {
                mWarningVisibility = warnStatus;

                LocalBroadcastManager
                        .getInstance(context)
                        .sendBroadcast(new Intent(ACTION_CONNECTIVITY_CHANGED));
            }
        } catch (Exception e) {
            if (Logger.get().isEnabled())
                Logger.get().a(TAG, "updateView()", e);
        }
    }
}
