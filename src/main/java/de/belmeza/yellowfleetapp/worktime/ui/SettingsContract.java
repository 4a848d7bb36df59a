/*
 * Starts SettingsSurface for a working-time model class and turns its reply into a SettingResult.
 * createIntent passes the class under MainSurface's model-class key, and parseResult reads two
 * change flags from the returned intent.
 */
package de.belmeza.yellowfleetapp.worktime.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;

import de.belmeza.yellowfleetapp.worktime.model.FlowHolder;

class SettingsContract extends ActivityResultContract<Class<? extends FlowHolder>, SettingsContract.SettingResult>
{
    @NonNull
    @Override
    public Intent createIntent(@NonNull final Context context, final Class<? extends FlowHolder> modelClass)
    {
        final Intent intent = new Intent(context, SettingsSurface.class);

        final Bundle b = new Bundle();
        // Class objects are Serializable, so the class itself travels in the bundle.
        b.putSerializable(MainSurface.ARG_WORKING_TIME_MODEL_CLASS, modelClass);
        intent.putExtras(b);

        return intent;
    }

    @Override
    public SettingResult parseResult(final int resultCode, final Intent intent)
    {
        // A cancelled result or one without data reports no convoy change but a non-config change.
        return resultCode != Activity.RESULT_OK || intent == null
                ? new SettingResult()
                : new SettingResult(intent);
    }

    /**
     * This record contains the result from the settings activity
     */
    @SuppressWarnings("SameParameterValue")
    public record SettingResult(boolean convoyChanged, boolean nonConfigChanged)
    {
        private SettingResult()
        {
            this(false, true);
        }

        private SettingResult(final Intent intent)
        {
            // A missing extra defaults to false for the convoy flag and true for the other,
            // matching the no-data constructor.
            this(intent.getBooleanExtra(SettingsSurface.SettingsUI.ARG_CONVOY_CHANGED, false),
                 intent.getBooleanExtra(SettingsSurface.SettingsUI.ARG_NON_CONFIG_CHANGED, true));
        }
    }
}
