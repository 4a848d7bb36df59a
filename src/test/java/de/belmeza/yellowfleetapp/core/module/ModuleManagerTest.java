/*
 * Runs ModuleManager under Robolectric with an app whose start-up is skipped, so only the rights a
 * test sets shape the modules. setUp clears the singleton before ModuleManager.get(), so each test
 * gets a freshly built manager. tearDown calls forgetState, which clears the singleton again and
 * blanks the device identity by reflection. Tests grant rights as bit masks from EModule.mask()
 * through setRights. They then check isAllowed, getModule, getModules by type and the order given
 * by setOrder. The flags helper reduces module lists to their masks so membership and position can
 * be compared.
 */
package de.belmeza.yellowfleetapp.core.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.belmeza.yellowfleetapp.app.DeviceIdentification;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.module.ModuleManager.EModule;
import de.belmeza.yellowfleetapp.ui.LogbookActivity;
import de.belmeza.yellowfleetapp.ui.LogbookFragment;
import de.belmeza.yellowfleetapp.ui.WorktimeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The module manager decides from the module rights (a bit mask the portal sends) which modules the
 * app offers, in which order, and which host screen opens each of them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ModuleManagerTest.App.class)
public class ModuleManagerTest {

    /** The app object without its start-up work: the manager needs only its context. */
    public static class App extends YellowFleetApp {
        /**
         * The empty onCreate skips the app's start-up, so no stored rights or other state are
         * loaded before a test sets its own.
         */
        @Override
        public void onCreate() {
        }
    }

    /** The device's identity as the shell's screens need it (without one they restart the app). */
    public static void deviceIdentity(String imei) throws Exception {
        // Writes the private mImei field of the DeviceIdentification singleton by reflection; if
        // that field is renamed, getDeclaredField throws NoSuchFieldException and every caller
        // fails.
        Field field = DeviceIdentification.class.getDeclaredField("mImei");
        // Lifts the private access check so that set can write the field.
        field.setAccessible(true);
        field.set(DeviceIdentification.get(), imei);
    }

    /** Singletons outlive a test: forget the module manager and the identity a test gave. */
    public static void forgetState() throws Exception {
        // With sInstance null, the next ModuleManager.get() builds a new manager; forgetState is
        // public static so other tests can reset the same singletons.
        ModuleManager.sInstance = null;
        // An empty IMEI overwrites whatever a test set, because the DeviceIdentification singleton
        // lives on between tests in the same JVM.
        deviceIdentity("");
    }

    private ModuleManager manager;

    @Before
    public void setUp() {
        // Reset before get(), so the manager is not one left over from an earlier test class that
        // did not clean up.
        ModuleManager.sInstance = null;
        manager = ModuleManager.get();
    }

    @After
    public void tearDown() throws Exception {
        forgetState();
    }

    /**
     * Keeps list order, so indexOf on the result compares positions and contains checks membership
     * by mask.
     */
    private static List<Long> flags(List<ModuleItem> items) {
        List<Long> out = new ArrayList<>();
        for (ModuleItem item : items) out.add(item.getFlag());
        return out;
    }

    @Test
    public void withoutStoredRightsTheDefaultModulesAreOffered() {
        long rights = manager.getRights();
        // The camera bit is removed from the stored rights before comparing, so the check holds
        // whether or not the defaults carry that bit.
        assertEquals(ModuleManager.RIGHTS_DEFAULT, rights & ~EModule.CAMERA.mask());
        assertTrue(manager.isAllowed(EModule.LOGBOOK.mask()));
        assertTrue(manager.isAllowed(EModule.FUEL.mask()));
        assertFalse(manager.isAllowed(EModule.WORKTIME_V2.mask()));
    }

