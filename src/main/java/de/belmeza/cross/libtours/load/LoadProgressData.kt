/*
 * Decodes JSON progress strings into ProgressStoreData keyed by tour id, keeping the order they
 * were read in.
 */
package de.belmeza.cross.libtours.load

import de.belmeza.cross.libtours.TourLib
import de.belmeza.cross.libtours.interfaces.ILogger
import de.belmeza.cross.libtours.tourModels.ProgressStore
import de.belmeza.cross.libtours.tourModels.ProgressStoreData
import kotlinx.serialization.json.Json

class LoadProgressData(list:List<String>) {
    private val TAG = "LoadProgressData"
    val data: Map<Long, ProgressStoreData>

    init {
        val progressData = LinkedHashMap<Long, ProgressStoreData>()
        // The first undecodable string ends the loop and is only logged; entries decoded before it
        // are kept and later ones are dropped.
        try {
            list.forEach { progress ->
                val progressAdd = Json.decodeFromString<ProgressStore>(progress)
                // With duplicate tour ids, the later string wins.
                progressData[progressAdd.tourId] = ProgressStoreData(progressAdd)
            }
        } catch (e: Exception) {
            e.message?.let { TourLib.shared().logger?.log(TAG, ILogger.LogLevel.error, it) }
        } finally {
            data = progressData
        }
    }
}
