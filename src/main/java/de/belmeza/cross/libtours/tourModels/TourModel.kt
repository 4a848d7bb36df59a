/*
 * Builds a tour node from JSON: it resolves the tour's own states, then turns each element of its
 * destinations array into a DestinationModel that receives the same state lists, workflows,
 * progress data and forms.
 */
package de.belmeza.cross.libtours.tourModels

import kotlinx.serialization.json.jsonArray

class TourModel(
        tour: String,
        tourStates: TourStates,
        workflows: Map<Int, Workflow>,
        progressStoreData: ProgressStoreData,
        forms: Forms?
) : BaseModel(tour, 0, 0, workflows, progressStoreData.tour) {

    var destinations: MutableMap<Long, DestinationModel> = HashMap()

    init {
        states = tourStates.get(this, forms, formDraftId)

        jsonModel["destinations"]?.jsonArray?.let { list ->
            list.forEach {
                val destination = DestinationModel(it.toString(), tourStates, this.portalId, workflows, progressStoreData, forms)
                destinations[destination.portalId] = destination
            }
        }

        // Both sorts are stable, so destinations end up ordered by position with ties broken by
        // portalId, and toMap keeps that order.
        destinations = destinations.toList()
                .sortedBy { e -> e.second.portalId }
                .toMap()
                .toMutableMap()
                .toList()
                .sortedBy { e -> e.second.position }
                .toMap()
                .toMutableMap()
    }
}
