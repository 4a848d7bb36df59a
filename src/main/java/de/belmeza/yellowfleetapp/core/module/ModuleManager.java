/*
 * Keeps the app's feature modules in one shared instance backed by stored preferences: which
 * modules are registered, which are switched on by a rights bitmask, and the order they are shown
 * in. init fills a mask-keyed registry of ModuleItem entries once, reads the stored rights and
 * order, and calls build. build expands the raw rights with the base group and the always-on bits,
 * then derives the ordered display list and the module count. Once initialized, build fires a
 * config action and a data sync when anything changed. setRights, setOrder, setPreferenceValue and
 * addModule all route through build, while getModules, getListModules, isAllowed and
 * tunnelRequired only read what build last produced.
 */
package de.belmeza.yellowfleetapp.core.module;

import android.graphics.drawable.Drawable;

import de.belmeza.api.ApiUtils;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.Development;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.chat.MessageObserver;
import de.belmeza.yellowfleetapp.chat.ui.MessageActivity;
import de.belmeza.yellowfleetapp.chat.ui.MessageFragment;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.config.Config;
import de.belmeza.yellowfleetapp.core.device.Device;
import de.belmeza.yellowfleetapp.core.device.FirmProperties;
import de.belmeza.yellowfleetapp.core.driver.DLCCommonModule;
import de.belmeza.yellowfleetapp.core.messages.MessageRegistrar;
import de.belmeza.yellowfleetapp.core.navigator.module.NavigatorLauncher;
import de.belmeza.yellowfleetapp.core.states.StateManager;
import de.belmeza.yellowfleetapp.core.states.module.DriverLeagueLauncher;
import de.belmeza.yellowfleetapp.core.ui.whatsnew.Launcher;
import de.belmeza.yellowfleetapp.core.utils.Timer;
import de.belmeza.yellowfleetapp.forms.ui.FormsListActivity;
import de.belmeza.yellowfleetapp.forms.ui.FormsMainContainer;
import de.belmeza.yellowfleetapp.inventory.ui.InventoriesActivity;
import de.belmeza.yellowfleetapp.inventory.ui.InventoriesFragment;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.tours.model.TourModuleItem;
import de.belmeza.yellowfleetapp.ui.CameraActivity;
import de.belmeza.yellowfleetapp.ui.FuelActivity;
import de.belmeza.yellowfleetapp.ui.FuelFragment;
import de.belmeza.yellowfleetapp.ui.InformationActivity;
import de.belmeza.yellowfleetapp.ui.LogbookActivity;
import de.belmeza.yellowfleetapp.ui.LogbookFragment;
import de.belmeza.yellowfleetapp.ui.ModuleActivity;
import de.belmeza.yellowfleetapp.ui.SettingsActivity;
import de.belmeza.yellowfleetapp.ui.WishBoxActivity;
import de.belmeza.yellowfleetapp.ui.WorktimeActivity;
import de.belmeza.yellowfleetapp.ui.WorktimeFragment;
import de.belmeza.yellowfleetapp.worktime.WTCommonModule;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Only get() creates an instance here. init overrides Config and sets up every field; it must run
 * before build, buildModulesCount or checkRightsForModification, which all read mAvailableModules.
 */
@SuppressWarnings("unused")
public class ModuleManager extends Config
{
    /**
     * build passes this to onConfigChanged when the module list changed but the expanded rights
     * did not. ACTION_MODULE_RIGHTS_CHANGED is used instead whenever the rights differ, even if
     * the list changed too.
     */
    public  static final String ACTION_MODULE_CHANGED        = "action_config_module_changed";
    public  static final String ACTION_MODULE_RIGHTS_CHANGED = "action_config_module_rights_changed";
    /**
     * Preference keys. The rights are stored as a long bitmask and the order as a comma-separated
     * string of decimal module masks; setPreferenceValue accepts both.
     */
    private static final String KEY_RIGHTS     = "cfg_modules_rights";
    private static final String KEY_ORDER      = "cfg_modules_order";

    /**
     * getRights falls back to this when nothing usable is stored. It contains base bits, so build
     * keeps the whole base group. With the registry from init it has eight counted entries (ORDER,
     * NAVIGATION, MESSAGES, FORMS, WORKTIME_V3, FUEL, LOGBOOK, DRIVER_LICENSE), so CLOCK is
     * cleared. DIGI_FOLDER and EVENT get no registry entry in init, so their bits are set but not
     * counted. CAMERA is added separately by getRights.
     */
    public static final long RIGHTS_DEFAULT    = EModule.ORDER.mask()        |
                                                 EModule.NAVIGATION.mask()   |
                                                 EModule.MESSAGES.mask()     |
                                                 EModule.FORMS.mask()        |
                                                 EModule.WORKTIME_V3.mask()  |
                                                 EModule.DIGI_FOLDER.mask()  |
                                                 EModule.FUEL.mask()         |
                                                 EModule.LOGBOOK.mask()      |
                                                 EModule.DRIVER_LICENSE.mask()   |
                                                 EModule.INFORMATION.mask()  |
                                                 EModule.EVENT.mask()        |
                                                 EModule.SETTINGS.mask();


