package de.belmeza.yellowfleetapp.core.ui;

import android.content.Context;
import android.content.res.Configuration;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.device.Device;
import de.belmeza.yellowfleetapp.logger.Logger;

/**
 * Basisklasse für alle Activity's um eine einheitliche Schrift- und Darstellungsgröße zu sichern.
 */
@SuppressWarnings({"ConstantConditions", "unused", "WeakerAccess", "RedundantSuppression"})
public class ActivityBaseScaled extends AppCompatActivity {

  @NonNull
  private static final String TAG = "ActivityBaseScaled";

  @Override
  protected void attachBaseContext(@NonNull Context newBase) {
    // A copy of the returned configuration object has its fields overwritten here, and it is then
    // used to build the context that this activity attaches to.
    Configuration config = new Configuration(newBase.getResources().getConfiguration());
    float scale = ConfigurationManager.App.getFontScale();
    // The device density plus a configured offset. For example, 420 + (-60) gives 360 dpi.
    int density = Device.get().DensityDpi() + ConfigurationManager.App.getDensityDpiOffset();
    if (config.fontScale != scale) {
      if (Logger.get().isEnabled())
        Logger.get().d(TAG, "attachBaseContext() change configuration - FontScale: " + scale);
      config.fontScale = scale;
    }
    if (config.densityDpi != density) {
      if (Logger.get().isEnabled())
        Logger.get().d(TAG, "attachBaseContext() change configuration - DensityDpi: " + density);
      config.densityDpi = density;
    }
    // Resources loaded through this activity see the configured font scale and density instead of
    // the values from the incoming context.
    super.attachBaseContext(newBase.createConfigurationContext(config));
  }
}
