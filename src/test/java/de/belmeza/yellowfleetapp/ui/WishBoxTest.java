/*
 * Types a wish that contains umlauts and the pipe character, sends it, and checks the first queued
 * PNA 155. The message is split on pipes, and the text field is decoded from Base64 back to the
 * original wish.
 */
package de.belmeza.yellowfleetapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;


import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.messagequeue.MessagingTestApp;
import de.belmeza.yellowfleetapp.messagequeue.PnaQueue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The driver types a wish and sends it: the screen closes and PNA 155 with the device and the text is queued. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MessagingTestApp.class)
public class WishBoxTest {

    @Test
    public void aSentWishIsQueuedAsPna155() throws Exception {
        MessagingTestApp.deviceWithImei();

        WishBoxActivity screen = Robolectric.buildActivity(WishBoxActivity.class).setup().get();
        // The pipe inside the text checks that it does not split the message, since all of it must
        // decode back from the single field f[7].
        final String wish = "Bitte größere Schrift | danke/ciao";
        ((EditText) screen.findViewById(R.id.edit_feedback)).setText(wish);
        screen.findViewById(R.id.btn_send).performClick();
        assertTrue(screen.isFinishing());

        String pna = PnaQueue.first(155);
        // PNA|counter|fleet version|155|imei|driver|platform|text|*
        String[] f = pna.split("\\|", -1);
        assertEquals("155", f[3]);
        assertEquals("356938035643809", f[4]);
        assertEquals("android", f[6]);
        // Each '-' is turned back into '/' before standard Base64 decoding, and the UTF-8 decoding
        // brings the umlauts back.
        assertEquals(wish, new String(Base64.getDecoder().decode(f[7].replace('-', '/')), StandardCharsets.UTF_8));
    }
}
