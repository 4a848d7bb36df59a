/*
 * Sets the standard custom form for orders from a PNA 149 message. Field 5 is parsed as an int.
 * The id -1 is stored directly; any other id is stored only if a matching row exists in the
 * SettingsProvider table under path segment 70. Replies carry status 0 with the id, or status 1
 * with an error text, and exceptions are answered through onPnaError.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import android.database.Cursor;
import android.net.Uri;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;
import de.belmeza.yellowfleetapp.provider.SettingsProvider;

public class PNA_149_SetStandardCustomForm extends IEventHandler<Void> implements PortalMsgIn.PnaErrorHandler
  {
    private static final String TAG = "PNA_149_SetStandardCustomForm";

    @Override
    public Void onEventProcessing(Graph.Completer<?> source, String event, Object data) throws Throwable
      {
        Logger.get().d(TAG, "onEventProcessing()");
        String[] values = Helper.getValues(data);
        Helper.testValueCount(TAG, 149, values, 7);

        if(values[5].length() == 0)
            throw new Exception("Incorrect length of form id.");

        // A non-numeric field throws NumberFormatException out of onEventProcessing before
        // anything is stored.
        int dialogId = Integer.parseInt(values[5]);
        processSetStandardCustomForm(dialogId);

        return null;
      }

    @Override
    public boolean onPnaError(int pna, Throwable error) throws Throwable
      {
        Logger.get().a(TAG, "onEventProcessing()", error);
        // Status 1 with the exception text, e.g. for a wrong field count or an empty form id.
        PNAProcessor.number(149).addValues(1, error.getMessage()).handle();
        return true;
      }

    ///////////////////////////////////////////////////////////////////////////////////////
    // Internal Helper
    ///////////////////////////////////////////////////////////////////////////////////////

    protected static void processSetStandardCustomForm(int dialogId)
      {
        // -1 resets the standard form without checking for an existing dialog
        if(dialogId == -1)
          {
            ConfigurationManager.Order.setStandardCustomForm(dialogId);
            // The reply echoes -1 with status 0, just as a successful lookup echoes its id.
            PNAProcessor.number(149).addValues(0, dialogId).handle();
            return;
          }

        // Looks up the row whose _id equals dialogId; try-with-resources closes the cursor on
        // every path.
        try( Cursor cursor = YellowFleetApp.getAppContext().getContentResolver().query(Uri.parse(SettingsProvider.CONTENT_URI + "/70"), null, "_id = ? ", new String[]{String.valueOf(dialogId)}, null) )
          {
            // Any matching row is enough. With no row the setting is untouched and the portal gets
            // status 1 naming the id.
            if(cursor.moveToFirst())
              {
                ConfigurationManager.Order.setStandardCustomForm(dialogId);
                PNAProcessor.number(149).addValues(0, dialogId).handle();
              }
            else
                PNAProcessor.number(149).addValues(1, String.format("Dialog with Id %d doesn't exists.", dialogId)).handle();
          }
      }
  }
