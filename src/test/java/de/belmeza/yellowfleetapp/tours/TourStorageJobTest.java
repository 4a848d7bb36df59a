package de.belmeza.yellowfleetapp.tours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.belmeza.cross.libtours.Pnas.IncomingPna;
import de.belmeza.cross.libtours.TourLib;
import de.belmeza.cross.libtours.Tours;
import de.belmeza.cross.libtours.interfaces.IStorage;
import de.belmeza.yellowfleetapp.tours.callbacks.TourStorage;
import de.belmeza.yellowfleetapp.tours.model.OrderObserver;
import de.belmeza.yellowfleetapp.tours.ui.TourScreenTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Tours from the portal in the running app: YellowFleetApp attaches the tour library to
 * TourStorage, so a tour of PNA 603 lands in tours.db, where the tour library finds it again and
 * the tour module's badge counts it, and PNA 620 cancels it there.
 */
@RunWith(RobolectricTestRunner.class)
public class TourStorageJobTest {

    /** TourStorage refuses threads with a looper, as in the app, where PNAs run on workers. */
    private static <T> T onWorker(Callable<T> job) throws Exception {
        return Executors.newSingleThreadExecutor().submit(job).get();
    }

    private static List<String> pna(String... fields) {
        return new ArrayList<>(Arrays.asList(fields));
    }

    private static List<String> stored(IStorage.WhichTours which) throws Exception {
        return onWorker(() -> TourStorage.instance().getTours(which).getTours());
    }

    @Test
    public void aTourFromThePortalIsKeptInToursDbUntilTheCancellation() throws Exception {
        assertTrue(TourLib.Companion.shared().getStorage() instanceof TourStorage);
        // tours.db keeps tours per device identity; the test device has no portal login
        new TourStorage.AlternateImeiSetter("490154203237518");

        assertTrue(onWorker(() -> IncomingPna.Companion.process(603, pna("PNA", "1", "0", "0", "603", "100", "1", TourScreenTest.TOUR, "*"))));
        assertEquals(1, stored(IStorage.WhichTours.active).size());
        assertTrue(stored(IStorage.WhichTours.active).get(0).contains("\"number\":\"T-100\""));
        assertTrue(onWorker(() -> Tours.Companion.shared().tourExist(100L)));
        // the tour module's badge counts it
        assertEquals(1, (int) onWorker(() -> OrderObserver.getCount(OrderObserver.CountType.ACTIVE)));

        // the portal cancels it (PNA 620): it leaves the active tours
        onWorker(() -> IncomingPna.Companion.process(620, pna("PNA", "1", "0", "0", "620", "100", "*")));
        assertEquals(0, stored(IStorage.WhichTours.active).size());
        assertEquals(1, stored(IStorage.WhichTours.completed).size());
    }

    @Test
    public void theSettingsOfASecondImeiAreKeptBesideTheFirst() throws Exception {
        new TourStorage.AlternateImeiSetter("490154203237518");
        onWorker(() -> { TourStorage.instance().store("{\"a\":1}", IStorage.StoreType.configs); return null; });
        // a subcontractor registration under another IMEI stores its own settings
        new TourStorage.AlternateImeiSetter("490154203237526");
        onWorker(() -> { TourStorage.instance().store("{\"b\":2}", IStorage.StoreType.configs); return null; });
        assertEquals("{\"b\":2}", onWorker(() -> TourStorage.instance().getData(IStorage.StoreType.configs)));
    }
}
