/*
 * Checks that restoring a config table gives back the state of its latest backup, using the fuel
 * card table reached through the settings content provider. The steps are insert, back up, delete,
 * then back up again, and the restore that follows must yield no rows.
 */
package de.belmeza.yellowfleetapp.utils;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.provider.SettingsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The config tables are backed up on entering the subcontractor mode and restored on leaving it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DatabaseToolsTest.App.class)
public class DatabaseToolsTest {

    /** The app without its start sequence. */
    public static class App extends YellowFleetApp {
        @Override
        public void onCreate() {
        }
    }

    /** A table that the user emptied after an earlier backup is restored empty. */
    @Test
    public void aTableEmptiedSinceTheLastBackupIsRestoredEmpty() throws Exception {
        final ContentResolver resolver = YellowFleetApp.getAppContext().getContentResolver();
        final Uri cards = Uri.parse(SettingsProvider.CONTENT_URI + "/" + SettingsProvider.CONTENT_FUEL_CARD);
        final ContentValues card = new ContentValues();
        card.put("title", "Tankkarte Nord");
        resolver.insert(cards, card);
        DatabaseTools.backupTable("fuelcard");

        resolver.delete(cards, null, null);
        // This second backup is taken of the emptied table and must replace the first one, so the
        // restore yields 0 rows rather than the card.
        DatabaseTools.backupTable("fuelcard");
        DatabaseTools.restoreTable("fuelcard");

        // Try-with-resources closes the cursor even when the count assertion fails.
        try (Cursor c = resolver.query(cards, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }
}
