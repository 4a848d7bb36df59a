/*
 * Drives the first start of a fleet device against a PortalStandInProcess whose configuration
 * knows only PIN 4711. The state that YellowFleetApp.init returns is checked between steps, and it
 * shows where the start stands. It waits for permissions until the mandatory permissions and the
 * overlay right are granted and the fleet mode is set. It then waits for the IMEI until
 * VirtualDevice holds a confirmed one, and after that for migration. Each obtainVIMEI attempt is
 * closed with closeVIMEI before the next one starts, and the failed attempt must leave no IMEI
 * behind.
 */
package de.belmeza.yellowfleetapp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.auth.VirtualDevice;
import de.belmeza.lib.apicache.YfApiException;
import de.belmeza.yellowfleetapp.communication.PortalStandInProcess;
import de.belmeza.yellowfleetapp.core.utils.Permissions;
import de.belmeza.yellowfleetapp.subcontractor.SCRegistration;

import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowSettings;

/**
 * The first start of a fleet device (YellowFleetApp against the portal
 * stand-in), in the order of the start screen: init waits for the permissions, then for the IMEI;
 * the PIN of the portal's registration gives a confirmed virtual IMEI (an unknown PIN fails with
 * the portal's error), the device is identified by it, its license plate is set, and init goes on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestYellowFleetApp.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FirstStartTest {

    private PortalStandInProcess mPortal;

    @Before
    public void pointAtPortal() throws Exception {
        // 4711 is the only PIN in the portal's configuration, so the attempt with 0000 below is
        // rejected by the portal.
        mPortal = new PortalStandInProcess(Path.of("target", "portal-standin-first-start"), "{\"pins\":{\"4711\":{}}}").routeHttps();
    }

    @After
    public void restore() throws Exception {
        // Closed in @After, which JUnit runs whether the test passes or fails.
        mPortal.close();
    }

    @Test
    public void fleetDeviceGetsItsVirtualImeiFromThePin() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Nothing is granted yet, so init stops at the permission state; null is passed as init's
        // argument at every step.
        assertEquals(YellowFleetApp.STATE_WAIT_FOR_PERMISSIONS, YellowFleetApp.init(null));

        // Grants exactly the MANDATORY permissions; together with the overlay right and the fleet
        // mode, this lets init move on by one state.
        shadowOf(app).grantPermissions(Permissions.get().getPermissions(Permissions.Kind.combine(Permissions.Kind.MANDATORY)).toArray(new String[0]));
        ShadowSettings.setCanDrawOverlays(true);
        SCRegistration.Mode.FLEET.set(app);
        assertEquals(YellowFleetApp.STATE_WAIT_FOR_IMEI, YellowFleetApp.init(null));

        final VirtualDevice device = VirtualDevice.get();
        // An unknown PIN; the attempt counts as in progress right after the call because its
        // result arrives through the future below.
        device.obtainVIMEI("0000", null);
        assertTrue(device.vImeiInProgress());
        // If get throws, the origin of the exception must be the portal's YfApiException; if it
        // returned normally, the exceptional-completion check below would fail the test instead.
        try {
            device.getAvailableVIMEI().get(30, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            assertTrue(ChainableFuture.extractOriginException(e) instanceof YfApiException);
        }
        assertTrue(device.getAvailableVIMEI().isCompletedExceptionally());
        // A rejected PIN leaves the device with an empty IMEI.
        assertTrue(device.getImei().isEmpty());
        device.closeVIMEI();

        // The known PIN, together with a license plate that must reach the portal, as the portal's
        // record shows later.
        device.obtainVIMEI("4711", "B-YF 123");
        assertTrue(device.getAvailableVIMEI().get(30, TimeUnit.SECONDS));
        device.closeVIMEI();
        assertFalse(device.vImeiInProgress());

        final String vImei = device.getImei();
        // A virtual IMEI is 15 digits that begin with 99, for example 99 followed by 13 digits;
        // the value itself is the assertion message, so a mismatch shows it.
        assertTrue(vImei, vImei.matches("99\\d{13}"));
        // DeviceIdentification must hold the same IMEI as VirtualDevice, plus a non-empty crypted
        // form of it.
        assertEquals(vImei, DeviceIdentification.get().getImei());
        assertFalse(DeviceIdentification.get().getCryptedImei().isEmpty());
        assertTrue(mPortal.record().contains("B-YF 123"));

        // Past the IMEI step the first start goes on to the migration.
        assertEquals(YellowFleetApp.STATE_WAIT_FOR_MIGRATION, YellowFleetApp.init(null));
    }
}
