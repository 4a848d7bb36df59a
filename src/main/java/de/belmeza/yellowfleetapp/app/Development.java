package de.belmeza.yellowfleetapp.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.module.ModuleItem;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.logger.Logger;

/**
 * Developer options of the app.
 *
 * {@link #DEVELOP} marks a developer build, which logs without the logging setting. The developer
 * module (DEV_OPTION) is shown once the user has switched the developer options on (ten quick taps
 * on the version in the information screen); its "dev menu" entries open the device's developer
 * settings.
 */
public final class Development
{
    private static final String TAG = "Development";

    /** True in a developer build; these sources are those of a release build. */
    public static final boolean DEVELOP = false;

    private Development() {}

    /**
     * @return the developer module, not shown on the dashboard
     */
    public static ModuleItem registerModule()
    {
        return new Descriptor();
    }

    private static class Descriptor extends ModuleItem
    {
        private Descriptor()
        {
            super(ModuleManager.EModule.DEV_OPTION.mask(), 1300, ModuleManager.TYPE_NOT_ON_DASHBOARD,
                  R.drawable.ic_settings, R.string.developer_options, null, null, null, null);
        }

        @Override
        public ResponseOnAction doAction(final Context context)
        {
            if (context == null) return ResponseOnAction.NOTHING;
            try
            {
                context.startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            catch (final ActivityNotFoundException e)
            {
                // Devices without developer settings open the general settings.
                Logger.get().w(TAG, "doAction() no developer settings, open the settings");
                context.startActivity(new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            return ResponseOnAction.NOTHING;
        }
    }
}
