package de.belmeza.cross.libtours

/**
 * Portal id of a tour (or the tour id of an order).
 */
typealias TourId = Long

/**
 * Portal id of any tour element: tour, destination, shipment or order.
 */
typealias Id = Long
