/*
 * Drives the legacy android.hardware.Camera API to feed preview frames to a zxing
 * MultiFormatReader. Control runs from startPreview through openCamera, which picks the camera,
 * sets preview size, focus mode and rotation and creates the decoder HandlerThread, to
 * startCameraPreview, which waits for the surface flag set by the SurfaceHolder callbacks. Frames
 * are requested one at a time with a one-shot preview callback and decoded on the worker handler.
 * The result is then judged on the main handler, which either stops decoding or asks for the next
 * frame. The flags mDecoding, mPreviewRequested, mPreviewActive and mSurfaceReady let surface
 * events, releaseResources and pending decodes agree on whether work continues.
 */
package de.belmeza.yellowfleetapp.core.qrbarcode;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.List;

/**
 * QR/Barcode scanner on zxing for a CodeScannerView. startPreview() opens the back camera (once), shows
 * its preview as soon as the view's surface exists and decodes the preview frames one after another on
 * a worker thread. The first code found goes to the DecodeCallback and stops the decoding; a further
 * startPreview() starts it again. Errors go to the ErrorCallback. Both callbacks run on the main thread.
 * releaseResources() stops the preview and hands the camera back.
 */
@SuppressWarnings("deprecation")
public class CodeScanner implements SurfaceHolder.Callback {

    private static final String TAG = "CodeScanner";

    /** Interval of the focus runs in AutoFocusMode.SAFE */
    private static final long   SAFE_FOCUS_INTERVAL = 2000L;

    /** Largest preview frame used (pixels), larger frames only slow the decoding down */
    private static final int    MAX_FRAME_PIXELS    = 1920 * 1080;

    private final Context         mContext;
    private final CodeScannerView mView;
    private final Handler         mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * One reader instance serves every frame on the decoder thread; decode() resets it after each
     * attempt.
     */
    private final MultiFormatReader mReader    = new MultiFormatReader();

    private DecodeCallback mDecodeCallback = null;
    private ErrorCallback  mErrorCallback  = null;

    private Camera        mCamera         = null;
    private int           mFrameWidth     = 0;
    private int           mFrameHeight    = 0;
    /** Clockwise rotation (degrees) that turns a camera frame upright on the display */
    private int           mRotation       = 0;
    /**
     * Chosen in openCamera: CONTINUOUS when the camera offers continuous-picture focus, otherwise
     * SAFE, which makes focus() rerun itself periodically.
     */
    private AutoFocusMode mAutoFocusMode  = AutoFocusMode.SAFE;

    private HandlerThread mDecoderThread  = null;
    /**
     * Handler on mDecoderThread's looper; it is null whenever the thread is not running, which
     * onFrame checks.
     */
    private Handler       mDecoder        = null;

    /**
     * mSurfaceReady follows the SurfaceHolder lifecycle, mPreviewRequested remembers that the
     * caller wants a preview so surfaceCreated can finish the start later, and mPreviewActive
     * mirrors the camera's startPreview/stopPreview.
     */
    private boolean          mSurfaceReady     = false;
    private boolean          mPreviewRequested = false;
    private boolean          mPreviewActive    = false;
    /**
     * Written and read from the camera callback, decoder posts and main thread, hence volatile;
     * clearing it makes results still in flight be dropped.
     */
    private volatile boolean mDecoding         = false;

    /**
     * Kept as one Runnable instance so that removeCallbacks can cancel a pending focus rerun.
     */
    private final Runnable mSafeFocus = this::focus;

    public CodeScanner(@NonNull Context context, @NonNull CodeScannerView view) {
        mContext = context;
        mView = view;

        final SurfaceHolder holder = view.getSurfaceHolder();
        holder.addCallback(this);
        // addCallback does not report a surface that already exists, so its validity is read
        // directly here.
        mSurfaceReady = holder.getSurface() != null && holder.getSurface().isValid();
    }

    public void setDecodeCallback(@Nullable DecodeCallback callback) {
        mDecodeCallback = callback;
    }

    public void setErrorCallback(@Nullable ErrorCallback callback) {
        mErrorCallback = callback;
    }

