/*
 * Runs the app's launch under Robolectric against the portal process kept in
 * target/portal-standin-start. AppStarter points the app at it and starts the launcher while
 * writing a journal. The screen it reaches then has its texts printed and its decor view drawn to
 * a PNG. Finally the test waits until the portal has recorded the greeting for the device's IMEI.
 * The journal is printed in a finally block, so a failed start still shows how far it got.
 */
package de.belmeza.yellowfleetapp.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import de.belmeza.yellowfleetapp.app.DeviceIdentification;
import de.belmeza.yellowfleetapp.communication.PortalStandInProcess;

import java.io.FileOutputStream;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start under Robolectric (README: mvn -q test -Dtest=StartApp): starts the launcher as a
 * user does, against the portal stand-in, prints the visible texts of the screen it reaches and
 * writes it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = ShadowGooglePlayServices.class,
        instrumentedPackages = "com.google.android.gms.common")
public class StartApp {

    @Test
    public void start() throws Exception {
        // try-with-resources closes the portal process even when the start or the wait throws.
        try (PortalStandInProcess portal = new PortalStandInProcess(Path.of("target", "portal-standin-start"), AppStarter.IMEI_DATA)) {
            AppStarter.pointAt(portal);
            StringBuilder journal = new StringBuilder();
            Activity main;
            try {
                main = AppStarter.start(journal);
            } finally {
                System.out.print(journal);
            }
            ShadowLooper.idleMainLooper();
            View root = main.getWindow().getDecorView();
            System.out.println("== " + main.getClass().getSimpleName() + "\n" + AppStarter.texts(root));
            // The bitmap takes the decor view's laid-out size, which the qualifiers fix; ARGB_8888
            // keeps full colour for the PNG.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen written to target/start-screen.png");
            // the portal link: the stand-in's record of the device's greeting (YFA, com 0) with its IMEI
            String imei = DeviceIdentification.get().getImei();
            // greeting returns null until the portal holds the record, so await polls it; the
            // second call afterwards reads the recorded time.
            AppStarter.await("the greeting", () -> AppStarter.greeting(portal, imei) != null);
            System.out.println("portal link up: the stand-in received the greeting of IMEI " + imei + " at "
                    + AppStarter.greeting(portal, imei).optString("time"));
        }
    }
}
