/*
 * Runs StateItem's calculations under Robolectric. It checks how Data.setProgress formats a time
 * or counter value and derives the ring's percentage, and how asTime formats seconds. It also
 * checks how RemainingDetails picks the steering or working half from a JSON object and the limit
 * that half implies.
 */
package de.belmeza.yellowfleetapp.core.states.items;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** How the dashboard's state items compute what they show: times, progress and the cropping limit. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StateItemRulesTest {

    @Test
    public void timeProgressIsTheShareOfTheTotalClampedTo100() {
        StateItem.Data data = new StateItem.Data();
        // 5400 s is 90 minutes, shown as "01:30"; the share is 5400 * 100 / 7200 = 75.
        data.setProgress(5400, 7200, StateItem.CurrentAs.TIME, "test");
        assertEquals("01:30", data.value);
        assertEquals(75, data.progress);

        // A negative remaining time shows like a positive one; more than the total fills the ring
        data.setProgress(-9000, 7200, StateItem.CurrentAs.TIME, "test");
        // 9000 s is 150 minutes, shown as "02:30"; 9000 of 7200 would be 125 percent, so it is
        // held at 100.
        assertEquals("02:30", data.value);
        assertEquals(100, data.progress);

        // Hours don't wrap at 24
        assertEquals("25:00", StateItem.asTime(90000));
    }

    @Test
    public void counterShowsValueOfMaximumAndKeepsProgressWithoutMaximum() {
        StateItem.Data data = new StateItem.Data();
        data.progress = 40;
        // With a maximum of 0 the value still reads "2 / 0", but progress keeps its earlier 40, so
        // no share is taken of a zero total.
        data.setProgress(2, 0, StateItem.CurrentAs.COUNTER, "test");
        assertEquals("2 / 0", data.value);
        assertEquals(40, data.progress);
    }

    @Test
    public void remainingDetailsPickTheSmallerHalfAndItsLimit() throws Exception {
        JSONObject json = new JSONObject()
                .put("details", new JSONObject()
                        .put("steerTime", 3000).put("steerReason", "BLOCK")
                        .put("workTime", 5000).put("workReason", "day_10"));
        // Steering 3000 is below working 5000, so combined is the steering half; the limit follows
        // that half's reason.
        StateItem.RemainingDetails details = new StateItem.RemainingDetails(json, "details");
        assertSame(details.steer(), details.combined());
        assertEquals(16200, details.maxDurationWithoutBrake());            // 4h30 of steering

        json.getJSONObject("details").put("steerTime", 5000);                 // tie: work wins
        details = new StateItem.RemainingDetails(json, "details");
        assertSame(details.work(), details.combined());
        assertEquals(21600, details.maxDurationWithoutBrake());            // 6h of work

        // A JSON object without the "details" key yields neither half.
        details = new StateItem.RemainingDetails(new JSONObject(), "details");
        assertFalse(details.hasSteer() || details.hasWork());
        assertTrue(new StateItem.RemainingDetails(json, "details").hasWork());
    }
}
