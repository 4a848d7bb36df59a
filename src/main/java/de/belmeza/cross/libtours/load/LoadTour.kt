/*
 * Builds one BaseModel from a tour JSON string. A TourModel is parsed first and becomes an
 * OrderModel when it holds a single order. Otherwise the TourModel is linked as parent to itself,
 * each destination and each shipment. Any exception leaves an empty model that records the message
 * and the source JSON, and get returns the result.
 */
package de.belmeza.cross.libtours.load

import de.belmeza.cross.libtours.tourModels.BaseModel
import de.belmeza.cross.libtours.tourModels.DestinationModel
import de.belmeza.cross.libtours.tourModels.Forms
import de.belmeza.cross.libtours.tourModels.OrderModel
import de.belmeza.cross.libtours.tourModels.ProgressStoreData
import de.belmeza.cross.libtours.tourModels.ShipmentModel
import de.belmeza.cross.libtours.tourModels.TourModel
import de.belmeza.cross.libtours.tourModels.TourStates
import de.belmeza.cross.libtours.tourModels.Workflow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class LoadTour(
    tourStates: TourStates,
    workflows: Map<Int, Workflow>,
    tourJson: String,
    progressStoreData: ProgressStoreData,
    forms: Forms?,
) {

    private val baseModel: BaseModel

    init {
        var tour: BaseModel = BaseModel.empty()
        try {
            val tourM = TourModel(tourJson, tourStates, workflows, progressStoreData, forms)
            // A TourModel reporting an error is returned unchanged, without order detection or
            // linking.
            tour = if (tourM.error != null) {
                tourM
            } else if (isOrder(tourM)) {
                // The order gets the first shipment JSON found plus the first destination's
                // coordinates.
                OrderModel(
                    getShipmentJson(tourJson), tourStates, workflows, progressStoreData, forms,
                    tourM.portalId, tourM.destinations.values.first().lat, tourM.destinations.values.first().lon
                )
            } else {
                tourM.setTourModel(tourM)
                tourM.destinations.values.toList().forEach { destination: DestinationModel ->
                    destination.setTourModel(tourM)
                    destination.shipments.values.toList().forEach { shipment: ShipmentModel -> shipment.setTourModel(tourM) }
                }

                tourM
            }
        } catch (e: Exception) {
            // Only reached when construction throws, so tour is still the empty model here.
            tour.processError(e.message.toString(), tourJson)
        } finally {
            baseModel = tour
        }
    }

    fun get() = baseModel

    /**
     * Example: portal id 5, one destination with one shipment, and tour, destination and shipment
     * numbers all 42 give true; two shipments give false. A nonzero portal id with no destinations
     * makes first() throw, which the init catch handles.
     */
    private fun isOrder(tour: TourModel): Boolean {
        if (tour.portalId == 0L) return false
        val destinationsCount = tour.destinations.size
        val shipmentCount = tour.destinations.values.first().shipments.size
        if (shipmentCount == 0) return false
        val tourID = tour.number
        val destinationID = tour.destinations.values.first().number
        val shipmentID = tour.destinations.values.first().shipments.values.first().number
        return if (shipmentCount != 1) false else destinationsCount == 1 && tourID == destinationID && destinationID == shipmentID
    }

    /**
     * Returns, as JSON text, the first shipment of the first destination with a non-empty
     * shipments array, or "{}" when there is none.
     */
    private fun getShipmentJson(tourJson: String): String {
        val jsonElement =
            Json.parseToJsonElement(tourJson).jsonObject["destinations"]?.jsonArray
        if (jsonElement != null) {
            for (element in jsonElement) {
                val seq = element.jsonObject["shipments"] ?: continue
                for (element2 in seq.jsonArray) {
                    return element2.toString()
                }
            }
        }
        return "{}"
    }
}
