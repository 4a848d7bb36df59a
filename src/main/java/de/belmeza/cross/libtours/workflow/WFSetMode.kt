package de.belmeza.cross.libtours.workflow

import de.belmeza.cross.libtours.interfaces.IGui
import de.belmeza.cross.libtours.interfaces.IStorage
import de.belmeza.cross.libtours.tourModels.BaseModel
import de.belmeza.cross.libtours.tourModels.DestinationModel
import de.belmeza.cross.libtours.tourModels.TourModel
import de.belmeza.cross.libtours.tourModels.Workflow

/* ********************************************************************************************************************
 *
 * WFSetMode
 *
 * In order to cause the workflow mode to take effect, it is checked for every destination object whether the loading
 * order should apply. If so; only the first entry in the shipment block is selectable and only when it has been
 * processed, the next one can be used.
 *
 * Uses
 *   BaseModel
 *     In order to recognize whether an object has children or not
 *   TourModel
 *     Necessary in order to apply the workflow in the first place
 *   DestinationModel
 *     For processing the shipment block stored there
 *
 * ******************************************************************************************************************** */

internal class WFSetMode(tour: TourModel) {

    /**
     * Each level only sets guiState on its direct children. The tour and every destination are
     * therefore handled separately, and a destination that the tour's order disables still gets
     * its own shipments ordered.
     */
    init {
        applyStrictMode(tour)

        // Check all destination
        tour.destinations.values.toList().forEach {
            applyStrictMode(it)
        }
    }


    /* ****************************************************************************************************************
     *
     * applyStrictMode
     * Applies the loading sequence to its child objects
     *
     * **************************************************************************************************************** */

    private fun applyStrictMode(baseModel: BaseModel) {
        // Without a workflow, or in any mode other than strict_ordered, the children keep the
        // guiState they already have.
        baseModel.workflow?.let { wf ->
            if(wf.mode != Workflow.Mode.strict_ordered) return

            // Check if it has child object. If yes check if it needs to be ckecked
            val list: List<BaseModel> = when (baseModel) {
                is TourModel -> baseModel.destinations.values.toList()
                is DestinationModel -> baseModel.shipments.values.toList()
                else -> arrayListOf()
            }

            if(list.isEmpty() == false) {
                // goToChildren is true when the parent asks to open its children or the first
                // child has been opened. A null flag counts as false.
                applyStrictMode(list,
                    (baseModel.progressData.openChildren ?: false) || (list[0].progressData.opened ?: false))
            }
        }
    }

    // Parameter: List of child objects
    // CheckChildren
    //   - set all elements to disabled in GUI
    //   - At least one element needs to be checked
    //     - open Children or
    //     - first child has been completed

    private fun applyStrictMode(baseModels: List<BaseModel>, goToChildren: Boolean) {
        if (baseModels.isNotEmpty()) {
            // Every child is disabled first, so at most one ends up enabled below.
            baseModels.forEach {
                it.guiState = IGui.ElementState.diabled
            }

            // Example: shipments [completed, canceled, open, open]. The first is completed, so
            // only the third is enabled. If goToChildren is false and the first child is not
            // completed, every child stays disabled. If all children are completed or canceled,
            // none is enabled.
            if (goToChildren || baseModels[0].progressData.progress == IStorage.Progress.completed) {
                baseModels.firstOrNull { it.progressData.progress != IStorage.Progress.completed && it.progressData.progress != IStorage.Progress.canceled }?.let {
                    it.guiState = IGui.ElementState.enabled
                    if(it.showAsDetail) {}
                }
            }
        }
    }
}
