/*
 * Carries the arguments for starting the convoy screen and the values it returns, and is used on
 * both sides of ConvoyContract.
 */
package de.belmeza.yellowfleetapp.worktime.convoy.ui;

import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.worktime.convoy.ConvoyManager;

import java.util.List;

public class ConvoyContractParam {

    public static class In {
        final Driver.Storage        mConfirmedMaster;
        final List<ConvoyManager.Item>  mConvoy;

        public In(List<ConvoyManager.Item> lConvoy, Driver.Storage confirmedMaster) {
            mConvoy          = lConvoy;
            // A null master is replaced by an empty Driver.Storage, so this field is never null
            // when ConvoyContract puts it into the intent.
            mConfirmedMaster = confirmedMaster == null ? new Driver.Storage() : confirmedMaster;
        }
    }

    public enum Forwarding { NO, OPEN_BOOKING }
    /**
     * Built only by ConvoyContract.parseResult from the returned intent extras.
     */
    public static class Out {
        private final List<ConvoyManager.Item>  mConvoy;
        private final Forwarding                mForwarding;

        Out(List<ConvoyManager.Item> lConvoy, boolean bForwarding) {
            mConvoy     = lConvoy;
            mForwarding = bForwarding ? Forwarding.NO : Forwarding.OPEN_BOOKING;
        }

        public List<ConvoyManager.Item> convoy() { return mConvoy; }
        public Forwarding forwarding() { return mForwarding; }
    }
}
