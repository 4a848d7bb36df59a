/*
 * Serializable snapshot of saved progress for one tour: the tour itself, its order, its
 * destinations and its shipments.
 */
package de.belmeza.cross.libtours.tourModels

import kotlinx.serialization.Serializable

@Serializable
data class ProgressStore(
    val tour : ProgressData?,
    val destinations : List<ProgressData>?,
    val shipments : List<ProgressData>?,
    val order : ProgressData?,
    val tourId : Long
)