    /**
     * getRights treats a stored value equal to this as unset and substitutes the default.
     */
    public static final long RIGHTS_UNKNOWN   = 0;

    public static final String TAG = "ModuleManager";

    /**
     * Created lazily by get(). It is package-private, so code in this package can read or replace
     * it directly.
     */
    static ModuleManager sInstance = null;

    /**
     * Layout types compared with ModuleItem.getType(). buildModules adds BIG first, then SMALL,
     * NORMAL and NOT_ON_DASHBOARD, so HIDDEN items (or any other type) enter the list only through
     * the stored order, and getListModules drops HIDDEN ones again. TYPE_ALL is only a filter
     * value for getModules.
     */
    public  static final int TYPE_ALL               = -1;
    public  static final int TYPE_NORMAL            =  0;
    public  static final int TYPE_SMALL             =  1;
    public  static final int TYPE_BIG               =  2;
    public  static final int TYPE_HIDDEN            =  3;
    public  static final int TYPE_NOT_ON_DASHBOARD  =  6;

    /**
     * Each constant pairs a single-bit rights mask with a flag telling tunnelRequired whether that
     * module needs the tunnel. The masks are distinct, so lookUp and lookForTunnel match at most
     * one constant.
     */
    public enum EModule
    {
        /**
         * The mask is 0, and testFlag(x, 0) is true for any x. So isAllowed(MENU) always holds,
         * and lookUp(0) returns MENU.
         */
        MENU(0,                 false),
        ORDER(0x01,             true),
        NAVIGATION(0x02,        true),
        MESSAGES(0x04,          true),
        FORMS(0x08,             true),
        WORKTIME_V2(0x10,       true),
        FUEL(0x20,              true),
        LOGBOOK(0x40,           true),
        TEMPERATURES(0x80,      true),
        DRIVER_LICENSE(0x100,      false),
        INFORMATION(0x200,      false),
        SETTINGS(0x400,         false),
        INVENTORY(0x800,        true),
        CAMERA(0x1000,          false),
        WORKTIME_V3(0x2000,     false),
        DIGI_FOLDER(0x4000,     true),
        DRIVING_TIME(0x8000,    true),
        EVENT(0x10000,          true),

        WISH_BOX(0x20000,       false),        // Not for external connection
        WHATS_NEW(0x40000,      false),
        DRIVER_LEAGUE(0x80000,  false),
        ROUTING(1048576,        false),
        /**
         * CLOCK occupies the sign bit, so any rights value that keeps CLOCK is negative.
         * tunnelRequired still reaches it because its loop shifts up to bit 63.
         */
        DEV_OPTION(1L << 62,    false),
        CLOCK(1L << 63,         false);
        public long mask() { return mMask; }

        private final long      mMask;
        private final boolean   mTunnelRequired;

        EModule(long mask, boolean requiresTunnel)
        {
            mMask           = mask;
            mTunnelRequired = requiresTunnel;
        }

        /**
         * Needs an exact mask match, so a combined value such as 0x60 matches nothing and yields
         * false. That is why tunnelRequired passes one bit at a time. Unknown masks also yield
         * false here, whereas lookUp throws.
         */
        private static boolean lookForTunnel(long flags)
        {
            for (EModule module : EModule.values())
                if (module.mMask == flags)
                    return module.mTunnelRequired;

            return false;
        }

        /**
         * Matches exact masks only. Any other value, including a combination of several bits,
         * throws IllegalArgumentException.
         */
        public static EModule lookUp(long flags)
        {
            for (EModule module : EModule.values())
                if (module.mMask == flags)
                    return module;

            throw new IllegalArgumentException("Unknown module mask " + flags);
        }
    }

    /**
     * Registry of every module this instance can show, keyed by mask. addModulesByType walks it in
     * insertion order, so the registration order decides the placement of same-type modules that
     * the stored order does not list. Only init, addModule and removeModule change it.
     */
    private LinkedHashMap<Long, ModuleItem>   mAvailableModules;

    /**
     * The display list build produces: masks of allowed, registered modules in display order.
     */
    private ArrayList<Long>     mModules;
    /**
     * Count of counted modules in mModuleRights, as computed by buildModulesCount; isSingleModule
     * and showAsList read it.
     */
    private int                 mModulesCount;

    /**
     * Holds the expanded rights from buildModuleRights, not the raw value kept in preferences.
     * isAllowed and tunnelRequired read this.
     */
    private long                mModuleRights;
    /**
     * Parsed copy of the stored order, refreshed in init and setOrder.
     */
    private ArrayList<Long>     mModulesOrder;
    /**
     * True when the raw rights passed to build had any of the four base bits. It is taken before
     * expansion, and showAsList depends on it.
     */
    private boolean             mHasBaseModules;

    /**
     * The method is synchronized, so concurrent first calls still create a single instance; later
     * calls just return it.
     */
    public static synchronized ModuleManager get()
    {
        if (sInstance == null)
            sInstance = new ModuleManager();

        return sInstance;
    }

