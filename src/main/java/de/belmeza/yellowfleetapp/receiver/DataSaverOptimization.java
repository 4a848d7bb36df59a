/*
 * Maps the system's Data Saver state to a Mode and publishes it on the app's Flow bus each time
 * the broadcast arrives. determine reads it from ConnectivityManager. showSystemSetting opens the
 * system page for background data restrictions and passes a callback. When invoked, the callback
 * re-checks the mode and shows either a hint dialog or a toast.
 */
package de.belmeza.yellowfleetapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.FlowEvent;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.logger.Logger;

public class DataSaverOptimization extends BroadcastReceiver {

    /**
     * OPTIMIZED means background data is restricted on a metered network, and OFF means the app is
     * exempt. NOT_AVAILABLE covers every other case.
     */
    public enum Mode
    {
        OPTIMIZED,
        OFF,
        NOT_AVAILABLE
    }

    private static final String TAG = "DataSaverOptimization";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Logger.get().d(TAG, "onReceive() - mobile data saver optimization changed");
        // The Mode is read fresh from the system rather than from the intent, so subscribers get
        // the current state.
        Flow.instance().surePublish(FlowEvent.DATA_SAVER_MODE_CHANGED, determine(context));
    }

    public static Mode determine(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // An unmetered active network returns NOT_AVAILABLE without reading the restriction
        // status.
        if (cm.isActiveNetworkMetered()) {
            switch (cm.getRestrictBackgroundStatus()) {
                // default shares its branch with DISABLED, so an unknown status value also yields
                // NOT_AVAILABLE.
                default:
                case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED:
                    return Mode.NOT_AVAILABLE;
                case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED:
                    return Mode.OPTIMIZED;
                case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED:
                    return Mode.OFF;
            }
        }

        return Mode.NOT_AVAILABLE;
    }

    public static <F extends Fragment> void  showSystemSetting(F fragment)
    {
        AppUtils.launchSystemSetting(fragment.requireContext(), Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS,
                ex -> {
                    // Only a mode that still restricts the app leads to the hint dialog; any other
                    // mode shows the toast.
                    if (determine(fragment.requireContext()) == Mode.OPTIMIZED) {
                        BaseDialog.Builder dialog = new BaseDialog.Builder(fragment)
                                .setTitle(R.string.data_saver_opt_title_off)
                                .setMessage(R.string.data_saver_opt_hint)
                                .setPositiveButton(android.R.string.ok);

                        // The empty result handler ignores the dialog's result; request code 1 is
                        // given to both advance and showForResult.
                        BaseDialogInline.advance(fragment, 1, dialog, (owner, result) -> {
                                })
                                .showForResult(fragment, 1);
                    }
                    else
                        AppUtils.toast(R.string.system_setting_not_available, true);
                });
    }
}
