/*
 * Parses a bracketed list of range suffixes for one element type. Characters go to a suffix parser
 * that is created on demand, and each comma or closing bracket closes that suffix and assigns its
 * range. get() then wraps the collected ranges in a result matching the type.
 */
package de.belmeza.cross.libtours.titleFormat.parser

class ParsePropertyRange(
    val type: TourElementType
) {
    private val RANGE_CLOSE = ']'
    private val COMMA = ','

    var destination: TourElementRange? = null
    var shipment: TourElementRange? = null
    var parseTourElementSuffix: ParseTourElementSuffix? = null

    fun consume(c: Char, isEscaping: Boolean) {
        when(parseTourElementSuffix) {
            null -> parseTourElementSuffix = ParseTourElementSuffix()
        }

        when(c) {
            in listOf(COMMA, RANGE_CLOSE) -> {
                // The non-null assertion throws if the suffix parser yields no result.
                val (first, second) = parseTourElementSuffix!!.get()!!
                when {
                    // For a shipment, an empty first suffix stands for an open destination range,
                    // so the next range goes to shipment.
                    first == ParseTourElementSuffix.ParsedAs.EMPTY && type == TourElementType.SHIPMENT -> {
                        destination = TourElementRange(null, null)
                    }
                    second is TourElementRange -> {
                        when {
                            type == TourElementType.DESTINATION -> {
                                destination = second as TourElementRange
                            }
                            // For a shipment, the first range fills destination and later ones
                            // overwrite shipment. For example, the list a,b gives destination a
                            // and shipment b.
                            destination == null -> {
                                destination = second as TourElementRange
                            }
                            else -> {
                                shipment = second as TourElementRange
                            }
                        }
                    }

                    else -> { throw Exception("wrong suffix type") }
                }

                parseTourElementSuffix = null
            }

            else -> {
                parseTourElementSuffix!!.consume(c, isEscaping)
            }
        }
    }

    /**
     * Returns null for any type other than destination or shipment.
     */
    fun get(): TourElementRanges? {
        if (type == TourElementType.DESTINATION) {
            val destinationRange = DestinationRange()
            destinationRange.destination = destination
            return destinationRange
        }

        if (type == TourElementType.SHIPMENT) {
            val shipmentRange = ShipmentRange()
            shipmentRange.destination = destination
            shipmentRange.shipment = shipment
            return shipmentRange
        }

        return null
    }
}
