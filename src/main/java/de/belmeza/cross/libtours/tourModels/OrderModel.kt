/*
 * Builds an order from a shipment JSON string. BaseModel receives the shipment, the workflows and
 * the tour from progressStoreData. States are then resolved through TourStates with this instance.
 * Finally the address, contact and delivery-date fields are read from the parsed JSON.
 */
package de.belmeza.cross.libtours.tourModels

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

class OrderModel(
    shipment: String,
    tourStates: TourStates,
    workflows: Map<Int, Workflow>,
    progressStoreData: ProgressStoreData,
    forms: Forms?,
    tourId: Long,
    val lat: Double,
    val lon: Double
) : BaseModel(
    shipment,
    0L,
    0L,
    workflows,
    progressStoreData.tour
) {

    /**
     * Copied from the tourId argument, which is not passed on to BaseModel.
     */
    val orderTourId: Long

    val name1: String
    val street: String
    val houseNumber: String
    val zip: String
    val city: String
    val country: String
    val deliveryDateFrom: Long
    val contact: String

    init {
        orderTourId = tourId

        // This call runs before the fields below are assigned, so tourStates.get sees this object
        // with name1 through contact still unset.
        states = (
            tourStates.get(
                this,
                forms,
                formDraftId
            )
        )

        // A shipment that is not a valid JSON object throws here, and that error leaves the
        // constructor uncaught.
        val data: JsonObject = Json.decodeFromString(JsonObject.serializer(), shipment)

        // Missing keys yield the text "null", as String.valueOf would
        name1 = try { data["name1"].toString().removeSurrounding("\"") } catch (e: Exception) { "" }
        street = try { data["street"].toString().removeSurrounding("\"") } catch (e: Exception) { "" }
        houseNumber = try { data.get("houseNumber").toString().removeSurrounding("\"") } catch (e: Exception) { "" }
        zip = try { data["zipCode"].toString().removeSurrounding("\"") } catch (e: Exception) { "" }
        city = try { data["city"].toString().removeSurrounding("\"") } catch (e: Exception) { "" }
        country = try { data["country"].toString().removeSurrounding("\"") } catch (e: Exception) { "" }
        // A bare JSON number such as 1700000000 parses, but a quoted number or a missing key
        // ("null") throws and yields 0L.
        deliveryDateFrom = try { data["deliveryDateFrom"].toString().toLong() } catch (e: Exception) { 0L }
        contact = try { data["contact"].toString().removeSurrounding("\"") } catch (e: Exception) { "" }
    }
}
