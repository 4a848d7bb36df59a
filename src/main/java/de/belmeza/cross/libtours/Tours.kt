/*
 * Loads tours and their progress from the library storage into a ToursModel and keeps references
 * to the attached GUI parts. Most loading methods do nothing unless storage exists and at least
 * one GUI part is attached or test mode is set. Progress changes flow back through refreshTour,
 * which writes progress JSON to storage before the GUI is updated. Deletion of completed tours is
 * gated by open PNF and PNA 663 ids and is followed by a reload.
 */
package de.belmeza.cross.libtours

import de.belmeza.cross.libtours.interfaces.IGUITour
import de.belmeza.cross.libtours.interfaces.IGUITourOverview
import de.belmeza.cross.libtours.interfaces.IGui
import de.belmeza.cross.libtours.interfaces.IRefresh
import de.belmeza.cross.libtours.interfaces.IStorage
import de.belmeza.cross.libtours.load.LoadProgressData
import de.belmeza.cross.libtours.load.LoadTourStates
import de.belmeza.cross.libtours.load.LoadTours
import de.belmeza.cross.libtours.processing.Processing
import de.belmeza.cross.libtours.processing.ProcessingFinalTourState
import de.belmeza.cross.libtours.tourModels.BaseModel
import de.belmeza.cross.libtours.tourModels.DetermineAllIdsOfToursToBeDeleted
import de.belmeza.cross.libtours.tourModels.ProgressData
import de.belmeza.cross.libtours.tourModels.ProgressStore
import de.belmeza.cross.libtours.tourModels.TourModel
import de.belmeza.cross.libtours.tourModels.TourState
import de.belmeza.cross.libtours.tourModels.ToursModel
import de.belmeza.cross.libtours.tourModels.TrailerCheckData
import de.belmeza.cross.libtours.yfGuiModel.MapToTourModel
import de.belmeza.cross.libtours.yfGuiModel.YFBase

import kotlinx.serialization.json.Json

class Tours : IRefresh {

    /**
     * Holds the loaded tours keyed by id; getTour, saveProgressData and deletion all read from it,
     * not from storage.
     */
    private val toursModel: ToursModel

    /**
     * Lets reload, checkFinalState and getToursCount run with no GUI attached.
     */
    private var test = false
    /**
     * Range used by reload only; getToursCount takes its own.
     */
    private var which = IStorage.WhichTours.active


    // references to the user gui
    private var gui: IGui? = null
    private var guiTour: IGUITour? = null
    private var guiTours: IGUITourOverview? = null

    var trailerCheckData: TrailerCheckData? = null
        private set


    constructor() {
        toursModel = ToursModel()
    }

    /**
     * Progress is saved whenever storage exists, even with no GUI. The tour is shown only if gui
     * or guiTour is attached; guiTours alone does not count.
     */
    override fun refreshTour(tourId: TourId) {
        if (TourLib.shared().storage != null)
            saveProgressData(tourId)

        if (gui == null && guiTour == null)
            return

        toursModel.showTour(tourId)
    }




    /**
     * The references are kept for the guard checks and passed on to the model as well.
     */
    fun assignGui(gui: IGui?, guiTour: IGUITour?, guiTourOverview: IGUITourOverview?) {
        this.gui = gui
        this.guiTour = guiTour
        guiTours = guiTourOverview

        toursModel.setGui(gui = gui, guiTours = guiTourOverview, guiTour = guiTour)
    }



    internal fun setTest() {
        test = true
    }




    /**
     * The data is stored even when null. The GUI is told to start a check only for non-null data,
     * an attached guiTour and informGui set.
     */
    internal fun setTrailerCheckData(trailerCheckData: TrailerCheckData?, informGui: Boolean) {
        this.trailerCheckData = trailerCheckData

        if (guiTour != null && trailerCheckData != null && informGui)
            guiTour!!.startTrailerCheck(trailerCheckData)
    }


    fun setTourRange(which: IStorage.WhichTours) {
        this.which = which
    }



    /**
     * Builds tours completed without a final state, using default tour states (null input) instead
     * of the stored ones. ProcessingFinalTourState is then constructed with the open PNA 663 ids
     * and PNF source ids, and the object itself is not kept.
     */
    fun checkFinalState() {
        val storage = TourLib.shared().storage ?: return
        if (gui == null && guiTours == null && guiTour == null && !test)
            return

        val fromStorage = storage.getTours(IStorage.WhichTours.completed_without_final)

        val tourStates = LoadTourStates(null).states
        val progressData = LoadProgressData(fromStorage.progressData).data

        val tours = LoadTours(tourStates, progressData, fromStorage.tours).get()

        val pnf = storage.getSourceIdsFromOpenPnfs()
        val pna663 = storage.getOpenIdsFromPna663()

        ProcessingFinalTourState(tours, pna663, pnf)
    }


    /**
     * Rebuilds the model from the current range and the stored tour states. It is skipped silently
     * without storage, or without any GUI outside test mode.
     */
    fun reload() {
        val storage = TourLib.shared().storage ?: return
        if (gui == null && guiTours == null && guiTour == null && !test)
            return

        val fromStorage = storage.getTours(which)
        val tourStates = LoadTourStates(storage.getData(IStorage.StoreType.tour_states)).states
        val progressData = LoadProgressData(fromStorage.progressData).data

        val tours = LoadTours(tourStates, progressData, fromStorage.tours).get()

        toursModel.load(tours, Configuration.shared().get())

    }


