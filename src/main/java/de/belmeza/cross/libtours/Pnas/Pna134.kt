/*
 * Sets how many description lines are shown, from index 5 of a seven-value PNA 134, and reports a
 * German status text.
 */
package de.belmeza.cross.libtours.Pnas

import de.belmeza.cross.libtours.Configuration
import de.belmeza.cross.libtours.interfaces.ILogger
import de.belmeza.cross.libtours.interfaces.IPnaProcessor

private const val TAG = "Pna134"

internal class Pna134 {


    fun process(values: List<String>, logger: ILogger?, pnaProcessor: IPnaProcessor?): Boolean {

        try {
            Helper.check(134, values, 7)
            val value = values[5].toInt()
            Configuration.shared().setLinesToShow(value)

            // For example, 3 yields the three-lines text, -1 means the full description and 0 a
            // single line.
            val text = when (value) {
                -1 -> "Die Beschreibung wird vollständig angezeigt"
                0 -> "Die Beschreibung wird einzeilig angezeigt"
                else -> "Es werden $value Zeilen der Beschreibung angezeigt"
            }

            val list = listOf(0, text)
            // The reply goes out as PNA 18 with [0, text]. Errors are only logged, never replied,
            // and true is returned either way.
            pnaProcessor?.execute(IPnaProcessor.PNA(18, list.toList(), false))
            logger?.log(TAG, ILogger.LogLevel.info, "pna134() - $text")
        }
        catch (ex: Exception) { logger?.log(TAG, ILogger.LogLevel.error, "pna134() - ${ex.message}") }


        return true
    }
}
