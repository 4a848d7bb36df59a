/*
 * Exercises PortalMsgIn.processPna, which returns a Future. Tests that expect a direct failure
 * wait on it, while effects and replies are polled through ConfigurationManager, a registered
 * MessageWorker or PnaQueue rows. Fragments with the same fragment id are joined in fragment order
 * before dispatch. Before each test, the PnaDescriptions future is awaited for up to 10 s, so
 * every case starts with descriptions loaded.
 */
package de.belmeza.yellowfleetapp.messagequeue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.messages.MessageRegistrar;
import de.belmeza.yellowfleetapp.core.messages.MessageWorker;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Incoming "PNA|<fragId>|<fragNo>|<fragCount>|<number>|<values>|*" payloads: framing check,
 * reassembly of fragments, dispatch through the graph catalog to the PNA handler, and the
 * handler's error reply.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MessagingTestApp.class)
public class IncomingPnaTest {

    @Before
    public void descriptionsLoaded() throws Exception {
        YellowFleetApp.PnaDescriptions.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void payloadWithoutFrameMarkersIsRejected() throws Exception {
        try {
            // Lacks the closing "|*", so the future fails; get wraps that failure in
            // ExecutionException, and a success reaches fail.
            PortalMsgIn.processPna("PNA|0|1|1|147|1").get(10, TimeUnit.SECONDS);
            fail("expected a failure");
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof IllegalArgumentException);
        }
    }

    @Test
    public void fragmentsAreJoinedAndTheHandlerAppliesAndConfirmsIt() throws Exception {
        // Starts from false, so a true value afterwards can only come from the joined message.
        ConfigurationManager.Order.setEnableCreation(false);

        // "147" and "|1" joined: PNA 147 with the value 1 (order creation on).
        PortalMsgIn.processPna("PNA|31|1|2|147|*").get(10, TimeUnit.SECONDS);
        // The pause gives a wrongly applied lone fragment time to show up before the check.
        Thread.sleep(200);
        assertFalse(ConfigurationManager.Order.getEnableCreation());

        // Fragment 2 of 2 under the same id 31 completes the message.
        PortalMsgIn.processPna("PNA|31|2|2||1|*").get(10, TimeUnit.SECONDS);
        PnaQueue.await("PNA 147 applied", ConfigurationManager.Order::getEnableCreation);
        // The confirmation ends in 0 and the value 1, unlike the status 1 of the rejection in the
        // error test.
        PnaQueue.await("PNA 147 confirmed", () -> PnaQueue.rows(147).stream().anyMatch(p -> p.endsWith("|147|0|1|*")));
    }

    @Test
    public void aFragmentIdUsedAgainAfterAModuleTookItsMessageStartsANewMessage() throws Exception {
        // a module that takes PNA 9990 and keeps its first value
        final List<String> taken = new ArrayList<>();
        // The worker takes only number 9990. After the line is split, index 5 is the first value,
        // following PNA, fragment id, fragment number, fragment count and number.
        MessageRegistrar.get().register(new MessageWorker(0, "test-9990", 0, 0, null, new int[]{9990}) {
            @Override protected void processMsg(int pna, String[] args) { taken.add(args[5]); }
            @Override public JSONObject reset(boolean all, boolean global, boolean local) { return null; }
        });
        try {
            PortalMsgIn.processPna("PNA|32|1|2|9990|a|*").get(10, TimeUnit.SECONDS);
            PortalMsgIn.processPna("PNA|32|2|2|b|*").get(10, TimeUnit.SECONDS);
            // "a" and "b" are joined with no separator, because the second fragment carries none.
            assertEquals(List.of("ab"), taken);

            // the next message under the same id: nothing is taken before its last fragment
            PortalMsgIn.processPna("PNA|32|1|2|9990|c|*").get(10, TimeUnit.SECONDS);
            assertEquals(List.of("ab"), taken);
            PortalMsgIn.processPna("PNA|32|2|2|d|*").get(10, TimeUnit.SECONDS);
            assertEquals(List.of("ab", "cd"), taken);
        } finally {
            MessageRegistrar.get().unregister("test-9990");
        }
    }

    @Test
    public void handlerErrorIsAnsweredByTheHandlerAndUnknownNumbersBySysLog() throws Exception {
        // The handler rejects the value 7 and replies itself with status 1.
        PortalMsgIn.processPna("PNA|0|1|1|147|7|*");
        PnaQueue.await("PNA 147 error reply", () -> PnaQueue.rows(147).stream().anyMatch(p -> p.contains("|147|1|")));

        // No handler for 9998: the app reports the failure to the portal as a sys-log PNA 18.
        PortalMsgIn.processPna("PNA|0|1|1|9998|x|*");
        PnaQueue.await("PNA 18 sys-log", () -> PnaQueue.rows(18).stream().anyMatch(p -> p.contains("|18|2|PNA 9998 fatal error")));
    }

    @Test
    public void everyCatalogedPnaEventNamesAHandlerOfTheDispatchingGraph() throws Exception {
        // Reads the catalog XML from the raw resource. Class.forName fails the test for a missing
        // class, and parseInt throws NumberFormatException for a non-numeric suffix.
        try (InputStream in = YellowFleetApp.getAppContext().getResources().openRawResource(R.raw.async_graph_nodes)) {
            final NodeList events = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("event");
            int pnas = 0;
            for (int i = 0; i < events.getLength(); i++) {
                final Element e = (Element) events.item(i);
                if (!e.getAttribute("id").startsWith("yf.graph.event.pna."))
                    continue;
                pnas++;
                final Class<?> handler = Class.forName(e.getAttribute("node"));
                assertTrue(e.getAttribute("node"), IEventHandler.class.isAssignableFrom(handler));
                // An id ending in ".147" gives 147, and graphEvent(147) must produce the same id
                // again.
                final int number = Integer.parseInt(e.getAttribute("id").substring("yf.graph.event.pna.".length()));
                assertEquals(e.getAttribute("id"), PortalMsgIn.graphEvent(number));
            }
            // More than 50 are required, so an empty or renamed catalog cannot pass the loop
            // without checking anything.
            assertTrue(pnas > 50);
        }
    }
}
