// Stand-in for com.google.android.gms.oss.licenses.v2.OssLicensesMenuActivity of Play services'
// open-source licences screen (play-services-oss-licenses, not served by any registry). Only what
// ui/InformationActivity calls: a screen with the title set before it starts.
package com.google.android.gms.oss.licenses.v2;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** The screen that lists the open-source licences of the app's libraries. */
public class OssLicensesMenuActivity extends AppCompatActivity {
    private static String sActivityTitle = null;

    public static void setActivityTitle(String title) {
        sActivityTitle = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (sActivityTitle != null)
            setTitle(sActivityTitle);
        // Shows one fixed sentence, unlike the Play services activity, which lists each bundled
        // library's licence.
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        text.setText("Open-source licences: see the licence files of the app's libraries.");
        setContentView(text);
    }
}
