/*
 * Applies a title format received as JSON in a PNA 142. It decodes the JSON, stores it in the
 * shared Configuration and precompiles the title, subtitle and destinations templates. The outcome
 * is reported through the PNA processor.
 */
package de.belmeza.cross.libtours.Pnas

import de.belmeza.cross.libtours.Configuration
import de.belmeza.cross.libtours.interfaces.ILogger
import de.belmeza.cross.libtours.interfaces.IPnaProcessor
import de.belmeza.cross.libtours.titleFormat.FormatConfig
import de.belmeza.cross.libtours.titleFormat.TitleFormatPreCompiled
import de.belmeza.cross.libtours.titleFormat.parser.TourTitleParser

import kotlinx.serialization.json.Json

private const val TAG = "Pna142"

internal class Pna142 {

    fun process(values: List<String>, logger: ILogger?, pnaProcessor: IPnaProcessor?): Boolean {

        val list = mutableListOf<Any>()

        try {
            // Eight values are expected, and the JSON sits at index 6.
            Helper.check(142, values, 8)
            val testReduce = values[6]

            // If decoding throws, neither Configuration field changes, since both assignments
            // follow it.
            val format = Json.decodeFromString(FormatConfig.serializer(), testReduce)
            val conf = Configuration.shared()
            conf.formatTemplate = format

            val title = TourTitleParser(format.title, logger).items
            val subtitle = TourTitleParser(format.subtitle, logger).items
            val destinations = TourTitleParser(format.destinations, logger).items

            conf.titleFormatPreCompiled = TitleFormatPreCompiled(title, subtitle, destinations)

            // A value of -1 at index 1 marks a test message: the format is applied, but no success
            // reply is sent. An empty index 1 counts as not a test.
            if (values[1].isEmpty() || values[1].toInt() != -1) { // pna is not a test pna
                list.add(0) // success
                list.add(1) // amount of values
                list.add(testReduce)

                pnaProcessor?.execute(IPnaProcessor.PNA(142, list, false))
            }

            logger?.log(TAG, ILogger.LogLevel.info, "pna142() - OK: format: $testReduce")
        } catch (ex: java.lang.Exception) {
            logger?.log(TAG, ILogger.LogLevel.error, "pna142() - ${ex.message}")

            // The failure reply has the same shape, [1, 1, message], and it is sent even for test
            // messages; only this path returns false.
            list.add(1) // failed
            list.add(1) // amount of values
            list.add(ex.message.toString())
            pnaProcessor?.execute(IPnaProcessor.PNA(142, list, false))

            return false
        }
        return true
    }
}
