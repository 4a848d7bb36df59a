/*
 * Parses one JSON object describing a tour, destination or shipment into read-only fields,
 * resolving its workflow and progress data from maps passed in by the caller. The init block
 * parses into temporaries and then commits either every parsed value or a full set of defaults, so
 * fields are never half filled. Any parse failure goes through processErrors and processError,
 * which record a TourError and replace the states with a single delete state. setIsActive and
 * setShowAsDetail only work after setTourModel has been called, because they clear flags across
 * the whole tour tree before setting this one.
 */
package de.belmeza.cross.libtours.tourModels

import de.belmeza.cross.libtours.TourLib
import de.belmeza.cross.libtours.interfaces.IGUITour.Inventory
import de.belmeza.cross.libtours.interfaces.IGui.ElementLevel
import de.belmeza.cross.libtours.interfaces.IGui.ElementState
import de.belmeza.cross.libtours.interfaces.IGui.TourError
import de.belmeza.cross.libtours.interfaces.ILogger
import de.belmeza.cross.libtours.interfaces.INotification.Attachment
import de.belmeza.cross.libtours.load.LoadTourStates
import de.belmeza.cross.libtours.load.LoadTourStates.TourStateData
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

open class BaseModel(
    json: String,
    tourId: Long,
    destinationId: Long,
    workflows: Map<Int, Workflow>,
    progressData: Map<Long, ProgressData>
) {
    companion object {
        fun empty(): BaseModel {
            // "{}" parses to an empty object, so init takes the default branch without recording
            // an error, and portalId ends up 0.
            return BaseModel("{}", 0, 0, HashMap(), HashMap())
        }

        /**
         * Only states whose action map holds open_form are changed; their params objects are
         * mutated in place, so every holder of the same state sees the new portal id and level.
         */
        fun addTourDataToFormParams(states: List<TourState>, portalId: Long, level: ElementLevel) {
            states.forEach { state ->
                state.actions?.let {
                    if (it.containsKey(NodeAction.open_form)) {
                        (it[NodeAction.open_form]?.params as OpenFormParams).let { params ->
                            params.portalId = portalId
                            params.level = level
                        }
                    }
                }
            }
        }

        /**
         * Mirrors addTourDataToFormParams for start_navigation actions, writing the coordinates
         * into the existing NavigationParams.
         */
        fun addTourDataToNavigationParams(lat: Double, lon: Double, states: List<TourState>) {
            states.forEach { state ->
                state.actions?.let {
                    if (it.containsKey(NodeAction.start_navigation)) {
                        (it[NodeAction.start_navigation]?.params as NavigationParams).let { params ->
                            params.lat = lat
                            params.lon = lon
                        }
                    }
                }
            }
        }

        /**
         * Any other type, including the plain BaseModel returned by empty(), maps to
         * ElementLevel.none.
         */
        fun determineTourLevel(baseModel: BaseModel): ElementLevel {
            return when(baseModel) {
                is TourModel -> ElementLevel.tour
                is DestinationModel -> ElementLevel.destination
                is ShipmentModel -> ElementLevel.shipment
                is OrderModel -> ElementLevel.order
                else -> ElementLevel.none
            }
        }
    }

    val desc: String

    val number: String

    val jsonModel: JsonObject

    /**
     * A var because processError overwrites it with the id it recovers.
     */
    var portalId: Long

    val createdOn: Long

    val formDraftId: Long

    /**
     * Stays 0 when the JSON has no workflow or a null one; workflow can still be null for a
     * non-zero id that is missing from the workflows map.
     */
    val workflowId: Int
    val workflow: Workflow?

    open var states: List<TourState> = ArrayList()

    val progressData: ProgressData

    var guiState: ElementState = ElementState.enabled

    val attachments: ArrayList<Attachment>

    val inventories: ArrayList<Inventory>

    var error: TourError? = null

    private var tourModel: TourModel? = null

    internal val tourJson: String

    /**
     * Built from the "status" array of the JSON.
     */
    internal var customTourStates: ArrayList<TourState>

    internal var isActive = false
    fun getIsActive() = isActive

    internal var showAsDetail = false
    fun getShowAsDetail() = showAsDetail

    /**
     * Set only by setToBeClosed; setShowAsDetail clears it on destinations and shipments but not
     * on the tour itself.
     */
    internal var mustBeClosed = false

    internal var tourId: Long
    private val destinationId: Long
    private val shipmentId: Long


    // progress data of this model and all of its destinations and shipments, by portal id
    val progressData2: Map<Long, ProgressData?>
        get() {
            // Example: a tour with one destination holding two shipments yields four entries.
            // Duplicate portal ids overwrite earlier entries, and any model that is neither a tour
            // nor an order returns an empty map.
            val list = HashMap<Long, ProgressData?>()
            when(this) {
                is OrderModel -> list[this.portalId] = this.progressData
                is TourModel -> {
                    list[this.portalId] = this.progressData
                    this.destinations.values.forEach {
                        list[it.portalId] = it.progressData
                        it.shipments.values.forEach { shipment ->
                            list[shipment.portalId] = shipment.progressData
                        }
                    }
                }
            }
            return list
        }


    val toutId: Long
        get() = tourId
    val hashOfJson: Int
        get() = jsonHash


    // JSON
    private val jsonHash: Int
    /**
     * Filled only by the catch in init and then handed to processErrors.
     */
    private val errors = ArrayList<String>()


    init {
        // variables
        var parseError = false
        var emptyJson = false
        var tempPortalId = 0L
        // Keeps the constructor's tourId unless this JSON turns out to be the tour itself.
        var tempTourId = tourId
        var tempDestinationId = 0L
        var tempShipmentId = 0L
        var tempNumber = ""
        var tempDesc = ""
        var tempCreatedOn = 0L
        var tempWorkflowId = 0
        var tempFormDraftId = 0L
        var tempJsonHash = 0
        var tempWorkFlow: Workflow? = null
        var tempProgressData = ProgressData.empty(0)
        val tempInventories = ArrayList<Inventory>()
        val tempAttachments = ArrayList<Attachment>()
        val tempTourStates = ArrayList<TourState>()
        var tempJsonModel = JsonObject(LinkedHashMap())

        tourJson = json


        // init
        try {
            // Throws on malformed text, and .jsonObject throws when the top level is not an
            // object; both land in the catch below.
            tempJsonModel = Json.parseToJsonElement(json).jsonObject
            emptyJson = tempJsonModel.isEmpty()

            if (!emptyJson) {
                tempJsonHash = json.hashCode()
                // Primitive content drops the quotes of a string; a missing key gives the text
                // "null".
                tempNumber = tempJsonModel["number"].let { (it as? JsonPrimitive)?.content ?: it.toString() }
                // removeSurrounding accepts both "42" and 42. A missing id yields "null", whose
                // toLong throws and marks the whole parse as failed.
                tempPortalId = tempJsonModel["id"].toString().removeSurrounding("\"").toLong()
                tempDesc = tempJsonModel["description"].let { (it as? JsonPrimitive)?.content ?: it.toString() }
                tempCreatedOn = tempJsonModel["createdOn"].toString().removeSurrounding("\"").toLong()

                // custom tour states
                tempJsonModel["status"]?.jsonArray?.forEach {
                    val stateData = Json.decodeFromJsonElement(LoadTourStates.CustomTourStateData.serializer(), it)
                    tempTourStates.add(LoadTourStates.createCustomTourState(stateData))
                }

                // attachments
                tempJsonModel["files"]?.jsonArray?.forEach {
                    val file = it.jsonObject
                    tempAttachments.add(
                        Attachment(
                            file["ref"].toString().removeSurrounding("\""),
                            file["name"].toString().removeSurrounding("\""),
                            file["type"].toString().removeSurrounding("\""),
                            file["size"].toString().toLong()
                        )
                    )
                }

                // inventories
                tempJsonModel["inventories"]?.jsonArray?.forEach {
                    val inventory = it.jsonObject
                    tempInventories.add(
                        Inventory(
                            inventory["uuid"].toString().removeSurrounding("\""),
                            inventory["title"].toString().removeSurrounding("\"")
                        )
                    )
                }

                // JSON for forms
                tempJsonModel["formDraftIds"]?.jsonArray?.let {
                    // Only an array with exactly one id is used; an empty array or several ids
                    // leave formDraftId at 0.
                    if ( it.size == 1 ) {
                        tempFormDraftId = it[0].toString().toLong()
                    }
                }

                // Progress data is looked up by the parsed portal id, with an empty record as the
                // fallback.
                tempProgressData = progressData[tempPortalId] ?: ProgressData.empty(tempPortalId)

                // JSON for Model
                val tempWorkflowJson = tempJsonModel["workflow"].toString().removeSurrounding("\"")
                // A missing key and an explicit JSON null both produce the text "null".
                if (tempWorkflowJson != "null") {
                    tempWorkflowId = tempWorkflowJson.toInt()
                    tempWorkFlow = workflows[tempWorkflowId]
                }
                else {
                    tempWorkflowId = 0
                }

                // without a tour id this is the tour itself, without a destination id it is a destination,
                // otherwise it is a shipment
                if (tourId == 0L) {
                    // Example with id 42: constructor ids (0, 0) give tourId 42; (7, 0) give
                    // destinationId 42; (7, 3) give destinationId 3 and shipmentId 42.
                    tempTourId = tempPortalId
                }
                else if (destinationId == 0L) {
                    tempDestinationId = tempPortalId
                }
                else {
                    tempDestinationId = destinationId
                    tempShipmentId = tempPortalId
                }
            }
        }
        catch (e: Exception) {
            errors.add( e.message.toString() )
            parseError = true
        }


        // Commits all values or none, so a failure halfway through never leaves some fields parsed
        // and others defaulted.
        if ( !parseError && !emptyJson ) {
            jsonHash = tempJsonHash
            desc = tempDesc
            number = tempNumber
            portalId = tempPortalId
            createdOn = tempCreatedOn
            formDraftId = tempFormDraftId
            workflowId = tempWorkflowId
            workflow = tempWorkFlow
            this.progressData = tempProgressData
            this.jsonModel = tempJsonModel
            this.tourId = tempTourId
            this.destinationId = tempDestinationId
            this.shipmentId = tempShipmentId
            this.inventories = tempInventories
            this.attachments = tempAttachments
            this.customTourStates = tempTourStates
        }
        else {
            jsonHash = 0
            desc = ""
            number = ""
            // Uses the constructor's tourId so that processError has an id to start from; it is 0
            // for empty().
            portalId = tourId
            createdOn = 0L
            formDraftId = 0L
            workflowId = 0
            workflow = null
            this.progressData = ProgressData.empty(0)
            this.jsonModel = JsonObject(LinkedHashMap())
            this.tourId = tourId
            this.destinationId = 0L
            this.shipmentId = 0L
            this.inventories = ArrayList()
            this.attachments = ArrayList()
            this.customTourStates = ArrayList()
        }


        // Runs only after every field is assigned, because processError reads tourJson and tourId
        // and writes states.
        if ( parseError ) {
           this.processErrors(errors)
        }
    }

    /**
     * Must be called before setShowAsDetail, setToBeClosed or setIsActive; without it those calls
     * change nothing.
     */
    fun setTourModel(model: TourModel) {
        this.tourModel = model
    }
    fun setShowAsDetail() {
        // Iterates over copies from toList, then sets the flag on this model last, so it stays
        // true even when this is the tour model that was just cleared.
        this.tourModel?.let { model ->
            model.showAsDetail = false

            model.destinations.values.toList().forEach {
                it.showAsDetail = false
                it.mustBeClosed = false

                it.shipments.values.toList().forEach {
                    it.showAsDetail = false
                    it.mustBeClosed = false
                }
            }

            this.showAsDetail = true
        }
    }
    fun setToBeClosed() {
        // The order matters: setShowAsDetail resets mustBeClosed on destinations and shipments, so
        // the flag has to be set afterwards.
        this.setShowAsDetail()
        this.mustBeClosed = true
    }


    fun setIsActive() {
        // Same pattern as setShowAsDetail: exactly one model in the tree is left active.
        this.tourModel?.let { model ->
            model.isActive = false

            model.destinations.values.toList().forEach {
                it.isActive = false
                it.shipments.values.toList().forEach {
                    it.isActive = false
                }
            }

            this.isActive = true
        }
    }

    fun processError(error: String, tourJson: String?) {
        // Only the first error builds the TourError and replaces the states; later calls just
        // append their message.
        if (this.error == null) {
            var json = this.tourJson
            var id = this.tourId

            // With no usable id, the id is read from this model's JSON, or from the passed
            // tourJson when that is empty. Example: empty() plus {"id":"5"} gives id 5.
            if (id <= 0) {
                try {
                    var tourModel = Json.parseToJsonElement(this.tourJson).jsonObject

                    if (tourModel.isEmpty()) {
                        json = tourJson ?: "{}"
                        tourModel = Json.parseToJsonElement(json).jsonObject
                    }

                    id = tourModel["id"].toString().removeSurrounding("\"").toLong()
                }
                catch (e: Exception) {
                    // Returns before creating a TourError, so error stays null and this message is
                    // dropped.
                    TourLib.shared().logger?.log(
                        "Error",
                        ILogger.LogLevel.error,
                        "tour json can not be parsed at all " + this.tourJson
                    )
                    return
                }
            }

            portalId = id
            tourId = id
            this.error = TourError(id, json, ArrayList(), true)

            // The replacement is a single delete state with id -1, so the model can only be
            // removed.
            val tourStateData = TourStateData(-1, 0, "delete", TourStateAction.deleted, 0, arrayListOf(LanguageData("de", "Löschen im Fehlerfall")))
            val tourState = LoadTourStates.createTourState(tourStateData)
            val list = ArrayList<TourState>()
            list.add(tourState)
            states = list
        }

        // Safe to dereference here because error was either already set or created just above.
        this.error!!.errors.add(error)
    }

    fun processErrors(errors: ArrayList<String>) {
        // Each message goes through processError with no fallback JSON, so id recovery depends
        // only on this model's own tourJson.
        errors.forEach {
            this.processError(it, null)
        }
    }

}
