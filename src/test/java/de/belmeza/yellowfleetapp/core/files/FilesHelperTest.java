/*
 * Tests how FilesHelper handles the portal's file list. processFileHashs reduces it to its hashes,
 * while processFiles stores a filehash row per new file and queues its download. The app's
 * onCreate is empty, so the manifest's providers are all that run, and the test polls them to see
 * the rows and the queued requests.
 */
package de.belmeza.yellowfleetapp.core.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;


import de.belmeza.yellowfleetapp.messagequeue.MessagingTestApp;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.database.FileHashTable;
import de.belmeza.yellowfleetapp.provider.ApiRequestQueueProvider;
import de.belmeza.yellowfleetapp.provider.FileProvider;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Files the portal attaches: stored as hashes, registered once in the filehash table, downloaded. */
@RunWith(RobolectricTestRunner.class)
@Config(application = FilesHelperTest.App.class)
public class FilesHelperTest {

    /** The app without its start sequence; the providers of the manifest still run. */
    public static class App extends YellowFleetApp {
        /**
         * Leaves out the start sequence; the application object itself still exists.
         */
        @Override
        public void onCreate() {
        }
    }

    /**
     * Two files, only the second of which has a path. Their refs are the hashes the tests look
     * for.
     */
    private static final String FILES = "[{\"ref\":\"a1b2\",\"name\":\"cmr.pdf\",\"size\":1200},"
            + "{\"ref\":\"c3d4\",\"name\":\"photo.jpg\",\"size\":800,\"path\":\"tour/7\"}]";

    @Test
    public void recordsKeepOnlyTheHashesInTheirOrder() throws Exception {
        // Returns the JSON array text of the refs in input order; name, size and path are dropped.
        assertEquals("[\"a1b2\",\"c3d4\"]", FilesHelper.processFileHashs(new JSONArray(FILES)));
    }

    @Test
    public void eachFileIsRegisteredOnceAndItsDownloadQueued() throws Exception {
        // the device as the start leaves it: with its (virtual) IMEI, which every API request carries
        MessagingTestApp.deviceWithImei();

        FilesHelper.processFiles(new JSONArray(FILES));
        // The second call with the same refs must add no rows and queue nothing more, as the
        // counts of 2 below show.
        FilesHelper.processFiles(new JSONArray(FILES));   // sent again: nothing new

        // Rows come back in the order the hashes were asked for, here c3d4 and then a1b2.
        List<FileHashTable> rows = FileDownloadUtils.getFileHashTableItem("c3d4", "a1b2");
        assertEquals(2, rows.size());
        assertEquals("c3d4", rows.get(0).Hash);
        assertEquals("tour/7", rows.get(0).Path);
        assertEquals("cmr.pdf", rows.get(1).Name);
        // A newly stored row starts as INSERTED.
        assertEquals(FileHashTable.HashStatus.INSERTED, rows.get(1).State);

        // one download request per new file goes to the API request queue
        int queued = 0;
        // The download requests are queued asynchronously, so this polls every 50 ms for up to 5
        // seconds and stops early once both are there.
        for (long end = System.currentTimeMillis() + 5000; queued < 2 && System.currentTimeMillis() < end; Thread.sleep(50)) {
            try (Cursor c = YellowFleetApp.getAppContext().getContentResolver().query(ApiRequestQueueProvider.getUri(10), null,
                    "rprovider = ?", new String[]{Download.RequestProducer.class.getName()}, null)) {
                queued = c == null ? 0 : c.getCount();
            }
        }
        assertEquals(2, queued);
        // The file provider also holds exactly two entries, one per file.
        try (Cursor c = YellowFleetApp.getAppContext().getContentResolver().query(FileProvider.getUri(10), null, null, null, null)) {
            assertTrue(c != null && c.getCount() == 2);
        }
    }
}
