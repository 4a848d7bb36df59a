/*
 * Runs StateRequestData under Robolectric. setResult stores a status and a JSON result, and
 * getSource and getQueryDate read driverTimeDataSource and queryDate from a reply.
 * Source.shouldUpdate then decides whether that reply may replace the stored data. getDriverKey
 * takes the driver's key from the result, and only when the URL is a person URL.
 */
package de.belmeza.yellowfleetapp.core.states.repo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Which fetched state data may replace the stored one, and whose driver it is. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StateRequestDataTest {

    /**
     * Source 0 stands for the app's own data and 1 for RIO, as the comments in the test below read
     * it.
     */
    private static JSONObject result(String queryDate, int source) throws Exception {
        return new JSONObject().put("queryDate", queryDate).put("driverTimeDataSource", source);
    }

    @Test
    public void aLateReplyDoesNotOverwriteFresherData() throws Exception {
        StateRequestData data = new StateRequestData("/persons/{{deviceIdent}}/steertimes");
        // The stored result is dated 10:00 from source 0, which every shouldUpdate call below
        // compares against.
        JSONObject stored = result("2024-05-02T10:00:00Z", 0);
        data.setResult(200, stored);
        assertTrue(data.hasResult());

        // Data of the app's own source must be strictly newer, data of RIO may be as new
        JSONObject sameTimeYf = result("2024-05-02T10:00:00Z", 0);
        JSONObject sameTimeRio = result("2024-05-02T10:00:00Z", 1);
        JSONObject older = result("2024-05-02T09:00:00Z", 1);
        // Same time from source 0: not strictly newer, so it is rejected.
        assertFalse(StateRequestData.getSource(sameTimeYf).shouldUpdate(StateRequestData.getQueryDate(sameTimeYf), data));
        assertTrue(StateRequestData.getSource(sameTimeRio).shouldUpdate(StateRequestData.getQueryDate(sameTimeRio), data));
        // An older reply is rejected even from source 1.
        assertFalse(StateRequestData.getSource(older).shouldUpdate(StateRequestData.getQueryDate(older), data));
        // Without a query date nothing is replaced
        assertFalse(StateRequestData.Source.RIO.shouldUpdate(StateRequestData.getQueryDate(new JSONObject()), data));
    }

    @Test
    public void driverKeyComesFromShiftThenDriverThenDriverKeyOnPersonUrlsOnly() throws Exception {
        StateRequestData person = new StateRequestData("/persons/4711/steertimes");
        person.setResult(200, new JSONObject()
                .put("shift", new JSONObject().put("driver", new JSONObject().put("key", "S1")))
                .put("driver", new JSONObject().put("key", "D1")));
        // shift.driver.key is preferred over the top-level driver.key.
        assertEquals("S1", person.getDriverKey());

        person.setResult(200, new JSONObject().put("driver", new JSONObject().put("key", "D1")).put("driverKey", "K1"));
        // Without a shift, driver.key wins over the flat driverKey.
        assertEquals("D1", person.getDriverKey());

        person.setResult(200, new JSONObject().put("driverKey", "K1"));
        assertEquals("K1", person.getDriverKey());

        StateRequestData vehicle = new StateRequestData("/vehicles/4711/toll");
        vehicle.setResult(200, new JSONObject().put("driverKey", "K1"));
        // On a vehicle URL the key is the empty string even though driverKey is present.
        assertEquals("", vehicle.getDriverKey());
    }
}
