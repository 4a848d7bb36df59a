/*
 * Builds one shipment of a tour from its serialized text and passes the shipments progress map to
 * BaseModel. It then reads position, action, package count, address and delivery window out of
 * jsonModel. Each field falls back to 0, 0.0, an empty string or SERVICE when reading or
 * converting fails, so bad values don't stop construction. Workflow states come from TourStates,
 * which is called with the model before it is fully built.
 */
package de.belmeza.cross.libtours.tourModels

class ShipmentModel(
    shipment : String,
    tourStates : TourStates,
    tourId : Long,
    destinationId : Long,
    workflows : Map<Int, Workflow>,
    progressDataStore : ProgressStoreData,
    forms : Forms?)
    : BaseModel(shipment, tourId, destinationId, workflows, progressDataStore.shipments) {
    val position            : Int
    val action              : Actions
    val packageCount        : Double
    val unit                : String
    val name1               : String
    val name2               : String
    val contact             : String
    val street              : String
    val houseNumber         : String
    val zip                 : String
    val city                : String
    val country             : String
    val deliveryDateFrom    : Long
    val deliveryDateTo      : Long

    enum class Actions(val action : Int) {
        PUT_DOWN(0),
        PICK_UP(1),
        SERVICE(2);

        companion object {
            /**
             * Values outside 0 to 2 also map to SERVICE, so 5 gives SERVICE rather than an error.
             */
            fun from(value : Int) : Actions {
                return when (value) {
                    0 -> PUT_DOWN
                    1 -> PICK_UP
                    2 -> SERVICE
                    else -> SERVICE
                }
            }
        }
    }

    init { // shipment
        position    = try {jsonModel["position"]?.toString()?.toInt() ?: 0} catch (e : Exception) { 0 }

        // This runs after position is set but before the fields below. TourStates therefore sees
        // this model with only position assigned among this class's own fields.
        states = tourStates.get(this, forms, formDraftId)

        // A missing action key makes !! throw, which is caught and also falls back to SERVICE.
        action = try { Actions.from(jsonModel["action"]?.toString()?.toInt()!!) } catch (e : Exception) { Actions.SERVICE }

        // Text such as 2.5 gives 2.5. A missing key gives 0.0, and text that can't be parsed is
        // caught and also gives 0.0.
        packageCount = try { jsonModel["packageCount"]?.toString()?.toDouble() ?: 0.0 } catch (e : Exception) { 0.0 }
        unit        = try { jsonModel["unit"].toString().removeSurrounding("\"") } catch (e : Exception) { "" }
        name1       = try { jsonModel["name1"].toString().removeSurrounding("\"") } catch (e : Exception) { "" }
        name2       = try { jsonModel["name2"].toString().removeSurrounding("\"") } catch (e : Exception) { "" }
        contact     = try { jsonModel["contact"].toString().removeSurrounding("\"") } catch (e : Exception) { "" }
        street      = try { jsonModel["street"].toString().removeSurrounding("\"") } catch (e : Exception) { "" }
        houseNumber = try { jsonModel["houseNumber"].toString().removeSurrounding("\"") } catch (e : Exception) { "" }
        zip         = try { jsonModel["zipCode"].toString().removeSurrounding("\"") } catch (e : Exception) { "" }
        city        = try { jsonModel["city"].toString().removeSurrounding("\"") } catch (e : Exception) { "" }
        country     = try { jsonModel["country"].toString().removeSurrounding("\"") } catch (e : Exception) { "" }
        // A missing or non-numeric date becomes 0L, because the !! or toLong failure is caught.
        deliveryDateFrom = try { jsonModel["deliveryDateFrom"]?.toString()?.toLong()!! } catch (e : Exception) { 0L }
        deliveryDateTo = try { jsonModel["deliveryDateTo"]?.toString()?.toLong()!! } catch (e : Exception) { 0L }
    }
}
