/*
 * Flattens a tour into its destination and shipment portal ids, with the tour's own id last, while
 * an order yields only its orderTourId and any other model gives an empty list.
 */
package de.belmeza.cross.libtours.tourModels

class DetermineAllPortalIds (
    baseModel: BaseModel
) {
    val ids: MutableList<Long>

    init {
        val id = mutableListOf<Long>()
        if (baseModel is TourModel) {
            for (d in baseModel.destinations.values) {
                id.add(d.portalId)
                for (s in d.shipments.values) {
                    id.add(s.portalId)
                }
            }

            id.add(baseModel.portalId)
        } else if (baseModel is OrderModel) {
            id.add(baseModel.orderTourId)
        }

        ids = id
    }
}
