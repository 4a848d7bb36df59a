/*
 * Follows a download order from the portal through the app. PNA 354 goes in, and the queued
 * confirmation is read back from PnaProvider. The download service started by AppStarter then
 * fetches the file from a local HttpServer, and DownloadActivity lists it. await and lastQueued354
 * let the test poll state that background work changes, while the main looper keeps running.
 */
package de.belmeza.yellowfleetapp.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.messagequeue.MessagingTestApp;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;
import de.belmeza.yellowfleetapp.provider.PnaProvider;
import de.belmeza.yellowfleetapp.ui.AppStarter;
import de.belmeza.yellowfleetapp.ui.DownloadActivity;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;

/**
 * PNA 354 (URL, title, file name, run flag, media id, media type): the app confirms the order with
 * PNA 354 status 0, its download manager fetches the file over HTTP into the media folder of the
 * order (type 20), and the downloads screen lists it under the finished files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MessagingTestApp.class)
public class DownloadTest {

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Runs up to 500 rounds of idling the main looper and sleeping 20 ms, about ten seconds,
        // and stops early once the condition holds. The final assert checks it once more, so a
        // timeout fails with the name of what was awaited.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    private static String lastQueued354() {
        // Ordered by _id, so moveToLast gives the newest PNA 354. A null cursor or no rows give
        // the empty string, which contains nothing the checks look for.
        try (Cursor c = YellowFleetApp.getAppContext().getContentResolver().query(PnaProvider.URI, null, "pna_number = 354", null, "_id")) {
            return c != null && c.moveToLast() ? c.getString(c.getColumnIndexOrThrow("pna")) : "";
        }
    }

    @Test
    public void orderedFileIsDownloadedConfirmedAndListed() throws Exception {
        MessagingTestApp.deviceWithImei();
        YellowFleetApp.PnaDescriptions.get(10, TimeUnit.SECONDS);
        // the device's network has internet, which the download task checks first, and free storage
        final ConnectivityManager cm = YellowFleetApp.getAppContext().getSystemService(ConnectivityManager.class);
        final NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // Robolectric's registerStats gives the storage directory 1000 blocks, with 500 free and
        // 500 available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 500, 500);
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The declared length 18 is the byte length of "delivery note 4711"; the exchange is
        // closed after the body is written.
        server.createContext("/files/note.txt", x -> { x.sendResponseHeaders(200, 18); x.getResponseBody().write("delivery note 4711".getBytes()); x.close(); });
        server.start();
        final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/note.txt";

        // get() waits up to ten seconds for the handler to finish before the queue is read.
        PortalMsgIn.processPna("PNA|0|1|1|354|" + url + "|Delivery note|note.txt|0|7|20|*").get(10, TimeUnit.SECONDS);
        // status 0: the download is queued (the URL goes out escaped)
        await("PNA 354 confirmation", () -> lastQueued354().contains("|354|" + url.replace("/", "&#47;") + "|7|0|"));

        // the device starts the download service that the handler asked for
        AppStarter.serve();
        // The file name comes from the PNA, and the directory is the one for the PNA's media id 7
        // and media type 20.
        final File file = new File(DownloadManager.getDownloadDirectory(7, (short) 20), "note.txt");
        await("the downloaded file", file::exists);
        assertEquals("delivery note 4711", new String(Files.readAllBytes(file.toPath())));
        // The server is stopped once the file has been read; the list below needs only the stored
        // download.
        server.stop(0);

        final DownloadActivity screen = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        final RecyclerView list = screen.findViewById(R.id.list);
        await("the download listed", () -> list.getAdapter().getItemCount() == 2);   // the finished files, then the file
        assertEquals(screen.getString(R.string.files), ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Delivery note", ((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());
        // The second row shows the title from the PNA in text1 and the file name in text2.
        assertEquals("note.txt", ((TextView) list.getChildAt(1).findViewById(android.R.id.text2)).getText().toString());
    }
}
