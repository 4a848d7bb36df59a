/*
 * Chosen for DEVICE_MIO_WORK; start(), stop(), onPowerDisconnected() and shutdownDevice() are all
 * overridden with empty bodies.
 */
package de.belmeza.yellowfleetapp.core.device;

@SuppressWarnings({"unused", "FieldCanBeLocal", "DefaultLocale"})
public class DeviceMioWork extends Device {

    @Override
    public void start() {
    }

    @Override
    public void onPowerDisconnected() {
    }

    @Override
    public void shutdownDevice() {
    }

    @Override
    public void stop() {
    }
}
