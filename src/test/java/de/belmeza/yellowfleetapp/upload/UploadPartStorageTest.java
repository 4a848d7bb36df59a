/*
 * Runs one upload id through the part storage that the upload manager hands out, and checks which
 * fragment numbers count as sent after each begin. The order is begin, mark fragments, then begin
 * again. Acknowledgements kept in sequence survive a new begin, while a gap in the sequence or a
 * completed upload clears them.
 */
package de.belmeza.yellowfleetapp.upload;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** An upload over the TCP link resumes after the fragments the portal already acknowledged. */
@RunWith(RobolectricTestRunner.class)
@Config(application = UploadPartStorageTest.App.class)
public class UploadPartStorageTest {

    /** The app without its start sequence. */
    public static class App extends YellowFleetApp {
        @Override
        public void onCreate() {
        }
    }

    @Test
    public void aRepeatedUploadSkipsOnlyTheAcknowledgedFragmentsInOrder() {
        // A fresh random id keeps records that other tests left in the shared storage out of this
        // upload.
        String upload = UUID.randomUUID().toString();
        IPartStorage parts = UploadManager.instance().getPartStorage();

        parts.begin(upload);
        assertFalse(parts.hasBeenUploaded(upload, 1));
        parts.markAsUploaded(upload, 1);
        parts.markAsUploaded(upload, 2);

        // the next pass skips fragments 1 and 2, then sends from 3 on
        parts.begin(upload);
        assertTrue(parts.hasBeenUploaded(upload, 1));
        assertTrue(parts.hasBeenUploaded(upload, 2));
        assertFalse(parts.hasBeenUploaded(upload, 3));

        // an acknowledgement out of order drops what was kept: the upload starts over
        parts.markAsUploaded(upload, 5);
        // Fragment 5 follows 2 with a gap, so this begin clears fragments 1 and 2 as well.
        parts.begin(upload);
        assertFalse(parts.hasBeenUploaded(upload, 1));

        // a completed upload keeps nothing
        parts.markAsUploaded(upload, 1);
        parts.complete(upload);
        parts.begin(upload);
        assertFalse(parts.hasBeenUploaded(upload, 1));
    }
}
