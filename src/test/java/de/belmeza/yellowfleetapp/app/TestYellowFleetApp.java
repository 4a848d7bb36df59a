package de.belmeza.yellowfleetapp.app;

import java.lang.reflect.Field;

/**
 * The app class for tests that need YellowFleetApp ({@code @Config(application = TestYellowFleetApp.class)}).
 * Robolectric creates a new application for each test but keeps the static state of the app's
 * classes within a run; the graph catalog may be loaded only once per graph, and the device's
 * identity singletons would carry the previous test's state. So the singletons are dropped before
 * each start. MessagingTestApp loads the library graph's catalog only once per run and keeps that
 * in a flag: after this start the catalog is loaded, so the flag is set for it.
 */
public class TestYellowFleetApp extends YellowFleetApp {

    @Override
    public void onCreate() {
        drop(de.belmeza.app.libyfapl.graph.Graph.class, "gMe");
        drop(de.belmeza.yellowfleetapp.async.graph.Graph.class, "gMe");
        drop(de.belmeza.auth.VirtualDevice.class, "gInstance");
        drop(DeviceIdentification.class, "gInstance");
        super.onCreate();
        try {
            final Field loaded = Class.forName("de.belmeza.yellowfleetapp.messagequeue.MessagingTestApp").getDeclaredField("gCatalogLoaded");
            loaded.setAccessible(true);
            loaded.set(null, true);
        } catch (ReflectiveOperationException ignored) {
            // without the messaging tests nothing else loads the catalog
        }
    }

    private static void drop(Class<?> owner, String field) {
        try {
            final Field f = owner.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no singleton " + owner.getName() + "." + field, e);
        }
    }
}
