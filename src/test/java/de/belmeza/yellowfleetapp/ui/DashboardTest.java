/*
 * Builds a bare AppCompatActivity with the app theme, adds HomeFragment, and reads the modules off
 * its eight buttons, with rights set to forms, logbook and fuel. It checks that the four big
 * buttons hold the base modules, that allowed modules appear, that modules not allowed and
 * dashboard-excluded modules do not, and that the last button is the module menu. Then it taps the
 * logbook button and expects LogbookActivity to be started. State kept in singletons is reset
 * after each test.
 */
package de.belmeza.yellowfleetapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.chat.ChatMessageObserver;
import de.belmeza.yellowfleetapp.core.module.ModuleItem;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.module.ModuleManager.EModule;
import de.belmeza.yellowfleetapp.core.module.ModuleManagerTest;
import de.belmeza.yellowfleetapp.core.view.ModuleBaseView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

/**
 * The dashboard (HomeFragment) puts the allowed modules on its eight buttons: four big ones, four
 * small ones, the last always the module menu; modules that don't belong there are left out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ModuleManagerTest.App.class)
public class DashboardTest {

    /**
     * Buttons 0 to 3 are the big ones and 4 to 7 the small ones; index 7 is always the menu.
     */
    private static final int[] BUTTONS = {R.id.module_0, R.id.module_1, R.id.module_2, R.id.module_3,
                                          R.id.module_4, R.id.module_5, R.id.module_6, R.id.module_7};

    @After
    public void forget() throws Exception {
        // Module state and the chat observer singleton would otherwise carry into the next test,
        // since both outlive this test's activity.
        ModuleManagerTest.forgetState();
        // the messages button started the message count, a singleton on this test's app
        Field chat = ChatMessageObserver.class.getDeclaredField("mInstance");
        chat.setAccessible(true);
        chat.set(null, null);
    }

    @Test
    public void buttonsShowTheAllowedModulesAndTheMenu() {
        // Only forms, logbook and fuel are granted; orders, navigation and messages must still
        // appear on the big buttons.
        ModuleManager.get().setRights(EModule.FORMS.mask() | EModule.LOGBOOK.mask() | EModule.FUEL.mask());

        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        AppCompatActivity activity = controller.get();
        // The theme is set before setup, because setup creates the activity's views.
        activity.setTheme(R.style.LightAppTheme);
        controller.setup();
        // commitNow adds the fragment synchronously, so its buttons exist before the lookups
        // below.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new HomeFragment()).commitNow();
        ShadowLooper.idleMainLooper();

        Set<Long> shown = new HashSet<>();
        // The menu button is left out, and empty slots without a module are skipped.
        for (int i = 0; i < BUTTONS.length - 1; i++) {
            ModuleItem module = ((ModuleBaseView) activity.findViewById(BUTTONS[i])).getModule();
            if (module != null) shown.add(module.getFlag());
        }
        // the big buttons hold the base modules (tours, navigation, messages, forms)
        Set<Long> big = new HashSet<>();
        // Each big button must hold a module; comparing sets checks which modules are there, not
        // their order.
        for (int i = 0; i < 4; i++)
            big.add(((ModuleBaseView) activity.findViewById(BUTTONS[i])).getModule().getFlag());
        assertEquals(Set.of(EModule.ORDER.mask(), EModule.NAVIGATION.mask(), EModule.MESSAGES.mask(), EModule.FORMS.mask()), big);
        assertTrue(shown.contains(EModule.FUEL.mask()));
        assertTrue(shown.contains(EModule.LOGBOOK.mask()));
        // not allowed
        assertFalse(shown.contains(EModule.WORKTIME_V2.mask()));
        // allowed, but not for the dashboard
        for (EModule hidden : new EModule[]{EModule.WHATS_NEW, EModule.DRIVER_LEAGUE, EModule.ROUTING, EModule.DEV_OPTION})
            assertFalse(hidden.name(), shown.contains(hidden.mask()));

        // the last button is always the module menu
        ModuleBaseView menu = activity.findViewById(BUTTONS[BUTTONS.length - 1]);
        assertEquals(EModule.MENU.mask(), menu.getModule().getFlag());
        assertEquals(ModuleActivity.class, menu.getModule().getActivityClass());

        // a tap on a module button opens the module's screen
        for (int id : BUTTONS) {
            ModuleBaseView button = activity.findViewById(id);
            // Only the logbook button is tapped, so the next started activity must be
            // LogbookActivity.
            if (button.getModule() != null && button.getModule().getFlag() == EModule.LOGBOOK.mask()) {
                button.performClick();
                break;
            }
        }
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(LogbookActivity.class.getName(), started.getComponent().getClassName());

        // the buttons' observers stop with the screen
        controller.pause().stop().destroy();
    }
}
