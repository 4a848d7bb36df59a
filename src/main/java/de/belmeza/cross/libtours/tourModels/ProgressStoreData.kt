/*
 * Indexes a ProgressStore snapshot into four maps keyed by each entry's portalId, one map per
 * level, and keeps the tour id. ShipmentModel passes the shipments map on to BaseModel.
 */
package de.belmeza.cross.libtours.tourModels

class ProgressStoreData(store: ProgressStore?) {
    private val tourMap : MutableMap<Long, ProgressData>        = mutableMapOf()
    private val orderMap : MutableMap<Long, ProgressData>       = mutableMapOf()
    private val destinationsMap : MutableMap<Long, ProgressData> = mutableMapOf()
    private val shipmentsMap : MutableMap<Long, ProgressData>   = mutableMapOf()

    val tourId : Long
    /**
     * These getters return the backing mutable maps themselves, so any change made through them
     * changes this object.
     */
    val tour get() = tourMap
    val order get() = orderMap
    val destinations get() = destinationsMap
    val shipments get() = shipmentsMap

    /**
     * An entry whose portalId repeats overwrites the earlier one. A null store leaves every map
     * empty and sets tourId to 0.
     */
    init {
        if (store != null) {
            tourId = store.tourId
            if (store.tour != null) {
                tourMap[store.tour.portalId] = store.tour
            }
            if (store.order != null) {
                orderMap[store.order.portalId] = store.order
            }
            if (store.destinations != null) {
                for (d in store.destinations) {
                    destinationsMap[d.portalId] = d
                }
            }
            if (store.shipments != null) {
                for (s in store.shipments) {
                    shipmentsMap[s.portalId] = s
                }
            }
        }
        else {
            tourId = 0L
        }
    }
}
