/*
 * Serializable pair of l and a nullable t, compared by value.
 */
package de.belmeza.cross.libtours.tourModels

import kotlinx.serialization.Serializable

@Serializable
data class LanguageData(
    val l: String,
    val t: String?,
)
