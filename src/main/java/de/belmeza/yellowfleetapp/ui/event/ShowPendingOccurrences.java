/*
 * Turns pending counts into system notifications: one for unread orders and one for messages, each
 * using the icon and target activity of its module. The counts arrive in Data from
 * QueryPendingOccurrences, which propagates them only when isValid holds, so at least one
 * notification is considered on every run.
 */
package de.belmeza.yellowfleetapp.ui.event;

import android.content.Context;
import android.text.TextUtils;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.lib.common.yfui.ImageManipulation;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.module.ModuleItem;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.notification.NotificationManager;
import de.belmeza.yellowfleetapp.tours.model.OrderObserver;

public class ShowPendingOccurrences extends IEventHandler<Void> {
    /**
     * Counts carried from QueryPendingOccurrences to this handler; both start at zero.
     */
    static class Data {
        int mOrderUnreadCounter = 0;
        int mMessageCounter     = 0;

        boolean isValid() {
            return (( mOrderUnreadCounter > 0 ) || ( mMessageCounter > 0 ));
        }
    }

    /**
     * QueryPendingOccurrences propagates its Data under this event name.
     */
    static final String EVENT =  "yf.graph.event.ui.show.notification.completion";    /* Show pending orders and pending messages */

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public ShowPendingOccurrences() {
    }

    // -----------------------------------------------------------------------------------------------------------------------

    @Override
    public Void onEventProcessing(final Graph.Completer<?> aCompleter, final String aEventName, final Object aData) throws Throwable {
        ShowPendingOccurrences.Data lData    = (ShowPendingOccurrences.Data)aData;
        Context                     lContext = YellowFleetApp.getAppContext();

        // The order title is built even when the count is zero but is only used when it is
        // positive.
        String lTitleOrder = OrderObserver.makeOrderNotificationTitle(lContext, 0, lData.mOrderUnreadCounter);
        // A count of 1 gives the singular title. A count of 3 gives "3 " followed by the plural
        // title. A count of 0 also produces a plural text, but it is never shown.
        String lTitleMsg   = (lData.mMessageCounter == 1)
                    ? lContext.getString(R.string.notification_message_title)
                    : lData.mMessageCounter + " " + lContext.getString(R.string.notification_message_title_plural);

        if (lData.mOrderUnreadCounter > 0) {
            // If the order module is missing, getModule returns null and no order notification is
            // posted.
            ModuleItem lItem = ModuleManager.get().getModule(ModuleManager.EModule.ORDER.mask());

            if (lItem != null) {
                // The order notification is suppressed while the current activity's name equals
                // the simple name of the module's activity class. A module without an activity
                // class is compared as null. The unread count is passed as the last argument.
                if (!TextUtils.equals(YellowFleetApp.getCurrentActivity(), (lItem.getActivityClass() == null) ? null : lItem.getActivityClass().getSimpleName()))
                    NotificationManager.showNotification(29489L, lTitleOrder, "", ImageManipulation.sureGetDrawable(lContext, lItem.getIcon()), 0, lItem.getActivityClass(), null, null, lData.mOrderUnreadCounter);
            }
        }

        if (lData.mMessageCounter > 0) {
            ModuleItem lItem = ModuleManager.get().getModule(ModuleManager.EModule.MESSAGES.mask());

            if (lItem != null) {
                // Unlike the order notification, this one is posted whenever the messages module
                // exists, whatever activity is currently showing. The message count is passed as
                // the last argument.
                NotificationManager.showNotification(R.string.notification_message_title, lTitleMsg, "", ImageManipulation.sureGetDrawable(lContext, lItem.getIcon()), 0, lItem.getActivityClass(), null, null, lData.mMessageCounter);
            }
        }
        return null;
    }
}
