package de.belmeza.cross.libtours.helper

/**
 * Android side of getPlatform; actual requires a matching expect declaration.
 */
actual fun getPlatform(): Platform {
    TODO("Not yet implemented")
}
