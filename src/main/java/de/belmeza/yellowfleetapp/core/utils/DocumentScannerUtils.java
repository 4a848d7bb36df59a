/*
 * Reports whether the ML Kit document scanner can be used, marks scanner page files, renders a
 * first-page thumbnail of a PDF file, and stamps a small logo watermark onto image files. Creating
 * the single instance starts an asynchronous check for the scanner module, which starts a download
 * when the module is missing, and also runs a one-time check of the device's total RAM. The
 * results of both checks are combined in isAvailable(). The shared install flag is static and is
 * written only from the callbacks of the check and the install listener, so it can read false
 * until they have run.
 */
package de.belmeza.yellowfleetapp.core.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.gms.common.moduleinstall.InstallStatusListener;
import com.google.android.gms.common.moduleinstall.ModuleInstall;
import com.google.android.gms.common.moduleinstall.ModuleInstallClient;
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest;
import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanner;
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

@SuppressWarnings("unused")
public class DocumentScannerUtils {
    private static final String TAG = "DocumentScannerUtils";

    /**
     * Built from the application context when the class loads; shared by the availability check,
     * the install request, and the listener that unregisters itself.
     */
    private static final ModuleInstallClient mModuleInstallClient = ModuleInstall.getClient(YellowFleetApp.getAppContext());
    private static DocumentScannerUtils gInstance = null;

    /**
     * Page limit passed to the scanner options.
     */
    private static final int MAX_PDF_PAGES = 10;
    /**
     * Static and written from asynchronous Play services callbacks, so readers see false until a
     * callback has set it.
     */
    private static boolean mMLKitIsInstalled = false;
    /**
     * Set once per instance by checkRamSize() in the constructor.
     */
    private boolean mRamSizeOk = false;
    /**
     * -1 stands for "no fallback id set"; after a reset, isFallbackID(-1) returns true.
     */
    private int mFallbackID = -1;

    //----------------------------------------------------------------------------------------------

    static final class ModuleInstallProgressListener implements InstallStatusListener {
        /**
         * Called repeatedly while the module downloads; it logs progress and, once the install
         * ends, records the outcome and detaches itself.
         */
        @Override
        public void onInstallStatusUpdated(@NonNull ModuleInstallStatusUpdate update) {
            ModuleInstallStatusUpdate.ProgressInfo progressInfo = update.getProgressInfo();
            if (progressInfo != null) {
                // Percentage from the byte counts, e.g. 3,000,000 of 12,000,000 bytes gives
                // 300,000,000 / 12,000,000 = 25.
                int progress = (int) (progressInfo.getBytesDownloaded() * 100L / progressInfo.getTotalBytesToDownload());
                Logger.get().d(TAG, "onInstallStatusUpdated() Bytes to Download: " + progressInfo.getTotalBytesToDownload());
                Logger.get().d(TAG, "onInstallStatusUpdated() progress: " + progress + "%");
            }

            if(isTerminateState(update.getInstallState())) {
                mModuleInstallClient.unregisterListener(this);
                // Only STATE_COMPLETED counts as installed; canceled or failed installs leave the
                // flag false.
                mMLKitIsInstalled = update.getInstallState() == ModuleInstallStatusUpdate.InstallState.STATE_COMPLETED;
            }
        }

        /**
         * Canceled, completed and failed are the states after which no further updates are
         * expected.
         */
        public boolean isTerminateState(int state) {
            return (state == ModuleInstallStatusUpdate.InstallState.STATE_CANCELED) ||
                    (state == ModuleInstallStatusUpdate.InstallState.STATE_COMPLETED) ||
                    (state == ModuleInstallStatusUpdate.InstallState.STATE_FAILED);
        }
    }

    /**
     * Lazily creates the single instance under the class lock, so the checks in the constructor
     * run only for the first caller.
     */
    public static synchronized DocumentScannerUtils instance() {
        Logger.get().d(TAG, "instance(): "+ (gInstance != null));

        if(gInstance == null) {
            gInstance = new DocumentScannerUtils();
        }
        return gInstance;
    }

