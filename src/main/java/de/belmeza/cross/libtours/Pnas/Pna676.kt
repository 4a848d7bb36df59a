/*
 * Handles message 676, which delivers a tour state configuration as JSON. process validates the
 * fields and classifies the configuration by its first entry. It then merges it into the stored
 * States as either the simple or the tour part, writes the result back and reloads the shared
 * tours. The reply is PNA 676 with [0, text] on success or [1, message] on any error. mStorage is
 * set at the start of process and loadStates depends on it, so loadStates must not run before
 * process.
 */
package de.belmeza.cross.libtours.Pnas

import de.belmeza.cross.libtours.Tours
import de.belmeza.cross.libtours.interfaces.ILogger
import de.belmeza.cross.libtours.interfaces.INotification
import de.belmeza.cross.libtours.interfaces.IPnaProcessor
import de.belmeza.cross.libtours.interfaces.IStorage
import de.belmeza.cross.libtours.load.LoadTourStates

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

private const val TAG = "Pna676"

/**
 * Accepts new tour state configuration:
 *
 * 676,1,'{json string}'
 */
class Pna676 {

    enum class Type {
        simple, tour, custom
    }

    private lateinit var mStorage: IStorage

    fun process(
        values: List<String>,
        storage: IStorage,
        logger: ILogger?,
        notification: INotification?,
        pnaProcessor: IPnaProcessor?,
    ): Boolean {
        mStorage = storage

        val data = mutableListOf<Any>()

        try {
            //check for correct values
            Helper.check(676, values, 8)

            //get states json from values
            @Suppress("PrivatePropertyName", "SpellCheckingInspection") val I_STATES_ = 6
            val states = values[I_STATES_]

            //Get content type
            @Suppress("SpellCheckingInspection") val I_CONTENT_TYPE = 5
            // This check comes before determineType, so an unknown content type is rejected
            // without parsing the JSON.
            if (values[I_CONTENT_TYPE].toInt() != 1) { throw Exception("Unknown content type.") }

            // determine type of new states
            val type = determineType(states)

            // load current states
            val s = loadStates()

            // set the new states
            when (type) {
                // Only the part matching the type is replaced, and the other parts keep their
                // stored values. custom is never returned by determineType, so that branch leaves
                // the states unchanged.
                Type.simple -> s.simple = states
                Type.tour -> s.tour = states
                else -> {}
            }

            // store states again
            val json = Json.encodeToJsonElement(States.serializer(), s).toString()
            storage.store(json, IStorage.StoreType.tour_states)

            // load and reload tours
            Tours.shared().let { it.reload(); it.acquire(0L) }

            // set param1 to success
            data.add(0)
            data.add("Order Status Configuration Multi Language")

            pnaProcessor?.execute(
                IPnaProcessor.PNA(
                    676,
                    data.toList(),
                    true,
                )
            )

            // notify user
            notification?.data(676, "new_tour_state_config")

            logger?.log(TAG, ILogger.LogLevel.info, "pna676() - stored new tour state configuration")
        } catch (ex: Exception) {
            logger?.log(TAG, ILogger.LogLevel.error, "pna676() - ${ex.message}")

            // set param1 to error
            data.add(1); data.add(ex.message.orEmpty())

            pnaProcessor?.execute(
                IPnaProcessor.PNA(
                    676,
                    data.toList(),
                    true,
                )
            )
        }
        return true
    }

    /**
     * Any failure to decode the stored data falls back to States with three "{}" parts, so a first
     * configuration can still be stored.
     */
    private fun loadStates(): States {
        val stored = mStorage.getData(IStorage.StoreType.tour_states)
        return try {
            Json.decodeFromString(States.serializer(), stored)
        } catch (ex: Exception) {
            States("{}", "{}", "{}")
        }
    }

    /**
     * Throws for non-object JSON, an empty object, a missing entries key or an empty entries array
     * (index 0), and process reports all of these as errors. Otherwise the first entry's t field
     * decides: 0 gives simple, any other value gives tour.
     */
    private fun determineType(states: String): Type {
        val jo = Json.parseToJsonElement(states).jsonObject
        if (jo.isEmpty()) { throw Exception("no states") }
        if (jo["entries"] == null) { throw Exception("states are in wrong format") }

        val entries = jo["entries"]!!.jsonArray
        val t = Json.decodeFromJsonElement(LoadTourStates.TourStateData.serializer(), entries[0])
        return if (t.t == 0) Type.simple else Type.tour
    }
}
