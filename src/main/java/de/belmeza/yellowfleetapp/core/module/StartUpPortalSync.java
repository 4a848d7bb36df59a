/*
 * Pulls car properties from the portal at start-up and applies the ones that differ locally.
 * fetchActionOnSetting runs fully asynchronously: it turns the display-start-event property into a
 * PNA message and processes it only if it differs from the stored action-on-event setting.
 * performSync force-fetches module rights and dashboard order, applies each value when the module
 * manager accepts the change, then lets the main UI configurator correct for the rights. It blocks
 * until that chain completes.
 */
package de.belmeza.yellowfleetapp.core.module;

import de.belmeza.api.ApiUtils;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.yellowfleetapp.app.DeviceIdentification;
import de.belmeza.yellowfleetapp.configuration.ActionOnEventSetting;
import de.belmeza.yellowfleetapp.configuration.PropertyManager;
import de.belmeza.yellowfleetapp.core.config.MainUIConfigurator;
import de.belmeza.yellowfleetapp.core.device.CarProperties;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.Events.Helper;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

public class StartUpPortalSync {

    public static void fetchActionOnSetting() {
        CarProperties.acquire(ApiUtils.CacheDefines.NORMAL, CarProperties.Property.DISPLAY_START_EVENT).whenCompleteAsync((map, ex) -> {
            String pna = null;

            // A missing property (NotAvailableError) still yields a PNA, built from null. Any
            // other failure leaves pna null and nothing happens.
            if (map != null)
                pna = ActionOnEventSetting.parseCarPropertyToPna(Objects.requireNonNull(map.get(CarProperties.Property.DISPLAY_START_EVENT)).asString());
            else if ((ex != null ) && (ChainableFuture.extractOriginException(ex) instanceof CarProperties.NotAvailableError))
                pna = ActionOnEventSetting.parseCarPropertyToPna(null);

            if (pna != null) {
                final String[] data = Helper.getValues(pna);
                // Compares a setting built from the fetched values against one read from stored
                // properties, so an unchanged setting is not processed again.
                if (!new ActionOnEventSetting(data, PropertyManager.createReader()).equals(new ActionOnEventSetting(PropertyManager.createReader())))
                    PortalMsgIn.processPna(pna);
            }
        });

    }

    public static void performSync(final String source) throws ExecutionException, InterruptedException {
        // Returns without syncing for one fixed IMEI value.
        if (DeviceIdentification.get().isImeiValid() && DeviceIdentification.get().getImei().equals("999999999999GGL")) return;

        CarProperties.acquire(
                ApiUtils.CacheDefines.FORCED,
                CarProperties.Property.MODULE_RIGHTS,
                CarProperties.Property.DASHBOARD_SORT,
                CarProperties.Property.DISPLAY_MAIN_UI
        ).thenAcceptAsync((map) -> {

            // Only rights and sort order are handled here. DISPLAY_MAIN_UI is fetched but matches
            // no case and is only available to the caller through map.
            for (Map.Entry<CarProperties.Property, CarProperties.Container> entry : map.entrySet()) {
                switch (entry.getKey()) {
                    case MODULE_RIGHTS:
                        if (ModuleManager.get().checkRightsForModification(entry.getValue().asLong()))
                            ModuleManager.get().setRights(entry.getValue().asLong());
                        break;
                    case DASHBOARD_SORT:
                        if (ModuleManager.get().checkOrderForModification(entry.getValue().asString()))
                            ModuleManager.get().setOrder(entry.getValue().asString());
                        break;
                }
            }

            // Runs after the loop so the rights are applied before the UI is corrected against
            // them.
            MainUIConfigurator.instance().correctionOnModuleRights(source, map.get(CarProperties.Property.MODULE_RIGHTS));
        }).whenCompleteAsync(Logger.onFailedResult(source, "StartUpPortalSync-perform() failed")).get();
    }
}
