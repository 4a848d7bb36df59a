/*
 * Handles power connect and disconnect broadcasts. It tells Device about the change and publishes
 * POWER_STATE, true when connected. On connect it also starts a notification graph event and a
 * driver license check.
 */
package de.belmeza.yellowfleetapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.FlowEvent;
import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.yellowfleetapp.core.device.Device;
import de.belmeza.yellowfleetapp.core.driver.DriverLicenseManager;
import de.belmeza.yellowfleetapp.logger.Logger;

public class OnChargingReceiver extends BroadcastReceiver
{

    private static final String TAG = "OnChargingReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent == null || intent.getAction() == null)
            return;

        // Any action other than ACTION_POWER_DISCONNECTED counts as connected. For example,
        // ACTION_POWER_CONNECTED gives didDischarged false.
        boolean didDischarged = intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED);
        Logger.get().d(TAG, "onReceive() - power connected: " + !didDischarged);

        if (didDischarged)
            Device.get().onPowerDisconnected();
        else
            Device.get().onPowerConnected();

        // The inverted flag is published, so true means connected.
        Flow.instance().surePublish(FlowEvent.POWER_STATE, !didDischarged);

        // These steps run on connect only; determineDLC is called with false here, while service
        // startup passes true.
        if (!didDischarged) {
            Graph.instance().start(Void.class, "yf.graph.event.ui.show.notification", null);
            DriverLicenseManager.instance().determineDLC(false);
        }
    }

}
