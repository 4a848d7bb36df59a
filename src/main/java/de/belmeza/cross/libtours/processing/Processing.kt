/*
 * Runs workflow nodes against tour models. `execute` takes a TourState reached in a model's
 * workflow, runs its action map or its condition, looks along the outgoing links for a condition
 * node to start, and then refreshes the owning tour. Actions turn into progress updates, PNA
 * messages (660 on first read, 663 for state changes), trailer check data on the shared Tours
 * object, and GUI notifications. Progress is kept in each model's progressData, where completed
 * and canceled block later updates. System states such as sysStateRead, sysNavStarted and
 * sysStateDelete are fed back through `execute`, so calls can recurse.
 */
package de.belmeza.cross.libtours.processing

import de.belmeza.cross.libtours.TourLib
import de.belmeza.cross.libtours.Tours
import de.belmeza.cross.libtours.interfaces.IGui
import de.belmeza.cross.libtours.interfaces.ILogger
import de.belmeza.cross.libtours.interfaces.IPnaProcessor
import de.belmeza.cross.libtours.interfaces.IStorage
import de.belmeza.cross.libtours.load.LoadWorkflow
import de.belmeza.cross.libtours.tourModels.BaseModel
import de.belmeza.cross.libtours.tourModels.DestinationModel
import de.belmeza.cross.libtours.tourModels.NavigationParams
import de.belmeza.cross.libtours.tourModels.NodeAction
import de.belmeza.cross.libtours.tourModels.NodeActionContainer
import de.belmeza.cross.libtours.tourModels.NodeActionParams
import de.belmeza.cross.libtours.tourModels.OpenFormParams
import de.belmeza.cross.libtours.tourModels.OrderModel
import de.belmeza.cross.libtours.tourModels.PnaParams
import de.belmeza.cross.libtours.tourModels.PortalInfoParams
import de.belmeza.cross.libtours.tourModels.ProgressData
import de.belmeza.cross.libtours.tourModels.ShipmentModel
import de.belmeza.cross.libtours.tourModels.TourModel
import de.belmeza.cross.libtours.tourModels.TourState
import de.belmeza.cross.libtours.tourModels.TourStateAction
import de.belmeza.cross.libtours.tourModels.TrailerCheckData
import de.belmeza.cross.libtours.tourModels.Workflow

class Processing {

