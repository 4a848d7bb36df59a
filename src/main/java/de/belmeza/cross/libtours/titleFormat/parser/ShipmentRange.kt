/*
 * Adds optional destination and shipment ranges, both initially null, to TourElementRanges.
 */
package de.belmeza.cross.libtours.titleFormat.parser

class ShipmentRange: TourElementRanges() {
    var destination: TourElementRange? = null
    var shipment: TourElementRange? = null
}
