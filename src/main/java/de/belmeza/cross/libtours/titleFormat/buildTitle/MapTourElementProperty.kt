/*
 * Turns a named title element of a tour model node into a TitleElement, dispatching first on the
 * node's type and then on the element name. The first matching `is` branch picks the mapper, and a
 * name that does not belong to that node's type, or a node of another type, yields null. Plain
 * fields become TitleElementProperty carrying the format, descriptions become
 * TitleElementDescription without one, and the shipment action becomes TitleElementAction.
 */
package de.belmeza.cross.libtours.titleFormat.buildTitle

import de.belmeza.cross.libtours.yfGuiModel.YFBase
import de.belmeza.cross.libtours.yfGuiModel.YFDestination
import de.belmeza.cross.libtours.yfGuiModel.YFOrder
import de.belmeza.cross.libtours.yfGuiModel.YFShipment
import de.belmeza.cross.libtours.yfGuiModel.YFTour

class MapTourElementProperty {
    /**
     * fields is only used for tours, where it feeds the shipment count, and the other node types
     * ignore it.
     */
    fun map(element : String, yfBase: YFBase, fields: List<String>?, format: Format?) : TitleElement? =
        when(yfBase) {
            is YFShipment     -> mapShipment(element, yfBase, format)
            is YFDestination  -> mapDestination(element, yfBase, format)
            is YFTour         -> mapTour(element, yfBase, fields, format)
            is YFOrder        -> mapOrder(element, yfBase, format)
            else              -> null
        }

    /**
     * Order names match only for YFOrder nodes, so a shipment or tour element name given with an
     * order returns null.
     */
    private fun mapOrder(element : String, order: YFOrder, format: Format?) : TitleElement? =
        when(element) {
            "OrderNumber"         -> TitleElementProperty(order.number, format = format)
            "OrderStreet"         -> TitleElementProperty(order.street, format)
            "OrderHouseNumber"    -> TitleElementProperty(order.houseNumber, format)
            "OrderZipCode"        -> TitleElementProperty(order.zip, format)
            "OrderDescription"    -> TitleElementDescription(order.desc)
            "OrderCity"           -> TitleElementProperty(order.city, format)
            "OrderName"           -> TitleElementProperty(order.name, format)
            "OrderContact"        -> TitleElementProperty(order.contact, format)
            "OrderCountry"        -> TitleElementProperty(order.country, format)
            else -> null
    }


    /**
     * ShipmentCounting wraps the count from GetShipmentCount in EstimatedShipmentCount, and
     * TourChildrenCount is the number of the tour's destinations, turned into a string.
     */
    private fun mapTour(element: String, tour: YFTour, fields : List<String>?, format: Format?) : TitleElement? =
        when(element) {
            "ShipmentCounting"    -> EstimatedShipmentCount(getShipmentCount(fields, tour))
            "TourDescription"     -> TitleElementDescription(tour.desc)
            "TourNumber"          -> TitleElementProperty(tour.number, format)
            "TourChildrenCount"   -> TitleElementProperty(tour.destinations.size.toString(), format)
            else                  -> null
        }

    /**
     * Numeric values such as the child count and the position are turned into strings so they fit
     * TitleElementProperty.
     */
    private fun mapDestination(element: String, destination: YFDestination, format: Format? ) : TitleElement?  =
        when(  element ){
            "DestinationNumber"        -> TitleElementProperty(destination.number, format)
            "DestinationChildrenCount" -> TitleElementProperty(destination.shipments.size.toString(), format )
            "DestinationDescription"   -> TitleElementDescription(destination.desc)
            "DestinationPosition"      -> TitleElementProperty(destination.position.toString(), format)
            else                       -> null
         }

    /**
     * Each shipment name maps to one field, and ShipmentAction is the only one here that keeps a
     * value that is not a string.
     */
    private fun mapShipment(element: String, shipment : YFShipment, format: Format?) : TitleElement? =
            when(element) {
                "ShipmentDescription"  -> TitleElementDescription(shipment.desc)
                "ShipmentPackageCount" -> TitleElementProperty(shipment.packageCount.toString(), format)
                "ShipmentCity"         -> TitleElementProperty(shipment.city, format)
                "ShipmentUnit"         -> TitleElementProperty(shipment.unit, format)
                "ShipmentZipCode"      -> TitleElementProperty(shipment.zip, format)
                "ShipmentPosition"     -> TitleElementProperty(shipment.position.toString(), format)
                "ShipmentAction"       -> TitleElementAction( shipment.action )
                "ShipmentName1"        -> TitleElementProperty(shipment.name1, format)
                "ShipmentName2"        -> TitleElementProperty(shipment.name2, format)
                "ShipmentNumber"       -> TitleElementProperty(shipment.number, format)
                "ShipmentStreet"       -> TitleElementProperty(shipment.street, format)
                "ShipmentContact"      -> TitleElementProperty(shipment.contact, format)
                "ShipmentCountry"      -> TitleElementProperty(shipment.country, format)
                "ShipmentHouseNumber"  -> TitleElementProperty(shipment.houseNumber, format)
                else                   -> null
            }

    /**
     * Builds a GetShipmentCount for the given fields and tour and returns its get() result.
     */
    private fun getShipmentCount(fields: List<String>?, yfTour: YFTour): Int {
        return GetShipmentCount(fields, yfTour).get()
    }
}
