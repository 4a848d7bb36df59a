/*
 * Obtains and keeps a virtual IMEI for the device. obtainVIMEI starts a background task that sends
 * the PIN, reads "vimei" from the reply and has it confirmed. The task then writes the value to
 * the default shared preferences and optionally sends the license plate. The future of that task
 * is held in mAvailable, which getAvailableVIMEI hands out and vImeiInProgress reports on until
 * closeVIMEI drops it. mKept mirrors the last non-empty stored value so that restore can write it
 * back. The public methods synchronize on the instance, and the background write locks the same
 * instance.
 */
package de.belmeza.auth;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import de.belmeza.api.ApiUtils;
import de.belmeza.api.FleetCommands;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.apicache.ApiProcessor;
import de.belmeza.lib.apicache.ApiRequest;
import de.belmeza.yellowfleetapp.app.DeviceIdentification;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.logger.Logger;

import org.json.JSONObject;

/**
 * The virtual IMEI of a fleet device. Android 10 and later don't let apps read the IMEI, so the
 * portal hands out a virtual one: the driver enters the PIN of the device registration (and
 * optionally the truck's license plate), the app requests the virtual IMEI with the PIN
 * (REST {@code /devices/virtual-imei}), confirms it ({@code /devices/virtual-imei/confirm}), sets
 * the license plate and keeps the virtual IMEI in the preferences.
 *
 * The request runs in the background; the start screen follows it through
 * {@link #getAvailableVIMEI()} until it calls {@link #closeVIMEI()}, also across a recreation of
 * the screen ({@link #vImeiInProgress()}).
 */
public class VirtualDevice
{
    private static final String TAG = "VirtualDevice";

    static final String KEY_VIRTUAL_IMEI = "auth_virtual_imei";

    private static VirtualDevice gInstance = null;

    /** Null: the app's context. */
    private final Context mContext;
    /** The virtual IMEI as last read or stored, kept for {@link #restore()}. */
    private String mKept;
    private ChainableFuture<Boolean> mAvailable = null;

    VirtualDevice(@Nullable final Context context)
    {
        mContext = context;
        // The kept value is read once at creation, so restore has a value even before getImei is
        // first called.
        mKept = prefs().getString(KEY_VIRTUAL_IMEI, "");
    }

    public static synchronized VirtualDevice get()
    {
        // The instance is created lazily on first use with a null context, so it always works with
        // the app context.
        if (gInstance == null)
            gInstance = new VirtualDevice(null);
        return gInstance;
    }

    private Context context()
    {
        return mContext != null ? mContext : YellowFleetApp.getAppContext();
    }

