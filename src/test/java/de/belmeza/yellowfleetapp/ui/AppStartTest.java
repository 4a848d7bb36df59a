package de.belmeza.yellowfleetapp.ui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.communication.PortalStandInProcess;

import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

/** The app started as a user starts it (as StartApp does) reaches the dashboard with its module buttons. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = ShadowGooglePlayServices.class, instrumentedPackages = "com.google.android.gms.common")
public class AppStartTest {

    @Test
    public void firstStartEndsOnTheDashboard() throws Exception {
        try (PortalStandInProcess portal = new PortalStandInProcess(Path.of("target", "portal-standin-apptest"), AppStarter.IMEI_DATA)) {
            AppStarter.pointAt(portal);
            Activity main = AppStarter.start(new StringBuilder());
            ShadowLooper.idleMainLooper();

            assertTrue(main instanceof HomeMainActivity);
            Fragment shown = ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.fragmentXml);
            assertTrue(String.valueOf(shown), shown instanceof HomeFragment);
            String texts = AppStarter.texts(main.getWindow().getDecorView());
            assertTrue(texts, texts.contains("[Tours]") && texts.contains("[Messages]"));
            // the virtual IMEI came from the portal and was confirmed there
            assertTrue(portal.record().contains("/devices/virtual-imei/confirm"));
        }
    }
}