    /**
     * Returns before the module check's callback has run, so isInstalled() may still be false
     * immediately after construction.
     */
    public DocumentScannerUtils() {
        Logger.get().d(TAG, "DocumentScannerUtils()");

        checkMLKitIsAvailable();
        checkRamSize();
    }

    private void checkMLKitIsAvailable() {
        Logger.get().d(TAG, "checkMLKitIsAvailable()");

        // Uses the same options as the scanner itself, so the check covers exactly the configured
        // API.
        GmsDocumentScanner scannerClient = GmsDocumentScanning.getClient(getOptions());

        mModuleInstallClient.areModulesAvailable(scannerClient)
                .addOnSuccessListener(response -> {
                    // When the module is missing, a download is requested, and the flag is later
                    // updated by ModuleInstallProgressListener.
                    mMLKitIsInstalled = response.areModulesAvailable();
                    if (!mMLKitIsInstalled) {
                        forceMLKitDownload();
                    }
                    Logger.get().d(TAG, "checkMLKitIsAvailable(): " + mMLKitIsInstalled);
                })
                .addOnFailureListener(e -> Logger.get().e(TAG, "checkMLKitIsAvailable()", e));
    }

    private void checkRamSize() {
        ActivityManager actManager = (ActivityManager) YellowFleetApp.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();

        actManager.getMemoryInfo(memInfo);
        // Converts bytes to MiB (0x100000 = 1,048,576), e.g. a 2 GiB device yields 2048.
        long totalMemory = memInfo.totalMem / 0x100000L;

        // The threshold is strict: 2048 MiB passes, while 1536 MiB fails.
        mRamSizeOk = (totalMemory > 1700);
        Logger.get().d(TAG, "checkRamSize(): " + mRamSizeOk);
    }

