package de.belmeza.yellowfleetapp.core.qrbarcode;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.google.zxing.Result;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.auth.AuthenticationDialogs;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.config.MainUIConfigurator;
import de.belmeza.yellowfleetapp.core.device.Device;
import de.belmeza.yellowfleetapp.core.module.ModuleItem;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.Permissions;
import de.belmeza.yellowfleetapp.core.utils.Timer;
import de.belmeza.yellowfleetapp.logger.Logger;

/**
 * Activity to manage the QR/Barcode scanner view. Parameters for the operating modes can be once
 * passed at the start of activity as intent extras (see below). On a successful scan the format,
 * timestamp and content are returned in the result intent with the result code RESULT_OK.
 *
 * After closing the activity (cancel operation, error or after automatic timeout) the result code of the
 * activity is set to RESULT_CANCELED.
 */
public class CodeScannerActivity extends AppCompatActivity
                                 implements DecodeCallback, View.OnClickListener, Timer.Callback, ErrorCallback {

    private static final String TAG = "CodeScannerActivity";

/*-- Intent parameters -----------------------------------------------------------------------------------------*/

    // Intent request code
    public static final int     REQUEST_CODE            = 8174;

    // Parameter title and action needs to be transferred in the intent
    public static final String  PARAMETER_TITLE         = "param_title";
    public static final String  PARAMETER_ACTION        = "param_action";

    // Key for intent return data
    public static final String  DATA_FORMAT             = "format";
    public static final String  DATA_TIMESTAMP          = "stamp";
    public static final String  DATA_CONTENT            = "content";

/*-- Constants -------------------------------------------------------------------------------------------------*/

    /** Timeout after which the scanner is closed automatically */
    private static final long   AUTO_CLOSE_TIME         = 120_000L;

    private static final String[] MY_PERMISSIONS        = new String[] { Manifest.permission.CAMERA };

/*-- Member ----------------------------------------------------------------------------------------------------*/

    private Timer               mTimer                  = null;

    private CodeScannerView     mCodeScannerView        = null;
    private CodeScanner         mCodeScanner            = null;

/*-- Permission Management -------------------------------------------------------------------------------------*/

    private final ActivityResultLauncher<Intent> mOpenPermissions   = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                                                                                                result -> onPermissionResult(Permissions.get().checkPermissionsGranted(this, MY_PERMISSIONS)));

    /**
     * Both launchers are field initializers because registerForActivityResult must run before the
     * activity is started. A null grant counts as denied. Returning from settings re-checks the
     * permission, since that screen gives no result.
     */
    private final ActivityResultLauncher<String> mCameraPermission  = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                                                                                                granted -> onPermissionResult(granted != null && granted));

    /**
     * A denial leads to a dialog that re-requests the permission, opens settings, or cancels with
     * RESULT_CANCELED.
     */
    private void onPermissionResult(boolean permissionGranted) {
        // If the user did not allow access to CAMERA, exit activity
        if (!permissionGranted) {
            AuthenticationDialogs.onPermissionsResult(this, MY_PERMISSIONS,
                                                      (activity, permissions) -> activity.mCameraPermission.launch(permissions[0]),
                                                      (activity, intent) -> activity.mOpenPermissions.launch(intent),
                                                      activity -> {
                                                          activity.setResult(RESULT_CANCELED);
                                                          activity.finish();
                                                      });
            return;
        }

        init();
    }

