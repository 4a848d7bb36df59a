/*
 * Static hook Permissions calls with the device and mandatory map; empty body.
 */
package de.belmeza.yellowfleetapp.core.utils;

import de.belmeza.yellowfleetapp.core.device.Device;

import java.util.Map;

public class SpecialPermissions {
    public static void add(Device device, Map<String,Integer> mandatoryPermission) {
    }
}
