/*
 * Picks the tour elements that a parsed range selects below one root element, building the list
 * once in the constructor so get() only hands it back. With no range the root alone is returned,
 * and a destination range is resolved by GetDestinationsByRange. A shipment range on a tour first
 * narrows it to the ranged destinations, then gathers each one's ranged shipments in destination
 * order.
 */
package de.belmeza.cross.libtours.titleFormat.buildTitle

import de.belmeza.cross.libtours.titleFormat.parser.DestinationRange
import de.belmeza.cross.libtours.titleFormat.parser.ShipmentRange
import de.belmeza.cross.libtours.titleFormat.parser.TourElementRanges
import de.belmeza.cross.libtours.yfGuiModel.YFBase
import de.belmeza.cross.libtours.yfGuiModel.YFDestination
import de.belmeza.cross.libtours.yfGuiModel.YFOrder
import de.belmeza.cross.libtours.yfGuiModel.YFTour

class GetTourElementsByRange(val ranges: TourElementRanges?, val yfBase : YFBase) {
    private var result = listOf<YFBase>()
    init {
        process()
    }
    fun get() : List<YFBase> = result

    private fun process() {
        when(ranges) {
            null                 -> result = mutableListOf<YFBase>().apply { add(yfBase) }
            is DestinationRange  -> result = GetDestinationsByRange(ranges.destination!!, yfBase).get()
            is ShipmentRange     ->
                result = mutableListOf<YFBase>().apply {
                    // An order root yields an empty list, and any other non-tour root is cast to
                    // YFDestination.
                    when(yfBase) {
                        is YFTour      -> GetDestinationsByRange(ranges.destination!!, yfBase).get().forEach {i ->
                                              addAll(GetShipmentsByRange(ranges.shipment!!,i as YFDestination ).get())
                                          }
                        is YFOrder     -> {/*Order doesn't have any shipments*/}
                        else           -> addAll(GetShipmentsByRange(ranges.shipment!!, yfBase as YFDestination ).get())
                    }
                }
        }
    }
}
