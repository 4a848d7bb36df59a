/*
 * When an order's progress is completed or canceled, marks its GUI state completed and clears its
 * states; otherwise the order is left unchanged.
 */
package de.belmeza.cross.libtours.tourModels

import de.belmeza.cross.libtours.interfaces.IGui
import de.belmeza.cross.libtours.interfaces.IStorage

class ApplyYFRulesToOrder(val order: OrderModel)
{
    init
    {
        if (order.progressData.progress == IStorage.Progress.completed ||
            order.progressData.progress == IStorage.Progress.canceled)
        {
            order.guiState = IGui.ElementState.completed
            order.states = ArrayList()
        }
    }
}
