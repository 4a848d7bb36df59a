package de.belmeza.yellowfleetapp.messagequeue;

import static org.junit.Assert.fail;

import android.database.Cursor;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.provider.PnaProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** Test helper: the PNA rows the app queued, and waiting for background work. */
final class PnaQueue {

    private PnaQueue() {}

    /** The stored texts of the queued PNAs of the given number, oldest first. */
    static List<String> rows(int number) {
        final List<String> out = new ArrayList<>();
        try (Cursor c = YellowFleetApp.getAppContext().getContentResolver().query(PnaProvider.URI, null,
                "pna_number = ?", new String[]{String.valueOf(number)}, "_id")) {
            while (c != null && c.moveToNext())
                out.add(c.getString(c.getColumnIndexOrThrow("pna")));
        }
        return out;
    }

    /** Polls the condition for up to ten seconds, running the main looper in between. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}
