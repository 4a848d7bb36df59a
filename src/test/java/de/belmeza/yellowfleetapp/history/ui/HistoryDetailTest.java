package de.belmeza.yellowfleetapp.history.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.history.HISTORY_MODULE;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.messagequeue.MessagingTestApp;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.provider.PnaProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The detail of a history entry shows what the message carried. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MessagingTestApp.class)
public class HistoryDetailTest {

    private static void texts(View v, StringBuilder out) {
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void aFuelEntryShowsItsAmountsAndCard() throws Exception {
        MessagingTestApp.deviceWithImei();

        ContentValues v = new ContentValues();
        v.put("yfcounter", 1);
        v.put("imei", "356938035643809");
        v.put("inserttime", 1000L);
        v.put("updatetime", 1000L);
        v.put("status", MSG_STATE.STATUS_COMPLETE.toDB());
        v.put("gpsfix", 0);
        v.put("gps", "");
        v.put("trycounter", 0);
        v.put("driverkey", "");
        v.put("drivername", "");
        v.put("pna_number", 403);
        v.put("pna", PNAProcessor.number(403).addValues(40.0, 62.5, 120000.0, "CARD-1", 10.0, 12.0).create().get());
        Uri row = YellowFleetApp.getAppContext().getContentResolver().insert(PnaProvider.URI, v);

        Intent open = new Intent(RuntimeEnvironment.getApplication(), HistoryDetailActivity.class)
                .putExtra("param_history_module", HISTORY_MODULE.FUEL.getItem())
                .putExtra("param_queue_id", Integer.parseInt(row.getLastPathSegment()));
        HistoryDetailActivity detail = Robolectric.buildActivity(HistoryDetailActivity.class, open).setup().get();
        for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }

        StringBuilder shown = new StringBuilder();
        texts(detail.getWindow().getDecorView(), shown);
        // fuel and AdBlue totals, the fuel card, the status of the message
        for (String expected : new String[]{"62.50", "12.00", "CARD-1", "Transferred"})
            assertTrue(expected + " in " + shown, shown.toString().contains(expected));
    }
}
