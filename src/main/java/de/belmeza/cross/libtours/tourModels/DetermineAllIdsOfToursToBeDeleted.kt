/*
 * Collects the ids to remove for every completed, canceled or final_state_sent model, keyed by its
 * tour id.
 */
package de.belmeza.cross.libtours.tourModels

import de.belmeza.cross.libtours.interfaces.IStorage

class DetermineAllIdsOfToursToBeDeleted(tours: MutableMap<Long, BaseModel>) {
    val toBeDeleted: MutableMap<Long, MutableList<Long>> = HashMap()

    init {
        for (i in tours.values) {
            val progress = i.progressData.progress
            if (progress == IStorage.Progress.completed ||
                progress == IStorage.Progress.canceled ||
                progress == IStorage.Progress.final_state_sent) {
                val ids = mutableListOf<Long>(i.portalId)
                // For a tour, the list starts with the tour's portalId, followed by each
                // destination's id and then that destination's shipment ids.
                if (i is TourModel) {
                    for (d in i.destinations.values) {
                        ids.add(d.portalId)
                        for (s in d.shipments.values) {
                            ids.add(s.portalId)
                        }
                    }

                    toBeDeleted[i.portalId] = ids
                } else if (i is OrderModel) {
                    ids.add(i.orderTourId)
                    toBeDeleted[i.orderTourId] = ids
                }
            }
        }
    }
}