    @Override
    protected void init()
    {
        // Starts from an empty list, so build's before-snapshot of the list is "[]".
        mModules        = new ArrayList<>();
        // getRights may write the default back when nothing usable is stored.
        mModuleRights   = getRights();
        mModulesOrder   = getOrder();
        mModulesCount   = 0;

        // The registry is created only once. A repeated init keeps the existing entries, including
        // those added through addModule, and only re-reads the rights and the order.
        if (mAvailableModules == null)
        {
            mAvailableModules = new LinkedHashMap<>();


            // ORDER, NAVIGATION, WORKTIME_V3, DRIVER_LICENSE, DRIVER_LEAGUE, ROUTING, WHATS_NEW
            // and DEV_OPTION come from their register methods. The entries built inline carry a
            // sort value that addModule compares against.
            mAvailableModules.put(EModule.ORDER.mask(),         new TourModuleItem());
            mAvailableModules.put(EModule.NAVIGATION.mask(),    NavigatorLauncher.register());
            mAvailableModules.put(EModule.MESSAGES.mask(),      new ModuleItem(EModule.MESSAGES.mask(),     30,   TYPE_BIG,      R.drawable.ic_mail,                   R.string.messages,         MessageActivity.class,     MessageFragment.class,               MessageObserver.class,          null));
            mAvailableModules.put(EModule.FORMS.mask(),         new ModuleItem(EModule.FORMS.mask(),        40,   TYPE_BIG,      R.drawable.ic_draft,                  R.string.forms,            FormsListActivity.class,   FormsMainContainer.class,            FormsListActivity.Observer.class,null));
            mAvailableModules.put(EModule.WORKTIME_V2.mask(),   new ModuleItem(EModule.WORKTIME_V2.mask(),  60,   TYPE_SMALL,    R.drawable.ic_baseline_schedule_24,   R.string.worktime,         WorktimeActivity.class,    WorktimeFragment.class,              null,                           null));
    
    
            mAvailableModules.put(EModule.WORKTIME_V3.mask(),   WTCommonModule.register());
            mAvailableModules.put(EModule.DRIVER_LICENSE.mask(),   DLCCommonModule.register());
    
            mAvailableModules.put(EModule.INVENTORY.mask(),     new ModuleItem(EModule.INVENTORY.mask(),    80,   TYPE_SMALL,    R.drawable.ic_inventory,              R.string.inventory_management_short,         InventoriesActivity.class, InventoriesFragment.class, InventoriesActivity.Observer.class, null));
            // CAMERA is registered only when the device has a camera. Without an entry it is never
            // listed or counted, and getModule returns null even if its bit is set.
            if (Device.get().hasCamera())
                mAvailableModules.put(EModule.CAMERA.mask(),        new ModuleItem(EModule.CAMERA.mask(),       100,  TYPE_NORMAL,   R.drawable.ic_photo_camera,           R.string.camera,           CameraActivity.class,      null,                                CameraActivity.Observer.class,  null));
            mAvailableModules.put(EModule.FUEL.mask(),          new ModuleItem(EModule.FUEL.mask(),         105,  TYPE_NORMAL,   R.drawable.ic_gas_station,           R.string.fuel_data,        FuelActivity.class,        FuelFragment.class,                  FuelActivity.Observer.class,    null));
            mAvailableModules.put(EModule.LOGBOOK.mask(),       new ModuleItem(EModule.LOGBOOK.mask(),      110,  TYPE_NORMAL,   R.drawable.ic_car,                    R.string.logbook,          LogbookActivity.class,     LogbookFragment.class,               LogbookActivity.Observer.class, null));

            mAvailableModules.put(EModule.DRIVER_LEAGUE.mask(), DriverLeagueLauncher.registerModule());
            mAvailableModules.put(EModule.ROUTING.mask(),       NavigatorLauncher.registerRouting());
            // Its type is NOT_ON_DASHBOARD, so buildModules appends it after all other types.
            // getListModules still drops it on external connections.
            mAvailableModules.put(EModule.WISH_BOX.mask(),      new ModuleItem(EModule.WISH_BOX.mask(),     998,  TYPE_NOT_ON_DASHBOARD,   R.drawable.ic_baseline_feedback_24,  R.string.wish_box,       WishBoxActivity.class,     null,                                WishBoxActivity.Observer.class, null));
            mAvailableModules.put(EModule.WHATS_NEW.mask(),     Launcher.registerModule());

            // buildModuleRights keeps the CLOCK bit only in the four-module base case, so CLOCK is
            // listed only then. ClockObserver, passed here, sets its title each minute.
            mAvailableModules.put(EModule.CLOCK.mask(),         new ModuleItem(EModule.CLOCK.mask(),        999,   TYPE_SMALL,   0,                               R.string.not_available,    null,                      null,                                ClockObserver.class,            null));

            mAvailableModules.put(EModule.INFORMATION.mask(),   new ModuleItem(EModule.INFORMATION.mask(), 1000,  TYPE_NORMAL,   R.drawable.ic_info,                   R.string.information,      InformationActivity.class, null,                                InformationActivity.Observer.class, null));
            mAvailableModules.put(EModule.SETTINGS.mask(),      new ModuleItem(EModule.SETTINGS.mask(),     1100,  TYPE_NORMAL,   R.drawable.ic_settings,                   R.string.settings,         SettingsActivity.class,    null,                                SettingsActivity.Observer.class, SettingsActivity.UiCriticalOverlay.class));

            // buildModuleRights always adds the DEV_OPTION bit, so whether it appears depends only
            // on this registration.
            if (ConfigurationManager.App.showDevOption())
                mAvailableModules.put(EModule.DEV_OPTION.mask(),    Development.registerModule());
        }


        // Passes the raw rights; build expands them itself and derives mHasBaseModules from this
        // raw value.
        build(mModuleRights);
    }

