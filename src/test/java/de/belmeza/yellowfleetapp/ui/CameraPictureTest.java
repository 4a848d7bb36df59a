package de.belmeza.yellowfleetapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.communication.CommunicationService;
import de.belmeza.yellowfleetapp.communication.PortalStandInProcess;
import de.belmeza.yellowfleetapp.database.PnfTable;
import de.belmeza.yellowfleetapp.forms.model.DialogManager;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.messagequeue.PnaQueue;
import de.belmeza.yellowfleetapp.provider.PnfProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The camera screen opens the camera app; each photo it writes is queued as a PNF (dialog -15) whose upload entry is
 * the stored photo, sent to the portal (stand-in) and, once the portal takes it (PNA 531), uploaded.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CameraPictureTest {

    /**
     * Rows come back in _id order, which is insertion order; a null cursor gives an empty list,
     * and any query failure is rethrown unchecked.
     */
    private static List<PnfTable> queued() { // the camera's PNF dialog
        List<PnfTable> rows = new ArrayList<>();
        try (Cursor c = YellowFleetApp.getAppContext().getContentResolver().query(PnfProvider.URI, null, "dialogid = -15", null, "_id")) {
            while (c != null && c.moveToNext()) rows.add(PnfTable.getItem(c));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    private PortalStandInProcess mPortal;

    @After
    public void stopPortal() throws Exception {
        mPortal.close();
    }

    @Test
    public void takenPhotosAreQueuedAsPnfsSentToThePortalAndUploaded() throws Exception {
        var app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the app keeps its files there
        mPortal = new PortalStandInProcess(Path.of("target", "portal-standin-camera"), AppStarter.IMEI_DATA);
        AppStarter.pointAt(mPortal);
        PortalStandInProcess.registerFleetDevice(app, AppStarter.PIN, "B-YF 100");
        // No serve loop runs in this test, so the communication service is built and given its
        // START command directly.
        Robolectric.buildService(CommunicationService.class, new Intent().setAction("de.belmeza.yellowfleetapp.communication.START")).create().startCommand(0, 1);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000); // 4 MB free
        // The resolve info is registered for ACTION_IMAGE_CAPTURE, so the app's lookup for a
        // camera app finds one.
        ResolveInfo cameraApp = new ResolveInfo(); // a camera app is installed
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = cameraApp.activityInfo.name = "com.example.camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);

        CameraActivity screen = Robolectric.buildActivity(CameraActivity.class).setup().get();
        View noPhotos = screen.findViewById(R.id.fragment_camera_no_photos_layout);
        List<PnfTable> pnfs = new ArrayList<>();
        // For the first photo the screen opens the camera by itself because the list is empty. The
        // second photo goes through the menu after a one-second pause, so the two PNFs get
        // different second-based ids.
        for (int color : new int[]{Color.RED, Color.BLUE}) { // no photos yet: the screen opens the camera by itself; then its menu
            if (color == Color.BLUE) { Thread.sleep(1000); assertTrue(shadowOf(screen).clickMenuItem(R.id.action_take_photo)); } // PNF ids are seconds
            // Polls until the screen has started an activity for result, then uses that intent.
            Intent shoot = PnaQueue.awaitValue("the camera app", () -> { var s = shadowOf(screen).getNextStartedActivityForResult(); return s == null ? null : s.intent; });
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shoot.getAction());

            // The output points at camera.jpg in external_cache through the app's provider, so the
            // test writes the photo to that file in the app's external cache directory.
            assertEquals("content://de.belmeza.yellowfleetapp.provider/external_cache/camera.jpg", String.valueOf(shoot.getExtras().get(MediaStore.EXTRA_OUTPUT)));
            Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            photo.eraseColor(color);
            try (var os = new FileOutputStream(new File(app.getExternalCacheDir(), "camera.jpg"))) { // where the intent asked
                photo.compress(Bitmap.CompressFormat.JPEG, 90, os);
            }
            shadowOf(screen).receiveResult(shoot, Activity.RESULT_OK, null);
            // n is the row count expected after this photo, 1 and then 2; the wait needs exactly n
            // rows and the empty-list layout hidden.
            int n = pnfs.size() + 1; // stored, given its position (GPS), listed
            pnfs = PnaQueue.awaitValue("photo " + n + " queued", () -> { var q = queued(); return q.size() == n && noPhotos.getVisibility() == View.GONE ? q : null; });
        }
        for (PnfTable pnf : pnfs) {
            File image = new File(pnf.UploadData[0].fileName()); // in the PNF's own directory, the photo itself
            assertEquals(DialogManager.getDirectory(pnf.PnfId), image.getParentFile());
            // A decoded size of 64x48 shows the stored file is the full photo the test wrote.
            Bitmap stored = BitmapFactory.decodeFile(image.getPath());
            assertEquals("64x48", stored.getWidth() + "x" + stored.getHeight());
            PnaQueue.await("PNF " + pnf.PnfId + " at the portal", () -> record().contains("PNF|" + pnf.PnfId + "|-15|"));
            // The answer carries the PNF id, which lets the app match it to its row.
            mPortal.hand("PNA|0|1|1|531|" + pnf.PnfId + "|0|*"); // the portal takes it
        }
        // Waits at most 900 × 100 ms = 90 s and stops early once every row is complete; there is
        // no assertion here, because the record check below fails if an upload is missing.
        for (int i = 0; i < 900 && queued().stream().anyMatch(q -> q.Status != MSG_STATE.STATUS_COMPLETE); i++)
            Thread.sleep(100); // the app uploads a minute after the portal's answer
        for (PnfTable pnf : pnfs) // the photo's bytes
            assertTrue(record().contains("\"pnf\":\"" + pnf.PnfId + "\",\"position\":\"1\",\"size\":" + new File(pnf.UploadData[0].fileName()).length() + ","));
    }

    /**
     * Failures turn into an empty record, so a poll reads them as "not yet" rather than failing.
     */
    private String record() {
        try { return mPortal.record(); } catch (Exception e) { return ""; }
    }
}
