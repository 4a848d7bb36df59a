package de.belmeza.yellowfleetapp.tours.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Source Type
 */
public enum FormSrcType {
    INVENTORY(0),
    TOUR(1),
    DESTINATION(2),
    SHIPMENT(3),
    CUSTOM_DIALOG(50);

    private final int mItem;

    FormSrcType(int item) {
        mItem = item;
    }

    /**
     * Gets the source type from the given DB key
     *
     * @param db The DB code
     * @return The source type or {@code null} if not found
     */
    @Nullable
    public static FormSrcType get(int db) {
        // Both the single-digit and the tens codes read as the same type, but toDB writes only the
        // constructor value. For example, 10 reads as TOUR and is written back as 1.
        switch(db) {
            case 0:
                return INVENTORY;
            case 1:
            case 10:
                return TOUR;
            case 2:
            case 20:
                return DESTINATION;
            case 3:
            case 30:
                return SHIPMENT;
            case 50:
                return CUSTOM_DIALOG;
            default:
                return null;
        }
    }

    public int toDB() {
        return mItem;
    }

    /**
     * This depends on declaration order: SHIPMENT gives 2, DESTINATION gives 1, and INVENTORY,
     * TOUR and CUSTOM_DIALOG give 0. Reordering the constants changes the stored values.
     */
    public int toPnfDB() {
        return switch (ordinal())  {
            case 3 -> 2;
            case 2 -> 1;
            default -> 0;
        };
    }

    public static FormSrcType getFromWorkflowLevel(Level.Where level) {
        return switch (level) {
            case LEVEL_TOUR -> TOUR;
            case LEVEL_DESTINATION -> DESTINATION;
            default -> SHIPMENT;
        };
    }

    /**
     * Level of the legacy workflow tree that a form of this source belongs to. Inventory and
     * custom dialog forms belong to no tour element and give LEVEL_HOME.
     */
    public de.belmeza.yellowfleetapp.workflows.model.Level.WHERE getWorkFlowLevel() {
        return switch (this) {
            case TOUR -> de.belmeza.yellowfleetapp.workflows.model.Level.WHERE.LEVEL_TOUR;
            case DESTINATION -> de.belmeza.yellowfleetapp.workflows.model.Level.WHERE.LEVEL_DESTINATION;
            case SHIPMENT -> de.belmeza.yellowfleetapp.workflows.model.Level.WHERE.LEVEL_SHIPMENT;
            default -> de.belmeza.yellowfleetapp.workflows.model.Level.WHERE.LEVEL_HOME;
        };
    }

    @NonNull
    @Override
    public String toString() {
        // The mapping is by ordinal as well, so new constants need a case here or they throw.
        return switch (ordinal()) {
            case 1 -> "tour";
            case 2 -> "destination";
            case 3 -> "shipment";
            case 4 -> "custom dialog";
            case 0 -> "inventory";
            default -> throw new IncompatibleClassChangeError();
        };
    }
}