    /**
     * Only the silent variant clears the stored rights and order, and the in-memory fields keep
     * their values until the next getRights, getOrder or init. A non-silent call changes nothing
     * here.
     */
    @Override
    public void reset(boolean silent)
    {
        if (silent)
            mPreferences.edit().remove(KEY_RIGHTS).remove(KEY_ORDER).apply();
    }


    /**
     * Sets the application modules to be displayed on the homescreen
     *
     * @param rights    a long value that indicates all the modules that are displayed.
     *                  Each module correspond to a bit, as it is defined
     *                  on {@link ModuleManager.EModule}.
     *                  <br>
     *                  Example:  WORKTIME module must be displayed. <b>setRights(0x10l)</b>
     *                  <br>
     *                  Example:  To display both MESSAGES and FORMS modules, <b>setRights(0xCl)</b>
     */
    public void setRights(long rights)
    {
        // The raw value is stored even when nothing changes, so a later init starts from it.
        mPreferences.edit().putLong(KEY_RIGHTS, rights).apply();

        // mModuleRights holds the expanded value, so a raw value usually differs from it and
        // triggers build. Example: calling setRights(0x01) again rebuilds, but build sees equal
        // rights and an equal list and stays silent.
        if (mModuleRights != rights)
            build(rights);
    }


    /**
     * Gets rights for all application modules taking into account which are displayed on the homescreen
     * For example, 0x4Cl will be decoded as MESSAGES , FORMS , LOGBOOK
     * modules will be displayed on the homescreen.
     *
     * @return a long value that indicates all the modules that are displayed.
     */
    public long getRights()
    {
        // Boxed so that compareTo can be used below; the == comparisons unbox it.
        Long rights;
        try
        {
            // If reading fails, the bad entry is removed and treated as unset.
            rights = mPreferences.getLong(KEY_RIGHTS, RIGHTS_UNKNOWN);
        }
        catch (Exception ignore)
        {
            mPreferences.edit().remove(KEY_RIGHTS).apply();
            rights = RIGHTS_UNKNOWN;
        }

        // The unset value and the two fixed stored values are all replaced by the default, which
        // is written back so the next read returns it directly.
        if (rights == RIGHTS_UNKNOWN || rights == 0x7FFFFFFFFFFFFFFFL || rights.compareTo(0x7FFFFFFFFFFFFEFFL) == 0)
        {
            rights = RIGHTS_DEFAULT;

            // Adds the camera bit only on devices with a camera, matching the registration in
            // init.
            if (Device.get().hasCamera())
                rights |= ModuleManager.EModule.CAMERA.mask();

            mPreferences.edit().putLong(KEY_RIGHTS, rights).apply();
        }

        return rights;
    }

    /**
     * Checks if the module rights, as they would be built from the given value,
     * differ from the current ones.
     *
     * @param rights    rights for all application modules.
     * @return          true if the rights can be set
     */
    public boolean checkRightsForModification(long rights)
    {
        // Compares expanded rights, so input that lacks the always-enabled bits can still match.
        // The expansion uses a base flag derived from rights, as build does.
        // The shared fields are left alone.
        boolean hasBaseModules = testFlag(rights, EModule.ORDER.mask()) ||
                                 testFlag(rights, EModule.NAVIGATION.mask()) ||
                                 testFlag(rights, EModule.MESSAGES.mask()) ||
                                 testFlag(rights, EModule.FORMS.mask());
        // Example: if the current rights were built from 0x01, passing 0x02 expands to the same
        // base group and always-on bits, so this returns false. Passing 0x21 adds FUEL, the count
        // becomes 5, CLOCK is dropped, and the result is true.
        return buildModuleRights(rights, hasBaseModules) != mModuleRights;
    }

