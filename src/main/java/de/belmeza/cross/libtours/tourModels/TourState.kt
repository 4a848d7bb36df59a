/*
 * Describes one state a tour node can take, with its actions and an optional condition.
 */
package de.belmeza.cross.libtours.tourModels

import de.belmeza.cross.libtours.interfaces.IGui
import de.belmeza.cross.libtours.load.LoadWorkflow

/**
 * TourStates.get copies templates, filling portalId and level from the node.
 */
data class TourState(
        val id: Int,
        val actions: MutableMap<NodeAction, NodeActionContainer>?,
        val condition: Pair<LoadWorkflow.Condition.Type, ProgressData.ConditionState>?,
        val actionsSuccess: MutableMap<NodeAction, NodeActionContainer>?,
        val actionsFail: MutableMap<NodeAction, NodeActionContainer>?,
        val title: String,
        var sort: Int,
        var portalId: Long,
        var level: IGui.ElementLevel
)
