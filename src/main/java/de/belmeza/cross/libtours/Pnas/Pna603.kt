/*
 * Handles message 603, which delivers one tour or order as JSON. process checks the fields, parses
 * the JSON into a model, stores it as a new tour, forwards any attachments, reloads the shared
 * tour set and replies with PNA 603. The reply list holds the tour number once it is parsed. After
 * it comes 0 for a new tour or 2 for a refreshed one, or 1 plus a message when no destinations
 * were found or a step throws. The JSON is parsed twice: once with forms and workflows for
 * validation and system-state processing, and once without them for attachments.
 */
package de.belmeza.cross.libtours.Pnas

import de.belmeza.cross.libtours.Tours
import de.belmeza.cross.libtours.interfaces.ILogger
import de.belmeza.cross.libtours.interfaces.INotification
import de.belmeza.cross.libtours.interfaces.IPnaProcessor
import de.belmeza.cross.libtours.interfaces.IStorage
import de.belmeza.cross.libtours.load.LoadForms
import de.belmeza.cross.libtours.load.LoadTour
import de.belmeza.cross.libtours.load.LoadTourStates
import de.belmeza.cross.libtours.load.LoadWorkflows
import de.belmeza.cross.libtours.processing.ProcessingSysStateReceived
import de.belmeza.cross.libtours.tourModels.BaseModel
import de.belmeza.cross.libtours.tourModels.OrderModel
import de.belmeza.cross.libtours.tourModels.ProgressStoreData
import de.belmeza.cross.libtours.tourModels.TourModel
import de.belmeza.cross.libtours.tourModels.Workflow

private const val TAG = "Pna603"

/**
 * Stores a tour (order).
 *
 * 603,'{tour number}',1,'{json string}'
 */
class Pna603 {
    /**
     * Returns true on every path, so the outcome reaches the caller only through the PNA reply and
     * the log.
     */
    fun process(
        values: List<String>,
        storage: IStorage,
        logger: ILogger?,
        notification: INotification?,
        pnaProcessor: IPnaProcessor?,
    ): Boolean {
        logger?.log(TAG, ILogger.LogLevel.debug, "process() - values: $values")

        // The tour number is added only once it is parsed, so an early failure replies [1,
        // message] rather than [tourNumber, 1, message].
        val data = mutableListOf<Any>()
        try {
            //check for correct values
            Helper.check(603, values, 9)

            //get tour json from values
            @Suppress("PrivatePropertyName", "SpellCheckingInspection") val I_TOUR_JSON = 7
            val tourJson = values[I_TOUR_JSON]

            //Get content type
            @Suppress("SpellCheckingInspection") val I_CONTENT_TYPE = 6
            // A non-numeric field 6 throws NumberFormatException, which the catch reports the same
            // way as this explicit error.
            if (values[I_CONTENT_TYPE].toInt() != 1) {
                throw Exception("Unknown content type.")
            }

            // get tour number
            @Suppress("SpellCheckingInspection") val I_TOUR_NUMBER_ = 5
            val tourNumber = values[I_TOUR_NUMBER_].toLong()
            data.add(tourNumber)

            // load tour from json
            val model = getTourModel(tourJson)

            // check if there's at least one destination loaded
            if (!isTourValid(model)) {
                // Order models always pass, so this rejects only tour models without destinations
                // and other model types. Nothing is stored in that case.
                data.add(1); data.add("no destinations found")
                pnaProcessor?.execute(
                    IPnaProcessor.PNA(
                        603,
                        data.toList(),
                        true,
                    )
                )
                return true
            }

            // get state of tour before storing it
            val before = storage.getTour(tourNumber)

            // store tour
            storage.store(tourNumber, tourJson, null, IStorage.Progress.neu)

            // check if there are attachments for notifications
            processAttachments(tourJson, notification)

            // load and reload tours
            Tours.shared().let { it.reload(); it.acquire(0L) }

            // notify user
            val notificationText = if (before.isEmpty().also {
                    // before is read ahead of store, so it tells whether the number was already
                    // known. The also block appends 0 (new) or 2 (refreshed) to data, and the
                    // outer if picks the matching notification key.
                    when {
                        it -> {
                            data.add(0) // tour is new!
                            "new_tour"
                        }
                        else -> {
                            data.add(2) // tour was just refreshed
                            "tour_refreshed"
                        }
                    }
                }) "new_tour" else "tour_refreshed"

            // execute notification process
            pnaProcessor?.execute(
                IPnaProcessor.PNA(
                    603,
                    data.toList(),
                    true,
                )
            )

            // notify
            notification?.data(603, notificationText)

            logger?.log(TAG, ILogger.LogLevel.info, "pna603() stored: tour number: $tourNumber")

            // process received system state
            ProcessingSysStateReceived.execute(model)
        } catch (ex: Exception) {
            // Appends 1 and the message to whatever data already holds at the point of failure.
            logger?.log(TAG, ILogger.LogLevel.error, "pna603() - ${ex.message}")
            // set param1 to error
            data.add(1); data.add(ex.message.orEmpty())
            pnaProcessor?.execute(
                IPnaProcessor.PNA(
                    603,
                    data.toList(),
                    true,
                )
            )
        }
        return true
    }

    private fun isTourValid(model: BaseModel) = when (model) {
        is OrderModel -> true
        is TourModel -> model.destinations.isNotEmpty()
        else -> false
    }

    /**
     * Forms are loaded first because both LoadWorkflows and LoadTour take them. This model is the
     * one that is validated and later passed to ProcessingSysStateReceived.
     */
    private fun getTourModel(tourJson: String): BaseModel {
        // load forms from tour
        val loadForms = LoadForms(tourJson)

        // create Map<Int, Workflow>
        val forms = loadForms.forms
        val workflowMap = LoadWorkflows(tourJson, forms).workflows

        // load tour model from json
        val states = LoadTourStates("").states
        val loadTour = LoadTour(states, workflowMap, tourJson, ProgressStoreData(null), forms)
        return loadTour.get()
    }

    /**
     * Reparses the JSON with an empty workflow map and no forms, then gathers attachments in
     * order: the tour's own first, then, for a TourModel, each destination's attachments followed
     * by that destination's shipments. An order model contributes only its top-level attachments,
     * and nothing is sent when the list is empty.
     */
    private fun processAttachments(tourJson: String, notification: INotification?) {
        val states = LoadTourStates(null).states
        val workflowMap = mutableMapOf<Int, Workflow>()
        val progressStoreData = ProgressStoreData(null)
        val model = LoadTour(states, workflowMap, tourJson, progressStoreData, null).get()

        val list = mutableListOf<INotification.Attachment>().apply {
            // First add tour attachments
            this.addAll(model.attachments)

            when (model) {
                is TourModel -> {
                    model.destinations.values.forEach { dest ->
                        this.addAll(dest.attachments)
                        dest.shipments.values.forEach { shipment ->
                            this.addAll(shipment.attachments)
                        }
                    }
                }
            }
        }

        if (list.isNotEmpty()) notification?.attachments(list)
    }
}
