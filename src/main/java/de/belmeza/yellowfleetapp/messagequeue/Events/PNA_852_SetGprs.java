/*
 * Handles portal message 852, which sets the TCP/IP connection target. onEventProcessing requires
 * an address in value 5 and a port in value 6. It reads an optional timeout, device MAC, device
 * name and connection type from values 7 to 10 and passes them to setGprs. setGprs validates the
 * address, stores a new Connection and replies with PNA 852 status 0. Errors reply with status 1
 * through onPnaError.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.communication.ConnectionRestartTask;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager.Connection;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PNA_852_SetGprs extends IEventHandler<Void> implements PortalMsgIn.PnaErrorHandler
{
    private static final String TAG = "PNA_852_SetGprs";

    @Override
    public Void onEventProcessing(Graph.Completer<?> gc, String eventData, Object event) throws Throwable
    {
        Logger.get().d(TAG, "onEventProcessing()");
        String[] message = Helper.getValues(event);

        Helper.testValueCount(TAG, 852, message, 12);

        if(!message[5].isEmpty())
        {
            if(!message[6].isEmpty())
            {
                int type = 0;

                // An empty type field leaves type at 0, which keeps the currently configured
                // connection type instead of calling fromId.
                if(!message[10].isEmpty())
                    type = Integer.parseInt(message[10]);

                Connection.Type connectionType = type == 0 ? Connection.getConnection().ConnectionType : Connection.Type.fromId(type);

                setGprs(message[5], Integer.parseInt(message[6]), message[7].isEmpty() ? 0 : Integer.parseInt(message[7]), message[8], message[9], connectionType);

                // Checked after setGprs has stored the new connection, so a restart is requested
                // only when the stored type is TCPIP.
                if(Connection.getConnection().ConnectionType == Connection.Type.TCPIP)
                    ConnectionRestartTask.processAsync(null, Connection.Type.TCPIP);
            }
            else
                throw new Exception("Port missing.");
        }
        else
            throw new Exception("IP-Address missing.");

        return null;
    }

    @Override
    public boolean onPnaError(int i, Throwable throwable) throws Throwable
    {
        Logger.get().a(TAG, "processPna_SetGprs()", throwable);
        PNAProcessor.number(852).addValues(1, throwable.getMessage()).handle();
        return true;
    }

    private static void setGprs(String dstName, int dstPort, int timeout, String deviceMac, String deviceName, Connection.Type type) throws
            Exception
    {
        String regex = "^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

        Pattern pattern = Pattern.compile(regex);

        Matcher matcher = pattern.matcher(dstName);

        if(!matcher.matches())
            throw new Exception("No valid IP-Address specified.");

        Connection connection = new Connection();

        connection.DstName = dstName;
        connection.DstPort = dstPort;
        // A timeout of 0, which an empty value 7 also produces, falls back to 20000.
        connection.Timeout = timeout == 0 ? 20000 : timeout;
        connection.DeviceMac = deviceMac;
        connection.DeviceName = deviceName;
        connection.ConnectionType = type;

        Connection.setConnection(connection);

        PNAProcessor.number(852).addValues(0, connection.toString()).handle();
    }
}
