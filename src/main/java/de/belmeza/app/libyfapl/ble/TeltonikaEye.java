package de.belmeza.app.libyfapl.ble;

/**
 * <p>
 * Manufacturer Data (company id: 0x089A)
 * <p>
 * Byte 0 - version (01)
 * Byte 1 - data flags (bit flags)
 * bit 6 - low battery flag, 1 = low, 0 = ok
 */
public final class TeltonikaEye {

    // -------
    // Defines
    // -------

    public static final int MANUFACTURER_ID = 0x089A;
    private static final int PROTOCOL_VERSION = 0x01;

    private static final int INDEX_VERSION = 0x00;
    private static final int INDEX_FLAGS = 0x01;

    /**
     * Bit 6 mask: flags byte 0x41 gives LOW, 0x01 gives OK.
     */
    private static final int FLAG_LOW_BATTERY = 0x40;



    // ------
    // Public
    // ------

    public static BatteryState batteryState(byte[] data) {

        // Both the version and the flags byte must be present; shorter data yields UNKNOWN. data
        // must not be null.
        if (data.length <= INDEX_FLAGS) return BatteryState.UNKNOWN;
        // The flags are read only under protocol version 0x01.
        if (data[INDEX_VERSION] != PROTOCOL_VERSION) return BatteryState.UNKNOWN; // Unknown protocol


        // Check the flags
        if ((data[INDEX_FLAGS] & FLAG_LOW_BATTERY) != 0) return BatteryState.LOW;
        return BatteryState.OK;
    }



    // --------
    // Internal
    // --------

    private TeltonikaEye() {}



    // --------
    // Datatype
    // --------

    public enum BatteryState {
        OK,
        LOW,
        UNKNOWN
    }
}
