/*
 * Holds the one optional destination range parsed for a destination element.
 */
package de.belmeza.cross.libtours.titleFormat.parser

internal class DestinationRange: TourElementRanges()  {

    var destination: TourElementRange? = null
}