    /**
     * Checks if the submitted order of modules is different from the currently stored one.
     *
     * @param moduleList    Comma-separated list of modules that can be displayed on the homescreen.
     *                      Sequence and IDs like the {@link ModuleManager.EModule} enumeration.
     *
     * @return true if the modules order differs from the stored one.
     */
    public boolean checkOrderForModification(String moduleList)
    {
        // Compares what is stored, not mModulesOrder, with the input. Both go through
        // extractOrder, so invalid pieces are dropped on both sides before the comparison.
        ArrayList<Long> curOrder = getOrder();
        ArrayList<Long> newOrder = extractOrder(moduleList);

        // Lists of equal length are compared element by element. "1,2" against a stored "2,1"
        // gives true, while "1,x,2" against "1,2" gives false because x is skipped.
        if (curOrder.size() == newOrder.size())
        {
            Iterator<Long> curIter = curOrder.iterator();
            Iterator<Long> newIter = newOrder.iterator();

            while (curIter.hasNext() && newIter.hasNext())
            {
                // The elements are Long objects, so equals compares values, not identity.
                if (!curIter.next().equals(newIter.next()))
                    return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Sets the order in which the application modules will be displayed on the homescreen
     * For example, "2,1,4" will create the following order:
     * <p>NAVIGATION, ORDER, MESSAGES</p>
     *
     * @param moduleList    Comma-separated list of modules that can be displayed on the homescreen.
     *                      Sequence and IDs like the {@link ModuleManager.EModule} enumeration.
     */
    public void setOrder(String moduleList)
    {
        // The list is trimmed but not validated before storing. A null list throws here before
        // anything is written.
        mPreferences.edit().putString(KEY_ORDER, moduleList.trim()).apply();
        // Re-parsed from preferences, so mModulesOrder matches exactly what was stored.
        mModulesOrder = getOrder();

        // Expansion is stable: rebuilding from already expanded rights keeps the same base bits
        // and the same CLOCK decision. Only the list can change here.
        build(mModuleRights);
    }

    /**
     * Gets the modules order as it is displayed on the homescreen.
     * <p>The returned value is an ArrayList with the modules id (a long)
     * in the order as it is defined on the application module.
     * @return an array list containing the modules IDs.
     */
    public ArrayList<Long> getOrder()
    {
        // Same recovery as getRights: a failed read removes the entry and falls back to an empty
        // order.
        String order;
        try
        {
            // An empty order yields an empty list, and buildModules then arranges modules by type
            // only.
            order = mPreferences.getString(KEY_ORDER, "");
        }
        catch (Exception ignore)
        {
            mPreferences.edit().remove(KEY_ORDER).apply();
            order = "";
        }

        return extractOrder(order);
    }

    /**
     * Splits on commas and parses each piece as a decimal long. Pieces that fail, such as "x", the
     * empty piece in "1,,2", " 2" with a leading space, or hex like "0x02", are logged and
     * skipped, so "2,x,4" gives [2, 4]. Duplicates are kept; buildModules ignores repeats.
     */
    private static ArrayList<Long> extractOrder(String order)
    {
        ArrayList<Long> modulesOrder = new ArrayList<>();
        // The empty check is needed because splitting "" would still give one empty piece, which
        // would then be logged as a parse failure.
        if (!order.isEmpty())
        {
            String[] ids = order.split(",");
            for (String id : ids)
            {
                try
                {
                    modulesOrder.add(Long.parseLong(id));
                }
                catch (Exception ex)
                {
                    Logger.get().e(TAG, "getOrder()", ex);
                }
            }
        }

        return modulesOrder;
    }

    @Override
    public boolean setPreferenceValue(String key, Object value)
    {
        try
        {
            // Switching on a null key throws and is caught below. Unknown keys fall through to
            // false.
            switch (key)
            {
                case KEY_ORDER:
                    // A value that is not a String throws ClassCastException, which is caught
                    // below.
                    setOrder((String) value);
                    return true;

                case KEY_RIGHTS:
                    // Any failure of getAsLong or of setRights is caught below and gives false.
                    setRights(getAsLong(value));
                    return true;
            }
        }
        catch (Exception ex)
        {
            Logger.get().e(TAG, "setPreferenceValue()", ex);
        }

        // Returns true only after one of the setters ran without throwing.
        return false;
    }

    /// ///////////////////////////////////////////////////////////////////////////////////////////
    ///
    ///     Technical
    ///
    /// ///////////////////////////////////////////////////////////////////////////////////////////


    private void build(long rights)
    {
        Logger.get().d(TAG, "build()");

        // Snapshots taken so that the change check compares rights and the list's string form
        // before and after.
        long oldRights   = mModuleRights;
        String oldModules = mModules.toString();

        // This is set first and handed to buildModuleRights. Modules and count are then
        // built from the expanded rights, because buildModules checks isAllowed against
        // mModuleRights.
        mHasBaseModules = testFlag(rights, EModule.ORDER.mask()) ||
                          testFlag(rights, EModule.NAVIGATION.mask()) ||
                          testFlag(rights, EModule.MESSAGES.mask()) ||
                          testFlag(rights, EModule.FORMS.mask());

        mModuleRights   = buildModuleRights(rights, mHasBaseModules);
        mModules        = buildModules();
        // The count is taken over the expanded rights, so the base group counts as four.
        mModulesCount   = buildModulesCount(mModuleRights);

        String newModules = mModules.toString();

        // Notifies only when this instance is marked initialized, the message registrar is ready,
        // and the rights or the list actually changed.
        if (mInitialized && MessageRegistrar.get().isInitialized() && (mModuleRights != oldRights || !newModules.equals(oldModules)))
        {
            Logger.get().d(TAG, "build() - modules changed");
            // A rights change takes precedence over a list-only change.
            onConfigChanged((mModuleRights != oldRights) ? ACTION_MODULE_RIGHTS_CHANGED : ACTION_MODULE_CHANGED);

            // A data sync follows every notified change.
            YellowFleetApp.synchronizeData();
        }
    }

    /**
     * Example: with MESSAGES and FORMS allowed and the order "64,32", the list starts with the BIG
     * entries (MESSAGES and FORMS among them), then LOGBOOK and FUEL. The remaining SMALL, NORMAL
     * and NOT_ON_DASHBOARD modules follow in registry order.
     */
    private ArrayList<Long> buildModules()
    {
        ArrayList<Long> modules = new ArrayList<>();


        // Big modules always come first
        addModulesByType(modules, TYPE_BIG);

        // 1. Consider the order list first
        if (!mModulesOrder.isEmpty())
        {
            for (long module : mModulesOrder)
            {
                // Order entries without a registry entry or an allowed bit are skipped. BIG
                // modules are already present, so the order list cannot move them.
                ModuleItem module_i = mAvailableModules.get(module);
                if (module_i != null)
                    if (!modules.contains(module) && isAllowed(module))
                        modules.add(module);
            }
        }

        // 2. Add remaining modules
        for (Integer i : Arrays.asList(TYPE_SMALL, TYPE_NORMAL, TYPE_NOT_ON_DASHBOARD))
            addModulesByType(modules, i);

        return modules;
    }

    /**
     * Walks the registry in insertion order and skips entries whose value is null.
     */
    private void addModulesByType(ArrayList<Long> modules, int type)
    {
        for (Map.Entry<Long, ModuleItem> m : mAvailableModules.entrySet())
        {
            long        module_id = m.getKey();
            ModuleItem module    = m.getValue();

            if (module != null)
                if (!modules.contains(module_id) && isAllowed(module_id) && module.getType() == type)
                    modules.add(module_id);
        }
    }

    /**
     * Example: raw 0x20 (FUEL) has no base bit, so it gets only the always-on bits and CLOCK is
     * removed. Raw 0x01 expands to all four base bits, the count is 4, and CLOCK stays.
     */
    private long buildModuleRights(long rights, boolean hasBaseModules)
    {
        // Any single base bit pulls in all four base modules.
        if (hasBaseModules)
            rights |= EModule.ORDER.mask() | EModule.NAVIGATION.mask() | EModule.MESSAGES.mask() | EModule.FORMS.mask();

        // Always enabled
        rights |= EModule.INFORMATION.mask() | EModule.SETTINGS.mask() | EModule.CLOCK.mask() | EModule.WISH_BOX.mask() | EModule.WHATS_NEW.mask() | EModule.DEV_OPTION.mask() | EModule.DRIVER_LEAGUE.mask() | EModule.ROUTING.mask();

        // CLOCK is only kept with base modules and exactly four counted modules
        if (!(hasBaseModules && buildModulesCount(rights) == 4))
            rights &= ~EModule.CLOCK.mask();

        return rights;
    }

    /**
     * Counts registry keys whose bits are all set in flags, leaving out MENU and the always-on
     * masks. Bits without a registry entry never count. Example: the expansion of 0x21 counts
     * ORDER, NAVIGATION, MESSAGES, FORMS and FUEL, giving 5.
     */
    private int buildModulesCount(long flags)
    {
        int count = 0;
        for (long module : mAvailableModules.keySet())
        {
            if (testFlag(flags, module))
            {
                if (module != EModule.INFORMATION.mask()  &&
                    module != EModule.SETTINGS.mask()     &&
                    module != EModule.MENU.mask()         &&
                    module != EModule.CLOCK.mask()        &&
                    module != EModule.WISH_BOX.mask()     &&
                    module != EModule.WHATS_NEW.mask()    &&
                    module != EModule.DRIVER_LEAGUE.mask()    &&
                    module != EModule.ROUTING.mask()      &&
                    module != EModule.DEV_OPTION.mask()   ) // Not count always enabled modules;

                    count ++;
            }
        }

        return count;
    }

    /**
     * Inserts a module into the registry by its sort value and rebuilds. The rights are unchanged,
     * so the module appears only if its bit is already in mModuleRights. Example: on a camera
     * device, a module with sort 101 lands between CAMERA (100) and FUEL (105), provided no
     * earlier entry has a larger sort.
     */
    public void addModule(ModuleItem module)
    {
        enum Action
        {
            NONE,
            ADD_MODULE,
            INSERT_BEFORE
        }

        // With no registered module sorting higher, the default action appends at the end.
        long    beforeModule  = 0L;
        Action  todoAction    = Action.ADD_MODULE;
        // Stops at the first entry with the same flag or with a strictly larger sort. Equal sort
        // values do not stop the walk, so the new module goes after them. A registry key mapped to
        // null makes requireNonNull throw.
        for(long availableModule : mAvailableModules.keySet())
        {
            if(availableModule == module.getFlag())
            {
                // Module already exists
                todoAction = Action.NONE;
                break;
            }
            else if(module.getSort() < Objects.requireNonNull(mAvailableModules.get(availableModule)).getSort())
            {
                // lower sort value -> insert before
                beforeModule = availableModule;
                todoAction   = Action.INSERT_BEFORE;
                break;
            }
        }

        switch(todoAction)
        {
            case NONE:
                // do nothing
                break;

            case ADD_MODULE:
                // A new key in a LinkedHashMap is appended at the end.
                mAvailableModules.put(module.getFlag(), module);
                build(mModuleRights);
                break;

            case INSERT_BEFORE:
                // LinkedHashMap has no positional insert, so the map is copied with the new entry
                // placed directly before beforeModule.
                LinkedHashMap<Long, ModuleItem> resultModules = new LinkedHashMap<>();
                for(long availableModule : mAvailableModules.keySet())
                {
                    if(beforeModule == availableModule)
                        resultModules.put(module.getFlag(), module);

                    resultModules.put(availableModule, mAvailableModules.get(availableModule));
                }

                mAvailableModules = resultModules;
                // Rebuilding from the expanded rights leaves the rights unchanged, so only the
                // list can change.
                build(mModuleRights);
        }
    }

    /**
     * Removes the registry entry without rebuilding. mModules keeps the mask until the next build,
     * so exists() still returns true for it, while the readers skip it through their null checks.
     */
    public void removeModule(long module)
    {
        mAvailableModules.remove(module);
    }

    /**
     * Returns an item only when its rights bit is set and it is registered; otherwise null.
     */
    public ModuleItem getModule(long module)
    {
        return (isAllowed(module)) ? mAvailableModules.get(module) : null;
    }

    /**
     * Filters the built list, so the result follows display order.
     */
    public ArrayList<ModuleItem> getModules(int type)
    {
        ArrayList<ModuleItem> modules = new ArrayList<>();
        for (long module : mModules)
        {
            ModuleItem module_i = mAvailableModules.get(module);

            if (module_i != null)
            {
                // Sets the title on the shared ORDER item, so the change is visible to anyone
                // holding that item.
                if(module_i.getFlag() == ModuleManager.EModule.ORDER.mask())
                    module_i.setTitleRes(R.string.tours);

                // TYPE_ALL returns every registered item in the list, including HIDDEN ones.
                if (type == TYPE_ALL || type == module_i.getType())
                    modules.add(module_i);
            }
        }

        return modules;
    }

    public ChainableFuture<ArrayList<ModuleItem>> getListModules()
    {
        // The first stage decides whether driver scoring is available; the second builds the
        // filtered list. In list mode scoring is always false, so DRIVER_LEAGUE is dropped.
        return ChainableFuture.produceAsync(() ->
        {
            if (!showAsList())
            {
                try
                {
                    // Reads the DRIVER_BEHAVIOR firm property through the NORMAL cache setting.
                    // Any Throwable on the way yields false.
                    FirmProperties.Container container = FirmProperties.acquire(ApiUtils.CacheDefines.NORMAL).
                                                         get().
                                                         get(FirmProperties.Property.DRIVER_BEHAVIOR);

                    // Scoring needs both the property set to true and StateManager enabled; a
                    // missing container gives false.
                    if (container != null)
                        return container.asBool() && StateManager.get().isEnabled();
                }
                catch (Throwable ignore)
                {
                }
            }

            return false;
        }).thenApplyUI(bIsScoringAvailable ->
        {
            // Uses mModules as it stands when this stage runs, not as it was when getListModules
            // was called.
            ArrayList<ModuleItem> modules = new ArrayList<>();

            for (long module : mModules)
            {
                ModuleItem module_i = mAvailableModules.get(module);
                // Skips unregistered and HIDDEN entries, and then any item whose isEmpty() is
                // true.
                if (module_i != null && module_i.getType() != TYPE_HIDDEN)
                {
                    if(!module_i.isEmpty())
                    {
                        // Drops WISH_BOX on an external connection, DRIVER_LEAGUE without scoring,
                        // and ROUTING when NAVIGATION is not allowed or guided navigation cannot
                        // be shown.
                        if (!(module_i.getFlag() == EModule.WISH_BOX.mask() && (ConfigurationManager.Connection.getConnection().ConnectionType == ConfigurationManager.Connection.Type.EXTERNAL)) &&
                                !(module_i.getFlag() == EModule.DRIVER_LEAGUE.mask() && !bIsScoringAvailable) &&
                                !(module_i.getFlag() == EModule.ROUTING.mask() && (!isAllowed(EModule.NAVIGATION.mask()) || !NavigatorLauncher.canShowGuidedNavigation())))
                        {
                            modules.add(module_i);

                            // The title is changed only on items that are kept.
                            if(module_i.getFlag() == ModuleManager.EModule.ORDER.mask())
                                module_i.setTitleRes(R.string.tours);
                        }
                    }
                }
            }

            return modules;
        });
    }

    /**
     * Every bit of module must be set in the expanded rights, so the mask 0 always passes.
     */
    public boolean isAllowed(long module)
    {
        return testFlag(mModuleRights, module);
    }

    /**
     * Example: raw 0x20 (FUEL alone) counts 1, so this returns true.
     */
    public boolean isSingleModule()
    {
        return mModulesCount == 1;
    }

    /**
     * Example: FUEL alone is a single module, so this gives false. FUEL and LOGBOOK (0x60) count 2
     * with no base bit, so it gives true. Any base bit gives false whatever the count.
     */
    public boolean showAsList()
    {
        return (!isSingleModule() && !mHasBaseModules);
    }

    /**
     * Checks the built list, so the module must be allowed, registered and placed by buildModules.
     */
    public boolean exists(long module)
    {
        return mModules.contains(module);
    }

    /**
     * Returns a new, unregistered item on each call. Its mask is 0, so isAllowed passes for it.
     */
    public ModuleItem getModuleMenu()
    {
        return new ModuleItem(EModule.MENU.mask(), 80, TYPE_SMALL, R.drawable.ic_more_vert,  R.string.title_modules, ModuleActivity.class, null, ModuleActivity.Observer.class, SettingsActivity.UiCriticalOverlay.class);
    }

    /**
     * Determines if an encrypted tunnel must be opened for the corresponding active modules
     * (NAVIGATION, MESSAGES , DIGI, etc.) to send or receive data with the server.
     * Example:  If only CAMERA module is enabled then no tunnel is necessary.  <b>tunnelRequired()</b> will return <b>false</b>.
     * For example, 0x60l is returned as true since LOGBOOK and FUEL modules need an active secure tunnel.
     * @return true if an encrypted tunnel must be created for the corresponding active modules.
     */
    public boolean tunnelRequired()
    {
        // Example: raw 0x20 expands to FUEL plus always-on bits, and FUEL needs the tunnel, so the
        // result is true. Raw 0x1000 (CAMERA) expands only to bits that do not, so the result is
        // false. Any base bit pulls in ORDER and so gives true.
        for(int i = 0; i < Long.SIZE; i++)
        {
            // At i = 63 this is the sign bit, CLOCK. Bits without an enum constant yield false in
            // lookForTunnel.
            long mask = 1L << i;

            if((mModuleRights & mask) != 0)
                if(EModule.lookForTunnel(mask))
                    return true;
        }

        return false;
    }

    public boolean testFlag(long value, long flag)
    {
        // True when every bit of flag is already set in value. (0x60 | 0x20) == 0x60 gives true,
        // 0x21 against 0x60 gives false, and flag 0 always gives true.
        return (value | flag) == value;
    }

    /**
     * Registered as CLOCK's observer. It shows the current date and time as its title and
     * reschedules itself once a minute through Timer.Callback.
     */
    public static class ClockObserver extends ModuleObserver implements Timer.Callback
    {
        /**
         * Created in init; stop and update use it, so init must run first.
         */
        private Timer mTimer;

        public ClockObserver()
        {
            super(EModule.CLOCK.mask());
        }

        @Override
        protected void init()
        {
            mTimer = new Timer(this, 1000L);
        }

        @Override
        public void start()
        {
            // Sets the title right away with refresh true; that same call also schedules the next
            // tick.
            update(true);
        }

        @Override
        public void stop()
        {
            mTimer.stop();
        }

        @Override
        public void update(boolean refresh)
        {
            // Setup update - trigger every minute
            Calendar cCalendar = Calendar.getInstance();
            // The German locale is fixed, so month names are German whatever the device language.
            SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm", Locale.GERMAN);
            SimpleDateFormat sdfTitle = new SimpleDateFormat("dd. MMM", Locale.GERMAN);

            String sTitle;
            // The first seven characters keep the two-digit day, the dot, the space and three
            // month characters. Example: "05. Jan." becomes "05. Jan", and the full title reads
            // "05. Jan  14:07".
            sTitle  = sdfTitle.format(cCalendar.getTime()).substring(0, 7);       // crop (dot) after month
            sTitle += "  ";
            sTitle += sdfTime.format(cCalendar.getTime());

            setTitle(sTitle, refresh);

            // Milliseconds past the last full minute of epoch time.
            long current = System.currentTimeMillis() % 60000;
            // Example: at 45,300 ms into a minute the delay is 14,750 ms, so the tick lands 50 ms
            // after the next full minute and the formatted time has already advanced.
            mTimer.start(60050 - current);
        }

        @Override
        public void onTimeout()
        {
            // Timer ticks update the title with refresh false.
            update(false);
        }

        @Override
        protected ArrayList<String> getMeasurementTitles()
        {
            ArrayList<String> title = new ArrayList<>();
            // A single sample string in the clock title's day, month and time shape, returned as
            // the measurement title.
            title.add("00. WWW 88:88");
            return title;
        }
    }

    /**
     * The default returns null, meaning no overlay. Implementations may override it and may throw.
     */
    public interface OverlayCondition
    {
        @SuppressWarnings("RedundantThrows")
        default Drawable getCriticalOverlay() throws Exception
        {
            return null;
        }
    }

}
