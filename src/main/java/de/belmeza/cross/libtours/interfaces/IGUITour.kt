/*
 * Contract for a tour view that shows tour data or starts a trailer check; Inventory pairs a uuid
 * with a title.
 */
package de.belmeza.cross.libtours.interfaces

import de.belmeza.cross.libtours.tourModels.TrailerCheckData

interface IGUITour {

    fun showTour(tourData: IGui.TourData)
    fun startTrailerCheck(data: TrailerCheckData)

    data class Inventory(val uuid: String, val title: String)

}
