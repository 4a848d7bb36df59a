package de.belmeza.yellowfleetapp.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import de.belmeza.auth.VirtualDevice;
import de.belmeza.yellowfleetapp.subcontractor.SCRegistration;
import de.belmeza.yellowfleetapp.subcontractor.SCSession;
import de.belmeza.yellowfleetapp.utils.Crypt;

import java.nio.charset.StandardCharsets;

/**
 * Identity of the device towards the portal: the IMEI of the fleet device and the Android device
 * id.
 *
 * The IMEI is the virtual IMEI that {@link VirtualDevice} obtained from the portal. Devices before
 * Android 10 may still read their own IMEI, which is taken when there is no virtual IMEI. In the
 * subcontractor mode the IMEI is the one of the subcontractor registration.
 */
public class DeviceIdentification
{
    private static DeviceIdentification gInstance = null;

    /** Android device id (Settings.Secure.ANDROID_ID), empty until {@link #setDeviceId()}. */
    public String DeviceId = "";

    private String mImei = "";

    private DeviceIdentification() {}

    public static synchronized DeviceIdentification get()
    {
        if (gInstance == null)
            gInstance = new DeviceIdentification();
        return gInstance;
    }

    /**
     * Value of an Authorization header that identifies a device without a token: HTTP basic
     * authentication with the IMEI as user name and no password.
     */
    public static String getSimpleAuth(final String imei)
    {
        return "Basic " + Base64.encodeToString((imei + ":").getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * @return the IMEI, empty while there is none
     */
    public synchronized String getImei()
    {
        return mImei;
    }

    /**
     * @return true once an IMEI is set
     */
    public synchronized boolean isImeiValid()
    {
        return !mImei.isEmpty();
    }

    /**
     * @return the IMEI as the portal protocol encodes it (see {@link Crypt}), empty if there is none
     */
    public String getCryptedImei()
    {
        return Crypt.getEncrypted(getImei());
    }

    /**
     * Takes the IMEI of the device: in the subcontractor mode the registration's IMEI, else the
     * virtual IMEI if one was obtained, else (before Android 10) the device's own IMEI.
     *
     * @throws SecurityException if the device's IMEI had to be read and the phone permission is missing
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public synchronized void setImei(final Context context)
    {
        String imei = SCRegistration.Mode.current(context) == SCRegistration.Mode.SUBCONTRACTOR
                      ? SCSession.current(context).registration().getImei() : VirtualDevice.get().getImei();

        if (imei.isEmpty() && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
        {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceId gives the IMEI of a phone; getImei would need Android 8.
            if (tm != null)
                imei = tm.getDeviceId();
        }

        mImei = imei == null ? "" : imei.trim();
    }

    /**
     * Reads the Android device id.
     */
    @SuppressLint("HardwareIds")
    public void setDeviceId()
    {
        final String id = Settings.Secure.getString(YellowFleetApp.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        DeviceId = id == null ? "" : id;
    }
}
