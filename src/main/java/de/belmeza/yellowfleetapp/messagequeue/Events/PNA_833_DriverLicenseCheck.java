package de.belmeza.yellowfleetapp.messagequeue.Events;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.core.device.Device;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.driver.DriverStateMachine;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;
import de.belmeza.yellowfleetapp.utils.Pair;

/**
 * Processes this event and validates if this Android device supports all necessary requirements
 * to execute a driver license check, e.g. nfc adaptor.
 */
public class PNA_833_DriverLicenseCheck extends IEventHandler<Void> implements PortalMsgIn.PnaErrorHandler {

    private static final String TAG="DriverLicenseCheck-PNA833";
    public static final String XTAG = "DriverLicenseCheck";

    @Override
    public Void onEventProcessing(Graph.Completer<?> completer, String graph, Object value) throws Throwable {
        Logger.get().d(TAG, "onEventProcessing()");
        // The message must carry exactly 8 values. Only args[5] (driver number) and args[6] (sync
        // time) are read, and any other count throws before a reply is sent from here.
        final String args[] = Helper.getValues(value);
        if(args.length != 8){
            throw new IllegalArgumentException("Incorrect length of PNA 833 message.");
        }

        // Decoding timestamp (seconds)
        final long tLatestSyncTime = Long.parseLong(args[6]);

        // Decoding driver number
        final String tDriverNumber = args[5];

        // 1. Checking if this driver is registered
        if(!Driver.get().isDriver(tDriverNumber)) {
            // The checks run in this order and the first failure decides the result code, 1 to 3.
            // The state machine is never fired unless all pass.
            PNAProcessor.number(833).
                addValues(1, "Driver not registered.").handle();
            return null;
        }

        // 2. Checking if the Android device has a fitting nfc adaptor
        if(!Device.get().hasNfcReader()) {
            PNAProcessor.number(833).
                addValues(2, "The device has no compatible hardware to check a driver license.").handle();
            return null;
        }

        // 3. Checking if module of specified event is allowed.
        if(!ModuleManager.get().isAllowed(256L)) {
            // This is the same module id that DriverLicenseActivity registers.
            PNAProcessor.number(833).
                addValues(3, "Module is not activated.").handle();
            return null;
        }

        // 4. ALL CHECKS PASSED -> fire event 'PNA_833' for the DriverStateMachine to execute this check
        DriverStateMachine.getInstance().fire(
            DriverStateMachine.DriverEvent.PNA_833,
            Pair.create(tLatestSyncTime * 1000L, tDriverNumber));

        // Respond here only with result code 0
        PNAProcessor.number(833).
            addValues(0, "").handle();
        // The sync time arrives in seconds and is fired in milliseconds, e.g. 1700000000 becomes
        // 1700000000000.
        return null;
    }

    /**
     * An error during processing is answered with result code -1 and the exception message.
     */
    @Override
    public boolean onPnaError(int status, Throwable e) throws Throwable {
        PNAProcessor.number(833).
            addValues(-1, e.getMessage()).
            handle();
        return true;
    }

}