    @Test
    public void oneBaseModulePullsInAllFourAndTheClockFillsTheDashboard() {
        // Only FORMS is granted, yet the loop below expects ORDER, NAVIGATION and MESSAGES to be
        // allowed as well.
        manager.setRights(EModule.FORMS.mask());

        for (EModule base : new EModule[]{EModule.ORDER, EModule.NAVIGATION, EModule.MESSAGES, EModule.FORMS})
            assertTrue(base.name(), manager.isAllowed(base.mask()));
        // always there
        assertTrue(manager.isAllowed(EModule.INFORMATION.mask()));
        assertTrue(manager.isAllowed(EModule.SETTINGS.mask()));
        // exactly the four base modules: the clock takes the free place
        assertTrue(manager.isAllowed(EModule.CLOCK.mask()));
        assertFalse(manager.showAsList());

        // a fifth module takes that place
        manager.setRights(EModule.FORMS.mask() | EModule.LOGBOOK.mask());
        assertFalse(manager.isAllowed(EModule.CLOCK.mask()));
    }

    @Test
    public void theLogbookModuleOpensItsHostScreen() throws Exception {
        manager.setRights(EModule.LOGBOOK.mask());

        // With just the LOGBOOK right, the manager reports a single module even though INFORMATION
        // and SETTINGS are always allowed.
        assertTrue(manager.isSingleModule());
        ModuleItem logbook = manager.getModule(EModule.LOGBOOK.mask());
        assertNotNull(logbook);
        // A module item links three classes: the host activity, the fragment it instantiates and
        // the observer class checked below.
        assertEquals(LogbookActivity.class, logbook.getActivityClass());
        assertTrue(logbook.instantiateFragment() instanceof LogbookFragment);
        assertEquals(LogbookActivity.Observer.class, logbook.getObserverClass());
        assertTrue(flags(manager.getModules(ModuleManager.TYPE_NORMAL)).contains(EModule.LOGBOOK.mask()));
        // the logbook talks to the portal: the tunnel is needed
        assertTrue(manager.tunnelRequired());

        // a module without the right is not offered
        assertEquals(null, manager.getModule(EModule.WORKTIME_V2.mask()));
        // Granting WORKTIME_V2 turns the null result above into an item hosted by
        // WorktimeActivity.
        manager.setRights(EModule.WORKTIME_V2.mask());
        assertEquals(WorktimeActivity.class, manager.getModule(EModule.WORKTIME_V2.mask()).getActivityClass());
    }

    @Test
    public void bigModulesComeFirstThenTheOrderThePortalGives() {
        manager.setRights(EModule.ORDER.mask() | EModule.FUEL.mask() | EModule.LOGBOOK.mask());
        // setOrder takes the masks as decimal strings joined by commas; here LOGBOOK is listed
        // before FUEL.
        manager.setOrder(EModule.LOGBOOK.mask() + "," + EModule.FUEL.mask());

        List<ModuleItem> modules = manager.getModules(ModuleManager.TYPE_ALL);
        // the big modules (tours, messages, forms) are always in front
        int bigCount = manager.getModules(ModuleManager.TYPE_BIG).size();
        // ORDER pulls in the base modules, and at least two of them have TYPE_BIG.
        assertTrue(bigCount >= 2);
        // Index i must be big exactly when i < bigCount, so no non-big item may come before a big
        // one.
        for (int i = 0; i < modules.size(); i++)
            assertEquals(i < bigCount, modules.get(i).getType() == ModuleManager.TYPE_BIG);
        List<Long> order = flags(modules);
        assertTrue(order.indexOf(EModule.LOGBOOK.mask()) < order.indexOf(EModule.FUEL.mask()));

        // Reversing the string reverses the two items, so their order comes from setOrder and not
        // from the mask values.
        manager.setOrder(EModule.FUEL.mask() + "," + EModule.LOGBOOK.mask());
        order = flags(manager.getModules(ModuleManager.TYPE_ALL));
        assertTrue(order.indexOf(EModule.FUEL.mask()) < order.indexOf(EModule.LOGBOOK.mask()));
    }

    @Test
    public void droppingAllBaseModulesCountsAsAChange() {
        // checkRightsForModification compares the proposed mask with the current rights; losing
        // all four base modules must report true.
        manager.setRights(EModule.ORDER.mask() | EModule.FUEL.mask() | EModule.LOGBOOK.mask());

        // the same rights without the base modules would remove tours, navigation, messages and forms
        assertTrue(manager.checkRightsForModification(EModule.FUEL.mask() | EModule.LOGBOOK.mask()));
    }
}
