/*
 * Checks two helpers of InputFilterUtils under Robolectric, since InputFilter is an Android type:
 * test() run with a TimeFilter, and filter() run with a Numeric filter.
 */
package de.belmeza.yellowfleetapp.core.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.text.InputFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InputFilterUtilsTest {

    /** A valid time passes test() whole, as if typed character by character. */
    @Test
    public void testKeepsAValidTime() {
        assertEquals("12:30", InputFilterUtils.test("12:30", new InputFilter[] { new InputFilterUtils.TimeFilter() }).toString());
    }

    /** filter() keeps the one decimal dot of a decimal number. */
    @Test
    public void filterKeepsTheDecimalDot() {
        // Numeric is built with null and true; the expected "1.5" shows that the dot survives with
        // that setup.
        assertEquals("1.5", InputFilterUtils.filter("1.5", new InputFilter[] { new InputFilterUtils.Numeric(null, true) }).toString());
    }
}
