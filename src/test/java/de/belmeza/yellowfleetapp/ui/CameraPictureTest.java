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
import de.belmeza.yellowfleetapp.database.PnfTable;
import de.belmeza.yellowfleetapp.forms.model.DialogManager;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.messagequeue.MessagingTestApp;
import de.belmeza.yellowfleetapp.provider.PnfProvider;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/** The camera screen opens the camera app; the photo it writes is queued as a PNF (dialog -15) whose upload entry is the stored photo. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MessagingTestApp.class)
public class CameraPictureTest {

    private static PnfTable queued() throws Exception { // the camera's PNF dialog
        try (Cursor c = YellowFleetApp.getAppContext().getContentResolver().query(PnfProvider.URI, null, "dialogid = -15", null, "_id")) {
            return c != null && c.moveToFirst() ? PnfTable.getItem(c) : null;
        }
    }

    @Test
    public void aTakenPhotoIsQueuedAsPnfWithItsImageFile() throws Exception {
        MessagingTestApp.deviceWithImei();
        var app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the app keeps its files there
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000); // 4 MB free
        ResolveInfo cameraApp = new ResolveInfo(); // a camera app is installed
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = cameraApp.activityInfo.name = "com.example.camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);

        CameraActivity screen = Robolectric.buildActivity(CameraActivity.class).setup().get();
        Intent shoot = null; // no photos yet: the screen opens the camera by itself
        for (int i = 0; i < 250 && shoot == null; i++, Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            var started = shadowOf(screen).getNextStartedActivityForResult();
            shoot = started == null ? null : started.intent;
        }
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shoot.getAction());

        assertEquals("content://de.belmeza.yellowfleetapp.provider/external_cache/camera.jpg", String.valueOf(shoot.getExtras().get(MediaStore.EXTRA_OUTPUT)));
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        try (var os = new FileOutputStream(new File(app.getExternalCacheDir(), "camera.jpg"))) { // where the intent asked
            photo.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        shadowOf(screen).receiveResult(shoot, Activity.RESULT_OK, null);

        PnfTable pnf = null; // stored, then given its position (GPS) and ready to be sent
        View noPhotos = screen.findViewById(R.id.fragment_camera_no_photos_layout);
        for (int i = 0; i < 500 && (pnf == null || pnf.Status != MSG_STATE.STATUS_READY_TO_SEND || noPhotos.getVisibility() != View.GONE); i++, Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            pnf = queued();
        }
        assertEquals(MSG_STATE.STATUS_READY_TO_SEND, pnf == null ? null : pnf.Status);
        assertEquals("the screen lists the photo", View.GONE, noPhotos.getVisibility());
        File image = new File(pnf.UploadData[0].fileName()); // in the PNF's own directory, the photo itself
        assertEquals(DialogManager.getDirectory(pnf.PnfId), image.getParentFile());
        Bitmap stored = BitmapFactory.decodeFile(image.getPath());
        assertEquals("64x48", stored.getWidth() + "x" + stored.getHeight());
        assertTrue(Color.red(stored.getPixel(32, 24)) > 240 && Color.green(stored.getPixel(32, 24)) < 20);
    }
}
