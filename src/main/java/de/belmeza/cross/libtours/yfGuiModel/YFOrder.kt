package de.belmeza.cross.libtours.yfGuiModel

import de.belmeza.cross.libtours.interfaces.IGui
import de.belmeza.cross.libtours.titleFormat.buildTitle.TitleElement
import de.belmeza.cross.libtours.tourModels.BaseModel
import de.belmeza.cross.libtours.tourModels.OrderModel

/**
 * An order model
 *
 * @property tourTitle              The title for the card in the list view
 * @property tourSubTitle           The subtitle for the card in the list view
 * @property name                   The name of the order
 * @property city                   The city of the destination of the order
 * @property street                 The street of the destination of the order
 * @property country                The country of the destination of the order
 * @property zip                    The zip code of the destination of the order
 * @property houseNumber            The house number of the destination of the order
 * @property deliveryDateFrom       The start of the delivery date of the order
 * @property lon                    The longitude of the destination of the order
 * @property lat                    The latitude of the destination of the order
 * @property contact                The contact of the order
 */
class YFOrder (orderModel: OrderModel) : YFBase (
    orderModel.guiState,
    orderModel.progressData,
    orderModel.states,
    orderModel.desc,
    orderModel.number,
    orderModel.portalId,
    orderModel.createdOn,
    orderModel.orderTourId,
    orderModel.workflowId,
    orderModel.showAsDetail,
    orderModel.hashOfJson,
    orderModel.attachments,
    orderModel.inventories,
    orderModel.error
) {

    /**
     * Starts empty. The declared type is List, so replacing the title means assigning a new list.
     */
    var tourTitle : List<TitleElement> = mutableListOf()
    var tourSubTitle : List<TitleElement> = mutableListOf()

    /* --- Data from the order model  --- */
    val name            = orderModel.name1
    /**
     * These are read once, at construction, so they do not follow later reassignments of the
     * model's properties.
     */
    val city            = orderModel.city
    val street          = orderModel.street
    val country         = orderModel.country
    val zip             = orderModel.zip
    val houseNumber     = orderModel.houseNumber
    val deliveryDateFrom = orderModel.deliveryDateFrom
    val lon             = orderModel.lon
    val lat             = orderModel.lat
    val contact         = orderModel.contact

    /**
     * The base class constructor runs before this block, so states and portalId already hold the
     * model's values here.
     */
    init {
        BaseModel.addTourDataToFormParams(states, portalId, IGui.ElementLevel.shipment)
    }

}
