package de.belmeza.cross.libtours.tourModels

/**
 * Node action parameters of start_navigation; the coordinates are filled in from the destination
 * before the action goes to the GUI.
 */
class NavigationParams(
    var lat: Double,
    var lon: Double
) : NodeActionParams()
