/*
 * Turns tour JSON strings into a map of BaseModel. For each string it loads forms, then workflows
 * using those forms, and looks up the tour's progress by its JSON id. It then builds the model
 * through LoadTour.
 */
package de.belmeza.cross.libtours.load

import de.belmeza.cross.libtours.TourLib
import de.belmeza.cross.libtours.interfaces.ILogger
import de.belmeza.cross.libtours.tourModels.BaseModel
import de.belmeza.cross.libtours.tourModels.OrderModel
import de.belmeza.cross.libtours.tourModels.ProgressStoreData
import de.belmeza.cross.libtours.tourModels.TourStates
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

class LoadTours(
    tourStates: TourStates,
    mapOfProgressStoreData: Map<Long, ProgressStoreData>,
    tours: List<String>,
) {
    private val TAG = "LoadTours"
    private var toursList: MutableMap<Long, BaseModel> = HashMap()
    init {
        try {
            tours.forEach { tour ->
                var tourModel: BaseModel = BaseModel.empty()
                try {
                    val form = LoadForms(tour).forms
                    val workflows = LoadWorkflows(tour, form).workflows

                    // The id element's text form is parsed, so a numeric id works, while a quoted
                    // or missing id makes toLong throw and yields an error model.
                    val tourId = Json.parseToJsonElement(tour).jsonObject["id"].toString().toLong()
                    val progress = mapOfProgressStoreData[tourId] ?: ProgressStoreData(null)
                    tourModel = LoadTour(tourStates, workflows, tour, progress, form).get()
                } catch (e: Exception) {
                    tourModel.processError(e.message.toString(), tour)
                }
                // Orders are keyed by orderTourId and all other models by portalId; a repeated key
                // replaces the earlier entry.
                when (tourModel) {
                    is OrderModel -> toursList[tourModel.orderTourId] = tourModel
                    else -> toursList[tourModel.portalId] = tourModel
                }
            }
        } catch (e: Exception) {
            // Catches failures outside the per-tour handler; tours added before the failure stay
            // in the map.
            e.message?.let { TourLib.shared().logger?.log(TAG, ILogger.LogLevel.error, it) }
        }
    }

    fun get(): MutableMap<Long, BaseModel> = toursList
}