    /**
     * Opens the camera if needed, starts the preview (now or once the surface exists) and starts
     * decoding the preview frames.
     */
    public void startPreview() {
        // Set first so that a surface created later still completes the start, even when the
        // camera or surface is not ready yet.
        mPreviewRequested = true;
        try {
            openCamera();
            startCameraPreview();
        } catch (Exception e) {
            // Failures from opening the camera or starting the preview do not propagate; they go
            // to the error callback and stop decoding.
            reportError(e);
        }
    }

    /** Stops preview and decoding and releases the camera; startPreview() opens it again. */
    public void releaseResources() {
        mPreviewRequested = false;
        // Cleared before the camera goes away, so decode results still in flight are discarded on
        // the main thread.
        mDecoding = false;
        mMainHandler.removeCallbacks(mSafeFocus);

        // mCamera is nulled before the camera is stopped, so focus() and requestFrame() see no
        // camera from here on.
        final Camera camera = mCamera;
        mCamera = null;
        mPreviewActive = false;
        if (camera != null) {
            try {
                // Removing the preview callback first keeps a last frame from reaching onFrame
                // after the release.
                camera.setPreviewCallback(null);
                camera.stopPreview();
            } catch (Exception e) {
                Logger.get().e(TAG, "releaseResources() stop preview", e);
            }
            camera.release();
        }

        if (mDecoderThread != null) {
            // quit drops queued decode tasks; a task already running still finishes, and its
            // result reaches a main thread where mDecoding is false.
            mDecoderThread.quit();
            mDecoderThread = null;
            mDecoder = null;
        }
    }

/*-- Camera ----------------------------------------------------------------------------------------------------*/

