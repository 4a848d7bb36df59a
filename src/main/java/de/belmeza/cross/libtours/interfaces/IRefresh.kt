/*
 * Callback contract asking an implementer to refresh one tour by its id.
 */
package de.belmeza.cross.libtours.interfaces

interface IRefresh {
    fun refreshTour(tourId: Long)
}
