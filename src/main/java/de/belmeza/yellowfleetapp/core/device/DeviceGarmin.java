/*
 * Used for both DEVICE_GARMIN6 and DEVICE_GARMIN7; start() and stop() do nothing, and
 * getGarminSdk() returns 0.
 */
package de.belmeza.yellowfleetapp.core.device;

public class DeviceGarmin extends Device {

    public static float getGarminSdk(int GradleState) {
        return 0.0f;
    }

    public void setGradleState(int state) {
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }
}
