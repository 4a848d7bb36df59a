/*
 * Serializable progress record for one portal. It holds the state text, the progress (stored under
 * the JSON key "state"), the current workflow step, open flags and an optional condition outcome.
 */
package de.belmeza.cross.libtours.tourModels

import de.belmeza.cross.libtours.interfaces.IStorage
import de.belmeza.cross.libtours.load.LoadWorkflow
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProgressData(
    var stateText: String,
    @SerialName("state") var progress: IStorage.Progress,
    val portalId: Long,
    var currentWFStep: Int,
    var opened: Boolean? = false,
    var openChildren: Boolean? = false,
    var condition: Pair<LoadWorkflow.Condition.Type, ConditionState>? = null
) {
    /**
     * Outcome codes for a condition: a result is 1 or 0, and the not-evaluated cases are negative.
     */
    enum class ConditionState(val value: Int) {
        CAN_NOT_BE_STARTED(-3),
        NOT_PROCESSED(-2),
        RESULT_TRUE(1),
        RESULT_FALSE(0)
    }

    companion object {
        /**
         * Starts at the workflow start step; openChildren and condition keep their defaults, false
         * and null.
         */
        fun empty(portalId: Long) = ProgressData(
            stateText = "ungelesen",
            progress = IStorage.Progress.neu,
            portalId = portalId,
            currentWFStep = Workflow.Link.Steps.start.value,
            opened = false
        )
    }
}
