/*
 * Opens SignatureActivity with the intent made by the PickSignature contract, as a form does. What
 * the form would get is read by passing the activity's result code and intent to parseResult.
 * Strokes are drawn by dispatching down, move and up events to the SignatureView inside the
 * fragment. Saving through action_done finishes off the main thread, so the tests sleep and run
 * the looper until the activity finishes. Native graphics mode is needed because the result's
 * pixels are counted and measured.
 */
package de.belmeza.yellowfleetapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.module.ModuleManagerTest;
import de.belmeza.yellowfleetapp.core.ui.utils.Contracts;
import de.belmeza.yellowfleetapp.views.SignatureView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * A form's signature field opens the signature screen through its contract: a stroke drawn and
 * saved (menu "save", action_done) comes back as the signature's picture; saving none gives none.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ModuleManagerTest.App.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the picture is really drawn
public class SignatureTest {

    /**
     * Shared by setup and result(), so the intent that is created and the result that is parsed
     * come from the same contract.
     */
    private final Contracts.PickSignature contract = new Contracts.PickSignature();
    private SignatureActivity activity;

    @Before
    public void openAsTheFormDoes() throws Exception {
        ModuleManagerTest.deviceIdentity("351234567890123");
        // The identity is set first, since a screen without one restarts the app; createIntent
        // gets null as its input.
        activity = Robolectric.buildActivity(SignatureActivity.class,
                contract.createIntent(RuntimeEnvironment.getApplication(), null)).setup().get();
    }

    @After
    public void forget() throws Exception {
        ModuleManagerTest.forgetState();
    }

    /**
     * Yields null when nothing was saved, as the empty case asserts.
     */
    private Bitmap result() { // what the form gets
        return contract.parseResult(shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
    }

    @Test
    public void aDrawnStrokeIsReturnedAsTheSignaturePicture() throws Exception {
        SignatureView pad = (SignatureView) ((FrameLayout) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragmentXml).requireView()).getChildAt(0);
        // Touch points are fractions of the laid-out size, so the stroke stays inside the pad at
        // any screen size; for example, a 1000x500 pad would start the stroke at (200, 250).
        int w = pad.getWidth(), h = pad.getHeight(); // laid out to the screen
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w * 0.2f, h * 0.5f, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, w * 0.5f, h * 0.3f, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, w * 0.8f, h * 0.6f, 0));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_done));
        // Up to 100 rounds of 20 ms; the looper runs after each sleep so the result posted back
        // from the worker is delivered.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) { // the picture is made off the main thread
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bitmap signature = result();
        // the stroke is in the picture in the pen's colour, not just the pad's background
        int pen = activity.getColor(R.color.signature_pen), inked = 0;
        // Counts only exact matches of the pen colour, so background or blended edge pixels do not
        // add to inked.
        for (int x = 0; x < signature.getWidth(); x++)
            for (int y = 0; y < signature.getHeight(); y++)
                if (signature.getPixel(x, y) == pen) inked++;
        // More than 50 pen-coloured pixels means a real stroke reached the picture, not just a
        // stray point.
        assertTrue(inked > 50);
    }

    @Test
    @Config(qualifiers = "w1000dp-h800dp-xhdpi") // a tablet: the pad is taller than the picture may be
    public void aSignatureTallerThanTheLimitIsScaledDownToIt() throws Exception {
        SignatureView pad = (SignatureView) ((FrameLayout) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragmentXml).requireView()).getChildAt(0);
        int w = pad.getWidth(), h = pad.getHeight(); // 1936x1408
        // A V from near the top left down to the bottom centre and up to the top right, spanning
        // almost the whole pad so the picture needs its full height.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w * 0.05f, h * 0.05f, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, w * 0.5f, h * 0.95f, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, w * 0.95f, h * 0.05f, 0));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_done));
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }

        // wider than tall but above the height limit (1080): scaled to that height, not to the width
        Bitmap signature = result();
        // The size is the failure message; a height of at most 1080 with the width still greater
        // shows the aspect was kept while scaling.
        assertTrue(signature.getWidth() + "x" + signature.getHeight(),
                signature.getWidth() > signature.getHeight() && signature.getHeight() <= 1080);
    }

    @Test
    public void savingWithoutAStrokeGivesNoSignature() {
        // No stroke was drawn, so saving must refuse instead of finishing.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_done));
        ShadowLooper.idleMainLooper();

        // the screen stays and says the signature is empty; the form gets nothing
        assertFalse(activity.isFinishing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.empty_signature), message.getText().toString());
        // The result was never set, so parseResult gives the form null.
        assertNull(result());
    }
}