    /**
     * Returns a fresh options object on each call; scans are limited to camera capture, JPEG
     * pages, and at most MAX_PDF_PAGES pages.
     */
    public GmsDocumentScannerOptions getOptions() {
        Logger.get().d(TAG, "getOptions()");

        // Photo gallery import is deactivated.
        return new GmsDocumentScannerOptions.Builder()
                .setGalleryImportAllowed(false)
                .setPageLimit(MAX_PDF_PAGES)
                .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG)
                .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_BASE_WITH_FILTER)
                .build();
    }

    /**
     * Matches the JPEG-only result format configured in getOptions().
     */
    public String getEnding() {
        return ".jpg";
    }

    /**
     * Case-insensitive, so "SCAN.JPG" matches, but ".jpeg" does not.
     */
    public boolean fileIsDocument(@NonNull File file) {
        return file.getName().toLowerCase().endsWith(".jpg");
    }

    private void forceMLKitDownload() {
        Logger.get().d(TAG, "forceMLKitDownload()");

        GmsDocumentScanner scannerClient = GmsDocumentScanning.getClient(getOptions());
        ModuleInstallRequest moduleInstallRequest =
                ModuleInstallRequest.newBuilder()
                        .addApi(scannerClient)
                        .setListener(new ModuleInstallProgressListener())
                        .build();
        // Asynchronous; the result reaches mMLKitIsInstalled only through the listener set on the
        // request.
        mModuleInstallClient.installModules(moduleInstallRequest);
    }

    @NonNull
    public static Bitmap renderThumbnailFromPDF(@NonNull File orgFile) throws IOException {
        // Nested try-with-resources closes the page, then the renderer, then the descriptor, so
        // the page is closed before its renderer.
        try(ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(orgFile, ParcelFileDescriptor.MODE_READ_ONLY)) {
            try(PdfRenderer renderer = new PdfRenderer(fileDescriptor)) {
                try(PdfRenderer.Page page = renderer.openPage(0)) {
                    // Only page 0 is rendered; the bitmap takes the page's own width and height.
                    Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);

                    // A new ARGB_8888 bitmap starts fully transparent, so it is filled white first
                    // and areas the page leaves unpainted appear white.
                    bitmap.eraseColor(0xFFFFFFFF);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    return bitmap;
                }
            }
        }
    }

    /**
     * Returns null for a missing, non-regular or undecodable file, or if writing fails; on success
     * it returns the same File object, now holding the watermarked image.
     */
    @Nullable
    public File addWaterMarkToFile(@Nullable File orgFile) {
        if(orgFile == null || !orgFile.exists() || !orgFile.isFile()) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses 2 bytes per pixel and has no alpha, which halves memory compared with
        // ARGB_8888; addWaterMark copies this config.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        Bitmap decodedBitmap = BitmapFactory.decodeFile(orgFile.getAbsolutePath(), options);
        if(decodedBitmap == null) {
            return null;
        }
        Bitmap outImage = addWaterMark(decodedBitmap);

        // Writes PNG data to a temporary file that then replaces the original. A write error is
        // logged, the original is kept, and null is returned.
        File tmpFile = new File(orgFile.getAbsolutePath() + ".tmp");
        try (FileOutputStream fileOutStream = new FileOutputStream(tmpFile)) {
            if (!outImage.compress(Bitmap.CompressFormat.PNG, 100, fileOutStream)) {
                throw new IOException("Bitmap compression failed");
            }
            fileOutStream.flush();
        } catch (Throwable t) {
            Logger.get().e(TAG, "Error writing File: ", t);
            tmpFile.delete();
            return null;
        }
        // The original file changes only through this rename; if it fails, the temporary file is
        // removed and the original is left untouched.
        if (!tmpFile.renameTo(orgFile)) {
            Logger.get().e(TAG, "Error replacing File: " + orgFile.getName());
            tmpFile.delete();
            return null;
        }

        return orgFile;
    }

    private Bitmap addWaterMark(Bitmap source) {
        int w = source.getWidth();
        int h = source.getHeight();
        // The output bitmap uses the source's config; requireNonNull throws if the source reports
        // none.
        Bitmap outImage = Bitmap.createBitmap(w, h, Objects.requireNonNull(source.getConfig()));

        Drawable drawable = AppCompatResources.getDrawable(YellowFleetApp.getAppContext(), R.drawable.ic_logo_fox_light);
        if(drawable != null) {
            // An alpha of 75 out of 255 is about 29% opacity.
            drawable.setAlpha(75);

            Bitmap watermarkImageTmp = drawableToBitmap(drawable);

            // The logo is a square sized to 1% of the image width, e.g. a 3000 px wide image gets
            // a 30x30 logo at offset (5, 5).
            int watermarkDimension = (int) (w / 100f);
            Bitmap watermarkImage = Bitmap.createScaledBitmap(watermarkImageTmp, watermarkDimension,
                    watermarkDimension, false);

            float left = 5.0f;
            float top = 5.0f;
            Canvas comboImage = new Canvas(outImage);

            // The source is drawn first so that the logo ends up on top of it.
            comboImage.drawBitmap(source, 0, 0, null);
            comboImage.drawBitmap(watermarkImage, left, top, null);
            return outImage;
        }
        else {
            // Without the logo resource, the image is returned unchanged.
            return source;
        }
    }

    /**
     * Returns the existing bitmap for a BitmapDrawable; other drawables are rasterized at their
     * intrinsic size.
     */
    private static Bitmap drawableToBitmap(@NonNull Drawable drawable){
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public void setFallbackID(int id) {
        mFallbackID = id;
    }

    public void resetFallbackID() {
        mFallbackID = -1;
    }

    public boolean isFallbackID(int id) {
        return mFallbackID == id;
    }

    public boolean isInstalled() {
        return mMLKitIsInstalled;
    }

    /**
     * Requires both the RAM check and the installed module; either flag alone is not enough.
     */
    public boolean isAvailable() {
        Logger.get().d(TAG, "isAvailable(): " + mRamSizeOk + ", " + mMLKitIsInstalled);

        return mRamSizeOk && mMLKitIsInstalled;
    }
}
