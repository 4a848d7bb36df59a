/*
 * Checks which type Navigator.get().type() reports, given the installed packages and the stored
 * selection. Packages are registered through the shadow package manager, and the selection is
 * written to default preferences as the enum's ordinal. The tests expect GENERIC when no
 * navigation app is installed, and the installed type when one is detected. A stored selection
 * wins only if it is GENERIC or its app is installed.
 */
package de.belmeza.yellowfleetapp.core.navigator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import androidx.preference.PreferenceManager;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Which navigator the app talks to: the selection of the settings if available, else the installed one. */
@RunWith(RobolectricTestRunner.class)
@Config(application = NavigatorSelectionTest.App.class)
public class NavigatorSelectionTest {

    /** The app's context for the navigator's static helpers, without the app's start. */
    public static class App extends YellowFleetApp {
        /**
         * Empty so the app's start does not run and does not touch the navigator before the test
         * sets up packages and preferences.
         */
        @Override
        public void onCreate() {
        }
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static void install(String packageName) {
        // A minimal PackageInfo with the same package name on the info and its ApplicationInfo is
        // enough for the package manager to list it.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(context().getPackageManager()).installPackage(info);
    }

    private static void select(Navigator.Type type) {
        // Stores the ordinal, so reordering Navigator.Type changes what a stored value selects.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putInt(Navigator.PREF_KEY_NAVIGATOR_SELECTION, type.ordinal()).commit();
    }

    @Test
    public void withoutNavigationAppTheGenericNavigatorIsUsed() {
        assertEquals(Navigator.Type.GENERIC, Navigator.get().type());
    }

    @Test
    public void anInstalledBrilabexIsFoundAndASelectionOnlyWinsWhenAvailable() {
        install("com.brilabex.fleet");
        assertEquals(Navigator.Type.BRILABEX, Navigator.get().type());

        select(Navigator.Type.GENERIC);
        assertEquals(Navigator.Type.GENERIC, Navigator.get().type());

        // PTV is not installed: auto detection again
        select(Navigator.Type.PTV);
        // The stored PTV selection is ignored because no PTV package is installed, and detection
        // falls back to the installed type.
        assertEquals(Navigator.Type.BRILABEX, Navigator.get().type());
    }
}
