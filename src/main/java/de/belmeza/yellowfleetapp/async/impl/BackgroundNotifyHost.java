/*
 * Bridges the library's background-notify interface to the app's action queue. begin() wraps a
 * notify area in a notificator that opens an ActionManager entry and forwards success or failure
 * to it. For the inventory area it also stamps the inventory sync request time when work begins
 * and the response time when it ends.
 */
package de.belmeza.yellowfleetapp.async.impl;

import de.belmeza.lib.common.virtual.IActionNotificator;
import de.belmeza.lib.common.virtual.IBackgroundNotify;
import de.belmeza.yellowfleetapp.async.notify.ActionManager;
import de.belmeza.yellowfleetapp.async.notify.ModuleIdentifiers;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;

public class BackgroundNotifyHost implements IBackgroundNotify {
    @Override
    public IActionNotificator begin(IActionNotificator.NotifyArea area) {
        return new ActionNotificatorImpl(area);
    }

    private static class ActionNotificatorImpl implements IActionNotificator {
        private final ActionManager.Completer mNotify;

        private final boolean mSetCompleteTimeInventory;

        /**
         * Only the INVENTORY area is mapped to a module; any other area throws, so a new area
         * needs a case here before callers can use it.
         */
        private ActionNotificatorImpl(NotifyArea area) {
            switch (area) {
                case INVENTORY -> {
                    final var id = ModuleIdentifiers.INVENTORY_SYNC;
                    // The flag tells complete() whether to write the inventory response time; it
                    // is fixed at construction.
                    mSetCompleteTimeInventory = (id == ModuleIdentifiers.INVENTORY_SYNC);
                    // The request time is written before the action is begun, so it always
                    // precedes the completion stamp.
                    if(mSetCompleteTimeInventory) ConfigurationManager.Inventory.lastSyncRequest(System.currentTimeMillis());

                    mNotify = ActionManager.instance().begin(id);
                }
                default -> throw new IllegalArgumentException("Unknown module type " + area);
            }
        }

        /**
         * Called before the result is forwarded in both makeFailed and makeSuccess, so the
         * response time is written whether the work succeeded or failed.
         */
        private void complete() {
            if(mSetCompleteTimeInventory) ConfigurationManager.Inventory.lastSyncResponse(System.currentTimeMillis());
        }

        @Override
        public void makeFailed(String error) {
            complete();
            mNotify.makeFailed(error);
        }

        @Override
        public void makeSuccess() {
            complete();
            mNotify.makeSuccess();
        }
    }
}
