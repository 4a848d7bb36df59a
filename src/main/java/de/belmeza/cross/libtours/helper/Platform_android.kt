package de.belmeza.cross.libtours.helper

/**
 * Android side of getPlatform.
 */
fun getPlatform(): Platform {
    return AndroidPlatform()
}
