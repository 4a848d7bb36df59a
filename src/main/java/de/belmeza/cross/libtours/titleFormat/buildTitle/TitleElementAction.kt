/*
 * Title element that shows a shipment action through its toString form and is never empty.
 */
package de.belmeza.cross.libtours.titleFormat.buildTitle

import de.belmeza.cross.libtours.tourModels.ShipmentModel

class TitleElementAction(val action: ShipmentModel.Actions) : TitleElement() {
    override fun isEmpty(): Boolean = false
    override fun getString(): String = action.toString()
}
