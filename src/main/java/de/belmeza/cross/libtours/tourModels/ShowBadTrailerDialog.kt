/*
 * Action parameters that carry the name shown in a bad-trailer dialog.
 */
package de.belmeza.cross.libtours.tourModels

internal class ShowBadTrailerDialog(val name: String) : NodeActionParams()
