/*
 * Version-specific protocol over Messengers: register after connecting, send application actions,
 * and turn each service reply into an application event Message.
 */
package de.belmeza.yellowfleetapp.core.navigator;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public interface PtvNavigatorInterface
{
    void onServiceConnected(Messenger service, Messenger receiver) throws RemoteException;
    Message handleMessage(Message suppliedMsg) throws Exception;

    void send(Navigator.SendAction action, Bundle data, Messenger binder, Messenger receiver) throws Exception;
}
