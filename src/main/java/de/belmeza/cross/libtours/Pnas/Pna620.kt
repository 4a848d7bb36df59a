/*
 * Handles message 620, which cancels one stored tour. process looks the tour up by number,
 * rebuilds its model from the stored tour and progress data, marks it canceled, saves it, prunes
 * forms and reloads the shared tour set. Success replies with PNA 657 and the list [0,
 * tourNumber]. Failures reply with 658, appending 3 when the tour is unknown or 0 for any other
 * error. The companion's cancelTour is also called by Pna624.
 */
package de.belmeza.cross.libtours.Pnas

import de.belmeza.cross.libtours.Tours
import de.belmeza.cross.libtours.interfaces.ILogger
import de.belmeza.cross.libtours.interfaces.INotification
import de.belmeza.cross.libtours.interfaces.IPnaProcessor
import de.belmeza.cross.libtours.interfaces.IStorage
import de.belmeza.cross.libtours.load.LoadProgressData
import de.belmeza.cross.libtours.load.LoadTourStates
import de.belmeza.cross.libtours.load.LoadTours
import de.belmeza.cross.libtours.tourModels.BaseModel
import de.belmeza.cross.libtours.tourModels.DetermineAllPortalIds
import de.belmeza.cross.libtours.tourModels.OrderModel
import de.belmeza.cross.libtours.tourModels.TourModel

private const val TAG = "Pna620"

/**
 * Tour cancellation:
 *
 * 620,'{tour number}'
 */
class Pna620 {

    /**
     * Kept as a field so the not-found handler can log it; it keeps its value between calls on the
     * same instance.
     */
    var tourNumber = 0L

    companion object {
        /**
         * Marks an order, or a tour with every destination and shipment, as canceled with state
         * text "abgebrochen"; entries already completed keep their progress. Any model that is not
         * an OrderModel is cast to TourModel, so another subtype throws ClassCastException.
         */
        @Throws(Exception::class)
        fun cancelTour(model: BaseModel) {
            when (model) {
                is OrderModel -> {
                    model.progressData.let {
                        if (it.progress != IStorage.Progress.completed) {
                            it.progress = IStorage.Progress.canceled
                            it.stateText = "abgebrochen"
                        }
                    }
                }
                else -> {
                    model as TourModel
                    setProgress(model)
                    model.destinations.values.forEach { dest ->
                        setProgress(dest)
                        dest.shipments.values.forEach { shipment ->
                            setProgress(shipment)
                        }
                    }
                }
            }
        }

        private fun setProgress(model: BaseModel) {
            if (model.progressData.progress != IStorage.Progress.completed) {
                model.progressData.progress = IStorage.Progress.canceled
                model.progressData.stateText = "abgebrochen"
            }
        }
    }

    fun process(
        values: List<String>,
        logger: ILogger?,
        notification: INotification?,
        pnaProcessor: IPnaProcessor?,
        storage: IStorage
    ): Boolean {
        val data = mutableListOf<Any>()
        // The first element is always 0; an outcome code is appended later, and only on failure.
        var success = 0
        data.add(success)
        try {
            //check for correct values
            Helper.check(620, values, 7)

            @Suppress("SpellCheckingInspection") val I_TOUR_NUMBER_ = 5
            tourNumber = values[I_TOUR_NUMBER_].toLong()
            data.add(tourNumber)

            // load tour from storage
            val toleranceStorage = storage.getTour(tourNumber)
            // An empty lookup means the number is unknown; throwing here routes to the 658 reply
            // with code 3.
            if (toleranceStorage.isEmpty()) throw TourNotFoundException()

            // Either assigned from the loaded tour map or the block throws, so after the block the
            // model is non-null.
            var model: BaseModel? = null
            toleranceStorage.tours.also {
                // load tour states
                val states = LoadTourStates(null).states

                // load progress data
                val progressStoreData = LoadProgressData(toleranceStorage.progressData).data

                // load tour from json
                model = LoadTours(states, progressStoreData, it).get().get(tourNumber)?.also { m ->
                    // cancel tour
                    cancelTour(m)
                } ?: throw TourNotFoundException()
            }

            // Orders are saved under orderTourId and tours under portalId. The IDs gathered from
            // the canceled model then go to removeDangledForms.
            model?.let {
                // write models
                when (it) {
                    is OrderModel -> Tours.save(it, it.orderTourId)
                    else -> Tours.save(it, it.portalId)
                }

                // remove dangling forms
                val formIds = DetermineAllPortalIds(it).ids
                storage.removeDangledForms(formIds)
            }

            // load and reload tours
            Tours.shared().let { it.reload(); it.acquire(0L) }

            // execute notification process
            pnaProcessor?.execute(
                IPnaProcessor.PNA(
                    657,
                    data.toList(),
                    true,
                )
            )

            // Sends the model's number, or an empty string if it has none.
            notification?.data(620, model?.number.orEmpty())
        } catch (ex: TourNotFoundException) {
            logger?.log(TAG, ILogger.LogLevel.error, "pna620() - tour not found: $tourNumber")

            // set param1 to tour not found
            success = 3
            data.add(success)

            pnaProcessor?.execute(
                IPnaProcessor.PNA(
                    658,
                    data.toList(),
                    true,
                )
            )
        } catch (ex: Exception) {
            // When the number was never parsed, the reply is [0, 0]; afterwards it is [0,
            // tourNumber, 0].
            logger?.log(TAG, ILogger.LogLevel.error, "pna620() - ${ex.message}")

            // set param1 to error
            success = 0
            data.add(success)

            pnaProcessor?.execute(
                IPnaProcessor.PNA(
                    658,
                    data.toList(),
                    true,
                )
            )
        }
        return true
    }
}
