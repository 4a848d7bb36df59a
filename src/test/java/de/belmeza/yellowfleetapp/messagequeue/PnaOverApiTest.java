/*
 * Checks that PnaOverApi.buildGatewayPayload joins a stored PNA record and a GpsPoint into the
 * gateway's JSON. The stored row supplies the IMEI, timestamp, driver key and PNA text, and the
 * point supplies the position fields. Fields with no source must be present as JSON null.
 */
package de.belmeza.yellowfleetapp.messagequeue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.belmeza.yellowfleetapp.core.gps.GpsPoint;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A PNA sent over the REST side channel (/devices/gateway_entry) travels in the gateway's
 * position-message shape: the PNA in dataBlock behind "/A:M/M:EAN ", the device and the driver
 * identified, and every field the gateway knows present, unknown ones as null.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MessagingTestApp.class)
public class PnaOverApiTest {

    @Test
    public void gatewayPayloadCarriesThePnaDeviceDriverAndPosition() throws Exception {
        final JSONObject stored = new JSONObject()
                .put("imei", "356938035643809").put("version", "4.4.2.0")
                .put("timestamp", "2026-12-15T02:00:00+0000").put("driver.key", "D42")
                .put(PnaOverApi.KEY_PNA, "PNA|7|4420|18|0|started|*");

        // As the asserts below show, the point's 36.0 comes back as velocity "36", without ".0",
        // and 13.4 comes back as longitude "13.4".
        final JSONObject payload = PnaOverApi.buildGatewayPayload(stored, new GpsPoint(52.5, 13.4, 36.0, 5.0, 90.0, System.currentTimeMillis()));

        assertEquals("/A:M/M:EAN PNA|7|4420|18|0|started|*", payload.getString("dataBlock"));
        assertEquals("356938035643809", payload.getString("deviceIdent"));
        // gpsDate is taken from the stored row's timestamp, not from the GpsPoint's time argument.
        assertEquals("2026-12-15T02:00:00+0000", payload.getString("gpsDate"));
        assertEquals("D42", payload.getJSONObject("driverData").getString("driverIdent"));
        // In org.json, isNull is also true for a missing key, so this only proves that
        // privateDriving carries no value.
        assertTrue(payload.getJSONObject("driverData").isNull("privateDriving"));
        assertEquals("36", payload.getJSONObject("gpsData").getString("velocity"));
        assertEquals("13.4", payload.getJSONObject("gpsData").getString("longitude"));
        // "input#1-6" expands to input1..input6, all null.
        assertTrue(payload.getJSONObject("inputData").isNull("input6"));
        // has() is checked together with isNull() because isNull alone cannot tell a key present
        // as null from a missing one.
        assertTrue(payload.has("odometer") && payload.isNull("odometer"));
    }
}
