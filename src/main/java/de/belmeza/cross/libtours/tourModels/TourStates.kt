/*
 * Holds template state lists for each kind of node and turns them into copies for one node. get
 * picks a list through getStates: the model's own custom states come first, then the list for its
 * kind, then simple, then delete. It rebuilds each state's action map and stamps in the node's
 * portalId and level. When a form draft id is set, addForm then adds an open-form action to every
 * state whose set_state marks deletion.
 */
package de.belmeza.cross.libtours.tourModels

import de.belmeza.cross.libtours.interfaces.IGui

data class TourStates(
        val tour: List<TourState>,
        val destination: List<TourState>,
        val shipment: List<TourState>,
        val simple: List<TourState>,
        val delete: List<TourState>
) {

    fun get(model: BaseModel, forms: Forms?, formDraftId: Long): List<TourState> {
        val base = getStates(model)

        val modelStates = mutableListOf<TourState>()

        base.forEach {
            val actions = HashMap<NodeAction, NodeActionContainer>()
            // A fresh map keyed by each container's own action, so addForm's inserts leave the
            // template map untouched.
            it.actions?.forEach { (_, u) -> actions[u.action] = u }

            modelStates.add(TourState(
                    it.id,
                    actions,
                    it.condition,
                    it.actionsSuccess,
                    it.actionsFail,
                    it.title,
                    it.sort,
                    model.portalId,
                    IGui.ElementLevel.get(model)
            ))
        }

        return if(formDraftId == 0L) {
            modelStates
        } else {
            // An id missing from formById yields an empty form, and addForm then returns the
            // states unchanged.
            addForm(modelStates, forms?.formById?.get(formDraftId) ?: "")
        }
    }

    private fun getStates(model: BaseModel) = when {
        // states defined on the model itself
        model.customTourStates.isNotEmpty() -> {
            model.customTourStates
        }
        // default states for tours
        model is TourModel -> {
            if(this.tour.isNotEmpty())
                this.tour
            else
                getDefault()

        }
        // default states for destinations
        model is DestinationModel -> {
            if(this.destination.isNotEmpty())
                this.destination
            else
                getDefault()
        }
        // default states for shipments
        model is ShipmentModel -> {
            if(this.shipment.isNotEmpty())
                this.shipment
            else
                getDefault()
        }
        else -> {
            // default states for all other nodes
            getDefault()
        }
    }

    /**
     * An empty simple list falls back to delete, which may itself be empty.
     */
    private fun getDefault() : List<TourState> {
        return if(this.simple.isNotEmpty())
            this.simple
        else
            this.delete
    }

    // states that delete the node additionally open the given form
    private fun addForm(tourStates: List<TourState>, form: String) : List<TourState> {
        if(form.isEmpty())
            return tourStates

        tourStates.forEach {
            val actions = it.actions
            if(actions != null && actions.containsKey(NodeAction.set_state)) {
                val set = actions[NodeAction.set_state]!!
                // Only a set_state with PortalInfoParams whose action is deleted gets an open_form
                // entry; other state changes keep their actions as they are.
                if(set.params is PortalInfoParams && (set.params as PortalInfoParams).action == TourStateAction.deleted) {
                    val openForm = NodeActionContainer(NodeAction.open_form, OpenFormParams(form, 0, IGui.ElementLevel.none))
                    actions[openForm.action] = openForm
                }
            }
        }
        return tourStates
    }
}
