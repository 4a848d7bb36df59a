/*
 * Serializable data holder with three mutable string fields: simple, tour and custom.
 */
package de.belmeza.cross.libtours.Pnas

import kotlinx.serialization.Serializable

@Serializable
data class States (
    var simple : String,
    var tour : String,
    var custom : String
)
