/*
 * Serializable settings record; empty() gives the fallback: NEWEST order, sorting allowed,
 * linesToShow -1.
 */
package de.belmeza.cross.libtours

import kotlinx.serialization.Serializable

@Serializable
data class Configs(
    var sortMode: SortMode,
    var sortIsAllowed: Boolean,
    var linesToShow: Int
) {
    companion object {
        fun empty(): Configs {
            return Configs(SortMode.NEWEST, true, -1)
        }
    }
}
