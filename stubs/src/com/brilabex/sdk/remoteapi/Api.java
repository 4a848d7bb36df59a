// Stand-in for com.brilabex.sdk.remoteapi.Api of the Brilabex remote API SDK (not served by any
// registry). Only what NavigatorBrilabex calls: it binds the Brilabex service named in init() and
// reports the connection to the ApiCallback; the app counts as running while the service is bound.
package com.brilabex.sdk.remoteapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/** The connection to the Brilabex navigation app. */
public class Api {
    private static volatile Api sConnected = null;

    private final Context mContext;
    private final String mPackageName;
    private final String mServiceName;
    private final ApiCallback mCallback;
    private volatile boolean mBound = false;
    private volatile boolean mConnected = false;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mConnected = true;
            sConnected = Api.this;
            mCallback.onServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mConnected = false;
            if (sConnected == Api.this)
                sConnected = null;
            mCallback.onServiceDisconnected();
        }
    };

    private Api(Context context, String packageName, String serviceName, ApiCallback callback) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mPackageName = packageName;
        mServiceName = serviceName;
        mCallback = callback;
    }

    public static Api init(Context context, String packageName, String serviceName, ApiCallback callback) {
        if (context == null || packageName == null || serviceName == null || callback == null)
            throw new IllegalArgumentException("context, package, service and callback are required");
        return new Api(context, packageName, serviceName, callback);
    }

    /** Binds the Brilabex service; false if it can't be bound (not installed). */
    public boolean connect() {
        if (!mBound) {
            Intent intent = new Intent().setClassName(mPackageName, mServiceName);
            mBound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
        return mBound;
    }

    public void disconnect() {
        if (mBound) {
            mBound = false;
            mContext.unbindService(mConnection);
        }
        if (mConnected) {
            mConnected = false;
            mCallback.onServiceDisconnected();
        }
        if (sConnected == this)
            sConnected = null;
    }

    public boolean isAppRunning() {
        return mConnected;
    }

    /** Brings Brilabex to the front. */
    public void show(boolean withoutAnimation) {
        Intent launch = mContext.getPackageManager().getLaunchIntentForPackage(mPackageName);
        if (launch == null)
            throw new IllegalStateException("Brilabex is not installed: " + mPackageName);
        mContext.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }

    /** The connected API that the static calls (ApiNavigation, ApiItinerary) go through. */
    static Api requireConnected() {
        Api api = sConnected;
        if (api == null || !api.mConnected)
            throw new IllegalStateException("Brilabex service not connected");
        return api;
    }
}
