/*
 * Immutable pairing of a TourElementSuffix with its text string.
 */
package de.belmeza.cross.libtours.titleFormat.parser

data class SuffixData(val suffix: TourElementSuffix, val text: String)
