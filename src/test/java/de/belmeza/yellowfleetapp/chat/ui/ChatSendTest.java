/*
 * Exercises MessageActivity under MessagingTestApp. Text typed and sent must appear in PnaQueue as
 * PNA 58 with threadId 0, and also in the chat list. An incoming PNA 57 handed to PortalMsgIn must
 * be listed and confirmed with a PNA 52. The helpers lay out the RecyclerView so that its rows
 * exist, find rows by their text, and simulate the horizontal swipe that opens a reply. A reply
 * then carries the incoming message's id as its threadId, whether it is typed or chosen from the
 * message's proposed responses.
 */
package de.belmeza.yellowfleetapp.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The chat screen queues a typed message as PNA 58 and lists it; a received PNA 57 shown there is confirmed read (PNA 52)
 *  and answered in its thread (swiping its row), by text or by one of its proposed responses. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MessagingTestApp.class)
public class ChatSendTest {

    /** The text of the chat row that shows the given text, or null. */
    private static String listed(MessageActivity screen, String text) {
        RecyclerView list = screen.findViewById(R.id.chat_list);
        // Robolectric lays nothing out by itself, so the list is measured and laid out at 1080 by
        // 1920 to make the RecyclerView create and bind its visible rows before they are read.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView content = list.getChildAt(i).findViewById(R.id.tvMessageContent);
            // Rows without a tvMessageContent view are skipped; the first row whose text contains
            // the search text wins.
            if (content != null && content.getText().toString().contains(text)) return content.getText().toString();
        }
        return null;
    }

    /** The chat row that shows the given text. */
    private static View row(MessageActivity screen, String text) {
        RecyclerView list = screen.findViewById(R.id.chat_list);
        // Uses the rows of the last layout without laying out again, so listed or shown must run
        // first to make the rows current.
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.tvMessageContent)).getText().toString().contains(text)) return list.getChildAt(i);
        return null;
    }

    /** Swipes the chat row that shows the given text to the side, as the user does to answer it. */
    private static void swipe(MessageActivity screen, String text) {
        View row = row(screen, text);
        // Each pair holds an action and an x position: down at x 10, two moves to x 200, and up at
        // x 900, all at y 10. Together they form a horizontal drag across the row, and the main
        // looper is then idled so that the row's reaction runs.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_UP, 900}})
            row.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], e[1], 10, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The row's view as the window shows it: the list scrolled to the row, the window laid out. */
    private static ImageView shown(MessageActivity screen, String text, int id) {
        RecyclerView list = screen.findViewById(R.id.chat_list);
        // Scrolls the row's adapter position into view, then measures and lays out the whole decor
        // view at its current size so that window positions are real; the row is looked up again
        // afterwards because layout may rebind rows.
        list.scrollToPosition(list.getChildAdapterPosition(row(screen, text)));
        View window = screen.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(window.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(window.getHeight(), View.MeasureSpec.EXACTLY));
        window.layout(0, 0, window.getWidth(), window.getHeight());
        return row(screen, text).findViewById(id);
    }

    /** The mark or control is shown, drawn with an image and a size, inside the window. */
    private static void assertDrawn(ImageView view) {
        // The view must be shown, have a drawable and a positive size, and lie fully inside the
        // root view. For example, a 100-pixel-wide view at x 1000 in a 1080-wide root fails,
        // because 1000 + 100 > 1080.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        assertTrue(view + " drawn", view.isShown() && view.getDrawable() != null && view.getWidth() > 0 && view.getHeight() > 0
            && at[0] >= 0 && at[1] >= 0 && at[0] + view.getWidth() <= view.getRootView().getWidth() && at[1] + view.getHeight() <= view.getRootView().getHeight());
    }

    @Test
    public void aTypedMessageIsQueuedAndListedAndAReceivedOneIsConfirmedRead() throws Exception {
        MessagingTestApp.deviceWithImei();
        MessageActivity screen = Robolectric.buildActivity(MessageActivity.class).setup().get();
        // Lets the screen's posted start-up work finish before anything is typed.
        ShadowLooper.idleMainLooper();

        final String text = "Stau auf der A7, Ankunft 14 Uhr";
        ((ScannableEditTextView) screen.findViewById(android.R.id.input)).setText(text);
        screen.findViewById(R.id.btn_send).performClick();
        // The first queued PNA of number 58 whose text contains "Ankunft"; threadId 0 marks a
        // message that answers no other.
        String pna = PnaQueue.first(58, "Ankunft");
        assertTrue(pna, pna.contains("\"message\":\"" + text + "\"") && pna.contains("\"threadId\":0"));
        // Sending clears the input field.
        assertEquals("", ((ScannableEditTextView) screen.findViewById(android.R.id.input)).getText());
        assertEquals(text, PnaQueue.awaitValue("the sent message listed", () -> listed(screen, text)));

        // the dispatcher's message (PNA 57) arrives while the chat is open: it is listed and confirmed read (52, status 2)
        PortalMsgIn.processPna("PNA|0|1|1|57|1|{\"id\":4711,\"createdOn\":" + System.currentTimeMillis()
                + ",\"message\":\"Bitte Rampe 3\",\"sender\":\"Dispo\"}|*").get(10, TimeUnit.SECONDS);
        // Listing also depends on work on other threads, so the check waits for the row instead of
        // checking once.
        PnaQueue.awaitValue("the received message listed", () -> listed(screen, "Rampe 3"));
        // The read confirmation is a PNA 52 that carries the message id 4711 and status 2.
        PnaQueue.first(52, "|52|4711|2|");   // the read confirmation
        // the chat reloads with the stored confirmation: the message is read now
        PnaQueue.await("the message read after reload", () -> ChatMessageObserver.instance().getUnreadMessages().isEmpty());

        // answered in its thread: the swipe opens the reply (its cancel drops it), which goes out as PNA 58 with the message's id as thread
        swipe(screen, "Rampe 3");
        assertDrawn(screen.findViewById(R.id.btn_cancel_image));
        screen.findViewById(R.id.btn_cancel_image).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.answerMessageView).getVisibility());
        // Called only for its layout pass, so the rows are current before the second swipe looks
        // them up.
        listed(screen, "Rampe 3");   // the list laid out again
        swipe(screen, "Rampe 3");
        ((ScannableEditTextView) screen.findViewById(android.R.id.input)).setText("Komme gleich");
        screen.findViewById(R.id.btn_send).performClick();
        // The typed reply goes out as PNA 58 whose threadId is the answered message's id, 4711.
        pna = PnaQueue.first(58, "Komme gleich");
        assertTrue(pna, pna.contains("\"threadId\":4711"));

        // a message with proposed responses: the swipe offers them, the chosen one goes out in its thread
        PortalMsgIn.processPna("PNA|0|1|1|57|1|{\"id\":4712,\"createdOn\":" + System.currentTimeMillis()
                + ",\"message\":\"Ladung komplett?\",\"responses\":[\"Ja\",\"Nein\"]}|*").get(10, TimeUnit.SECONDS);
        PnaQueue.awaitValue("the question listed", () -> listed(screen, "komplett"));
        // A message with responses shows a reply mark in its row, checked after scrolling and
        // laying out the window.
        assertDrawn(shown(screen, "komplett", R.id.reply));   // its reply mark
        swipe(screen, "komplett");
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        ((ViewGroup) choice.findViewById(R.id.area_actioned)).getChildAt(2).performClick();   // "Nein" (each entry has a spacer)
        // Confirming with the positive button sends the chosen response as PNA 58 in thread 4712.
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pna = PnaQueue.first(58, "Nein");
        assertTrue(pna, pna.contains("\"threadId\":4712"));
    }
}
