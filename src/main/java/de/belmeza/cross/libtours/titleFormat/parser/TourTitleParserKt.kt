/*
 * Holds TAG, the label TourTitleParser uses for its error log entries.
 */
@file:JvmName("TourTitleParserKt")

package de.belmeza.cross.libtours.titleFormat.parser

internal const val TAG       = "TourTitleParser"
