package de.belmeza.cross.libtours.tourModels

import de.belmeza.cross.libtours.interfaces.IGui
import de.belmeza.cross.libtours.interfaces.IStorage

/**
 * Klasse, um den Regeln zu folgen.
 *
 * @param tour Die Tour, die für die Regeln ausgewertet wird.
 */
class ApplyYFRulesToTour(private val tour: TourModel, overviewOnly: Boolean)
{
    private val TAG                 = "UIElementsStateTour"
    private val mOverviewOnly: Boolean

    /**
     * Wendet basierend auf einem Tourenelement (Tour, Destination, Shipment)
     * die Regeln an.
     */
    init
    {
        mOverviewOnly       = overviewOnly

        // Runs first so the later disabling and completed marking override it.
        enableAllElements()
        val isToBeClosed    = tour.progressData.progress == IStorage.Progress.completed || tour.progressData.progress == IStorage.Progress.canceled

        // In overview mode or for a finished tour nothing is flagged or disabled.
        if (!overviewOnly && !isToBeClosed)
            anElementMustBeCompleted()

        // Runs last, so finished elements end as completed whatever the earlier steps set.
        setGuiStateForEachElement()
    }

    /**
     * Setzt alle Ebenen einer Tour auf "enabled", falls sie sich im Status "diabled" befinden.
     */
    private fun enableAllElements()
    {
        // The tour is enabled unconditionally; destinations and shipments change only from
        // disabled.
        tour.guiState = IGui.ElementState.enabled

        tour.destinations.values.forEach { destination ->
            if (destination.guiState == IGui.ElementState.diabled)
                destination.guiState = IGui.ElementState.enabled

            destination.shipments.values.forEach { shipment ->
                if (shipment.guiState == IGui.ElementState.diabled)
                    shipment.guiState = IGui.ElementState.enabled
            }
        }
    }

    /**
     * Prüft, ob ein Element (Destination oder Tour) vollständig abgeschlossen werden muss.
     */
    private fun anElementMustBeCompleted()
    {
        // Prüft, ob die Destination abgeschlossen werden muss
        for (destination in tour.destinations.values)
        {
            // Only the first qualifying destination is flagged, and the return skips the tour
            // check, so at most one element is set to be closed per run.
            val isElementCompleted  = areElementsAllCompleted(destination.shipments.values.toList())
            val isToBeClosed        = destination.progressData.progress == IStorage.Progress.completed || destination.progressData.progress == IStorage.Progress.canceled

            if (isElementCompleted && !isToBeClosed)
            {
                // Everything but this destination and finished elements is disabled, leaving it
                // the only usable open element.
                destination.setToBeClosed()
                setAllElementsToDisabled()
                destination.guiState = IGui.ElementState.enabled
                return
            }
        }

        // Prüft, ob die Tour abgeschlossen werden muss
        val isTourCompleted = areElementsAllCompleted(tour.destinations.values.toList())
        val isToBeClosed    = tour.progressData.progress == IStorage.Progress.completed || tour.progressData.progress == IStorage.Progress.canceled

        // Reached only when no destination needed closing. Example: two destinations, one
        // completed and one canceled, tour still open: the tour is flagged and is the only enabled
        // element.
        if (isTourCompleted && !isToBeClosed)
        {
            tour.setToBeClosed()
            setAllElementsToDisabled()
            tour.guiState = IGui.ElementState.enabled
        }
    }

    /**
     * Setzt abgeschlossene Elemente auf "completed".
     */
    private fun setGuiStateForEachElement()
    {
        setGuiStateForAnElement(tour)
        tour.destinations.values.forEach { destination ->
            setGuiStateForAnElement(destination)
            destination.shipments.values.forEach { shipment ->
                setGuiStateForAnElement(shipment)
            }
        }
    }

    /**
     * Zustand des Elements auf "completed" setzen, falls es abgeschlossen ist.
     * @param baseModel Das Element, dessen Zustand überprüft und ggf. angepasst wird.
     */
    private fun setGuiStateForAnElement(baseModel: BaseModel)
    {
        if (baseModel.progressData.progress == IStorage.Progress.completed || baseModel.progressData.progress == IStorage.Progress.canceled)
        {
            baseModel.states    = ArrayList()
            baseModel.guiState  = IGui.ElementState.completed
        }
    }

    /**
     * Setzt alle Elemente auf "disabled", außer den Abgeschlossenen.
     */
    private fun setAllElementsToDisabled()
    {
        // Disabled unconditionally, since this runs only while the tour itself is unfinished.
        tour.guiState = IGui.ElementState.diabled

        tour.destinations.values.forEach { destination ->
            if (destination.progressData.progress != IStorage.Progress.completed && destination.progressData.progress != IStorage.Progress.canceled)
                destination.guiState = IGui.ElementState.diabled

            destination.shipments.values.forEach { shipment ->
                if (shipment.progressData.progress != IStorage.Progress.completed && shipment.progressData.progress != IStorage.Progress.canceled)
                    shipment.guiState = IGui.ElementState.diabled
            }
        }
    }

    /**
     * Prüft, ob alle Elemente einer Ebene (Destination oder Tour) abgeschlossen sind.
     * @param elements Liste von Elementen (z. B. Shipments oder Destinations).
     * @return `true`, wenn alle Elemente abgeschlossen sind; andernfalls `false`.
     */
    private fun areElementsAllCompleted(elements: List<BaseModel>): Boolean
    {
        // An empty list counts as not completed, so a destination without shipments or a tour
        // without destinations is never flagged for closing.
        if (elements.isEmpty())
            return false

        return elements.all {
            it.progressData.progress == IStorage.Progress.completed || it.progressData.progress == IStorage.Progress.canceled
        }
    }
}
