/*
 * Action parameters that carry the header and content of a message to show.
 */
package de.belmeza.cross.libtours.tourModels

internal class ShowMessageParams(val header: String, val content: String) : NodeActionParams()
