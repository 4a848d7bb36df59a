/*
 * Chosen for DEVICE_TOMTOM; start() and stop() do nothing, and everything else is inherited.
 */
package de.belmeza.yellowfleetapp.core.device;

public class DeviceTomTom extends Device {

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }
}