    /**
     * Returns -1 when there is no storage or no GUI outside test mode. Otherwise it returns the
     * stored count for the given range, independent of the loaded model.
     */
    fun getToursCount(which: IStorage.WhichTours): Int {
        val storage = TourLib.shared().storage ?: return -1
        if (gui == null && guiTours == null && guiTour == null && !test)
            return -1

        return storage.getTours(which).tours.size
    }


    fun acquire(tourId: Id) {
        toursModel.get(tourId)
    }

    /**
     * Candidates come from the tours currently loaded, not from storage. Each tour is deleted only
     * if none of its ids is open in PNF or PNA 663. The reload afterwards refreshes the model.
     */
    fun deleteCompletedTours() {
        val storage = TourLib.shared().storage ?: return
        val pna663 = storage.getOpenIdsFromPna663()
        val pnf = storage.getSourceIdsFromOpenPnfs()

        val processing = DetermineAllIdsOfToursToBeDeleted(toursModel.tours)

        for (tourId in processing.toBeDeleted.keys) {
            val ids = processing.toBeDeleted[tourId] ?: return


            // first check pnf
            val pnf_ok = canTourBeDeleted(ids, pnf)
            val pna663_ok = canTourBeDeleted(ids, pna663)


            if (pnf_ok && pna663_ok) {
                // The tour and its progress are removed first, then the forms tied to the same
                // ids.
                storage.deleteTourAndProgressById(tourId, ids)
                storage.removeDangledForms(ids)
            }
        }

        reload()
    }


    // tourIds - tours to be deleted
    // openIds - tours to check for delete candidates
    // true - allowed to delete
    private fun canTourBeDeleted(tourIds: List<TourId>, openIds: List<Id>): Boolean {
        // Debug mode allows every deletion.
        if (TourLib.shared().getIsDebug()) return true

        if (openIds.isEmpty())  // no open ids found, tours can be deleted
            return true

        // search over all tourIds and check whether there is an tourId in the openIds-list
        for (id in tourIds)
            // For example, tourIds [5, 7] with openIds [7] returns false here.
            if (openIds.contains(id)) return false

        // if we stand here, no tourId is match the searched list and tours can be deleted
        return true
    }

    @Throws(Exception::class)
    fun processing(yfBase: YFBase, state: TourState) {
        // The incoming data is mapped onto the loaded model when its baseId is known. If mapping
        // gives no model, nothing is processed.
        val model = MapToTourModel(yfBase.baseId?.let { toursModel.tours[it] }, yfBase).baseModel
            ?: return

        Processing.execute(model, state)
    }


    @Throws(Exception::class)
    fun read(yfBase: YFBase) {
        val model = MapToTourModel(yfBase.baseId?.let { toursModel.tours[it] }, yfBase).baseModel
            ?: return

        Processing.read(model)
    }

    fun getTour(id: Id) : BaseModel? =
        toursModel.tours[id]


    /**
     * Asks storage directly and is true only when exactly one tour comes back; no storage or no
     * result gives false.
     */
    fun tourExist(id: Id) : Boolean {
        val storage = TourLib.shared().storage ?: return false
        val result = storage.getTour(id) ?: return false

        return result.tours?.size == 1
    }


    /**
     * call back of the tour model to signal all needed to save
     */
    internal fun saveProgressData (tourId_in: TourId) {
        // Only tours loaded in the model are saved; an unknown id is ignored.
        val model = toursModel.tours[tourId_in] ?: return
        save(model, tourId_in)
    }



    // --- member that live through all instances -------------
    companion object {

        /**
         * Created on the first shared() call and reused afterwards.
         */
        private var instance: Tours? = null

        fun shared(): Tours {
            if (instance == null)
                instance = Tours()

            return instance!!
        }


        /**
         * For a TourModel, the progress of every destination and every shipment is flattened into
         * two lists. For example, two destinations with three shipments each give 2 and 6 entries.
         * Other models save only their own progress.
         */
        fun save (baseModel: BaseModel, tourId: Id) {

            // write to storage
            val data: ProgressStore

            // is it a tour, we have to save more stuff than
            when (baseModel) {
                is TourModel -> {

                    val progressData = baseModel.progressData

                    val progressDestinations = mutableListOf<ProgressData>()
                    val progressShipments = mutableListOf<ProgressData>()

                    for (destination in baseModel.destinations.values)  {
                        progressDestinations.add(destination.progressData)

                        for (shipment in destination.shipments.values)
                            progressShipments.add(shipment.progressData)
                    }

                    data = ProgressStore(progressData, progressDestinations, progressShipments, null, tourId)
                }

                else -> data = ProgressStore(baseModel.progressData, null, null, null, tourId)
            }

            val string = Json.encodeToJsonElement(ProgressStore.serializer(), data).toString()

            // Stored under tourId together with the overall progress value. Without storage,
            // nothing is written.
            TourLib.shared().storage?.store(tourId, null, string, baseModel.progressData.progress)
        }

    }

}
