package de.belmeza.cross.libtours.tourModels

import de.belmeza.cross.libtours.workflow.WFSetMode
import de.belmeza.cross.libtours.workflow.WFSetTourStates

internal class ApplyWorkflowToTour(tour: TourModel)
{
    private val tourModel   = tour

    /**
     * Zentrale Methode zum Initialisieren der Workflow-Daten für ein vollständiges Tour-Objekt.
     *
     */
    init
    {
        // All work happens in the constructor: mode is applied before tour states.
        WFSetMode(tour)
        WFSetTourStates(tour)
    }
}
