/*
 * Reads the PNA rows the app queued through PnaProvider and waits for them to appear. rows queries
 * one pna_number sorted by _id, and newest and first pick from that list. All waiting goes through
 * awaitValue, which polls a supplier and idles the Robolectric main looper so work posted there
 * can run.
 */
package de.belmeza.yellowfleetapp.messagequeue;

import static org.junit.Assert.fail;

import android.database.Cursor;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.provider.PnaProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.robolectric.shadows.ShadowLooper;

/** Test helper: the PNA rows the app queued, and waiting for background work. */
public final class PnaQueue {

    private PnaQueue() {}

    /** The stored texts of the queued PNAs of the given number, oldest first. */
    public static List<String> rows(int number) {
        final List<String> out = new ArrayList<>();
        // Rows are sorted by _id, and newest and first rely on that order to take the last or the
        // first element.
        try (Cursor c = YellowFleetApp.getAppContext().getContentResolver().query(PnaProvider.URI, null,
                "pna_number = ?", new String[]{String.valueOf(number)}, "_id")) {
            // A null cursor yields an empty list instead of an exception.
            while (c != null && c.moveToNext())
                out.add(c.getString(c.getColumnIndexOrThrow("pna")));
        }
        return out;
    }

    /** The newest queued PNA of the number, waiting up to ten seconds for one. */
    public static String newest(int number) throws InterruptedException {
        return awaitValue("PNA " + number + " queued", () -> {
            final List<String> rows = rows(number);
            // Returning null while no row exists keeps awaitValue polling.
            return rows.isEmpty() ? null : rows.get(rows.size() - 1);
        });
    }

    /** The oldest queued PNA of the number, waiting up to ten seconds for one. */
    public static String first(int number) throws InterruptedException {
        return first(number, "");
    }

    /** The oldest queued PNA of the number that contains the text, waiting up to ten seconds for one. */
    public static String first(int number, String text) throws InterruptedException {
        // findFirst on the _id-sorted list gives the oldest matching row, and null while none
        // matches keeps the polling going.
        return awaitValue("PNA " + number + " queued with " + text,
                () -> rows(number).stream().filter(p -> p.contains(text)).findFirst().orElse(null));
    }

    /** Polls the condition for up to ten seconds, running the main looper in between. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // A false condition is mapped to null so polling continues; any non-null value, here TRUE,
        // ends the wait.
        awaitValue(what, () -> condition.getAsBoolean() ? Boolean.TRUE : null);
    }

    /** What the supplier yields once it is not null, polling it for up to ten seconds while the main looper runs. */
    public static <T> T awaitValue(String what, Supplier<T> value) throws InterruptedException {
        // The ten-second deadline is wall-clock time, counted from the call.
        final long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            // Pending main-looper work runs before each check, because it would not run while this
            // thread is busy polling.
            ShadowLooper.idleMainLooper();
            final T v = value.get();
            if (v != null)
                return v;
            Thread.sleep(20);
        }
        // fail throws an AssertionError, so the return below is never reached and exists only for
        // the compiler.
        fail("timed out waiting for " + what);
        return null;
    }
}
