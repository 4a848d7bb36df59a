package de.belmeza.cross.libtours

/**
 * Android side of the expected platform() declaration; returns a fixed name.
 */
actual fun platform(): String {
    return "Android"
}
