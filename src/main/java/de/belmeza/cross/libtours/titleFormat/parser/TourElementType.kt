/*
 * Five element kinds; each TitleTourElement carries exactly one as its type.
 */
package de.belmeza.cross.libtours.titleFormat.parser

enum class TourElementType
{
    TOUR, DESTINATION, SHIPMENT, ORDER, SCOPE
}
