/*
 * Fallback for DEVICE_GENERIC and unmatched models; start() and stop() do nothing.
 */
package de.belmeza.yellowfleetapp.core.device;

public class DeviceGeneric extends Device {

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }
}
