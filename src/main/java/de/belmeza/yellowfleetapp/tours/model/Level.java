/*
 * Defines screen levels that map to stored integer codes (detail levels 10 to 30, page and list
 * levels 40 to 70, orders 90), each with a short lowercase name. It also defines a form descriptor
 * whose text form hides the portal ID for custom and inventory dialogs.
 */
package de.belmeza.yellowfleetapp.tours.model;

import androidx.annotation.NonNull;

public class Level {

    public enum Where {
        // Pages & Lists
        LEVEL_HOME          (40),
        LEVEL_TOURS         (50),
        LEVEL_DESTINATIONS  (60),
        LEVEL_SHIPMENTS     (70),

        // Details
        LEVEL_TOUR          (10),
        LEVEL_DESTINATION   (20),
        LEVEL_SHIPMENT      (30),

        LEVEL_ORDERS        (90);

        private final int item;

        Where(int id)    // constructor
        {
            this.item = id;
        }

        // Convert Integer to enum value
        public static Where fromDB(int val) {
            for (Where ot : Where.values()) {
                if (ot.toDB() == val)
                    return ot;
            }
            throw new IllegalArgumentException("there is not such a state in enum - STATE_ACTION");
        }

        public int toDB() {
            return item;
        }

        /**
         * Only 1, 2 and 3 map to a level, the three detail levels; any other id yields null, which
         * callers must handle.
         */
        public static Where fromPNA(int id) {
            switch (id) {
                case 1:  return Level.Where.LEVEL_TOUR;
                case 2:  return Level.Where.LEVEL_DESTINATION;
                case 3:  return Level.Where.LEVEL_SHIPMENT;
            }

            return null;
        }

        @NonNull
        @Override
        public String toString() {
            // Every current constant has a case; the fallback returns the constant's name.
            switch (this)
            {
                case LEVEL_HOME:            return "home";
                case LEVEL_TOURS:           return "tours";
                case LEVEL_DESTINATIONS:    return "destinations";
                case LEVEL_SHIPMENTS:       return "shipments";
                case LEVEL_TOUR:            return "tour";
                case LEVEL_DESTINATION:     return "destination";
                case LEVEL_SHIPMENT:        return "shipment";
                case LEVEL_ORDERS:          return "orders";
            }
            return super.toString();
        }
    }

    /**
     * The portal ID appears in the text only for sources other than CUSTOM_DIALOG and INVENTORY.
     */
    public record FormInfo(FormSrcType formSource, long portalID) {

        @NonNull
            @Override
            public String toString() {
                if (formSource == FormSrcType.CUSTOM_DIALOG) {
                    return "FormInfo [CUSTOM DLG]";
                }
                else if (formSource == FormSrcType.INVENTORY) {
                    return "FormInfo [INVENTORY DLG]";
                }
                else {
                    return "FormInfo [SRC: " + formSource + ", ID: " + portalID + "]";
                }
            }
        }
}
