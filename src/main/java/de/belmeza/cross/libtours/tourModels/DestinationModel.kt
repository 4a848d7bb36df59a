/*
 * Builds one destination of a tour from its JSON, falling back to defaults instead of failing on
 * bad fields. Each embedded shipment becomes a ShipmentModel that shares this destination's
 * tourStates, workflows, progress store and forms. Afterwards the shipment map is reordered by
 * position.
 */
package de.belmeza.cross.libtours.tourModels

import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class DestinationModel (
    destination: String,
    tourStates: TourStates,
    tourId: Long,
    workflows: Map<Int, Workflow>,
    progressDataStore: ProgressStoreData,
    forms: Forms?
) : BaseModel(destination, tourId, 0, workflows, progressDataStore.destinations) {

    val position: Int
    val lat: Double
    val lon: Double
    val trailerId: String
    val trailerName: String
    var shipments: MutableMap<Long, ShipmentModel>

    var startDate: Long

    init {
        this.startDate = 0L
        // A missing key gives the text "null", which fails toInt and falls back to 0.
        this.position = try {
            (jsonModel["position"].toString()).toInt()
        } catch (e: Exception){ 0 }
        // removeSurrounding strips the quotes a JSON string keeps in toString, so "\"52.5\""
        // becomes 52.5.
        this.lat = try {
            (jsonModel["lat"].toString().removeSurrounding("\"")).toDouble()
        } catch (e: Exception){ 0.0 }
        this.lon = try {
            (jsonModel["lon"].toString().removeSurrounding("\"")).toDouble()
        } catch (e: Exception){ 0.0 }
        this.trailerId = try {
            // Only the first trailer counts, and a missing trailers key makes !! throw, which is
            // caught as an empty id.
            val trailers = jsonModel["trailers"]!!.jsonArray
            if (trailers.isNotEmpty()) {
                ((trailers[0]).jsonObject["beaconMac"]).toString().removeSurrounding("\"")
            }
            else{
                ""
            }
        } catch (e: Exception){ "" }
        this.trailerName = try {
            val trailers = jsonModel["trailers"]!!.jsonArray
            if (trailers.isNotEmpty()) {
                ((trailers[0]).jsonObject["vehicleSign"]).toString().removeSurrounding("\"")
            }
            else{
                ""
            }
        } catch (e: Exception){ "" }

        this.shipments = HashMap()

        // States are fetched before any shipment is read, so at this point the shipment map is
        // still empty.
        this.states = tourStates.get(this, forms, this.formDraftId)

        this.jsonModel["shipments"]?.jsonArray?.let { shipmentArray ->
            for (q in shipmentArray) {
                val shipment = ShipmentModel(
                    q.toString(),
                    tourStates,
                    tourId,
                    this.portalId,
                    workflows,
                    progressDataStore,
                    forms
                )

                // A startDate of 0 means unset. The first nonzero deliveryDateFrom seeds it, and
                // after that any smaller nonzero value replaces it.
                if (startDate == 0L && shipment.deliveryDateFrom != 0L) {
                    startDate = shipment.deliveryDateFrom
                } else {
                    // For example, deliveryDateFrom values 0, 500 and 300 give a startDate of 500
                    // and then 300.
                    if (shipment.deliveryDateFrom != 0L && shipment.deliveryDateFrom < startDate) {
                        startDate = shipment.deliveryDateFrom
                    }
                }

                // Keyed by portalId, so a repeated id replaces the earlier shipment.
                this.shipments[shipment.portalId] = shipment
            }
        }

        // Sort by portal id first, then stably by position
        this.shipments = this.shipments.toList()
            .sortedBy { it.second.portalId }.toMap()
            .toMutableMap()

        // Because sortedBy is stable, shipments with equal positions stay in portalId order, and
        // toMap keeps that order.
        this.shipments = this.shipments.toList()
            .sortedBy { it.second.position }.toMap()
            .toMutableMap()
    }
}
