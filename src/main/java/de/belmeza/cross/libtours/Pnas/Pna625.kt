/*
 * Handles message 625 by deleting every stored tour, reloading the shared tour set and informing
 * the notification layer, then replying with PNA 18 and [0, "Alle Touren gelöscht"]. A null
 * storage skips only the delete; the rest still runs.
 */
package de.belmeza.cross.libtours.Pnas

import de.belmeza.cross.libtours.Tours
import de.belmeza.cross.libtours.interfaces.ILogger
import de.belmeza.cross.libtours.interfaces.INotification
import de.belmeza.cross.libtours.interfaces.IPnaProcessor
import de.belmeza.cross.libtours.interfaces.IStorage

private const val TAG = "Pna625"

/**
 * Deletes all tours.
 */
class Pna625 {
    fun process(
        values: List<String>,
        logger: ILogger?,
        storage: IStorage?,
        pnaProcessor: IPnaProcessor?,
        notification: INotification?,
    ): Boolean {

        val data = mutableListOf<Any>()
        try {
            //check for correct values
            Helper.check(625, values, 6)

            storage?.deleteAll()
            Tours.shared().reload()

            notification?.allToursAreDeleted()

            // set param1 to success
            data.add(0)
            data.add("Alle Touren gelöscht")

            pnaProcessor?.execute(
                IPnaProcessor.PNA(
                    18,
                    data.toList(),
                    false,
                )
            )
        } catch (ex: Exception) {
            // Failures are only logged; unlike the other handlers, no reply is sent.
            logger?.log(TAG, ILogger.LogLevel.error, "pna625() - ${ex.message}")
        }

        return true
    }
}
