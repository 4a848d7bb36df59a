/*
 * Plays the notification sound and shows a centred toast about a driver authentication change; the
 * text depends on the authentication mode and the driver key.
 */
package de.belmeza.yellowfleetapp.ui.event;

import android.content.Context;
import android.view.Gravity;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.notification.NotificationManager;

public class ShowDriverNotification extends IEventHandler<Void> {
    public ShowDriverNotification() {
    }

    // -----------------------------------------------------------------------------------------------------------------------

    @Override
    public Void onEventProcessing(Graph.Completer<?> aCompleter, String aEventName, Object aData) {
        // aData must be a Driver.Storage, otherwise the cast throws.
        Driver.Storage lDriver = (Driver.Storage)aData;
        String lMessage;
        Context lContext = YellowFleetApp.getAppContext();

        // There are three outcomes. With display authentication and an empty key, the log-off
        // message is shown. With display authentication and a key, the display text includes the
        // key. Without display authentication, the key is always formatted in, even when it is
        // empty. A null Key throws NullPointerException in the display-authentication branch.
        if ((Driver.get().useDisplayAuth()))
            if ((lDriver.Key).isEmpty())
                lMessage = lContext.getString(R.string.person_driver_logoff_message);
            else
                lMessage = lContext.getString(R.string.notification_driver_authentication_display, lDriver.Key);
        else
            lMessage = lContext.getString(R.string.notification_driver_authentication, lDriver.Key);

        NotificationManager.get().playNotificationSound();
        AppUtils.toast(lMessage, Gravity.CENTER, true);

        return null;
    }
}
