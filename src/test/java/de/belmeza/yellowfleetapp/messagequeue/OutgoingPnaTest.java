/*
 * Tests PNAProcessor's builder: number(n) picks a column description, addValues supplies values in
 * column order, and create yields a future of the PNA text or a failure. ParsePNA then turns a
 * stored text back into JSON keyed by column name. Every test first waits for the descriptions
 * future that MessagingTestApp publishes.
 */
package de.belmeza.yellowfleetapp.messagequeue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Outgoing PNAs are built from the column descriptions (raw/reporter_pna_description): the
 * counter, the fleet version and the number lead, the caller's values follow by order, and the
 * history reads them back by column name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MessagingTestApp.class)
public class OutgoingPnaTest {

    @Before
    public void descriptionsLoaded() throws Exception {
        // Blocks for up to ten seconds. If the descriptions failed to parse, the
        // ExecutionException thrown here fails each test before its body runs.
        YellowFleetApp.PnaDescriptions.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void valuesFollowTheHeaderAndFreeTextIsEscaped() throws Exception {
        // For number 18, the first value is ERROR.toPna() (here "1") and the second is free text.
        // Its "|" becomes "&#124;" so it cannot split a field, and "*" closes the record.
        assertEquals("PNA|0|4420|18|1|a&#124;b|*",
                PNAProcessor.number(18).addValues(PNAProcessor.PNA18Type.ERROR.toPna(), "a|b").create().get());
        // A missing optional value keeps its field, empty.
        assertEquals("PNA|0|4420|24|0||*", PNAProcessor.number(24).addValues(0).create().get());
    }

    @Test
    public void missingOrMistypedRequiredValuesAndUnknownNumbersFail() throws Exception {
        // Too few values for 18, a string where 18's first field needs another type, and a number
        // that has no description must each complete the future exceptionally; create itself must
        // not throw.
        expectFailure(PNAProcessor.number(18).addValues(0).create());
        expectFailure(PNAProcessor.number(18).addValues("0", "text").create());
        expectFailure(PNAProcessor.number(4711).create());
    }

    @Test
    public void storedPnaParsesByColumnNames() throws Exception {
        // Built from a long and an int. ParsePNA hands the fields back as strings under their
        // column names, so they are parsed again to compare as numbers.
        final String pna = PNAProcessor.number(605).addValues(123456789L, 0).create().get();
        final JSONObject json = ParsePNA.execute(pna, null);
        assertEquals(123456789L, Long.parseLong(json.getString("portalId")));
        assertEquals(0, Integer.parseInt(json.getString("result")));
    }

    /**
     * Passes only when the future fails with a cause. A normal result fails the test, and a
     * timeout escapes as TimeoutException and fails it too.
     */
    private static void expectFailure(java.util.concurrent.Future<?> future) throws Exception {
        try {
            future.get(10, TimeUnit.SECONDS);
            fail("expected a failed future");
        } catch (ExecutionException expected) {
            assertTrue(expected.getCause() != null);
        }
    }
}
