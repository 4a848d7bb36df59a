/*
 * Robolectric tests of VirtualDevice, which keeps its virtual IMEI under KEY_VIRTUAL_IMEI in the
 * default SharedPreferences of a bare Application. One test checks that restore() writes back the
 * IMEI the device read at construction after the preferences were wiped. The other checks what a
 * device with nothing stored reports.
 */
package de.belmeza.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VirtualDeviceTest {

    /** A factory reset clears the settings; the device keeps its virtual IMEI. */
    @Test
    public void restoreWritesTheVirtualImeiBackAfterAFactoryReset() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit() writes synchronously, so the constructor below already finds the value.
        prefs.edit().putString(VirtualDevice.KEY_VIRTUAL_IMEI, "990000000000001").commit();

        final VirtualDevice device = new VirtualDevice(app);
        assertEquals("990000000000001", device.getImei());

        // Wiping every key leaves only the value the device holds in memory, which restore() must
        // write back.
        prefs.edit().clear().commit();
        device.restore();
        assertEquals("990000000000001", prefs.getString(VirtualDevice.KEY_VIRTUAL_IMEI, ""));
    }

    /** Without a request the start screen sees no running request and a result that tells whether an IMEI is kept. */
    @Test
    public void withoutRequestNothingRunsAndNoImeiIsAvailable() throws Exception {
        final VirtualDevice device = new VirtualDevice(RuntimeEnvironment.getApplication());

        assertTrue(device.getImei().isEmpty());
        assertFalse(device.vImeiInProgress());
        // With no request the future is already done, so get() below cannot block; false means no
        // IMEI is kept.
        assertTrue(device.getAvailableVIMEI().isDone());
        assertFalse(device.getAvailableVIMEI().get());
    }
}
