/*
 * Parameters for a node action: a number, a data list and a GPS flag.
 */
package de.belmeza.cross.libtours.tourModels

class PnaParams(
    val number: Int,
    val data: List<Any>,
    val gps: Boolean
) : NodeActionParams()
