/*
 * Checks that a navigation: link hands route guidance to an installed navigation app. The test
 * installs a package through the shadow package manager and then starts NavigationActivity with
 * the link as ACTION_VIEW. It reads the started activity back from the shadow: a share intent of
 * type geo/extended that carries the coordinates and a navigation delay.
 */
package de.belmeza.yellowfleetapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import de.belmeza.yellowfleetapp.messagequeue.MessagingTestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * A destination's "navigation:" link opens the navigation screen, which starts route guidance in the
 * installed navigation app (LogiBall, driven by a share intent): it receives the destination's coordinates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MessagingTestApp.class)
public class NavigationScreenTest {

    @Test
    public void aNavigationLinkStartsGuidanceToItsCoordinatesInTheNavigator() {
        final PackageInfo logiBall = new PackageInfo();
        logiBall.packageName = "de.logiball.navigator";
        logiBall.applicationInfo = new ApplicationInfo();
        logiBall.applicationInfo.packageName = logiBall.packageName;
        // Installed before the activity is built, since the screen acts on the link during setup
        // and is already finishing right after it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(logiBall);

        // The coordinates appear in the path and again in the query with a label; the expected
        // location extra 52.5|13.4 joins latitude and longitude with a pipe.
        final Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("navigation:52.5,13.4?q=52.5,13.4(Depot%20Berlin)"));
        final NavigationActivity screen = Robolectric.buildActivity(NavigationActivity.class, link).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());

        final Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("geo/extended", sent.getType());
        assertEquals("52.5|13.4", sent.getStringExtra("geo/extended/location"));
        // route guidance, not just showing the place
        assertEquals(5000, sent.getIntExtra("geo/extended/navigationDelay", 0));
    }
}
