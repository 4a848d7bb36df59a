/*
 * Holds one pending trailer check for a workflow node and resumes the workflow when the check
 * ends. create decodes JSON into the shared Tours holder, complete clears that holder and passes
 * the result to the node as a trailer_check condition, and save writes the data back to JSON.
 * create must come before complete, because complete reads the holder's state.
 */
package de.belmeza.cross.libtours.tourModels

import de.belmeza.cross.libtours.Tours
import de.belmeza.cross.libtours.interfaces.IGui
import de.belmeza.cross.libtours.load.LoadWorkflow
import de.belmeza.cross.libtours.processing.Processing
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement

@Serializable
data class TrailerCheckData(
    private val tourId:Long,
    private val destinationId :Long,
    private val nodeId:Int,
    val beaconId: String
) {
    companion object {
        /**
         * The non-null assertion throws if the shared holder is still empty after storing the
         * decoded data.
         */
        fun create(data:String) : TrailerCheckData {
            // Store trailer check data
            Tours.shared().setTrailerCheckData(Json.decodeFromString(data), informGui=false)
            return Tours.shared().trailerCheckData!!
        }
    }

    /**
     * The holder is cleared first. If the tour or destination is not found by id, nothing else
     * happens.
     */
    fun complete(result:Boolean) {
        // Remove trailer check data
        Tours.shared().setTrailerCheckData(null, informGui=false)

        // Trigger workflow continuation at node id:
        val tour = Tours.shared().getTour(id = tourId)
        if (tour is TourModel) {
            val destination = tour.destinations[destinationId]
            if (destination is DestinationModel) {
                val conditionState = if (result) ProgressData.ConditionState.RESULT_TRUE else ProgressData.ConditionState.RESULT_FALSE
                // A node without a correct_trailer_check action is executed with no actions, only
                // the condition pair.
                if (!isAction(destination)) {
                    TourState(nodeId, null, Pair(LoadWorkflow.Condition.Type.trailer_check, conditionState), null, null, "", 0, 0L, IGui.ElementLevel.none).also {
                        Processing.execute(destination, it)
                    }
                } else {
                    // Action correct_trailer_check found - show a message on a wrong trailer. Neither other action are supported.
                    var actions = HashMap<NodeAction, NodeActionContainer>()

                    // On an action node a true result executes nothing. Only a false result builds
                    // the message action.
                    if (!result) {
                        val newAction = NodeActionContainer(NodeAction.show_msg, ShowBadTrailerDialog(destination.trailerName))
                        actions[newAction.action] = newAction

                        // Attach open_form action if available
                        destination.workflow?.tourStates?.get(nodeId)?.actions?.get(NodeAction.correct_trailer_check)?.run {
                            if (params != null) {
                                val openFormAction = NodeActionContainer(NodeAction.open_form, params!!)
                                actions[openFormAction.action] = openFormAction
                            }
                            TourState(nodeId, actions, Pair(LoadWorkflow.Condition.Type.trailer_check, conditionState), null, null, "", 0, 0L, IGui.ElementLevel.none).also {
                                Processing.execute(destination, it)
                                // The same actions map is then handed on as GUI actions for this
                                // destination.
                                Processing.addTourDataToGuiActions(destination, it.actions)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * All four properties are written, private ones included, so create can restore the same
     * check.
     */
    fun save() : String {
        val json = Json.encodeToJsonElement(this)
        return json.toString()
    }
    private fun isAction(destination: DestinationModel) : Boolean {
        return try {
            // A missing workflow, node or actions map throws here and is caught as false, so such
            // nodes take the plain path.
            val nodeState = destination.workflow!!.tourStates[nodeId]!!
            nodeState.actions!!.containsKey(NodeAction.correct_trailer_check)
        } catch (e:Exception) { false }
    }
}
