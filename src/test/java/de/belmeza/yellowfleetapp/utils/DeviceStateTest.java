/*
 * Checks two device helpers under Robolectric with a bare Application. The first is the battery
 * reading taken from a sticky battery broadcast. The second is the global crash handler passing a
 * crash on to the handler that was installed before it.
 */
package de.belmeza.yellowfleetapp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceStateTest {

    /** The information screen shows the battery level and whether the device charges. */
    @Test
    public void batteryStateFromTheStickyBatteryBroadcast() {
        final Application app = RuntimeEnvironment.getApplication();
        // A sticky broadcast stays available after it is sent, so the helpers can read it later
        // without a receiver being registered first.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));

        assertTrue(DeviceUtils.isCharging(app));
        // Level 40 of scale 50 gives 40 / 50 = 80 %, and the USB plug value adds the charging
        // mark.
        assertEquals("80 % (charging)", DeviceUtils.getBatteryState(app));
    }

    /** The main screen sets the handler on each creation; a crash still reaches the system's handler once. */
    @Test
    public void crashPassesOnToTheSystemHandlerOnce() {
        final Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        final AtomicInteger calls = new AtomicInteger();
        try {
            // The counting handler sits where the system's handler would be, so each crash passed
            // down to it raises the counter.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> calls.incrementAndGet());
            final Activity activity = Robolectric.buildActivity(Activity.class).get();
            Thread.setDefaultUncaughtExceptionHandler(new GlobalErrorHandler(activity));
            // The second handler finds the first one already installed; the count of 1 below shows
            // that the crash still reaches the counting handler only once.
            Thread.setDefaultUncaughtExceptionHandler(new GlobalErrorHandler(activity));

            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
            assertEquals(1, calls.get());
        } finally {
            // Restoring the saved default keeps the error handler from leaking into later tests in
            // the same JVM.
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }
    }
}