    private SharedPreferences prefs()
    {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    /**
     * @return the virtual IMEI kept in the preferences, empty while the device has none
     */
    @NonNull
    public synchronized String getImei()
    {
        final String imei = prefs().getString(KEY_VIRTUAL_IMEI, "");
        // An empty read doesn't overwrite mKept. This is what lets restore bring the value back
        // after the preferences lost it.
        if (!imei.isEmpty())
            mKept = imei;
        return imei;
    }

    /**
     * @return true from {@link #obtainVIMEI} until {@link #closeVIMEI()}
     */
    public synchronized boolean vImeiInProgress()
    {
        return mAvailable != null;
    }

    /**
     * The result of the last {@link #obtainVIMEI}: true once the virtual IMEI is confirmed and
     * kept, false if the portal did not confirm it; failed with the error of the request. Without
     * a request, a completed future that tells whether a virtual IMEI is kept.
     */
    @NonNull
    public synchronized ChainableFuture<Boolean> getAvailableVIMEI()
    {
        // Without a request, the completed result reflects the preferences at the time of this
        // call.
        return mAvailable != null ? mAvailable : ChainableFuture.completedFuture(!getImei().isEmpty());
    }

    /**
     * Releases the result of the last request.
     */
    public synchronized void closeVIMEI()
    {
        // A running request is not stopped. It still stores the virtual IMEI when it finishes, but
        // its result is no longer handed out.
        mAvailable = null;
    }

    /**
     * Writes the virtual IMEI back to the preferences, after they were cleared (factory reset):
     * the device keeps its identity.
     */
    public synchronized void restore()
    {
        if (!mKept.isEmpty())
            prefs().edit().putString(KEY_VIRTUAL_IMEI, mKept).apply();
    }

    /**
     * Starts the request of a virtual IMEI in the background; does nothing while one is running.
     *
     * @param pin          PIN of the device registration in the portal
     * @param licensePlate license plate of the truck, null or empty for none
     */
    public synchronized void obtainVIMEI(@NonNull final String pin, @Nullable final String licensePlate)
    {
        // A finished request that was not yet closed is replaced by the new one; only a running
        // request prevents a restart.
        if (mAvailable != null && !mAvailable.isDone())
            return;

        // The log says only whether a license plate was given, never the plate text.
        Logger.get().i(TAG, "obtainVIMEI(" + (licensePlate != null && !licensePlate.trim().isEmpty() ? "with license plate" : "") + ")");
        // The inputs are trimmed before sending. A null license plate becomes empty, which obtain
        // treats as no plate.
        mAvailable = ChainableFuture.produceAsync(() -> obtain(pin.trim(), licensePlate == null ? "" : licensePlate.trim()));
        mAvailable.whenCompleteAsync((confirmed, error) -> {
            if (error != null) Logger.get().e(TAG, "obtainVIMEI() failed", error);
            else Logger.get().i(TAG, "obtainVIMEI() confirmed: " + confirmed);
        });
    }

    private boolean obtain(final String pin, final String licensePlate) throws Throwable
    {
        final JSONObject reply = send(ApiUtils.makeRequest(b -> b.setUrlPath(FleetCommands.Cmd.VIRTUAL_IMEI)
                                                                 .setMethod(ApiRequest.Method.POST)
                                                                 .setContent(new JSONObject().put("pin", pin)))
                                              .noAuthentication());
        // A null reply and a reply without "vimei" both end as empty text, which fails the future
        // with IllegalStateException.
        final String vImei = reply == null ? "" : reply.optString("vimei", "").trim();
        if (vImei.isEmpty())
            throw new IllegalStateException("The portal sent no virtual IMEI");

        final JSONObject confirmation = send(ApiUtils.makeRequest(b -> b.setUrlPath(FleetCommands.Cmd.VIRTUAL_IMEI_CONFIRM)
                                                                        .setMethod(ApiRequest.Method.POST)
                                                                        .setContent(new JSONObject().put("vimei", vImei)))
                                                     .noAuthentication());
        // A reply without content confirms as well.
        if (confirmation != null && !confirmation.optBoolean("confirmed", true))
            return false;

        // obtain runs on a background thread outside the synchronized obtainVIMEI, so it takes the
        // instance lock itself before changing mKept and the preferences.
        synchronized (this)
        {
            mKept = vImei;
            prefs().edit().putString(KEY_VIRTUAL_IMEI, vImei).apply();
        }
        // This call runs only after the preferences already hold the new value.
        DeviceIdentification.get().setImei(context());

        // The plate is sent after the virtual IMEI is already stored. A failure here fails the
        // future, yet the IMEI stays kept.
        if (!licensePlate.isEmpty())
            send(ApiUtils.makeRequest(b -> b.setUrlPath(FleetCommands.Cmd.SET_LICENSE_PLATE, vImei)
                                            .setMethod(ApiRequest.Method.PUT)
                                            .setContent(new JSONObject().put("licensePlate", licensePlate))));
        return true;
    }

    private JSONObject send(final ApiUtils.Skeleton<?> request) throws Throwable
    {
        // get() blocks until the reply arrives and rethrows its failure. obtain calls it only from
        // the background task started by produceAsync.
        return ApiProcessor.request(request.excludeStatistic().hostAsync()).enqueue(context()).get();
    }
}
