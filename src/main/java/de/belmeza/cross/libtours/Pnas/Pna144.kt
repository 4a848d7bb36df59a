/*
 * Sets the sort mode from index 5 of a seven-value PNA 144. It replies [0, mode] on success or [1,
 * message] on any failure.
 */
package de.belmeza.cross.libtours.Pnas

import de.belmeza.cross.libtours.Configuration
import de.belmeza.cross.libtours.SortMode
import de.belmeza.cross.libtours.interfaces.ILogger
import de.belmeza.cross.libtours.interfaces.IPnaProcessor

private const val TAG = "Pna144"

internal class Pna144 {


    fun process(values: List<String>, logger: ILogger?, pnaProcessor: IPnaProcessor?): Boolean {

        val list = mutableListOf<Any>()

        try {
            Helper.check(144, values, 7)
            val sort = values[5].toInt()

            // An integer with no matching SortMode, or a non-numeric value at index 5, ends in the
            // error reply, and Configuration is then left unchanged.
            val mode: SortMode = SortMode.from(sort)
                ?: throw Exception("sort mode not supported")

            Configuration.shared().setSortMode(mode)
            list.add(0)           // no error
            list.add(sort)        // values value

            pnaProcessor?.execute(IPnaProcessor.PNA(144, list.toList(), true))

            logger?.log(TAG, ILogger.LogLevel.info, "pna144() - set new sort mode: $sort")
        } catch (e: Exception) {
            logger?.log(TAG, ILogger.LogLevel.error, "pna144() - ${e.message}")

            list.add(1)           // error
            list.add(e.message ?: "")     // error message

            pnaProcessor?.execute(IPnaProcessor.PNA(144, list.toList(), true))
        }
        // Returns true even after an error, so the outcome is carried only by the reply.
        return true
    }
}
