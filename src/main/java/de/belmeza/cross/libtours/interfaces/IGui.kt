/*
 * GUI contract that shows either one tour through TourData or a list of YFBase entries; its nested
 * types describe hierarchy levels, element states, a level-plus-portal-id selection and per-tour
 * error records.
 */
package de.belmeza.cross.libtours.interfaces

import de.belmeza.cross.libtours.tourModels.BaseModel
import de.belmeza.cross.libtours.tourModels.DestinationModel
import de.belmeza.cross.libtours.tourModels.OrderModel
import de.belmeza.cross.libtours.tourModels.ShipmentModel
import de.belmeza.cross.libtours.tourModels.TourModel
import de.belmeza.cross.libtours.yfGuiModel.YFBase
import de.belmeza.cross.libtours.yfGuiModel.YFOrder

interface IGui {

    data class TourData(val tour: YFBase?, val order: YFOrder?){
        companion object {
            /**
             * Placeholder where both tour and order are null, so receivers of TourData have to
             * handle both being absent.
             */
            fun empty(): TourData {
                return TourData(null, null)
            }
        }
    }

    /**
     * Numeric values do not follow declaration order: none is 0 and order is 4.
     */
    enum class ElementLevel (val value:Int){
        tour(1), destination(2), shipment(3), none(0), order(4);

        companion object {
            /**
             * Checks the model types in a fixed chain, so a TourModel yields tour (1) and any
             * unmatched model yields none (0).
             */
            fun get(baseModel: BaseModel): ElementLevel {
                return if (baseModel is TourModel) tour
                else if (baseModel is DestinationModel) destination
                else if (baseModel is ShipmentModel) shipment
                else if (baseModel is OrderModel) order
                else none
            }
        }
    }

    enum class ElementState {
        enabled, diabled, completed
    }

    data class ShowElement(
        val level: ElementLevel,
        val portalId: Long)
    {
        companion object {
            /**
             * Empty selection uses level none and portal id 0L.
             */
            fun empty() :ShowElement {
                return ShowElement(ElementLevel.none, 0L)
            }
        }
    }

    data class TourError(
        val tourId: Long,
        val tourJson: String,
        var errors: ArrayList<String>,
        var hasError: Boolean
    )

    fun showTour(tourData: TourData)

    /**
     * Shows a list of tours.
     */
    fun showTours(tours: List<YFBase>)

}
