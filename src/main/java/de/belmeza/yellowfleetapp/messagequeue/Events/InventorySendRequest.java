/*
 * Handles the inventory send request event. After confirming that the inventory module is allowed,
 * it optionally queues PNA 860 with value 0, then starts an inventory sync through InvCore.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.lib.inventory.InvCore;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;

public class InventorySendRequest extends IEventHandler<Void>
  {
    public static final String IDENT = "yf.graph.event.inventorySendRequest";
    private static final String TAG = "Inventory-PNA860-SyncRequest";

    @Override
    public Void onEventProcessing(Graph.Completer<?> source, String event, Object data) throws Throwable
      {
        // data must be a Boolean; unboxing a null or another type throws before any work is done.
        boolean immediate = (boolean)data;

        // Throwing here stops both the PNA 860 message and the sync.
        if(!ModuleManager.get().isAllowed(ModuleManager.EModule.INVENTORY.mask()))
            throw new Exception("Module not activated");

        if(immediate)
            PNAProcessor.number(860).addValues(0).handle();

        Logger.get().d(TAG, "SyncManager.syncInventory() called");
        InvCore.syncInventory(YellowFleetApp.getAppContext(), false, true);

        return null;
      }
  }
