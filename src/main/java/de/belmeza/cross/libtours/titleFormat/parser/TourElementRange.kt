/*
 * A pair of integer bounds, either of which may be null.
 */
package de.belmeza.cross.libtours.titleFormat.parser

data class TourElementRange(val from: Int?, val to: Int?)
