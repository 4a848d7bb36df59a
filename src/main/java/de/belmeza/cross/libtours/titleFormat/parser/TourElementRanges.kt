/*
 * Empty open class typing TitleTourElement.range; subclasses may add range data.
 */
package de.belmeza.cross.libtours.titleFormat.parser

open class TourElementRanges
