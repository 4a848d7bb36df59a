package de.belmeza.cross.libtours.yfGuiModel

import de.belmeza.cross.libtours.interfaces.IGui
import de.belmeza.cross.libtours.tourModels.BaseModel
import de.belmeza.cross.libtours.tourModels.ShipmentModel

/**
 * The gui portion of a shipment
 *
 * @property position       The position of the shipment
 * @property action         The action of the shipment
 * @property packageCount   The number of packages
 * @property unit           The unit of the packages
 * @property name1          The destination name of the shipment
 * @property name2          The additional name of the shipment
 * @property contact        The contact name of the shipment
 * @property city           The destination city of the shipment
 * @property country        The destination country of the shipment
 * @property zip            The destination zip code of the shipment
 * @property street         The destination street of the shipment
 * @property houseNumber    The destination house number of the shipment
 * @property deliveryDateFrom     The destination start date of the shipment
 * @property deliveryDateTo       The destination end date of the shipment
 *
 */
class YFShipment (
    shipmentModel: ShipmentModel,
    tourId: Long
) : YFBase (
    shipmentModel.guiState,
    shipmentModel.progressData,
    shipmentModel.states,
    shipmentModel.desc,
    shipmentModel.number,
    shipmentModel.portalId,
    shipmentModel.createdOn,
    tourId,
    shipmentModel.workflowId,
    shipmentModel.showAsDetail,
    shipmentModel.hashOfJson,
    shipmentModel.attachments,
    shipmentModel.inventories,
    shipmentModel.error
) {

    /**
     * Each value is read from the model once, when this object is built. Later reassignments on
     * the model are not reflected here.
     */
    val position            = shipmentModel.position
    val action              = shipmentModel.action
    val packageCount        = shipmentModel.packageCount
    val unit                = shipmentModel.unit
    val name1               = shipmentModel.name1
    val name2               = shipmentModel.name2
    val contact             = shipmentModel.contact
    val city                = shipmentModel.city
    val country             = shipmentModel.country
    val zip                 = shipmentModel.zip
    val street              = shipmentModel.street
    val houseNumber         = shipmentModel.houseNumber
    val deliveryDateFrom          = shipmentModel.deliveryDateFrom
    val deliveryDateTo            = shipmentModel.deliveryDateTo

    /**
     * This runs after YFBase has been built from the arguments above, so states and portalId are
     * already set. It passes the shipment level along with the shipment's own portalId.
     */
    init {
        BaseModel.addTourDataToFormParams(states, portalId, IGui.ElementLevel.shipment)
    }

}
