/*
 * Supplies the Platform name as "Android" followed by the running device's API level, for example
 * "Android 34".
 */
package de.belmeza.cross.libtours.helper

import android.os.Build

class AndroidPlatform : Platform {
    override val name: String = "Android ${Build.VERSION.SDK_INT}"
}