    private void openCamera() {
        // Opening happens at most once; a further startPreview reuses the open camera.
        if (mCamera != null)
            return;

        final int count = Camera.getNumberOfCameras();
        if (count <= 0)
            throw new CodeScannerException("No camera available");

        // Back camera preferred, else the first one
        int cameraId = 0;
        final Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < count; id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = id;
                break;
            }
        }
        // Read again for the chosen id, because when no back camera exists the loop left info
        // holding the last camera's data, not camera 0's.
        Camera.getCameraInfo(cameraId, info);

        final Camera camera;
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            throw new CodeScannerException("Camera " + cameraId + " can't be opened", e);
        }
        if (camera == null)
            throw new CodeScannerException("Camera " + cameraId + " can't be opened");

        try {
            final Camera.Parameters parameters = camera.getParameters();
            // With sizes 640x480, 1920x1080 and 3840x2160, the chosen size is 1920x1080; a null
            // result keeps the camera's default size.
            final Camera.Size size = choosePreviewSize(parameters.getSupportedPreviewSizes());
            if (size != null)
                parameters.setPreviewSize(size.width, size.height);

            final List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                mAutoFocusMode = AutoFocusMode.CONTINUOUS;
            } else {
                if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                mAutoFocusMode = AutoFocusMode.SAFE;
            }
            camera.setParameters(parameters);

            // Read back from the camera rather than taken from the chosen size, so the frame
            // dimensions used for decoding match what the camera reports, also when no size was
            // chosen.
            final Camera.Size used = camera.getParameters().getPreviewSize();
            mFrameWidth = used.width;
            mFrameHeight = used.height;

            mRotation = frameRotation(info, displayRotation());
            camera.setDisplayOrientation(mRotation);
        } catch (RuntimeException e) {
            // Released here because mCamera is not yet set, so releaseResources would not find
            // this camera.
            camera.release();
            throw new CodeScannerException("Camera " + cameraId + " can't be set up", e);
        }
        mCamera = camera;

        // The view shows the frames upright
        if (mRotation == 90 || mRotation == 270)
            mView.setFrameSize(mFrameHeight, mFrameWidth);
        else
            mView.setFrameSize(mFrameWidth, mFrameHeight);

        // The decoder thread survives a reopen of the camera and is created only once until
        // releaseResources quits it.
        if (mDecoderThread == null) {
            mDecoderThread = new HandlerThread(TAG);
            mDecoderThread.start();
            mDecoder = new Handler(mDecoderThread.getLooper());
        }
    }

    /** Largest preview size up to MAX_FRAME_PIXELS, or null to keep the camera's own */
    @Nullable
    private static Camera.Size choosePreviewSize(@Nullable List<Camera.Size> sizes) {
        // Example: among 640x480, 1920x1080 and 3840x2160, the last exceeds MAX_FRAME_PIXELS, so
        // 1920x1080 wins. On equal pixel counts the first one stays; a null or empty list gives
        // null.
        Camera.Size best = null;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                final int pixels = size.width * size.height;
                if (pixels <= MAX_FRAME_PIXELS && (best == null || pixels > best.width * best.height))
                    best = size;
            }
        }
        return best;
    }

    private int displayRotation() {
        final WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // Without a WindowManager the display counts as unrotated.
        final int rotation = windowManager != null ? windowManager.getDefaultDisplay().getRotation() : Surface.ROTATION_0;
        switch (rotation) {
            case Surface.ROTATION_90:  return 90;
            case Surface.ROTATION_180: return 180;
            case Surface.ROTATION_270: return 270;
            default:                   return 0;
        }
    }

    /**
     * Clockwise rotation that turns a frame of the camera upright on a display turned by
     * displayDegrees.
     */
    static int frameRotation(@NonNull Camera.CameraInfo info, int displayDegrees) {
        // Front camera: orientation 270 on a display at 90 gives (360 - 0) % 360 = 0, the outer
        // modulo mapping 360 to 0; the subtraction from 360 accounts for the mirrored front image.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            return (360 - (info.orientation + displayDegrees) % 360) % 360;
        // Back camera: orientation 90 on a display at 0 gives 90; on a display at 270 it gives (90
        // - 270 + 360) % 360 = 180.
        return (info.orientation - displayDegrees + 360) % 360;
    }

    private void startCameraPreview() throws Exception {
        // Without a camera or a surface this returns quietly; surfaceCreated calls startPreview
        // again once the surface exists.
        if (mCamera == null || !mSurfaceReady)
            return;     // continues in surfaceCreated()

        // The preview is started only once; a repeated call, e.g. after a decoded code, only
        // re-enables decoding.
        if (!mPreviewActive) {
            mCamera.setPreviewDisplay(mView.getSurfaceHolder());
            mCamera.startPreview();
            mPreviewActive = true;
            // In SAFE mode this first focus run starts the self-repeating focus loop; CONTINUOUS
            // needs none.
            if (mAutoFocusMode == AutoFocusMode.SAFE)
                focus();
        }

        // Only one frame is requested here; each unsuccessful decode requests the next, so at most
        // one frame is being decoded at a time.
        mDecoding = true;
        requestFrame();
    }

    private void focus() {
        final Camera camera = mCamera;
        // Ends the focus loop once the camera is released or the preview stopped.
        if (camera == null || !mPreviewActive)
            return;
        try {
            // After each focus run, successful or not, the next is scheduled SAFE_FOCUS_INTERVAL
            // (2 s) later on the main thread.
            camera.autoFocus((success, cam) -> mMainHandler.postDelayed(mSafeFocus, SAFE_FOCUS_INTERVAL));
        } catch (RuntimeException e) {
            // Focusing failed (e.g. while the camera is busy): try again later
            mMainHandler.postDelayed(mSafeFocus, SAFE_FOCUS_INTERVAL);
        }
    }

