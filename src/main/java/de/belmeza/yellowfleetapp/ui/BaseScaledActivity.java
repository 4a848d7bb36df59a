/*
 * Scales every activity that extends this class and keeps it in step with the app's theme,
 * language and foreground state. attachBaseContext runs first and swaps in a context whose font
 * scale and density come from the app configuration. onCreate then applies the light theme if it
 * is chosen. onStart restarts the app or recreates the activity when the language or theme has
 * changed since the last start. onResume and onPause count the activity in and out of the app-wide
 * foreground detector and set the flag that isStillAlive returns. onResume also checks the IMEI in
 * the background.
 */
package de.belmeza.yellowfleetapp.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import de.belmeza.api.ApiUtils;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.device.Device;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

public class BaseScaledActivity extends AppCompatActivity {

    private static final String TAG = "BaseScaledActivity";

    /**
     * Static, so it holds the last seen language across all activities; it starts empty so the
     * first onStart only records the language.
     */
    private static String sLanguage = "";
    /**
     * Lookup uses the exact runtime class, so a subclass of an excluded class is still scaled.
     * Exclusion is read in attachBaseContext, so it must be set before the activity is created.
     */
    private static final Set<Class<? extends BaseScaledActivity>> gExcludedFromScaling = new HashSet<>();

    private boolean mIamStillAlive = false;
    private boolean mInLightTheme = false;

    public static void excludeFromScaling(Class<? extends BaseScaledActivity> activity) {
        gExcludedFromScaling.add(activity);
    }

    public static void includeForScaling(Class<? extends BaseScaledActivity> activity) {
        gExcludedFromScaling.remove(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Stores the theme in use so onStart can tell whether the setting has changed since this
        // instance was created.
        if ((mInLightTheme = ConfigurationManager.GlobalUITheme.get())) {
            setTheme(R.style.LightAppTheme);
        }

        // The theme is set before super.onCreate so that it applies to the views built during
        // creation.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        final String language = Locale.getDefault().getISO3Language();

        // Any later language change restarts the whole app rather than only this activity, because
        // the saved language is shared by all activities.
        if (!sLanguage.equals(language)) {
            if (!sLanguage.isEmpty()) {
                Logger.get().a(TAG, String.format("onStart() language changed from %s to %s", sLanguage, language));
                AppUtils.restart();
            }

            sLanguage = language;
        }

        if (ConfigurationManager.GlobalUITheme.get() != mInLightTheme) {
            // recreate runs onCreate again, which picks up the new theme.
            recreate();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restart the app if the IMEI cannot be determined
        ChainableFuture.runAsync(() -> Objects.requireNonNull(ApiUtils.fetchImei(null)))
                .whenCompleteUI(Logger.onFailedResult(TAG, "onResume() wrong IMEI detected", e -> AppUtils.restart(this, 500)));

        mIamStillAlive = true;
        // Pairs with dec in onPause; the counter stays balanced only if each resume is followed by
        // a pause.
        AppUtils.ForegroundDetector.instance().inc();
    }

    @Override
    protected void onPause() {
        AppUtils.ForegroundDetector.instance().dec();
        mIamStillAlive = false;

        super.onPause();
    }

    @Override
    protected void attachBaseContext(Context baseContext) {

        final boolean scalingExcept = gExcludedFromScaling.contains(getClass());
        final Configuration configuration = new Configuration(baseContext.getResources().getConfiguration());

        float fontScale = ConfigurationManager.App.getFontScale();
        // For excluded activities the third entry of the font-scale array is divided out. For
        // example, a scale of 1.3 with an entry of 130 gives 1.3 / 1.30 = 1.0.
        if (scalingExcept) {
            fontScale /= baseContext.getResources().getIntArray(Device.get().isGarmin() ? R.array.font_scale_setting_value_garmin : R.array.font_scale_setting_value)[2] / 100.f;
        }

        // Excluded activities get the device's plain density, without the configured offset.
        int densityDpi = Device.get().DensityDpi() + (scalingExcept ? 0 : ConfigurationManager.App.getDensityDpiOffset());

        if (configuration.fontScale != fontScale) {
            Logger.get().d(TAG, "attachBaseContext() change configuration - FontScale: " + fontScale);
            configuration.fontScale = fontScale;
        }

        if (configuration.densityDpi != densityDpi) {
            Logger.get().d(TAG, "attachBaseContext() change configuration - DensityDpi: " + densityDpi);
            configuration.densityDpi = densityDpi;
        }

        final Context scaledContext = baseContext.createConfigurationContext(configuration);

        super.attachBaseContext(scaledContext);

        // On these older API levels the scaled configuration is also applied as an override, as
        // well as through the wrapped base context.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            applyOverrideConfiguration(scaledContext.getResources().getConfiguration());
        }
    }

    public boolean isStillAlive() {
        return mIamStillAlive;
    }
}
