/*
 * Wraps a destination model for the GUI, copying its common fields into YFBase with the parent
 * tour id as baseId, and turns each of its shipments into a YFShipment held in a map keyed by
 * portalId and ordered by position.
 */
package de.belmeza.cross.libtours.yfGuiModel

import de.belmeza.cross.libtours.interfaces.IGui.ElementLevel
import de.belmeza.cross.libtours.titleFormat.buildTitle.TitleElement
import de.belmeza.cross.libtours.tourModels.BaseModel
import de.belmeza.cross.libtours.tourModels.DestinationModel
import de.belmeza.cross.libtours.tourModels.ShipmentModel

@Suppress("unused")
class YFDestination(destinationModel: DestinationModel, tourId: Long) : YFBase(
    destinationModel.guiState,
    destinationModel.progressData,
    destinationModel.states,
    destinationModel.desc,
    destinationModel.number,
    destinationModel.portalId,
    destinationModel.createdOn,
    tourId,
    destinationModel.workflowId,
    destinationModel.showAsDetail,
    destinationModel.hashOfJson,
    destinationModel.attachments,
    destinationModel.inventories,
    destinationModel.error
) {
    var shipments: MutableMap<Long, YFShipment> = HashMap()
    var destinationTitle : List<TitleElement> = ArrayList()


    val position: Int = destinationModel.position
    val lat: Double = destinationModel.lat
    val lon: Double = destinationModel.lon
    val startDate: Long = destinationModel.startDate

    /**
     * Runs after the property initializers above, so shipments, lat and lon are already set when
     * used here.
     */
    init {
        BaseModel.addTourDataToFormParams(states, portalId, ElementLevel.destination)
        BaseModel.addTourDataToNavigationParams(lat, lon, states)

        for (shipment : ShipmentModel in destinationModel.shipments.values)
        {
            val yfShipment = YFShipment(shipment, tourId)
            shipments[yfShipment.portalId] = yfShipment
        }

        // Sorts by portalId and then, stably, by position, so equal positions keep ascending
        // portalId; e.g. id 7/pos 1, id 3/pos 2, id 5/pos 1 end in order 5, 7, 3.
        shipments = shipments.toList().sortedBy { (_, value) -> value.portalId }.toMap().toMutableMap()
            .toList().sortedBy { (_, value) -> value.position }.toMap().toMutableMap()
    }
}
