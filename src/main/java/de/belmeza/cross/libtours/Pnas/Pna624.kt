/*
 * Handles message 624, which cancels one stored tour like Pna620 but also carries a reason code
 * and an optional user notification. process reads the tour number, reason code and notify flag,
 * rebuilds the model from storage, cancels it through Pna620.cancelTour, saves it, prunes forms
 * and reloads the shared tours. Every outcome replies with PNA 623. The list is [0, tourNumber]
 * followed by 0 on success, 1 when the tour is unknown, or 2 on error, then the reason code and,
 * for errors, the message.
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

private const val TAG = "Pna624"

/**
 * Tour cancellation with reason code:
 *
 * 624,'{tour number}','{reason code}',...
 */
class Pna624 {

    /**
     * Kept as a field so the not-found handler can log it.
     */
    var tourNumber = 0L

    fun process(
        values: List<String>,
        logger: ILogger?,
        notification: INotification?,
        pnaProcessor: IPnaProcessor?,
        storage: IStorage
    ): Boolean {
        val data = mutableListOf<Any>()
        data.add(0)

        // Read inside the try, after Helper.check and the tour number, so a short list or a
        // non-numeric code still replies with 623. A blank code becomes -3.
        var reasonCode = -3

        try {
            //check for correct values
            Helper.check(624, values, 10)

            @Suppress("SpellCheckingInspection") val I_TOUR_NUMBER_ = 5
            tourNumber = values[I_TOUR_NUMBER_].toLong()
            data.add(tourNumber)

            @Suppress("SpellCheckingInspection") val reasonCodeParam = values[6].trim()
            // For example, " 12 " trims to 12. A value like "x" throws NumberFormatException, and
            // the error reply then carries -3.
            if (reasonCodeParam.isNotEmpty()) reasonCode = reasonCodeParam.toInt()

            // notify user
            @Suppress("SpellCheckingInspection") val I_NOTIFY = 8
            // Only the exact string "1" enables the notification; any other value, including " 1",
            // disables it.
            val notify = values[I_NOTIFY] == "1"

            // load tour from storage
            val toleranceStorage = storage.getTour(tourNumber)
            // Throwing here sends the reply with code 1 instead of the generic error code 2.
            if (toleranceStorage.isEmpty()) throw TourNotFoundException()

            var model: BaseModel? = null
            toleranceStorage.tours.also {
                // load tour states
                val states = LoadTourStates(null).states

                // load progress data
                val progressStoreData = LoadProgressData(toleranceStorage.progressData).data

                // load tour from json
                model = LoadTours(states, progressStoreData, it).get().get(tourNumber)?.also { m ->
                    // cancel tour
                    Pna620.cancelTour(m)
                } ?: throw TourNotFoundException()
            }

            // Same save and form-pruning path as Pna620: orders are keyed by orderTourId, tours by
            // portalId.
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

            // set param1 to success
            data.add(0)
            // Example: tour 4711 with reason code 12 gives the reply [0, 4711, 0, 12].
            data.add(reasonCode)

            pnaProcessor?.execute(
                IPnaProcessor.PNA(
                    623,
                    data.toList(),
                    true,
                )
            )

            // The reply is sent regardless; only the user notification depends on the flag.
            if (notify) {
                notification?.data(624, model?.number.orEmpty())
            }
        } catch (ex: TourNotFoundException) {
            logger?.log(TAG, ILogger.LogLevel.error, "pna624() - tour not found: $tourNumber")

            // set param1 to tour not found
            data.add(1)
            data.add(reasonCode)

            pnaProcessor?.execute(
                IPnaProcessor.PNA(
                    623,
                    data.toList(),
                    true,
                )
            )
        } catch (ex: Exception) {
            logger?.log(TAG, ILogger.LogLevel.error, "pna624() - ${ex.message}")

            // set param1 to error
            data.add(2)
            data.add(reasonCode)
            // Only this branch adds the message, so error replies have five elements when the
            // number was parsed and four otherwise.
            data.add(ex.message.orEmpty())

            pnaProcessor?.execute(
                IPnaProcessor.PNA(
                    623,
                    data.toList(),
                    true,
                )
            )
        }

        return true
    }
}
