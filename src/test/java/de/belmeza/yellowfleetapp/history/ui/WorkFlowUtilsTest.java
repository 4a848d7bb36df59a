/*
 * Checks WorkFlowUtils.getStatusTypeText for several level and type-code pairs under Robolectric,
 * using an App that skips the real start-up.
 */
package de.belmeza.yellowfleetapp.history.ui;

import static org.junit.Assert.assertEquals;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.tours.model.Level;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The labels of the workflow history: level and type code of a status message. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WorkFlowUtilsTest.App.class)
public class WorkFlowUtilsTest {

    /** The app's context for the static helpers, without the app's start. */
    public static class App extends YellowFleetApp {
        /**
         * Left empty, so YellowFleetApp's own onCreate never runs and the tests get only a
         * context.
         */
        @Override
        public void onCreate() {
        }
    }

    @Test
    public void eachLevelLabelsItsStatusAndUpdateMessagesAndOnlyDestinationsNavigate() {
        assertEquals("Tour status set", WorkFlowUtils.getStatusTypeText(Level.Where.LEVEL_TOUR, (short) 10));
        assertEquals("Destination updated", WorkFlowUtils.getStatusTypeText(Level.Where.LEVEL_DESTINATION, (short) 30));
        assertEquals("Navigation started", WorkFlowUtils.getStatusTypeText(Level.Where.LEVEL_DESTINATION, (short) 20));
        // The same code 20 that starts navigation at destination level has no label at shipment
        // level, which yields an empty string rather than null.
        assertEquals("", WorkFlowUtils.getStatusTypeText(Level.Where.LEVEL_SHIPMENT, (short) 20));
    }
}
