/*
 * Converts a tour-layer model into its GUI counterpart and reads start times from the result.
 * Orders and tours get their YF wrapper first and then their title and subtitle from GetTitle,
 * which works on that wrapper; any other model becomes a plain YFBase with its tourId as baseId.
 */
package de.belmeza.cross.libtours.yfGuiModel

import de.belmeza.cross.libtours.tourModels.BaseModel
import de.belmeza.cross.libtours.tourModels.OrderModel
import de.belmeza.cross.libtours.tourModels.TourModel

class YFGuiModel {

    companion object {

        /**
         * Create the YF data model from the base model
         */

        fun map(baseModel: BaseModel): YFBase {
            if (baseModel is OrderModel) {
                val yfOrder = YFOrder(baseModel)

                val titles = GetTitle.forOrder(yfOrder)

                yfOrder.tourTitle = titles.first
                yfOrder.tourSubTitle = titles.second

                return yfOrder
            } else if (baseModel is TourModel) {

                val yfTour = YFTour(baseModel)

                val titles = GetTitle.forTour(yfTour)

                yfTour.tourTitle = titles.first
                yfTour.tourSubTitle = titles.second

                return yfTour

            } else {
                return YFBase (
                    baseModel.guiState,
                    baseModel.progressData,
                    baseModel.states,
                    baseModel.desc,
                    baseModel.number,
                    baseModel.portalId,
                    baseModel.createdOn,
                    baseModel.tourId,
                    baseModel.workflowId,
                    baseModel.showAsDetail,
                    baseModel.hashOfJson,
                    baseModel.attachments,
                    baseModel.inventories,
                    baseModel.error
                )
            }
        }

        /**
         * Orders give their own deliveryDateFrom, tours the earliest or latest shipment date, and
         * any other element 0.
         */
        fun getStartTime(base: YFBase, desc : Boolean) : Long {
            if (base is YFOrder)
                return base.deliveryDateFrom
            else if(base is YFTour)
                // The smart cast to YFTour makes the private overload the more specific match, so
                // this call does not recurse into itself.
                return getStartTime(base, desc)
            return 0
        }

         /**
          * Collects each shipment's positive deliveryDateFrom; desc true returns the latest, false
          * the earliest, and 0 when none is positive, e.g. dates 300, 0 and 100 give 300 or 100.
          */
         private fun getStartTime(yfTour: YFTour, desc: Boolean) : Long {

            val timeList = mutableListOf<Long>()
            yfTour.destinations.values.forEach { dest ->
                dest.shipments.values.forEach { ship ->
                    if (ship.deliveryDateFrom > 0)
                        timeList.add(ship.deliveryDateFrom)
                }
            }

            if (desc) {
                val list = timeList.sortedDescending()
                if (list.isEmpty()) return 0
                return list[0]
            }

             val list = timeList.sorted()
             if (list.isEmpty()) return 0
             return list[0]
        }


    }
}
