/*
 * Immutable value holding a language's title, locale and german fields.
 */
package de.belmeza.cross.libtours.tourModels

data class Language(
    val title: String,
    val locale: String,
    val german: String
)
