/*
 * Contract for a view that receives a list of YFBase entries to display.
 */
package de.belmeza.cross.libtours.interfaces

import de.belmeza.cross.libtours.yfGuiModel.YFBase

interface IGUITourOverview {

    fun showTours(tours: List<YFBase>)

}
