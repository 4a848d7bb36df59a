/*
 * On a connectivity broadcast, starts or restarts CommunicationService. This happens only when the
 * app has initialised and is configured for a TCP/IP connection.
 */
package de.belmeza.yellowfleetapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.communication.CommunicationService;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.logger.Logger;

public class OnConnectivityChangeReceiver extends BroadcastReceiver
{
    private static final String TAG = "OnConnectivityChangeReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            // Any non-zero result from init, or any other connection type, ignores the broadcast.
            if (YellowFleetApp.init(null) != 0 || YellowFleetApp.getConnectionType() != ConfigurationManager.Connection.Type.TCPIP)
                return;

            // A missing EXTRA_NO_CONNECTIVITY defaults to false, so such a broadcast counts as
            // online.
            boolean noConnect = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            boolean isOnline = noConnect != true;

            // The extra info is read and formatted only while logging is enabled; a missing value
            // is logged as "N/A".
            if (Logger.get().isEnabled())
            {
                String extraInfo = intent.getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO);
                if (extraInfo == null)
                    extraInfo = "N/A";

                Logger.get().d(TAG, "onReceive(): network changed, connectivity: " + isOnline + "; info: " + extraInfo);
            }

            // When online, the service is started; when connectivity is lost, it is restarted.
            if (!noConnect)
                CommunicationService.actionStartAsync(context);
            else
                CommunicationService.actionRestartAsync(context);
        }
        catch (Exception e)
        {
            // Every exception is logged and swallowed, so the receiver never fails the broadcast.
            Logger.get().a(TAG, "onReceive()", e);
        }
    }
}