/*-- Activity LifeCycle ----------------------------------------------------------------------------------------*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Garmin devices use landscape orientation
        if (Device.get().isGarmin())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        setContentView(R.layout.activity_qr_barcode_scan);
        // The view must be looked up before the permission check, because init uses it immediately
        // when the permission is already granted.
        mCodeScannerView = findViewById(R.id.scanner_view);

        // init can run again from the launcher results. The guard in init makes repeated calls
        // harmless.
        onPermissionResult(Permissions.get().checkPermissionsGranted(this, MY_PERMISSIONS));

        // With a single module or in terminal mode the action bar shows the module's title
        final ActionBar bar = getSupportActionBar();
        if (bar != null) {
            if (ModuleManager.get().isSingleModule() || MainUIConfigurator.instance().isTerminal()) {
                // A single module takes the first module's title. Otherwise terminal mode uses the
                // WORKTIME_V3 module. A null item leaves the default title.
                final ModuleItem item = ModuleManager.get().isSingleModule() ? ModuleManager.get().getModules(-1).get(0)
                                                                             : ModuleManager.get().getModule(ModuleManager.EModule.WORKTIME_V3.mask());
                if (item != null)
                    bar.setTitle(item.getTitleText(this));
            }
            bar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void init() {
        ChainableFuture
            .runAsync(() -> {
                // Reached again when a permission result arrives after an earlier successful init.
                if (mCodeScanner != null)
                    return; // Already initialized

                // Scanner view receives click event
                mCodeScannerView.setOnClickListener(this);

                // Initialize scanner
                mCodeScanner = new CodeScanner(this, mCodeScannerView);
                mCodeScanner.setErrorCallback(this);
                mCodeScanner.setDecodeCallback(this);

                // Check if title was passed as parameter at the start, if not set default
                final String title = getIntent().getStringExtra(PARAMETER_TITLE);
                if (title == null || title.isEmpty()) {
                    mCodeScannerView.setTitle(R.string.barcode_scan);
                } else {
                    mCodeScannerView.setTitle(title);
                }

                // Check if action was passed as parameter at the start, if not empty set it in the display
                final String action = getIntent().getStringExtra(PARAMETER_ACTION);
                if (action != null && !action.isEmpty()) {
                    mCodeScannerView.setAction(action);
                }

                // Timeout: Timer for automatic canceling
                mTimer = new Timer(new Handler(), this, AUTO_CLOSE_TIME);
            }, ChainableFuture.de())
            .thenAcceptAsync(r -> {
                // Preview and timer start here only if init finished while resumed. If it finished
                // earlier, onResume starts them, since mCodeScanner is then set.
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    mTimer.start();
                    mCodeScanner.startPreview();
                }
            }, ChainableFuture.de())
            .whenCompleteAsync(Logger.onFailedResult(TAG, "QR code scanner failed"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Code scanner already running?
        if (mCodeScanner != null) {
            // Before init has run, nothing starts here. The second stage of init starts the
            // scanner instead.
            mTimer.start();
            mCodeScanner.startPreview();
        }
    }

    @Override
    protected void onPause() {
        // Code scanner running?
        if (mCodeScanner != null) {
            // Releasing the camera on every pause hands it back while in the background. The timer
            // stops so the timeout cannot close a hidden activity.
            mTimer.stop();
            mCodeScanner.releaseResources();
        }
        super.onPause();
    }

    @Override
    public void onDecoded(com.google.zxing.Result result) {
        Logger.get().d(TAG, "onDecode() format=" + result.getBarcodeFormat()
                                                  + " content='" + result.getText() + "'");

        // Bundle the data in an Intent object and set it as a result
        final Intent intent = new Intent();
        // BarcodeFormat is an enum and goes in as a Serializable extra. The timestamp is a long
        // and the content a String.
        intent.putExtra(DATA_FORMAT, result.getBarcodeFormat());
        intent.putExtra(DATA_TIMESTAMP, result.getTimestamp());
        intent.putExtra(DATA_CONTENT, result.getText());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        // A click on the scanner view restarts the preview
        if (v.getId() == R.id.scanner_view) {
            // Clicks before init has run are ignored.
            if (mCodeScanner != null)
                mCodeScanner.startPreview();
        }
    }

    @Override
    public void onTimeout() {
        // Reached after AUTO_CLOSE_TIME, 120 000 ms or two minutes, without a scan.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onError(Exception error) {
        // Every scanner error ends the activity canceled, after a toast.
        Logger.get().e(TAG, "onError()", error);
        AppUtils.toast(R.string.codescanner_error_unknown, true);
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Return to previous activity
        if (item.getItemId() == android.R.id.home) {
            // The up arrow counts as cancel, not as a result.
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return false;
    }
}
