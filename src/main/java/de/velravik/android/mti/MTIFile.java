/*
 * Sends files to another app and asks it to delete files. copyFile shares the file as a
 * FileProvider content URI and starts that app's start activity with a copyFile command text.
 * deleteFile instead builds a JSON command and sends it through the nested MTIHelperExtension,
 * whose public static method forwards to MTIHelper.sendMTIMessage.
 */
package de.velravik.android.mti;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import de.velravik.android.mti.extension.MTIHelper;
import de.velravik.android.mti.extension.MTIJsonData;

import java.io.File;

public final class MTIFile
{
    private static final class MTIHelperExtension extends MTIHelper
    {
        public static void sendMTIMessage(String message)
        {
            MTIHelper.sendMTIMessage(message);
        }
    }

    public static void copyFile(File file, String destination)
    {
        Context context = MTIHelper.getAppContext();
        // The authority must match a FileProvider declared under the package name plus this
        // suffix; otherwise getUriForFile throws IllegalArgumentException.
        String authority = context.getPackageName() + ".maptrip_mti_fileprovider";
        Uri fileUri = FileProvider.getUriForFile(context, authority, file);
        // Grants the target package read access to the URI directly, in addition to the intent
        // flag set below.
        context.grantUriPermission(MTIHelper.getPackageName(), fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent intent = new ShareCompat.IntentBuilder(context)
                .setStream(fileUri)
                .getIntent();
        // Putting the URI in the data field as well as in EXTRA_STREAM lets the read-grant flag
        // cover it.
        intent.setData(fileUri);
        // NEW_TASK is required when starting an activity from a non-activity context such as the
        // application context.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName(MTIHelper.getPackageName(), "de.velravik.maptrip.StartActivity");
        // The destination is concatenated as given, with no URL encoding.
        intent.putExtra(Intent.EXTRA_TEXT, "maptrip://copyFile?destination=" + destination);
        context.startActivity(intent);
    }

    public static void deleteFile(String filename)
    {
        MTIJsonData request = new MTIJsonData();
        // Only the command id and the file parameter go into the JSON, and nothing here waits for
        // a reply.
        request.setCommandId("MTIFile.deleteFile");
        request.addParam("file", filename);
        MTIHelperExtension.sendMTIMessage(request.getJSON());
    }
}
