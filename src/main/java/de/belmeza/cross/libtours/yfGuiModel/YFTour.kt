package de.belmeza.cross.libtours.yfGuiModel

import de.belmeza.cross.libtours.interfaces.IGui
import de.belmeza.cross.libtours.titleFormat.buildTitle.TitleElement
import de.belmeza.cross.libtours.tourModels.BaseModel
import de.belmeza.cross.libtours.tourModels.TourModel

/**
 * A tour model for the GUI
 *
 * @property endDate                    The time and date (in ms) where the tour ends
 * @property startDate                  The time and date (in ms) where the tour starts
 * @property destinations               All destination in this tour
 * @property tourTitle                  The title of the tour
 * @property tourSubTitle               The subtitle of the tour
 */
class YFTour (tourModel: TourModel) : YFBase (
    tourModel.guiState,
    tourModel.progressData,
    tourModel.states,
    tourModel.desc,
    tourModel.number,
    tourModel.portalId,
    tourModel.createdOn,
    tourModel.portalId, // tourId is equals portalId
    tourModel.workflowId,
    tourModel.showAsDetail,
    tourModel.hashOfJson,
    tourModel.attachments,
    tourModel.inventories,
    tourModel.error
) {

    /**
     * Both dates are 0 until something sets them.
     */
    var endDate                     = 0L
    var startDate                   = 0L

    /**
     * The key is each destination's portalId. If two destinations share one, the later one in
     * iteration order replaces the earlier.
     */
    var destinations                = mutableMapOf<Long,YFDestination>()

    // Card title
    var tourTitle : List<TitleElement> = mutableListOf()
    var tourSubTitle : List<TitleElement> = mutableListOf()

    init {
        BaseModel.addTourDataToFormParams(states, portalId, IGui.ElementLevel.tour)

        // Add tour related data to the destinations and shipments
        destinations = tourModel.destinations.map { oneDest ->
            YFDestination(oneDest.value, portalId).also {
                // The title is built after the destination is constructed, so it can read the
                // destination's fields.
                it.destinationTitle = GetTitle.forDestination(it)
            }
        }.associateBy { it.portalId }.toMutableMap()

        // These sorts are stable and toMap keeps insertion order, so the position sort keeps
        // portalId order among ties. For example, ids 30 (position 1), 10 (position 2) and 20
        // (position 1) end up ordered 20, 30, 10.
        destinations = destinations.toList().sortedBy { (_, value) -> value.portalId }.toMap().toMutableMap()
        destinations = destinations.toList().sortedBy { (_, value) -> value.position }.toMap().toMutableMap()

    }

}