/*-- Decoding --------------------------------------------------------------------------------------------------*/

    private void requestFrame() {
        final Camera camera = mCamera;
        if (camera != null && mDecoding)
            camera.setOneShotPreviewCallback(this::onFrame);
    }

    private void onFrame(byte[] data, Camera camera) {
        // A null mDecoder means the thread was quit; the frame is dropped and no further frame is
        // requested.
        if (!mDecoding || data == null || mDecoder == null)
            return;

        // Frame size and rotation are captured now, so the decode task uses values that belong to
        // this frame even if the camera is reopened meanwhile.
        final int width = mFrameWidth;
        final int height = mFrameHeight;
        final int rotation = mRotation;
        mDecoder.post(() -> {
            final Result result = decode(mReader, data, width, height, rotation);
            mMainHandler.post(() -> {
                // Checked again on the main thread, because releaseResources or an error may have
                // stopped decoding while this frame was being decoded.
                if (!mDecoding)
                    return;
                if (result != null) {
                    // Cleared before the callback, so decoding stays stopped unless the callback
                    // itself calls startPreview.
                    mDecoding = false;
                    if (mDecodeCallback != null)
                        mDecodeCallback.onDecoded(result);
                } else {
                    requestFrame();
                }
            });
        });
    }

    /**
     * Decodes one preview frame (NV21: its luminance is the first width x height bytes), turned
     * upright by rotation degrees clockwise. Null if the frame holds no readable code.
     */
    @Nullable
    static Result decode(@NonNull MultiFormatReader reader, @NonNull byte[] frame, int width, int height, int rotation) {
        // Only the luminance plane is rotated; PlanarYUVLuminanceSource reads just w x h bytes, so
        // the chroma data after it is never used.
        byte[] luminance = frame;
        int w = width;
        int h = height;
        if (rotation == 90 || rotation == 270 || rotation == 180) {
            luminance = rotate(frame, width, height, rotation);
            // 180 keeps the dimensions while 90 and 270 swap them, e.g. 640x480 becomes 480x640.
            if (rotation != 180) {
                w = height;
                h = width;
            }
        }

        try {
            final PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(luminance, w, h, 0, 0, w, h, false);
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return null;
        } finally {
            // The shared reader is reset after every attempt, whether it succeeded or not.
            reader.reset();
        }
    }

    /** The luminance plane of a frame turned clockwise by 90, 180 or 270 degrees */
    static byte[] rotate(@NonNull byte[] frame, int width, int height, int rotation) {
        // Example at 90 degrees with width 3 and height 2: source pixel (x=0, y=0) goes to index
        // 0*2 + 1 = 1, so the first source row becomes the right column of the 2-wide output.
        final byte[] out = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                final byte value = frame[y * width + x];
                switch (rotation) {
                    case 90:  out[x * height + (height - 1 - y)] = value;                     break;
                    case 180: out[(height - 1 - y) * width + (width - 1 - x)] = value;        break;
                    // Any rotation other than 90 or 180 is handled as 270.
                    default:  out[(width - 1 - x) * height + y] = value;                      break;
                }
            }
        }
        return out;
    }

    private void reportError(@NonNull Exception error) {
        Logger.get().e(TAG, "scanner error", error);
        // Decoding stops on any error; only a new startPreview resumes it.
        mDecoding = false;
        mMainHandler.post(() -> {
            if (mErrorCallback != null)
                mErrorCallback.onError(error);
        });
    }

/*-- SurfaceHolder.Callback ------------------------------------------------------------------------------------*/

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        // A start that was requested before the surface existed finishes here.
        mSurfaceReady = true;
        if (mPreviewRequested)
            startPreview();
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
        // Restart the preview on the changed surface
        if (mCamera != null && mPreviewActive) {
            try {
                mCamera.stopPreview();
            } catch (RuntimeException e) {
                Logger.get().e(TAG, "surfaceChanged() stop preview", e);
            }
            // With mPreviewActive cleared, startPreview sets the changed surface as preview
            // display and starts the preview again.
            mPreviewActive = false;
            if (mPreviewRequested)
                startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        mSurfaceReady = false;
        // Pending focus reruns are cancelled; the camera stays open, so a new surface restarts the
        // preview through surfaceCreated.
        mMainHandler.removeCallbacks(mSafeFocus);
        if (mCamera != null && mPreviewActive) {
            try {
                mCamera.stopPreview();
            } catch (RuntimeException e) {
                Logger.get().e(TAG, "surfaceDestroyed() stop preview", e);
            }
            mPreviewActive = false;
        }
    }
}
