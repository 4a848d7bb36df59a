/*
 * Tests Eta.sameLatLon with a factory that sets only position and time to destination. Positions
 * must match at five decimals, and null never matches. With a non-zero update duration, the
 * difference in minutes to destination must also stay below that duration.
 */
package de.belmeza.yellowfleetapp.navigator;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rule by which the navigator takes an incoming ETA as unchanged (Eta.sameLatLon). */
public class EtaTest {

    /**
     * TimeToDest is given in milliseconds while the rule compares minutes; for example, 600_000 ms
     * is 10 minutes.
     */
    private static Eta eta(double lat, double lon, long timeToDestMs) {
        Eta e = new Eta();
        e.Latitude = lat;
        e.Longitude = lon;
        e.TimeToDest = timeToDestMs;
        return e;
    }

    @Test
    public void positionsMatchAfterRoundingToFiveDecimals() {
        // 52.123451 and 52.123449 both round to 52.12345, and 13.400001 and 13.400004 both round
        // to 13.40000, so the positions match.
        assertTrue(eta(52.123451, 13.400001, 0).sameLatLon(eta(52.123449, 13.400004, 0), 0));
        // 52.12345 and 52.12347 differ in the fifth decimal, so they do not match.
        assertFalse(eta(52.12345, 13.4, 0).sameLatLon(eta(52.12347, 13.4, 0), 0));
        assertFalse(eta(52.12345, 13.4, 0).sameLatLon(null, 0));
    }

    @Test
    public void withUpdateDurationTheMinutesToDestinationMustBeCloserThanIt() {
        Eta sent = eta(52.5, 13.4, 600_000);                                   // 10 min
        assertTrue(sent.sameLatLon(eta(52.5, 13.4, 420_000), 5));              // 7 min: 3 < 5
        assertFalse(sent.sameLatLon(eta(52.5, 13.4, 300_000), 5));             // 5 min: 5 is not < 5
        assertTrue(sent.sameLatLon(eta(52.5, 13.4, 60_000), 0));               // 0: time not compared
    }
}
