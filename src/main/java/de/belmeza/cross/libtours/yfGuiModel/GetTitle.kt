/*
 * Builds the title elements for a destination, an order or a tour, first from the precompiled
 * title format in the shared configuration and then from fallbacks taken from cities and
 * descriptions when the format yields nothing. Order and tour titles come back as a title/subtitle
 * pair, and a lone subtitle is promoted to title, so the title is never empty while the subtitle
 * has elements.
 */
package de.belmeza.cross.libtours.yfGuiModel

import de.belmeza.cross.libtours.Configuration
import de.belmeza.cross.libtours.titleFormat.buildTitle.BuildTitle
import de.belmeza.cross.libtours.titleFormat.buildTitle.TitleElement
import de.belmeza.cross.libtours.titleFormat.buildTitle.TitleElementPlain

@Suppress("MemberVisibilityCanBePrivate")
class GetTitle {

    companion object {

        /**
         * The format's destinations section is used first; when no format is configured or it
         * yields no elements, the city of the destination's first shipment becomes the only
         * element, and with no shipments or an empty element the list stays empty.
         */
        fun forDestination(yfDestination: YFDestination) : List<TitleElement> {
            var title = arrayListOf<TitleElement>()
            val titleFormat = Configuration.shared().titleFormatPreCompiled
            titleFormat?.let { tfc ->
                title = BuildTitle(tfc.destinations, yfDestination).get() as ArrayList<TitleElement>
            }
            if (titleFormat == null || title.isEmpty())
                if (yfDestination.shipments.isNotEmpty()) {
                    // Shipments are ordered by position in YFDestination's init, so this is the
                    // city of the lowest-positioned shipment.
                    val element = TitleElementPlain(yfDestination.shipments.values.first().city)
                    if (!element.isEmpty())
                        title.add(element)
                }
            return title
        }

        fun forOrder(yfOrder: YFOrder) : Pair<List<TitleElement>, List<TitleElement>> {
            var title = arrayListOf<TitleElement>()
            var subTitle = arrayListOf<TitleElement>()

            Configuration.shared().titleFormatPreCompiled?.let { tfc ->
                title = BuildTitle(tfc.title, yfOrder).get() as ArrayList<TitleElement>
                subTitle = BuildTitle(tfc.subtitle, yfOrder).get() as ArrayList<TitleElement>
            }

            // Promote a lone subtitle, e.g. title [] and subtitle [city] become title [city] and
            // subtitle [].
            if (title.isEmpty() && subTitle.isNotEmpty()) {
                title = subTitle
                subTitle = arrayListOf()
            }

            // Finally title and subtitle may both be empty and again we need a default fallback
            // In that case use the order's city or, if there is none, its description
            if (title.isEmpty() && subTitle.isEmpty())
                // The element is added even when city and desc are both empty strings, so here the
                // order's title always ends up with one element.
                title.add(
                    TitleElementPlain(
                    if (yfOrder.city != "") yfOrder.city else yfOrder.desc))

            return Pair(title, subTitle)
        }

        fun forTour(yfTour: YFTour) : Pair<List<TitleElement>, List<TitleElement>> {
            var title = arrayListOf<TitleElement>()
            var subTitle = arrayListOf<TitleElement>()

            Configuration.shared().titleFormatPreCompiled?.let { tfc ->
                title = BuildTitle(tfc.title, yfTour).get() as ArrayList<TitleElement>
                subTitle = BuildTitle(tfc.subtitle, yfTour).get() as ArrayList<TitleElement>
            }

            if (title.isEmpty() && subTitle.isNotEmpty()) {
                title = subTitle
                subTitle = arrayListOf()
            }

            // Finally title and subtitle may both be empty and again we need a default fallback
            // In that case build it from the cities of the tour's destinations
            if (title.isEmpty() && subTitle.isEmpty())
                title = getDefaultForTourOverview(yfTour)

            return Pair(title, subTitle)
        }

        /**
         * Returns an empty list unless the first and last destinations have shipments; otherwise
         * one plain element from the first shipment's city of the first destination and the last
         * shipment's city of the last destination, e.g. Hamburg and Munich with three or more
         * destinations give "Hamburg ... - ... Munich".
         */
        private fun getDefaultForTourOverview(yfTour: YFTour) : ArrayList<TitleElement>
        {
            val result = arrayListOf<TitleElement>()

            val destinations = yfTour.destinations.values
            if (!hasShipments(destinations)) return result

            when (destinations.size) {
                1 -> {
                    val first = destinations.first()
                    // A single destination uses its first shipment's city, or the tour description
                    // when that city is the empty string.
                    val str = if (first.shipments.values.first().city != "") first.shipments.values.first().city else yfTour.desc
                    result.add(TitleElementPlain(str))
                }
                2 -> {
                    val str = destinations.first().shipments.values.first().city + " - " + destinations.last().shipments.values.last().city
                    result.add(TitleElementPlain(str))
                }
                else -> {
                    val str = destinations.first().shipments.values.first().city + " ... - ... " + destinations.last().shipments.values.last().city
                    result.add(TitleElementPlain(str))
                }
            }

            return result
        }

        /**
         * Only the first and last destinations are checked, as they are the only ones the default
         * title reads; an empty collection gives false, so the size switch never sees zero.
         */
        private fun hasShipments(destinations: Collection<YFDestination>): Boolean {
            if (destinations.isEmpty()) return false

            val first = destinations.first()
            val last = destinations.last()

            return (first.shipments.isNotEmpty() && last.shipments.isNotEmpty())
        }
    }

}
