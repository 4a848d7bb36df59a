/*
 * Shows the module-rights configuration notification through the app's NotificationManager and
 * counts repeats: while that notification is still present, each call reads a counter from its
 * tag, raises it by one and switches to a plural title that starts with the count.
 */
package de.belmeza.yellowfleetapp.notification;

import de.belmeza.lib.common.yfui.ImageManipulation;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;

/**
 * Instance / enable Notifications.
 */
public class KnownNotifications
{
    private KnownNotifications()
    {
        // NOP
    }

    public static void moduleRights()
    {
        int     liCounter = 1;
        Notification lpNotification = NotificationManager.get().getNotification(R.string.notification_configuration_modules);
        String  lszTitle  = YellowFleetApp.getAppContext().getString(R.string.notification_configuration_title);

        if (lpNotification != null)
        {
            // The tag must hold an Integer from an earlier call; e.g. a stored 2 gives counter 3
            // and the title "3 " followed by the plural text.
            liCounter = (Integer) lpNotification.getTag();
            liCounter++;

            lszTitle = liCounter + " " + YellowFleetApp.getAppContext().getString(R.string.notification_configuration_title_plural);
        }

        // The string resource used for the lookup is also the notification ID here, and liCounter,
        // 1 when no notification was found, is handed over as the last argument.
        NotificationManager.showNotification(R.string.notification_configuration_modules,
                                             lszTitle,
                                             YellowFleetApp.getAppContext().getString(R.string.notification_configuration_modules),
                ImageManipulation.sureGetDrawable(YellowFleetApp.getAppContext(), R.drawable.ic_settings),
                                             0,
                                             null,
                                             null,
                                             liCounter);

    }
}
