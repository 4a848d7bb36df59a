/*
 * Handles portal message 864 by wiping inventory data, both the inventory history rows and the
 * inventory library storage, then replying with status 0. When value 5 is "1", it also starts the
 * inventory send graph event afterwards. Errors are logged and answered with status 1 by
 * onPnaError.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.lib.inventory.InvCore;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.history.HISTORY_MODULE;
import de.belmeza.yellowfleetapp.history.Utils;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;

public class PNA_864_InventoryDataReset extends IEventHandler<Void> implements PortalMsgIn.PnaErrorHandler {
    private static final String TAG = "PNA_864_InventoryDataReset";

    @Override
    public Void onEventProcessing(Graph.Completer<?> completer, String event, Object data) throws Throwable {
        Logger.get().d(TAG, "onEventProcessing()");

        String[] lnValues = Helper.getValues(data);

        Helper.testValueCount(TAG, 864, lnValues, 7);

        // Only the exact string "1" requests sending; anything else, including " 1", only resets.
        inventoryDataReset(lnValues[5].equals("1"));

        return null;
    }

    @Override
    public boolean onPnaError(int errorCode, Throwable t) throws Throwable {
        // Error in processing. Log with details and signal the error
        Logger.get().e(TAG, "onEventProcessing()", t);

        PNAProcessor.number(864).addValues(1, t.getMessage())
                                .handle();

        return true;
    }

    // ----------

    private static void inventoryDataReset(boolean arFlag) throws Exception {
        // Database clear
        Utils.clearHistoryFromPnaTable(HISTORY_MODULE.INVENTORY);

        // Lib reset
        InvCore.storage_erase(true);

        // The module check comes after erasing. So when sending is requested and the module is not
        // allowed, the data is still cleared, and the exception then makes onPnaError send status
        // 1 instead of 0.
        if ( arFlag && ! ModuleManager.get().isAllowed(ModuleManager.EModule.INVENTORY.mask()) )
            throw new Exception("Module is not activated.");

        PNAProcessor.number(864).addValues(0)
                                .handle();

        // Started only after the success reply, and with false, whereas PNA 860 propagates the
        // same event with true.
        if (arFlag)     // Sending data requested
            Graph.instance().start(Void.class, "yf.graph.event.inventorySendRequest", Boolean.valueOf(false));
    }
}
