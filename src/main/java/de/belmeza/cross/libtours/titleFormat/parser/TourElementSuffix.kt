/*
 * Three suffix kinds, apart from TitleTourElement's SuffixData fields skip, suffix and text.
 */
package de.belmeza.cross.libtours.titleFormat.parser

enum class TourElementSuffix
{
    LTEXT, RTEXT, SKIP
}
