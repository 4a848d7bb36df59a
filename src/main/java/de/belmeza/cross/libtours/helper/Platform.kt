/*
 * Contract for platform-specific objects; an implementation only has to supply a read-only name.
 */
package de.belmeza.cross.libtours.helper

interface Platform {
    val name: String
}
