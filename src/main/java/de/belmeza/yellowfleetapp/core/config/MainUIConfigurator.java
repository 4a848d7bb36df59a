/*
 * Keeps the app's main UI choice (dashboard or terminal) in an atomic reference. The choice is
 * first read from shared preferences, falling back to a legacy boolean flag, and every real change
 * is written back. One lazily created instance registers itself with CarProperties as an embed
 * handler: portal values for display_main_ui arrive through handleItem, insertDefault supplies a
 * value when the portal sends none, and handleExisting drops the legacy flag once the portal does
 * send one. All changes go through handleIntern, but only portal-driven changes publish
 * MAIN_UI_CHANGED on Flow.
 */
package de.belmeza.yellowfleetapp.core.config;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import de.belmeza.app.libyfapl.Flow;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.device.CarProperties;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The object represents the main user interface for the app, which could be a dashboard or terminal UI.
 * Further the object acts as an embedded handler for the {@link CarProperties} feature. Provided by portal the
 * "{@code display_main_ui}" property automatically becomes the preferred main UI.
 */
public class MainUIConfigurator implements CarProperties.IEmbedHandler {
    /**
     * Old boolean preference; while it still exists, mLegacyCheck is true and its value decides
     * the defaults.
     */
    final private static String LEGACY_KEY_IS_TTC_MODE = "pref_is_ttc_mode";
    /**
     * Stores an enum name, which is parsed back through DisplayMainUiTypeConverter in the
     * constructor.
     */
    private static final String PREF_CURRENT_MAIN_UI = MainUIConfigurator.class.getName() + ".main.ui.type";

    @Nullable
    private static MainUIConfigurator instance = null;

    /**
     * Synchronized so that only one instance is ever created and registered as a CarProperties
     * handler.
     */
    synchronized public static MainUIConfigurator instance() {
        if (instance == null) {
            CarProperties.registerExternalHandler(instance = new MainUIConfigurator());
        }

        return instance;
    }

    /**
     * Volatile because handleExisting clears it from a pool thread while other threads may read
     * it.
     */
    private volatile boolean mLegacyCheck;
    private final AtomicReference<CarProperties.DisplayMainUiType> mType;

    private MainUIConfigurator() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext());
        mLegacyCheck = prefs.contains(LEGACY_KEY_IS_TTC_MODE);

        // If no stored type exists, the legacy flag picks the default: true gives "TERMINAL",
        // missing or false gives "DASHBOARD". Any other stored string makes the converter throw
        // IllegalArgumentException here.
        final CarProperties.DisplayMainUiTypeConverter converter = new CarProperties.DisplayMainUiTypeConverter(
            prefs.getString(PREF_CURRENT_MAIN_UI,
                prefs.getBoolean(LEGACY_KEY_IS_TTC_MODE, false) ?
                    CarProperties.DisplayMainUiType.TERMINAL.name() :
                    CarProperties.DisplayMainUiType.DASHBOARD.name() )
        );

        mType = new AtomicReference<>(converter.type());
    }

    @Override
    public boolean isAimedItem(@NonNull CarProperties.Property propKey) {
        return propKey == CarProperties.Property.DISPLAY_MAIN_UI;
    }

    @Override
    public void handleItem(@NonNull CarProperties.Property propKey, @NonNull CarProperties.Container propValue) {
        handleIntern(mType.get(), propValue.asUiType(), true);
    }

    @Override
    public JSONObject insertDefault(@NonNull CarProperties.Property propKey) throws JSONException {
        boolean legacy = false;

        // The result mimics a portal entry with a "value" key, which Container reads. It is
        // TERMINAL only while the legacy key exists and is true.
        if (mLegacyCheck) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext());
            legacy = prefs.getBoolean(LEGACY_KEY_IS_TTC_MODE, false);
        }

        return new JSONObject().put("value", legacy ? "TERMINAL" : "DASHBOARD");
    }

    @Override
    public void handleExisting(@NonNull CarProperties.Property propKey) {
        // The portal now supplies the property, so the legacy key is removed once and later
        // defaults fall back to DASHBOARD.
        if (mLegacyCheck) {
            mLegacyCheck = false;
            PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext()).edit().remove(LEGACY_KEY_IS_TTC_MODE).apply();
        }
    }

    private void handleIntern(CarProperties.DisplayMainUiType expected, @NonNull CarProperties.DisplayMainUiType newType, boolean informObservers) {
        // retry until the new type is set; 'expected' ends up holding the replaced type
        while (!mType.compareAndSet(expected, newType)) {
            expected = mType.get();
        }

        if (expected != newType) {
            PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext()).edit().putString(PREF_CURRENT_MAIN_UI, newType.name()).apply();

            if (informObservers) {
                Flow.instance().surePublish(MainUIChanged.MAIN_UI_CHANGED, newType);
            }
        }
    }

    public void migrateLegacyTTC(@NonNull YellowFleetApp.UpgradeStatus type, int intVersion) {
        // Only upgrades from version codes at or below 4069 are forced to TERMINAL, without
        // notifying observers.
        if (type != YellowFleetApp.UpgradeStatus.UPGRADE) return;
        if (intVersion <= 4069) handleIntern(mType.get(), CarProperties.DisplayMainUiType.TERMINAL, false);
    }

    public void correctionOnModuleRights(String tag, @Nullable CarProperties.Container propValue) {
        // With no property value, the current ModuleManager rights decide. Otherwise the
        // property's long is masked with both module bits; for example, a value with neither bit
        // set gives 0, so keepTTC is false. This can only switch to DASHBOARD, never to TERMINAL.
        boolean keepTTC;
        if (propValue == null) {
            keepTTC = ModuleManager.get().isAllowed(ModuleManager.EModule.WORKTIME_V3.mask())
                || ModuleManager.get().isAllowed(ModuleManager.EModule.DRIVER_LICENSE.mask());
        } else {
            keepTTC = ((propValue.asLong() & ModuleManager.EModule.WORKTIME_V3.mask())
                | (propValue.asLong() & ModuleManager.EModule.DRIVER_LICENSE.mask())) != 0;
        }
        if (!keepTTC) {
            Logger.get().d(tag, "(#correctionOnModuleRights) StartUpPortalSync-determineTTC(): TERMINAL deactivated");
            handleIntern(mType.get(), CarProperties.DisplayMainUiType.DASHBOARD, false);
        }
    }

    public CarProperties.DisplayMainUiType uiType() {
        return mType.get();
    }

    public boolean isTerminal() {
        return mType.get() == CarProperties.DisplayMainUiType.TERMINAL;
    }

    public enum MainUIChanged implements Flow.Occurrence {
        MAIN_UI_CHANGED;

        @Override
        public String event() {
            // The class name and constant name are joined with no separator between them.
            return "flow.event." + MainUIChanged.class.getName() + this;
        }
    }
}
