/*
 * Applies the received system-state workflow step to a tour: first the tour itself, then each
 * destination followed by that destination's shipments. Orders are skipped entirely.
 */
package de.belmeza.cross.libtours.processing

import de.belmeza.cross.libtours.tourModels.BaseModel
import de.belmeza.cross.libtours.tourModels.OrderModel
import de.belmeza.cross.libtours.tourModels.TourModel

class ProcessingSysStateReceived {
    companion object {
        @Throws(Exception::class)
        public fun execute(tour: BaseModel) {
            if (tour !is OrderModel) {
                processState(tour)
                tour.let { (it as TourModel) }.apply {
                    destinations.forEach { d ->
                        processState(d.value)
                        d.value.shipments.forEach { s -> processState(s.value) }
                    }
                }
            }
        }

        @Throws(Exception::class)
        private fun processState(tour: BaseModel) {
            // Models without a workflow or without this step are left unchanged; otherwise the
            // step runs before its actions get tour data.
            tour.workflow?.sysStateReceived?.let {
                Processing.execute(tour, it)
                Processing.addTourDataToGuiActions(tour, it.actions)
            }
        }
    }
}
