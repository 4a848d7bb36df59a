/*
 * Serializable raw format templates for title, subtitle and destination text.
 */
package de.belmeza.cross.libtours.titleFormat

import kotlinx.serialization.Serializable

@Serializable
data class FormatConfig(val title: String, val subtitle: String, val destinations: String)
