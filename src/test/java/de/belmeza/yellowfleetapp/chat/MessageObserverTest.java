/*
 * Stores an incoming text PNA 57 directly through PnaTable and checks that MessageObserver's
 * unread count rises from 0 to 1. The count must then drop back to 0 once ChatMessageObserver
 * sends the read mark for the message's id 5. The app's start sequence is left out, so the test
 * sets up the device itself.
 */
package de.belmeza.yellowfleetapp.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;


import de.belmeza.yellowfleetapp.messagequeue.MessagingTestApp;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.database.PnaTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The messages module counts the received text messages that are not read yet. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MessageObserverTest.App.class)
public class MessageObserverTest {

    /** The app without its start sequence; the providers of the manifest still run. */
    public static class App extends YellowFleetApp {
        /**
         * Not calling super.onCreate leaves out the app's start sequence entirely.
         */
        @Override
        public void onCreate() {
        }
    }

    private static void awaitCount(int expected) throws InterruptedException {
        // Polls for up to 5 seconds, running the main looper between 20 ms sleeps, because the
        // count changes through asynchronous work; the final assertion then reports the count that
        // was reached.
        for (long end = System.currentTimeMillis() + 5000; MessageObserver.getCount() != expected && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(expected, MessageObserver.getCount());
    }

    @Test
    public void aReceivedMessageCountsUntilItIsRead() throws Throwable {
        // The device gets an IMEI before the observer is created.
        MessagingTestApp.deviceWithImei();

        // The observer is created and settles at zero before any message is stored, so the 1 below
        // can only come from the stored message.
        ChatMessageObserver.instance();
        awaitCount(0);

        // a text message of the portal (PNA 57), stored as the message handler stores it
        PnaTable.storeIncomingPna("{\"id\":5,\"createdOn\":1000,\"message\":\"Load at gate 3\",\"sender\":\"Dispatch\"}", 57).get();
        awaitCount(1);

        ChatMessageObserver.instance().sendRead(5);
        // Read at once without awaitCount, so sendRead must already have lowered the count by the
        // time it returns.
        assertEquals(0, MessageObserver.getCount());
    }
}
