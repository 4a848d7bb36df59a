/*
 * Enables or disables sorting from index 5 of a seven-value PNA 146. It replies [0, 1 or 0] on
 * success or, on failure, [1, message].
 */
package de.belmeza.cross.libtours.Pnas

import de.belmeza.cross.libtours.Configuration
import de.belmeza.cross.libtours.interfaces.ILogger
import de.belmeza.cross.libtours.interfaces.IPnaProcessor

private const val TAG = "Pna146"

internal class Pna146 {

    fun process(values: List<String>, logger: ILogger?, pnaProcessor: IPnaProcessor?): Boolean {

        val list = mutableListOf<Any>()

        try {
            Helper.check(146, values, 7)
            val sort = values[5].toInt()
            // Only exactly 1 enables sorting: "2" or "-1" disable it, and the reply echoes the
            // normalized 0 rather than the sent value.
            val set = sort == 1

            Configuration.shared().setSortIsAllowed(set)
            list.add(0)           // no error
            list.add(if (set) 1 else 0)

            pnaProcessor?.execute(IPnaProcessor.PNA(146, list.toList(), true))

            logger?.log(TAG, ILogger.LogLevel.info, "pna146() - sort allowed: $set")
        } catch (e: Exception) {
            logger?.log(TAG, ILogger.LogLevel.error, "pna146() - ${e.message}")

            list.add(1)           // error
            list.add(e.message ?: "")     // error message

            pnaProcessor?.execute(IPnaProcessor.PNA(146, list.toList(), true))
        }
        // Returns true on both paths.
        return true
    }
}
