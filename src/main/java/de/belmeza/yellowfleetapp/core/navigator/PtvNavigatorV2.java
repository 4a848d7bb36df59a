/*
 * Listen-only protocol variant. On connection it registers a single navigation listener, and
 * handleMessage maps the registration echo and navigation-data messages onto the shared
 * PtvNavigator codes. send is empty, so no actions reach the service through this class.
 */
package de.belmeza.yellowfleetapp.core.navigator;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import de.belmeza.yellowfleetapp.logger.Logger;

public class PtvNavigatorV2 implements PtvNavigatorInterface
{
    /**
     * Incoming code for messages carrying destination and remaining time and distance.
     */
    private static final int EVENT_NAVIGATION_DATA = 303;

    // Messages send from application to RoadSideIntegration (RI)
    private static final int MSG_RI_REGISTER_NAVIGATION_LISTENER = 301;

    private static final String TAG = "NavigatorV2";

    @Override
    public void onServiceConnected(Messenger service, Messenger receiver)
        throws RemoteException
    {
        if(Logger.get().isEnabled())
            Logger.get().d(TAG, "onServiceConnected()");

        // Register for events
        // Register for navi updates
        Message msg = Message.obtain(null, MSG_RI_REGISTER_NAVIGATION_LISTENER);
        // replyTo tells the service where to post its acknowledgement and later events.
        msg.replyTo = receiver;
        service.send(msg);
    }

    @Override
    public Message handleMessage(Message suppliedMsg)
        throws Exception
    {
        Message msg = Message.obtain(null, PtvNavigator.EVENT_INVALID_REGISTER);

        // Any other code returns the EVENT_INVALID_REGISTER default with no data, so callers can
        // discard it.
        if(suppliedMsg.what != EVENT_NAVIGATION_DATA && suppliedMsg.what != MSG_RI_REGISTER_NAVIGATION_LISTENER)
            return msg;

        // The service echoes the registration code back, and it is reported as a text info event.
        if(suppliedMsg.what == MSG_RI_REGISTER_NAVIGATION_LISTENER) {
            msg.what = PtvNavigator.EVENT_TEXT_INFO;
            msg.obj = "Register NaviInfo";
        }
        else {
            Bundle dataSupplied = suppliedMsg.getData();

            msg.what = PtvNavigator.EVENT_NAVIGATION_INFO;

            // Only these four fields are copied into a fresh Bundle; absent keys read as 0 through
            // getInt and getLong.
            Bundle data = new Bundle();
            data.putInt(PtvNavigator.NAV_INFO_DESTINATION_MERC_POS_X, dataSupplied.getInt(PtvNavigator.NAV_INFO_DESTINATION_MERC_POS_X));
            data.putInt(PtvNavigator.NAV_INFO_DESTINATION_MERC_POS_Y, dataSupplied.getInt(PtvNavigator.NAV_INFO_DESTINATION_MERC_POS_Y));
            data.putLong(PtvNavigator.NAV_INFO_TIME_TO_DESTINATION, dataSupplied.getLong(PtvNavigator.NAV_INFO_TIME_TO_DESTINATION));
            data.putLong(PtvNavigator.NAV_INFO_DIST_TO_DESTINATION, dataSupplied.getLong(PtvNavigator.NAV_INFO_DIST_TO_DESTINATION));

            msg.setData(data);
        }

        return msg;
    }

    @Override
    public void send(Navigator.SendAction action, Bundle data, Messenger sender, Messenger receiver)
        throws Exception
    {
        // Ignored for now
    }
}
