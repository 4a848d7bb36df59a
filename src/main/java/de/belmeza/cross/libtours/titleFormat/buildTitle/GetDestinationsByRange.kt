/*
 * Selects destinations for a title element. A destination passed in is returned alone and the
 * range is ignored, while a tour's destinations are filtered by the range's from and to through
 * GetYfBaseByRange. The selection is computed once at construction.
 */
package de.belmeza.cross.libtours.titleFormat.buildTitle

import de.belmeza.cross.libtours.titleFormat.parser.TourElementRange
import de.belmeza.cross.libtours.yfGuiModel.YFBase
import de.belmeza.cross.libtours.yfGuiModel.YFDestination
import de.belmeza.cross.libtours.yfGuiModel.YFTour

class GetDestinationsByRange(val range: TourElementRange, val yfBase: YFBase) {
    private val result: List<YFBase> =
        if (yfBase is YFDestination) {
            listOf(yfBase)
        } else {
            this.byTour();
        }

    private fun byTour(): List<YFBase> {
        return if (this.yfBase is YFTour) {
            val from = this.range.from;
            val to = this.range.to;
            val list: ArrayList<YFBase> = arrayListOf();
            this.yfBase.destinations.values.forEach{
                list += it;
            }
            GetYfBaseByRange(from, to, list).get()
        } else {
            // Any base that is neither a destination nor a tour makes construction throw.
            throw Exception("wrong base type - it is not a tour");
        }
    }

    fun get(): List<YFBase> {
        return this.result;
    }
}
