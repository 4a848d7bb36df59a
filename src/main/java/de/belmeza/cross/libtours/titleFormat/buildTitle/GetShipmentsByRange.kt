/*
 * Picks a destination's shipments within a range's from and to through GetYfBaseByRange and keeps
 * only the items that are shipments; the list is built once at construction, and get returns that
 * same list.
 */
package de.belmeza.cross.libtours.titleFormat.buildTitle

import de.belmeza.cross.libtours.titleFormat.parser.TourElementRange
import de.belmeza.cross.libtours.yfGuiModel.YFBase
import de.belmeza.cross.libtours.yfGuiModel.YFDestination
import de.belmeza.cross.libtours.yfGuiModel.YFShipment

class GetShipmentsByRange(val range: TourElementRange, val destination: YFDestination) {
    private val result: ArrayList<YFShipment> = arrayListOf();

    init {
        val from = this.range.from;
        val to = this.range.to;
        val list: ArrayList<YFBase> = arrayListOf();
        this.destination.shipments.values.forEach{
            list += it;
        }
        val base = GetYfBaseByRange(from, to, list).get();
        base.forEach{
            if (it is YFShipment) {
                this.result += it;
            }
        }
    }

    fun get(): List<YFShipment> {
        return this.result;
    }
}
