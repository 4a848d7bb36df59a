/*
 * Carries the fields shared by the GUI element models such as YFDestination and those returned by
 * YFGuiModel.map, each value passed in through the constructor.
 */
package de.belmeza.cross.libtours.yfGuiModel

import de.belmeza.cross.libtours.interfaces.IGUITour
import de.belmeza.cross.libtours.interfaces.IGui
import de.belmeza.cross.libtours.interfaces.INotification
import de.belmeza.cross.libtours.tourModels.ProgressData
import de.belmeza.cross.libtours.tourModels.TourState

/**
 * Base of the YF GUI models that are mapped from the tour models.
 */
@Suppress(
    "PropertyName",
    "MemberVisibilityCanBePrivate",
    "ConvertSecondaryConstructorToPrimary",
    "unused"
)
/**
 * guiState, progressData and states are var so they can be replaced after construction; all other
 * fields are fixed.
 */
open class YFBase (
    var guiState: IGui.ElementState,
    var progressData: ProgressData,
    var states: List<TourState>,
    val desc: String,
    val number: String,
    val portalId: Long,
    val createdOn: Long,
    val baseId: Long,
    val workflow: Int,
    val showAsDetail: Boolean,
    val hash: Int,
    val attachments: List<INotification.Attachment>,
    val inventories: List<IGUITour.Inventory>,
    val error: IGui.TourError?
)
