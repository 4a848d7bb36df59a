/*
 * Switches order creation on or off from a portal PNA 147 message. Field 5 must be "0" or "1". The
 * value is stored in ConfigurationManager.Order and echoed back with status 0. Any failure is
 * answered with status 1 and the exception message.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;

public class PNA_147_SwitchCreateOrdersOnOff extends IEventHandler<Void> implements PortalMsgIn.PnaErrorHandler
  {
    private static final String TAG = "PNA_147_SwitchCreateOrdersOnOff";

    @Override
    public Void onEventProcessing(Graph.Completer<?> source, String event, Object data) throws Throwable
      {
        Logger.get().d(TAG, "onEventProcessing()");
        String[] values = Helper.getValues(data);
        // After this check, values[5] is the setting between the header fields and the trailing
        // "*".
        Helper.testValueCount(TAG, 147, values, 7);

        if(values.length != 7)
            throw new Exception("Incorrect length of PNA 147 message.");
        if(values[5].length() == 0)
            throw new Exception("Incorrect length of setting value id.");
        // Any value other than "0" or "1" reaches onPnaError, so the portal gets status 1 instead
        // of a silent default.
        if(!values[5].equals("0") && !values[5].equals("1"))
            throw new Exception("Incorrect length of setting value id.");

        boolean enable = values[5].equals("1");
        ConfigurationManager.Order.setEnableCreation(enable);
        // The reply echoes the applied state as 1 or 0 after it has been stored.
        PNAProcessor.number(147).addValues(0, enable ? 1 : 0).handle();

        return null;
      }

    @Override
    public boolean onPnaError(int pna, Throwable error) throws Throwable
      {
        Logger.get().a(TAG, "processPna_SwitchCreateOrdersOnOff()", error);
        // Status 1 followed by the exception text; the order-creation setting is left unchanged
        // when validation failed.
        PNAProcessor.number(147).addValues(1, error.getMessage()).handle();
        return true;
      }
  }
