/*
 * Callback contract reporting deletion of all tours, string content per pnaNumber, attachment
 * descriptions with Long sizes, and node actions mapped to containers to execute.
 */
package de.belmeza.cross.libtours.interfaces

import de.belmeza.cross.libtours.tourModels.NodeAction
import de.belmeza.cross.libtours.tourModels.NodeActionContainer

interface INotification {

    fun allToursAreDeleted()

    fun data(pnaNumber: Int, content: String)

    data class Attachment(
        val ref: String,
        val name: String,
        val type: String,
        val size: Long
    )
    fun attachments(data: List<Attachment>)

    fun executeActions(
        actions: MutableMap<NodeAction, NodeActionContainer>
    )

}
