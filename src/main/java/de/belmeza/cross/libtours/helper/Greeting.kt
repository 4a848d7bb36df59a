/*
 * Builds a greeting string from the platform name, resolved once when the object is constructed.
 */
package de.belmeza.cross.libtours.helper

class Greeting {
    private val platform: Platform = getPlatform()

    fun greet(): String {
        return "Hello, ${platform.name}!"
    }
}
