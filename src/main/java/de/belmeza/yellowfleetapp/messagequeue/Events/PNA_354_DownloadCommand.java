package de.belmeza.yellowfleetapp.messagequeue.Events;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.core.device.Device;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.download.DownloadManager;
import de.belmeza.yellowfleetapp.exceptions.FileAlreadyExistsException;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;
import de.belmeza.yellowfleetapp.provider.DownloadProvider;

import java.io.File;

/**
 * \brief   Download a file onto the device or update app.
 */
public class PNA_354_DownloadCommand extends IEventHandler<Void> implements PortalMsgIn.PnaErrorHandler {
    private static final String TAG = "PNA_354_DownloadCommand";
    /**
     * Kept as a field so that onPnaError can report the URL (index 5) and media id (index 9) of
     * the failing command.
     */
    private String[] mValues = {"", "", "", "", "", "", "", "", "", ""};

    @Override
    public Void onEventProcessing(Graph.Completer<?> completer, String eventName, Object argument) throws Throwable {
        Logger.get().d(TAG, "onEventProcessing()");
        mValues = new String[]{"", "", "", "", "", "", "", "", "", ""};
        mValues = Helper.getValues(argument);
        // There must be 12 values: 5 is the URL, 6 the folder, 7 the filename, 8 the run flag, 9
        // the media id and 10 the media type.
        Helper.testValueCount(TAG, 354, mValues, 12);

        if (mValues[5].isEmpty())
            throw new Exception("No URL specified.");
        if (mValues[7].isEmpty())
            throw new Exception("No Filename specified.");

        // Only "1" enables run-after-finish. Non-numeric media id or type values throw
        // NumberFormatException, which ends up in onPnaError.
        downloadCommand(mValues[5], mValues[6], mValues[7], (mValues[8].equals("1")), Integer.parseInt(mValues[9]), Short.parseShort(mValues[10]));

        return null;
    }

    /**
     * Static method to allow downloading from other modules.
     *
     * @param url            The URI for the download.
     * @param folder         The targeted folder.
     * @param filename       The targeted filename.
     * @param runAfterFinish Whether the downloaded file shall be started after a successful download.
     * @param mediaID        Id of the media.
     * @param mediaType      Type of the media.
     * @throws Exception Will be thrown if the file already exists or the download could not be added.
     */
    public static void downloadCommand(String url, String folder, String filename, boolean runAfterFinish, int mediaID, short mediaType) throws Exception {
        // Abort if file already exists, unless a Garmin silent update can be started
        File destFile = new File(DownloadManager.getDownloadDirectory(mediaID, mediaType), filename);
        // "." plus getCanonicalFile gives the normalised directory path used in the prefix test
        // below.
        File downloadDir = new File(DownloadManager.getDownloadDirectory(mediaID, mediaType), ".").getCanonicalFile();
        // The resolved file must lie inside the download directory. Names like "../x.apk" or
        // absolute paths are rejected. The appended separator stops a sibling such as "downloads2"
        // from matching "downloads".
        if (!destFile.getCanonicalPath().startsWith(downloadDir.getPath() + File.separator))
            throw new Exception("Invalid filename specified.");
        if (destFile.exists()) {
            // Silent install runs only for media type 90 or 91, on Garmin 7 or on Garmin 6 with
            // Sdk at least 3.8, and when the existing APK differs from the installed version. Any
            // other existing file raises FileAlreadyExistsException.
            if ((mediaType == 90 || mediaType == 91) && (Device.get().isGarmin7() || (Device.get().isGarmin6() && Device.get().Sdk() >= 3.8)) && !isSameApk(destFile)) {
                Logger.get().i(TAG, "downloadCommand() Start Garmin silent update.");
                Intent intent = new Intent("com.garmin.intent.action.INSTALL_APK");
                intent.setData(Uri.fromFile(destFile));
                intent.putExtra("install_result_callback_action",
                        "de.belmeza.yellowfleetapp.ui.update.CALLBACK_APK_INSTALL");
                YellowFleetApp.getAppContext().sendBroadcast(intent);

                // The portal gets an info message, and nothing is queued.
                PNAProcessor.number(18).addValues(PNAProcessor.PNA18Type.INFO.toPna(), "Datei " + url + " existiert bereits auf dem Gerät. Silent install wird gestartet!").handle();

                return;
            }

            throw new FileAlreadyExistsException();
        }

        // Check if already in the download queue
        int count;
        ContentResolver contentResolver = YellowFleetApp.getAppContext().getContentResolver();
        // A duplicate must match all four values. The same URL with another filename or media id
        // is queued again.
        try (Cursor c = contentResolver.query(DownloadProvider.CONTENT_URI, null,
                "url = ? and filename = ? and mediaid = ? and mediatype = ? ", new String[]{url, filename, String.valueOf(mediaID), String.valueOf(mediaType)}, null)) {
            count = c.getCount();
            if (count == 0) {
                try {
                    // An interrupted sleep is ignored, and the download is still added.
                    Thread.sleep(1000L);
                } catch (Exception e) { /* do nothing */ }

                // Add it to the download list
                DownloadManager.actionAdd(YellowFleetApp.getAppContext(), folder, "", url, filename, runAfterFinish, mediaID, mediaType);

                // Status 0 confirms that the download was queued.
                PNAProcessor.number(354)
                        .addValues(url, mediaID, 0)
                        .handle();
            } else {
                // A duplicate is reported as an info message, not as an error status.
                PNAProcessor.number(18)
                        .addValues(PNAProcessor.PNA18Type.INFO.toPna(), String.format("Der angeforderte Download von der Datei %s existiert bereits.", filename))
                        .handle();
            }
        }
    }

    /**
     * Tests if the installed app and the downloaded apk are the same.
     *
     * @param apkFile New downloaded apk file.
     * @return True if the yf-app versions are equal.
     */
    private static boolean isSameApk(File apkFile) {
        // Any failure, for example an archive that cannot be parsed, yields false. An unreadable
        // file therefore counts as different and allows the silent install.
        try {
            PackageInfo newPackage = YellowFleetApp.getAppContext().getPackageManager().getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);

            // Does it contain the right package name.
            // Does it contain the expected version code
            return newPackage.packageName.equals("de.belmeza.yellowfleetapp.activities") && (AppUtils.extractVersionCode(newPackage) == YellowFleetApp.getVersionCode());
        } catch (Throwable ignore) { }

        return false;
    }

    @Override
    public boolean onPnaError(int causeCode, Throwable e) throws Throwable {
        // Status 2 reports that the file already exists. Every other error is reported as status 1
        // with its message.
        if (e instanceof FileAlreadyExistsException) {
            Logger.get().a(TAG, "processPna_DownloadCommand() FileAlreadyExistsException", e);
            PNAProcessor.number(354)
                    .addValues(valueAt(5), mediaIdValue(), 2)
                    .handle();
        } else {
            Logger.get().a(TAG, "processPna_DownloadCommand()", e);
            PNAProcessor.number(354)
                    .addValues(valueAt(5), mediaIdValue(), 1, e.getMessage())
                    .handle();
        }

        return true;
    }

    /**
     * Returns the value at the given index, or an empty string if the command had fewer values.
     */
    private String valueAt(int index) {
        return index < mValues.length ? mValues[index] : "";
    }

    /**
     * Returns the media id as a number, or 0 if it is not numeric, as the reply's column is numeric.
     */
    private int mediaIdValue() {
        try {
            return Integer.parseInt(valueAt(9));
        } catch (NumberFormatException ignore) {
            return 0;
        }
    }
}
