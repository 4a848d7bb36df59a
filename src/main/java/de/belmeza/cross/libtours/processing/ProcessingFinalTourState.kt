/*
 * Marks tours as finished once none of their portal ids are still open. Construction walks the map
 * of tour id to model and gathers the portal ids of the tour, its destinations and its shipments,
 * or of an order plus its orderTourId. A tour counts as finished when none of those ids is in the
 * open PNF or open PNA 663 lists. A finished tour is then marked as final state sent, saved, and
 * reported.
 */
package de.belmeza.cross.libtours.processing

import de.belmeza.cross.libtours.TourLib
import de.belmeza.cross.libtours.Tours
import de.belmeza.cross.libtours.interfaces.IGui
import de.belmeza.cross.libtours.interfaces.IPnaProcessor
import de.belmeza.cross.libtours.interfaces.IStorage
import de.belmeza.cross.libtours.tourModels.BaseModel
import de.belmeza.cross.libtours.tourModels.OrderModel
import de.belmeza.cross.libtours.tourModels.TourModel
import de.belmeza.cross.libtours.tourModels.TourStateAction

open class ProcessingFinalTourState(tours: Map<Long, BaseModel>, val openPna663: List<Long>, val openPnfs: List<Long>) {

    init {
        tours.forEach { t, u -> _processTour(u, t) }
    }

    private fun _processTour(tour: BaseModel, tourId: Long) {
        // The model is saved before the PNA is sent, so the stored progress already reads final
        // when the report goes out.
        if (_areAllStatesCompleted(_getAllTourPortalIds(tour))) {
            _saveProgress(tour, tourId)
            _sendPnaToYF(tourId)
        }
    }

    protected fun _areAllStatesCompleted(stateIds: List<Long>): Boolean {
        // One id found in either list keeps the tour open; an empty id list counts as completed.
        stateIds.forEach { if (it in openPnfs) return false }
        stateIds.forEach { if (it in openPna663) return false }
        return true
    }

    protected fun _getAllTourPortalIds(baseModel: BaseModel): ArrayList<Long> {
        val stateIds = arrayListOf<Long>()
        // A model of any other type yields an empty list, which the completion check then treats
        // as finished.
        when (baseModel) {
            is TourModel -> {
                stateIds.add(baseModel.portalId)
                baseModel.destinations.forEach { (_, value) ->
                    stateIds.add(value.portalId)
                    value.shipments.forEach { (_, value2) ->
                        stateIds.add(value2.portalId)
                    }
                }
            }
            is OrderModel -> {
                stateIds.add(baseModel.portalId)
                stateIds.add(baseModel.orderTourId)
            }
        }
        return stateIds
    }

    protected fun _saveProgress(baseModel: BaseModel, tourId: Long) {
        baseModel.progressData.progress = IStorage.Progress.final_state_sent
        Tours.save(baseModel, tourId)
    }

    // Reports the finished tour transmission as PNA 663
    protected fun _sendPnaToYF(tourId: Long) {
        // With no PNA processor set, the safe call skips the report, but the tour is still saved
        // as final.
        TourLib.shared().pnaProcessor?.execute(
            IPnaProcessor.PNA(
                663,
                arrayListOf(
                    IGui.ElementLevel.tour.value,
                    tourId,
                    "Übertragung abgeschlossen",
                    TourStateAction.nothing.value,
                    "0",
                    "system:tour_transmission_finished",
                    "",
                    ""),
                true
            )
        )
    }

}
