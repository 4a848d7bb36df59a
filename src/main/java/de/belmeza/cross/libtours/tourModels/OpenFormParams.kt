/*
 * Parameters for opening a form, where portalId and level stay mutable after creation.
 */
package de.belmeza.cross.libtours.tourModels

import de.belmeza.cross.libtours.interfaces.IGui

class OpenFormParams(
    val form: String,
    var portalId: Long,
    var level: IGui.ElementLevel,
): NodeActionParams()