    companion object {

        /**
         * Entry point for one workflow state. The model is marked for detail display first. An
         * action map takes precedence over a condition, so a state carrying both only runs its
         * actions. The look-ahead runs in both cases, and the refresh comes last so that it sees
         * every change. Orders refresh by orderTourId and all other models by tourId.
         */
        fun execute(baseModel:BaseModel, state:TourState) {
            baseModel.setShowAsDetail()
            if(state.actions != null) {
                processActions(baseModel, state)
            }
            else if(state.condition != null) {
                processConditions(baseModel, state)
            }
            this.checkConditionIfNextState(baseModel, state)

            if(baseModel is OrderModel) {
                Tours.shared().refreshTour(baseModel.orderTourId)
            }
            else {
                Tours.shared().refreshTour(baseModel.tourId)
            }
        }

        /**
         * Follows every link leaving state.id to its target state. A trailer_check target is
         * started and ends the whole search, because `return` inside the inline `let` and
         * `forEach` leaves this function. A destination_has_trailer target is evaluated at once.
         * If its result is still TRUE or FALSE afterwards, the branch links for that result are
         * searched for the first trailer_check state, which is started. Any other outcome ends the
         * search.
         */
        private fun checkConditionIfNextState(baseModel:BaseModel, state:TourState) {
            baseModel.workflow?.let {wf ->
                wf.links[state.id]?.forEach {link ->
                    wf.tourStates[link.to]?.let {nextTourState ->
                        when(nextTourState.condition?.first) {
                            LoadWorkflow.Condition.Type.trailer_check -> {
                                this.startTrailerCheckCondition(baseModel, nextTourState)
                                return
                            }
                            LoadWorkflow.Condition.Type.destination_has_trailer -> {
                                this.destinationHasTrailer(baseModel, nextTourState)

                                // The condition is read back, not taken from
                                // destinationHasTrailer, because the success or fail actions run
                                // by processConditions may have replaced it, for example with
                                // start_trailer_check_condition.
                                val c = baseModel.progressData.condition

                                if(c?.second == ProgressData.ConditionState.RESULT_TRUE || c?.second == ProgressData.ConditionState.RESULT_FALSE) {
                                    val b = c?.second == ProgressData.ConditionState.RESULT_TRUE
                                    wf.getLinksAccordingConditionResult(b, nextTourState).forEach {conditionState ->
                                        if(conditionState.condition != null && conditionState.condition?.first == LoadWorkflow.Condition.Type.trailer_check) {
                                            this.startTrailerCheckCondition(baseModel, conditionState)
                                            return
                                        }
                                    }
                                }
                                else {
                                    return
                                }
                            }
                            else -> {}
                        }
                    }
                }
            }
        }

        /**
         * Records the state's condition on the model and, once the result is known, runs the
         * matching success or fail actions. Both trailer conditions need a DestinationModel. For
         * any other model, the function returns before anything is stored.
         */
        private fun processConditions(baseModel:BaseModel, state:TourState) {
            when(state.condition!!.first) {
                LoadWorkflow.Condition.Type.trailer_check,
                LoadWorkflow.Condition.Type.destination_has_trailer ->  if(baseModel !is DestinationModel) return
                else -> {}
            }

            baseModel.progressData.condition = Pair(state.condition!!.first, state.condition!!.second)

            // NOT_PROCESSED or CAN_NOT_BE_STARTED only get recorded. No branch actions run until
            // the state arrives again with a result.
            if(state.condition!!.second == ProgressData.ConditionState.RESULT_FALSE || state.condition!!.second == ProgressData.ConditionState.RESULT_TRUE) {
                baseModel.workflow?.tourStates?.get(state.id)?.let {nodeState ->
                    var actions = if(state.condition!!.second != ProgressData.ConditionState.RESULT_FALSE) nodeState.actionsSuccess else nodeState.actionsFail
                    this.addTourDataToGuiActions(baseModel, actions)
                    // The synthetic state carries only the chosen actions. Its condition and
                    // branch maps are null and its level is none, so processActions cannot branch
                    // again.
                    val s = TourState(state.id, actions, null, null, null, state.title, state.sort, 0, IGui.ElementLevel.none)
                    val list = arrayListOf(s)
                    BaseModel.addTourDataToFormParams(list, baseModel.portalId, IGui.ElementLevel.destination)
                    BaseModel.addTourDataToNavigationParams(0.0, 0.0, list)
                    this.processActions(baseModel, s)

                    // Once a trailer check has a result, the shared check data is cleared so that
                    // a new check can start.
                    if(state.condition!!.first == LoadWorkflow.Condition.Type.trailer_check) {
                        Tours.shared().setTrailerCheckData(null, false)
                    }
                }
            }
        }

        /**
         * Handles each container in the state's action map. The first three kinds need no local
         * work; they reach the GUI through addTourDataToGuiActions instead.
         */
        private fun processActions(baseModel:BaseModel, state:TourState) {
            state.actions?.values?.forEach {container ->
                when(container.action) {
                    NodeAction.open_form -> {
                        //nur Weiterleitung
                    }
                    NodeAction.open_url -> {
                        //nur Weiterleitung
                    }
                    NodeAction.show_msg -> {
                        //nur Weiterleitung
                    }
                    NodeAction.send_pna -> {
                        // The cast throws if a send_pna container carries different params.
                        val pna = container.params as PnaParams
                        TourLib.shared().pnaProcessor?.execute(IPnaProcessor.PNA(pna.number, pna.data, pna.gps))
                    }
                    NodeAction.set_state -> {
                        this.setTourState(baseModel, container.params, state.title, state.id)
                    }
                    NodeAction.set_wf_step -> {
                        // Params are optional here. Without them the progress is stored but no PNA
                        // 663 is sent.
                        val params = container.params?.let { it as PortalInfoParams }
                        this.setProgress(baseModel, IStorage.Progress.custom, state.title, state.id, params)
                    }
                    NodeAction.trigger_state -> {
                        this.sendPNA663(baseModel, container.params as PortalInfoParams, null)
                    }
                    NodeAction.start_navigation -> {
                        // Runs the workflow's navigation-started system state as a nested execute,
                        // then hands its actions to the GUI.
                        baseModel.workflow?.sysNavStarted?.let {state ->
                            this.execute(baseModel, state)
                            this.addTourDataToGuiActions(baseModel, state.actions)
                        }
                    }
                    NodeAction.delete_open_childs -> {
                        this.completeChildren(baseModel, state.title, container.params as PortalInfoParams)
                        baseModel.setIsActive()
                    }
                    NodeAction.start_trailer_check_condition -> {
                        this.startTrailerCheckCondition(baseModel, state)
                    }
                    NodeAction.correct_trailer_check -> {
                        // This `return` leaves processActions, not just this container, so later
                        // actions in the map are skipped for non-destinations.
                        if(baseModel !is DestinationModel) return
                        val data = TrailerCheckData(baseModel.tourId, baseModel.portalId, state.id, baseModel.trailerId)
                        Tours.shared().setTrailerCheckData(data, true)
                    }
                    NodeAction.go_to_child -> {
                        // Only opens the children and records the step. The null params mean no
                        // PNA 663 goes out.
                        this.setFirstChildrenOpened(baseModel)
                        this.setProgress(baseModel, IStorage.Progress.custom, state.title, state.id, null)
                    }
                }
            }
        }

        /**
         * Fills the action params in place with this model's data before the notification handler
         * runs them. Null maps, and models whose level is none or order, are ignored. For example,
         * a destination at lat 48.1 and lon 11.5 with a start_navigation action gets those
         * coordinates written into its NavigationParams.
         */
        fun addTourDataToGuiActions(baseModel:BaseModel, actions:MutableMap<NodeAction, NodeActionContainer>?) {
            actions?.let {
                val level = BaseModel.determineTourLevel(baseModel)

                if(level == IGui.ElementLevel.none || level == IGui.ElementLevel.order) return

                if(actions.containsKey(NodeAction.open_form)) {
                    val params = (actions[NodeAction.open_form]?.params as OpenFormParams)
                    params.portalId = baseModel.portalId
                    params.level = level
                }

                if(level == IGui.ElementLevel.destination && actions.containsKey(NodeAction.start_navigation)) {
                    val dest = baseModel as DestinationModel
                    (actions[NodeAction.start_navigation]?.params as NavigationParams).lat = dest.lat
                    (actions[NodeAction.start_navigation]?.params as NavigationParams).lon = dest.lon
                }

                TourLib.shared().notification?.executeActions(actions)
            }
        }

        /**
         * Evaluates destination_has_trailer from the trailer id: an empty trailerId gives
         * RESULT_FALSE and any other value gives RESULT_TRUE. It then runs processConditions on a
         * copy of the node carrying that result, which executes the matching success or fail
         * actions.
         */
        private fun destinationHasTrailer(baseModel:BaseModel, tourState:TourState) {
            if(baseModel !is DestinationModel) {
                TourLib.shared().logger?.log("WFSetTourStates", ILogger.LogLevel.error, "startTrailerCheckCondition() - no destination")
                throw Exception("startTrailerCheckCondition() - no destination")
            }

            TourLib.shared().logger?.log("WFSetTourStates", ILogger.LogLevel.debug, "destinationHasTrailer() - nodeId: ${tourState.id}")
            val condition = if(baseModel.trailerId.isEmpty()) Pair(LoadWorkflow.Condition.Type.destination_has_trailer, ProgressData.ConditionState.RESULT_FALSE) else Pair(LoadWorkflow.Condition.Type.destination_has_trailer, ProgressData.ConditionState.RESULT_TRUE)
            baseModel.progressData.condition = condition
            this.processConditions(baseModel, TourState(tourState.id, tourState.actions, condition, tourState.actionsSuccess, tourState.actionsFail, tourState.title, tourState.sort, tourState.portalId, tourState.level))
        }

        /**
         * Only one trailer check can be pending at a time. If Tours already holds check data, the
         * condition is marked CAN_NOT_BE_STARTED and nothing else changes. Otherwise the check
         * data is stored with the node id, and the condition stays NOT_PROCESSED until a result
         * arrives.
         */
        private fun startTrailerCheckCondition(baseModel:BaseModel, tourState:TourState) {
            if(baseModel !is DestinationModel) {
                TourLib.shared().logger?.log("WFSetTourStates", ILogger.LogLevel.error, "startTrailerCheckCondition() - no destination")
                throw Exception("startTrailerCheckCondition() - no destination")
            }

            if(Tours.shared().trailerCheckData != null) {
                baseModel.progressData.condition = Pair(LoadWorkflow.Condition.Type.trailer_check, ProgressData.ConditionState.CAN_NOT_BE_STARTED)
                return
            }

            val tourId = baseModel.toutId
            val portalId = baseModel.portalId
            val trailerId = baseModel.trailerId

            TourLib.shared().logger?.log("WFSetTourStates", ILogger.LogLevel.debug, "startTrailerCheckCondition() - nodeId: ${tourState.id}")
            Tours.shared().setTrailerCheckData(TrailerCheckData(tourId, portalId, tourState.id, trailerId), true)
            baseModel.progressData.condition = Pair(LoadWorkflow.Condition.Type.trailer_check, ProgressData.ConditionState.NOT_PROCESSED)
        }

        /**
         * Only tours and destinations have children to open. For any other model the safe casts
         * give null and nothing happens.
         */
        private fun setFirstChildrenOpened(baseModel:BaseModel) {
            (baseModel as? TourModel ?: baseModel as? DestinationModel)?.progressData?.openChildren = true
        }

        /**
         * Maps a set_state action onto progress. Models already completed or canceled are left
         * alone. Deleting runs the workflow's sysStateDelete state first and then completes the
         * model with the end step, so deleting with wfStep 7 stores the end step value instead of
         * 7.
         */
        private fun setTourState(baseModel:BaseModel, params:NodeActionParams?, title:String, wfStep:Int) {
            if(baseModel.progressData.progress == IStorage.Progress.completed || baseModel.progressData.progress == IStorage.Progress.canceled) return

            // The cast throws if params is null or has another type.
            val p = params as PortalInfoParams

            val progress = when(p.action) {
                TourStateAction.nothing -> IStorage.Progress.custom
                TourStateAction.active -> IStorage.Progress.active
                TourStateAction.deleted -> {
                    baseModel.workflow?.sysStateDelete?.let {
                        this.execute(baseModel, it)
                        this.addTourDataToGuiActions(baseModel, it.actions)
                    }
                    IStorage.Progress.completed
                }
            }

            this.setProgress(baseModel, progress, title, if(progress == IStorage.Progress.completed) Workflow.Link.Steps.end.value else wfStep, p)

            // Completion cascades to children or sends the order's PNA. Activation marks the model
            // active.
            when(baseModel.progressData.progress) {
                IStorage.Progress.completed -> {
                    this.completeChildren(baseModel, title, p)
                }
                IStorage.Progress.active -> {
                    baseModel.setIsActive()
                }
                else -> {}
            }
        }

        /**
         * Moves a model from neu to read exactly once; every other progress value returns at once.
         * For a DestinationModel with portalId 42, the PNA 660 payload is [1, 42, "gelesen", 0].
         * The read system state is then executed, and the owning tour is refreshed as in execute.
         */
        fun read(baseModel:BaseModel) {
            val progressData = baseModel.progressData

            if(progressData.progress != IStorage.Progress.neu) return

            progressData.progress = IStorage.Progress.read
            progressData.stateText = "gelesen"

            // level code sent with PNA 660
            val level  = when(baseModel) {
                is TourModel -> 0
                is DestinationModel -> 1
                is OrderModel -> 2
                is ShipmentModel -> 2
                else -> -1
            }

            // Models that are none of the four listed types get no PNA 660, but still run the read
            // state.
            if(level != -1) {
                TourLib.shared().pnaProcessor?.execute(IPnaProcessor.PNA(660, listOf(level, baseModel.portalId, "gelesen", 0), true))
            }

            baseModel.workflow?.sysStateRead?.let {state ->
                this.execute(baseModel, state)
                this.addTourDataToGuiActions(baseModel, state.actions)
            }
            baseModel.setShowAsDetail()

            if(baseModel is OrderModel) {
                Tours.shared().refreshTour(baseModel.orderTourId)
            }
            else {
                Tours.shared().refreshTour(baseModel.tourId)
            }
        }

        /**
         * An order sends a single tour-level PNA 663 for its orderTourId. A destination completes
         * each of its shipments. A tour completes each destination and then recurses into that
         * destination's shipments. Children that are already completed or canceled are skipped by
         * setProgress.
         */
        private fun completeChildren(baseModel:BaseModel, text:String, params:PortalInfoParams) {
            if(baseModel is OrderModel) {
                this.sendPNA663(baseModel, params, baseModel.orderTourId)
            }
            else if(baseModel is DestinationModel) {
                baseModel.shipments.values.forEach {shipment ->
                    this.setProgress(shipment, IStorage.Progress.completed, text, Workflow.Link.Steps.end.value, params)
                }
            }
            else if(baseModel is TourModel) {
                baseModel.destinations.values.forEach {destination ->
                    this.setProgress(destination, IStorage.Progress.completed, text, Workflow.Link.Steps.end.value, params)
                    this.completeChildren(destination, text, params)
                }
            }
        }

        /**
         * The single writer of progress, state text and workflow step. Completed and canceled are
         * final, so later calls are ignored. A PNA 663 is sent only when params are given.
         */
        private fun setProgress(baseModel:BaseModel, progress:IStorage.Progress, text:String, wfStep:Int, params:PortalInfoParams?) {
            if(baseModel.progressData.progress == IStorage.Progress.completed || baseModel.progressData.progress == IStorage.Progress.canceled) {
                return
            }

            baseModel.progressData.progress = progress
            baseModel.progressData.stateText = text
            baseModel.progressData.currentWFStep = wfStep

            params?.let {
                this.sendPNA663(baseModel, params, null)
            }
        }

        /**
         * Sends PNA 663 with the level and id of the element that changed. A non-null tourId takes
         * precedence: with tourId 5 the level is tour and the id is 5, whatever the model is.
         * Otherwise orders and shipments report as shipment, destinations as destination, and
         * tours and other models as tour, each with their own portalId.
         */
        private fun sendPNA663(baseModel:BaseModel, params:PortalInfoParams, tourId:Long?) {
            val level = when {
                tourId != null -> IGui.ElementLevel.tour
                baseModel is OrderModel -> IGui.ElementLevel.shipment
                baseModel is TourModel -> IGui.ElementLevel.tour
                baseModel is DestinationModel -> IGui.ElementLevel.destination
                baseModel is ShipmentModel -> IGui.ElementLevel.shipment
                baseModel is BaseModel -> IGui.ElementLevel.tour
                else -> IGui.ElementLevel.none
            }

            if(level == IGui.ElementLevel.none) return

            val id = tourId?.let {it} ?: baseModel.portalId
            // Payload order: level value, id, German text, action value, aid as a string, ident
            // (empty when null), locale and title.
            TourLib.shared().pnaProcessor?.execute(IPnaProcessor.PNA(663, listOf(level.value, id, params.language.german, params.action.value, params.aid.toString(), params.ident ?: "", params.language.locale, params.language.title), true))
        }
    }
}
