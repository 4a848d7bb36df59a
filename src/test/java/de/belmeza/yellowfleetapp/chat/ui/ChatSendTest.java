package de.belmeza.yellowfleetapp.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.chat.ChatMessageObserver;
import de.belmeza.yellowfleetapp.messagequeue.MessagingTestApp;
import de.belmeza.yellowfleetapp.messagequeue.PnaQueue;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;
import de.belmeza.yellowfleetapp.views.ScannableEditTextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The chat screen queues a typed message as PNA 58 and lists it; a received PNA 57 shown there is confirmed read (PNA 52). */
@RunWith(RobolectricTestRunner.class)
@Config(application = MessagingTestApp.class)
public class ChatSendTest {

    /** The text of the chat row that shows the given text, or null. */
    private static String listed(MessageActivity screen, String text) {
        RecyclerView list = screen.findViewById(R.id.chat_list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView content = list.getChildAt(i).findViewById(R.id.tvMessageContent);
            if (content != null && content.getText().toString().contains(text)) return content.getText().toString();
        }
        return null;
    }

    @Test
    public void aTypedMessageIsQueuedAndListedAndAReceivedOneIsConfirmedRead() throws Exception {
        MessagingTestApp.deviceWithImei();
        MessageActivity screen = Robolectric.buildActivity(MessageActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        final String text = "Stau auf der A7, Ankunft 14 Uhr";
        ((ScannableEditTextView) screen.findViewById(android.R.id.input)).setText(text);
        screen.findViewById(R.id.btn_send).performClick();
        String pna = PnaQueue.first(58, "Ankunft");
        assertTrue(pna, pna.contains("\"message\":\"" + text + "\"") && pna.contains("\"threadId\":0"));
        assertEquals("", ((ScannableEditTextView) screen.findViewById(android.R.id.input)).getText());
        assertEquals(text, PnaQueue.awaitValue("the sent message listed", () -> listed(screen, text)));

        // the dispatcher's message (PNA 57) arrives while the chat is open: it is listed and confirmed read (52, status 2)
        PortalMsgIn.processPna("PNA|0|1|1|57|1|{\"id\":4711,\"createdOn\":" + System.currentTimeMillis()
                + ",\"message\":\"Bitte Rampe 3\",\"sender\":\"Dispo\"}|*").get(10, TimeUnit.SECONDS);
        PnaQueue.awaitValue("the received message listed", () -> listed(screen, "Rampe 3"));
        PnaQueue.first(52, "|52|4711|2|");   // the read confirmation
        // the chat reloads with the stored confirmation: the message is read now
        PnaQueue.await("the message read after reload", () -> ChatMessageObserver.instance().getUnreadMessages().isEmpty());
    }
}
