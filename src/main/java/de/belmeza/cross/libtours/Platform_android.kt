package de.belmeza.cross.libtours

/**
 * Android side of platform(); returns a fixed name.
 */
fun platform(): String {
    return "Android"
}
