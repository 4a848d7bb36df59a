/*
 * Keeps a map of tour, order and other base models plus their configs, and pushes GUI-ready views
 * of them to optional GUI callbacks. Call load and setGui first; get then shows either an overview
 * of every entry or a single entry. Tours and orders first have the YF rules (tours also the
 * workflow) applied to the model, then are mapped through YFGuiModel. Tours also get start and end
 * dates from their shipments' delivery windows.
 */
package de.belmeza.cross.libtours.tourModels

import de.belmeza.cross.libtours.Configs
import de.belmeza.cross.libtours.SortMode
import de.belmeza.cross.libtours.interfaces.IGUITour
import de.belmeza.cross.libtours.interfaces.IGUITourOverview
import de.belmeza.cross.libtours.interfaces.IGui
import de.belmeza.cross.libtours.yfGuiModel.YFBase
import de.belmeza.cross.libtours.yfGuiModel.YFGuiModel
import de.belmeza.cross.libtours.yfGuiModel.YFOrder
import de.belmeza.cross.libtours.yfGuiModel.YFTour

class ToursModel {

    private var gui: IGui? = null
    private var guiTour: IGUITour? = null
    private var guiTours: IGUITourOverview? = null

    /**
     * load stores the caller's map reference without copying it, so clear() also empties the map
     * the caller passed in.
     */
    internal var tours: MutableMap<Long, BaseModel> = mutableMapOf()
    private var configs = Configs.empty()

    fun load(tours: MutableMap<Long, BaseModel>, configs: Configs) {
        this.tours = tours
        this.configs = configs
    }

    fun setGui(gui: IGui?, guiTours: IGUITourOverview?, guiTour: IGUITour?) {
        this.gui = gui
        this.guiTour = guiTour
        this.guiTours = guiTours
    }

    fun clear() {
        tours.clear()
        configs = Configs.empty()
    }

    fun get(tourId: Long) {
        // An id of 0 requests the sorted overview instead of a single entry.
        if (tourId == 0L) {
            showTours()
            return
        }

        showTour(tourId)
    }

    fun getTourElement(tourId: Long, destinationId: Long?, shipmentId: Long?): BaseModel? {
        val candidate = tours[tourId] ?: return null
        if (null == destinationId) return candidate
        // A destination lookup requires this entry to be a TourModel; any other type throws
        // ClassCastException here.
        candidate as TourModel

        val destination = candidate.destinations[destinationId]
        if (null == shipmentId) return destination
        // Returns null when either the destination or the shipment id is not found.
        return destination?.shipments?.get(shipmentId)
    }

    /**
     * The end time of the last shipment.
     */
    fun getEndTime(tour: YFTour): Long {
        // Takes the largest positive deliveryDateTo, e.g. [300, 0, 500] gives 500; returns 0 when
        // no shipment has one.
        return tour.destinations.values
            .flatMap { it.shipments.values }
            .filter { it.deliveryDateTo > 0 }
            .map { it.deliveryDateTo }
            .sortedDescending()
            .let {
                return@let if(it.isEmpty()) 0
                else it[0]
            }
    }

    /**
     * The start time of the first shipment.
     */
    private fun getStartTime(tour: YFTour): Long {
        // Takes the smallest positive deliveryDateFrom, e.g. [0, 200, 150] gives 150; zeros are
        // dropped so unset dates cannot win.
        return tour.destinations.values
            .flatMap { it.shipments.values }
            .filter { it.deliveryDateFrom > 0 }
            .map { it.deliveryDateFrom }
            .sorted()
            .let {
                return@let if(it.isEmpty()) 0
                else it[0]
            }
    }

    private fun showTours() {

        val sortMode = configs.sortMode
        val toursList = tours.values.toList()


        val scopedTours: List<YFBase> = toursList.map {
            when (it) {
                is TourModel -> {
                    // The overview passes true here, the single-tour view passes false; rules and
                    // workflow run before mapping so the mapped copy reflects them.
                    ApplyYFRulesToTour(it, true)
                    ApplyWorkflowToTour(it)

                    val yfBase = YFGuiModel.map(it) as YFTour
                    yfBase.startDate = getStartTime(yfBase)
                    yfBase.endDate = getEndTime(yfBase)
                    yfBase
                }
                is OrderModel -> {
                    ApplyYFRulesToOrder(it)
                    YFGuiModel.map(it)
                }
                else -> {
                    YFGuiModel.map(it)
                }
            }
        }

        val sortedTours: List<YFBase> = when (sortMode) {
            // Covers every SortMode; the date modes pass true when sorting descending and false
            // when ascending.
            SortMode.NEWEST -> scopedTours.sortedByDescending { it.portalId }
            SortMode.OLDEST -> scopedTours.sortedBy { it.portalId }
            SortMode.DESC_ZA -> scopedTours.sortedByDescending { it.desc }
            SortMode.DESC_AZ -> scopedTours.sortedBy { it.desc }
            SortMode.DATE_DOWN -> scopedTours.sortedByDescending { YFGuiModel.getStartTime(it, true) }
            SortMode.DATE_UP -> scopedTours.sortedBy { YFGuiModel.getStartTime(it, false) }
        }

        // display result
        gui?.showTours(sortedTours)
        // Both overview callbacks receive the same sorted list.
        guiTours?.showTours(sortedTours)
    }


    fun showTour(tourId: Long) {
        // An unknown id does nothing and no GUI call is made.
        tours[tourId]?.let {
            val tourData: IGui.TourData
            if (it is TourModel) {
                ApplyYFRulesToTour(it, false)
                ApplyWorkflowToTour(it)
                val yfTour = YFGuiModel.map(it) as YFTour
                yfTour.startDate = getStartTime(yfTour)
                yfTour.endDate = getEndTime(yfTour)
                tourData = IGui.TourData(yfTour, null)
            } else if (it is OrderModel) {
                val order = ApplyYFRulesToOrder(it)
                // Maps the order returned by the rules step, not the original OrderModel.
                val yfOrder = YFGuiModel.map(order.order) as YFOrder
                tourData = IGui.TourData(null, yfOrder)
            } else {
                tourData = IGui.TourData(YFGuiModel.map(it), null)
            }
            gui?.showTour(tourData)
            guiTour?.showTour(tourData)
        }
    }


}
