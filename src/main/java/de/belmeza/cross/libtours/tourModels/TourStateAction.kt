/*
 * Numeric codes for what a state does to its node.
 */
package de.belmeza.cross.libtours.tourModels

enum class TourStateAction(val value: Int) {
    nothing(0),
    active(1),
    deleted(2)
}
