/*
 * Finds, inside a tour model, the model that corresponds to a given GUI element: the tour itself,
 * one of its destinations or one of its shipments, matched by ids. The result is computed once at
 * construction and exposed as baseModel; a model that is not a tour model is returned unchanged.
 */
package de.belmeza.cross.libtours.yfGuiModel

import de.belmeza.cross.libtours.interfaces.IGui.ElementLevel
import de.belmeza.cross.libtours.tourModels.BaseModel
import de.belmeza.cross.libtours.tourModels.OrderModel
import de.belmeza.cross.libtours.tourModels.TourModel

/**
 * This class is used to get the base model for the current element (tour, destination or shipment) from the tour data root node.
 */
class MapToTourModel(baseModel: BaseModel?, yfBase: YFBase) {

    // Hold the base model of the current zoomed element
    val baseModel: BaseModel? = mapTour(baseModel, yfBase)

    private fun mapTour(originBaseModel: BaseModel?, yfBase: YFBase): BaseModel? {
        if (originBaseModel == null) {
            return null
        }
        if (originBaseModel is OrderModel) {
            return originBaseModel
        }
        if (originBaseModel !is TourModel) {
            return originBaseModel
        }
        // A YFTour, or any other YFBase that is not a destination or shipment, is treated as tour
        // level.
        var elementLevel = ElementLevel.none
        if (yfBase is YFTour) {
            elementLevel = ElementLevel.tour
        } else if (yfBase is YFDestination) {
            elementLevel = ElementLevel.destination
        } else if (yfBase is YFShipment) {
            elementLevel = ElementLevel.shipment
        } else if (yfBase is YFBase) {
            elementLevel = ElementLevel.tour
        }
        if (elementLevel == ElementLevel.none) {
            return null
        }
        // The tour level compares against baseId, while destinations and shipments below compare
        // portalIds; a tour-level element that does not match here passes through the loop and
        // yields null.
        if (elementLevel == ElementLevel.tour && originBaseModel.portalId == yfBase.baseId) {
            return originBaseModel
        }
        val originTour: TourModel = originBaseModel
        val destinations = originTour.destinations.values.toList()
        // The first destination or shipment with a matching portalId in map iteration order wins.
        for (destination in destinations) {
            if (elementLevel == ElementLevel.destination && destination.portalId == yfBase.portalId) {
                return destination
            }
            val shipments = destination.shipments.values.toList()
            for (shipment in shipments) {
                if (elementLevel == ElementLevel.shipment && shipment.portalId == yfBase.portalId) {
                    return shipment
                }
            }
        }
        return null
    }
}
