/*
 * Checks that UploadHelper.updateOnComplete removes only the finished file from a form row's
 * upload list. The test inserts a PnfProvider row with status STATUS_UPLOAD that lists IMG_10.jpg
 * and IMG_1.jpg. It then completes IMG_1 and reads the row back through PnfTable.getItem. The two
 * names share the start IMG_1, so only a match on the whole path leaves IMG_10 as the one pending
 * entry.
 */
package de.belmeza.yellowfleetapp.upload;

import static org.junit.Assert.assertEquals;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.database.PnfTable;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.provider.PnfProvider;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A form's attachments are uploaded one by one; each finished upload leaves the others pending. */
@RunWith(RobolectricTestRunner.class)
@Config(application = UploadPartStorageTest.App.class)
public class UploadHelperTest {

    @Test
    public void aFinishedUploadLeavesTheAttachmentWithTheLongerNamePending() throws Throwable {
        final Context app = YellowFleetApp.getAppContext();
        final File first = new File(app.getFilesDir(), "IMG_1.jpg");
        final File tenth = new File(app.getFilesDir(), "IMG_10.jpg");
        final ContentValues row = new ContentValues();
        // Reads the table's column names and sets each to 0, so every column has a value; _id is
        // removed next so the provider assigns one.
        try (Cursor c = app.getContentResolver().query(PnfProvider.URI, null, null, null, null)) {
            for (String column : c.getColumnNames())
                row.put(column, 0);
        }
        row.remove("_id");
        row.put("status", MSG_STATE.STATUS_UPLOAD.toDB());
        row.put("data", "[]");
        // The longer name comes first, so the finished IMG_1 is not simply the first entry of the
        // list.
        row.put("uploaddata", PnfTable.UploadEntry.toJsonArray(List.of(new PnfTable.UploadEntry(tenth.getPath()), new PnfTable.UploadEntry(first.getPath()))).toString());
        final int id = (int) ContentUris.parseId(app.getContentResolver().insert(PnfProvider.URI, row));

        // The id ties this completion to the inserted row, and first is the file that finished.
        UploadHelper.updateOnComplete(app, new UploadHelper.UploadImage(id, 1, "IMG_1", "image/jpeg", 1, first, 0, 0, CustomDialogTable.CustomDialogEntry.FORM_ELEMENT.TYPE_PICTURE));

        try (Cursor c = app.getContentResolver().query(PnfProvider.URI, null, "_id = ?", new String[] { String.valueOf(id) }, null)) {
            c.moveToFirst();
            final PnfTable pnf = PnfTable.getItem(c);
            // Exactly one entry must remain, and it must be IMG_10.jpg, still pending.
            assertEquals(1, pnf.UploadData.length);
            assertEquals(tenth.getPath(), pnf.UploadData[0].fileName());
        }
    }
}
