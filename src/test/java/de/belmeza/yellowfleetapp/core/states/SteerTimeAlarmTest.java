/*
 * Plain JUnit test of SteerTimeAlarm.calcShowWarningState with five thresholds of 40, 21, 16, 11
 * and 6 minutes, in milliseconds. warn renders the returned Pair as "show/index", where the index
 * is the threshold last warned for and -1 means none. Each call passes the index the previous call
 * returned.
 */
package de.belmeza.yellowfleetapp.core.states;

import static org.junit.Assert.assertEquals;

import de.belmeza.lib.common.virtual.Pair;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The steering time alarm warns once per threshold as the remaining steering time runs down. */
public class SteerTimeAlarmTest {

    /**
     * Sorted from largest to smallest, so index 0 is 40 minutes and index 4 is 6 minutes.
     */
    private static final long[] STEPS = {
            TimeUnit.MINUTES.toMillis(40), TimeUnit.MINUTES.toMillis(21), TimeUnit.MINUTES.toMillis(16),
            TimeUnit.MINUTES.toMillis(11), TimeUnit.MINUTES.toMillis(6)};

    private static String warn(long minutes, int lastIdx) {
        Pair<Boolean, Integer> r = SteerTimeAlarm.calcShowWarningState(STEPS, TimeUnit.MINUTES.toMillis(minutes), lastIdx);
        return r.first + "/" + r.second;
    }

    @Test
    public void eachThresholdWarnsOnceAndMoreTimeArmsThemAgain() {
        assertEquals("false/-1", warn(50, -1));     // above every threshold
        assertEquals("true/1", warn(18, -1));       // 21 min passed: first warning
        assertEquals("false/1", warn(17, 1));       // same threshold: no second warning
        // 7 minutes lies below 11 and above 6, so the deepest threshold reached is index 3; that
        // is past the stored 1, so one warning is shown.
        assertEquals("true/3", warn(7, 1));         // 11 min passed (16 skipped): warn once for it
        assertEquals("false/-1", warn(45, 3));      // a break: all thresholds armed again
        // Exactly 40 minutes counts as reaching index 0.
        assertEquals("true/0", warn(40, -1));       // at the threshold itself
    }
}
