/*
 * Launches CodeScannerActivity with title and action extras after granting the camera permission.
 * With no camera registered, the screen finishes at once with RESULT_CANCELED. When a back camera
 * is added through ShadowCamera, it stays open. Passing a zxing Result to onDecoded then sets
 * RESULT_OK with the text, format and timestamp as extras.
 */
package de.belmeza.yellowfleetapp.core.qrbarcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

/** Scanning a code into an input field: the screen returns the code, or cancels without a camera. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CodeScannerActivityTest.App.class)
public class CodeScannerActivityTest {

    /** The app's context for the static helpers, without the app's start. */
    public static class App extends YellowFleetApp {
        @Override
        public void onCreate() {
        }
    }

    @Before
    public void grantCamera() {
        // Granted before every test, so in the first test a missing camera, not a refused
        // permission, is what cancels the scan.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    private static ActivityController<CodeScannerActivity> start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CodeScannerActivity.class)
                .putExtra(CodeScannerActivity.PARAMETER_TITLE, "Pallet")
                .putExtra(CodeScannerActivity.PARAMETER_ACTION, "Load");
        // setup() drives the activity through create, start and resume, and idling runs the work
        // those steps posted.
        ActivityController<CodeScannerActivity> controller = Robolectric.buildActivity(CodeScannerActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void withoutCameraTheScanEndsCanceled() {
        CodeScannerActivity activity = start().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void withCameraTheScannerWaitsAndADecodedCodeIsReturnedWithItsFormat() {
        // Camera 0 is a back camera mounted at 90 degrees, enough for the activity to find one and
        // keep scanning.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);

        CodeScannerActivity activity = start().get();
        assertFalse(activity.isFinishing());

        // onDecoded is called directly with a finished Result (no raw bytes, no result points), so
        // no image is decoded here.
        activity.onDecoded(new Result("4711-A", null, null, BarcodeFormat.QR_CODE, 1234L));

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent data = shadowOf(activity).getResultIntent();
        assertEquals("4711-A", data.getStringExtra(CodeScannerActivity.DATA_CONTENT));
        assertEquals(BarcodeFormat.QR_CODE, data.getSerializableExtra(CodeScannerActivity.DATA_FORMAT));
        // The timestamp given in the Result comes back unchanged as the DATA_TIMESTAMP extra.
        assertEquals(1234L, data.getLongExtra(CodeScannerActivity.DATA_TIMESTAMP, 0));
    }
}
