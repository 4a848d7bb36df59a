package de.belmeza.cross.libtours.workflow

import de.belmeza.cross.libtours.TourLib
import de.belmeza.cross.libtours.interfaces.IGui
import de.belmeza.cross.libtours.interfaces.ILogger
import de.belmeza.cross.libtours.interfaces.IStorage
import de.belmeza.cross.libtours.load.LoadTourStates
import de.belmeza.cross.libtours.load.LoadWorkflow
import de.belmeza.cross.libtours.tourModels.BaseModel
import de.belmeza.cross.libtours.tourModels.DestinationModel
import de.belmeza.cross.libtours.tourModels.LanguageData
import de.belmeza.cross.libtours.tourModels.NodeAction
import de.belmeza.cross.libtours.tourModels.NodeActionContainer
import de.belmeza.cross.libtours.tourModels.ProgressData
import de.belmeza.cross.libtours.tourModels.TourModel
import de.belmeza.cross.libtours.tourModels.TourState
import de.belmeza.cross.libtours.tourModels.TourStateAction
import de.belmeza.cross.libtours.tourModels.Workflow

/* ********************************************************************************************************************
 *
 * WFSetTourStates
 *
 * If there is a workflow in a tour, then the states that can be applied to the next object are set on
 * the respective object.
 *
 * Uses
 *   BaseModel
 *      In order to be able to address the base properties
 *   NodeAction
 *      To add the start action of the trailer check
 *
 * ******************************************************************************************************************** */

 internal class WFSetTourStates(tour: TourModel) {

    init {
        // Go through all objects
        tour.destinations.values.toList().forEach {  destination ->
            // Check the shipment if available
            destination.shipments.values.toList().forEach { shipment ->
                // Check shipment
                setTourStates(shipment)
            }

            // Check destination
            setTourStates(destination)
        }

        // Check the tour
        setTourStates(tour)
    }


    /* ****************************************************************************************************************
     *
     * setTourStates
     *
     * **************************************************************************************************************** */

    private fun setTourStates(baseModel: BaseModel) {
        // When canceled or completed delete those markup states
        if (  baseModel.progressData.progress == IStorage.Progress.canceled ||
              baseModel.progressData.progress == IStorage.Progress.completed) {
            // This clearing only lasts for models without a workflow. With a workflow, states are
            // rebuilt below from the current step.
            baseModel.states = arrayListOf()
        }

        // If there is no workflow nothing is to be done. Markup states remain untouched!
        if (baseModel.workflow == null) return  // Done !!

        // Empty list of marked states
        val states : ArrayList<TourState> = arrayListOf()

        // At the end step no further state is offered.
        if (baseModel.progressData.currentWFStep == Workflow.Link.Steps.end.value) {
            baseModel.states = states
            return
        }

        // Check underlying workflow and extract all possible markup protocols
        try {
            baseModel.workflow!!.let { wf ->
                val currentStep = baseModel.progressData.currentWFStep   // Current position in workflow
                // A step missing from wf.links throws here. The catch below reports it, and states
                // keep the value they had before this call.
                val availableLinks = wf.links[currentStep]!!             // Links for next progress step

                // Check if condition is set
                availableLinks.forEach { link ->
                    // No state data marked state => exclude
                    if (wf.tourStates[link.to] != null) {
                        // An empty result means the state has no condition or its condition
                        // yielded nothing, so the linked state itself is offered. Its sort is
                        // written onto the object held in wf.tourStates, so the value stays on
                        // that shared object.
                        val state = wf.tourStates[link.to]!!
                        val s = CheckCondition(baseModel, state, currentStep).getTourStates()
                        if (s.isEmpty()) {
                            state.sort = link.sort
                            states.add(state)
                        } else {
                            // States produced by a condition keep their own sort values.
                            states.addAll(s)
                        }
                    }
                }

                // Set array and sort according the order
                baseModel.states = states.sortedBy { it.sort }
            }
        }
        catch (ex: Exception) {
            // This also receives the exceptions the condition checks throw for a non-destination
            // or a missing stored condition. baseModel.states is not assigned in that case.
            baseModel.processError("WFSetTourStates - ${ex.message}", null)
        }
    }

    
    /* ****************************************************************************************************************
     *
     * class CheckCondition
     *
     * **************************************************************************************************************** */

    internal class CheckCondition(
        val baseModel: BaseModel,
        val tourState: TourState,
        val currentWfStep: Int) {

        /**
         * Results accumulate in this list, and one instance is created per link.
         */
        private val tourStates = ArrayList<TourState> ()

        // Return a list of state based on the condition set int he tourState
        fun getTourStates() : ArrayList<TourState> {
            // With no condition the list stays empty, and the caller then offers the linked state
            // itself.
            if (tourState.condition != null) {

                var condResult = when (tourState.condition!!.first) {
                    LoadWorkflow.Condition.Type.trailer_check -> {
                        conditionTrailerCheck()
                    }

                    LoadWorkflow.Condition.Type.all_children_done -> {
                        conditionAllChildrenAllClosed(baseModel)
                    }

                    LoadWorkflow.Condition.Type.destination_has_trailer -> {
                        conditionDestinationHsTrailer()
                    }
                }

                // Status change must be possible even without trailer
                var newTourState: TourState? = null
                // When destination_has_trailer is decided, the links for that result are searched
                // for a trailer_check state. If several match, the last one wins and replaces
                // tourState for the lookup below. A stored trailer_check result then replaces
                // condResult. Example: trailer present (TRUE) and stored (trailer_check,
                // CAN_NOT_BE_STARTED) gives condResult CAN_NOT_BE_STARTED, so the else branch runs
                // instead.
                if ((  condResult == ProgressData.ConditionState.RESULT_TRUE
                            || condResult == ProgressData.ConditionState.RESULT_FALSE)
                    && tourState.condition!!.first == LoadWorkflow.Condition.Type.destination_has_trailer) {
                    val res = condResult == ProgressData.ConditionState.RESULT_TRUE
                    baseModel.workflow?.let { wf ->
                        val linkList = wf.getLinksAccordingConditionResult(res, tourState)
                        linkList?.forEach { state ->
                            when (state.condition?.first) {
                                LoadWorkflow.Condition.Type.trailer_check -> {
                                    newTourState = state
                                    // progressData.condition must be set here. A null throws, and
                                    // the caller's catch reports it.
                                    if (baseModel.progressData.condition!!.first == LoadWorkflow.Condition.Type.trailer_check) {
                                        // Take over the result
                                        baseModel.progressData.condition!!.let {
                                            condResult = it.second
                                        }
                                    }
                                }
                                LoadWorkflow.Condition.Type.all_children_done -> {}
                                LoadWorkflow.Condition.Type.destination_has_trailer -> {}
                                null -> {}
                            }
                        }
                    }
                }

                if (condResult == ProgressData.ConditionState.RESULT_TRUE || condResult == ProgressData.ConditionState.RESULT_FALSE) {
                    // Get the state/action for the current workflow position according matching result
                    val res = condResult == ProgressData.ConditionState.RESULT_TRUE

                    baseModel.workflow!!.getLinksAccordingConditionResult(res, newTourState ?: tourState)?.let {

                        tourStates.addAll(it)

                        // Create TourState for deletetion if there are no additional states to set
                        if (condResult == ProgressData.ConditionState.RESULT_TRUE && tourStates.isEmpty()) {
                            val tourStateData = LoadTourStates.TourStateData(
                                -1,
                                0,
                                "delete",
                                TourStateAction.deleted,
                                0,
                                arrayListOf(
                                    LanguageData("de", "Löschen")
                                ))

                            tourStates.add(LoadTourStates.createTourState(tourStateData))
                        }
                    }
                }
                else {
                    // Set condition in the object
                    if(tourState.condition!!.first == LoadWorkflow.Condition.Type.trailer_check) {
                        // An undecided trailer_check result is stored on the model, so later
                        // passes read it back in conditionTrailerCheck and the block above.
                        baseModel.progressData.condition = Pair(LoadWorkflow.Condition.Type.trailer_check, condResult)

                        // Add start button if marked state
                        if (condResult == ProgressData.ConditionState.CAN_NOT_BE_STARTED) {
                            // Start button has not been added yet and thus also no beginning process
                            // Set the start state
                            var nodeActionContainer = NodeActionContainer(NodeAction.start_trailer_check_condition, null)
                            val nodeActions = HashMap<NodeAction, NodeActionContainer>()
                            nodeActions[NodeAction.start_trailer_check_condition] = nodeActionContainer

                            // The start-button state reuses the id of the conditioned state.
                            tourStates.add(
                                TourState(
                                    tourState.id,
                                    nodeActions,
                                    null,
                                    null,
                                    null,
                                    "Start Trailercheck Bedingung",
                                    0,
                                    0L,
                                    IGui.ElementLevel.none
                                )
                            )
                        }
                    }
                    else if (tourState.condition!!.first == LoadWorkflow.Condition.Type.destination_has_trailer && condResult == ProgressData.ConditionState.NOT_PROCESSED) {
                        if(baseModel is DestinationModel) {

                            // Not processed yet: the branch is chosen directly from whether a
                            // trailer id is present. Only trailer_check states from that branch
                            // are offered. Non-destinations get nothing.
                            val res = baseModel.trailerId.length > 0
                            baseModel.workflow?.let { wf ->
                                val linkList = wf.getLinksAccordingConditionResult(res, tourState)
                                linkList?.forEach { state ->
                                    when (state.condition?.first) {
                                        LoadWorkflow.Condition.Type.trailer_check -> {
                                            tourStates.add(state)
                                        }
                                        LoadWorkflow.Condition.Type.all_children_done -> {}
                                        LoadWorkflow.Condition.Type.destination_has_trailer -> {}
                                        null -> {}
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return tourStates
        }


        /* ************************************************************************************************************
         *
         * conditionDestinationHsTrailer
         *
         * The result depends on the fact that there if a trailer number has been scanned in the destination
         * If so; result is true
         * If there isn't condition
         * If there is yes but there isn't a result => should not end up here !
         * In any case if there are two states but nothing has been scanned
         *
         * ************************************************************************************************************ */

        private fun conditionDestinationHsTrailer() : ProgressData.ConditionState {

            // Check if there is a destination
            if(baseModel !is DestinationModel) {
                TourLib.shared().logger?.log("WFSetTourStates", ILogger.LogLevel.error, "conditionDestinationHsTrailer() - no destination")
                throw Exception("conditionDestinationHsTrailer() - no destination")
            }

            // Step -1 with no stored condition is the only case that needs no stored condition.
            // Every other case throws if none is stored.
            if(currentWfStep == -1 && baseModel.progressData.condition == null) {
                return ProgressData.ConditionState.NOT_PROCESSED
            }

            // There is a destination
            if(baseModel.progressData.condition == null) {
                TourLib.shared().logger?.log("WFSetTourStates", ILogger.LogLevel.error, "conditionDestinationHsTrailer() - no condition")
                throw Exception("conditionDestinationHsTrailer() - no condition")
            }

            // There is a trailer
            // Must not be scanned => cab nly been updated from the master tour_info
            // Under these conditions:
            //   - trailer_id wurde verwaltet (hts true)
            //       - downloaded => libTour_XXX
            //       - scanned    => user scannt
            // oder
            //   - trailer_id wurde nicht verwaltent (hts false)
            if(baseModel.progressData.condition!!.first == LoadWorkflow.Condition.Type.destination_has_trailer) {
                // A stored FALSE for destination_has_trailer wins over the trailer id. Any other
                // stored value falls through to the trailerId check.
                if(baseModel.progressData.condition!!.second == ProgressData.ConditionState.RESULT_FALSE) {
                    return baseModel.progressData.condition!!.second
                }

                if(baseModel.progressData.condition!!.second == ProgressData.ConditionState.RESULT_FALSE) {
                    return baseModel.progressData.condition!!.second
                }
            }

            // A non-empty trailerId gives TRUE, an empty one gives FALSE.
            if(baseModel.trailerId.length > 0) {
                return ProgressData.ConditionState.RESULT_TRUE
            }
            return ProgressData.ConditionState.RESULT_FALSE
        }


        /* ************************************************************************************************************
         *
         * conditionTrailerCheck
         *
         * There are two states
         *   - starting process is not yet posible
         *   - somewhere between starting process and result in progressData
         *
         * - There is no destination
         *     An exception is thrown.
         *
         * ************************************************************************************************************ */

        private fun conditionTrailerCheck() : ProgressData.ConditionState {

            // Check if there is a destination
            if(baseModel !is DestinationModel) {
                TourLib.shared().logger?.log("WFSetTourStates", ILogger.LogLevel.error, "conditionTrailerCheck() - no destination")
                throw Exception("conditionTrailerCheck() - no destination")
            }

            // Check if currenet step of workflow is starting point => onnly button => no processing
            if(currentWfStep == -1 && baseModel.progressData.condition == null) {
                return ProgressData.ConditionState.CAN_NOT_BE_STARTED
            }

            // There is a destination
            if(baseModel.progressData.condition == null) {
                TourLib.shared().logger?.log("WFSetTourStates", ILogger.LogLevel.error, "conditionTrailerCheck() - no condition")
                throw Exception("conditionTrailerCheck() - no condition")
            }

            // What is in progress data ???
            return baseModel.progressData.condition!!.second
        }


        /* ************************************************************************************************************
         *
         * conditionAllChildrenAllClosed
         *   Condition all_children_done
         *
         * ************************************************************************************************************ */

        private fun conditionAllChildrenAllClosed(baseModel: BaseModel) : ProgressData.ConditionState {
            // Models with no child list get an empty list, which yields RESULT_TRUE.
            val list: List<BaseModel> = when (baseModel) {
                is TourModel -> baseModel.destinations.values.toList()
                is DestinationModel -> baseModel.shipments.values.toList()
                else -> arrayListOf()
            }

            list.forEach {
                // Canceled counts as done, like completed. Example: [completed, canceled] gives
                // TRUE, and [completed, open] gives FALSE.
                if(it.progressData.progress != IStorage.Progress.completed && it.progressData.progress != IStorage.Progress.canceled) {
                    return ProgressData.ConditionState.RESULT_FALSE
                }
            }
            return ProgressData.ConditionState.RESULT_TRUE
        }
    }
}
