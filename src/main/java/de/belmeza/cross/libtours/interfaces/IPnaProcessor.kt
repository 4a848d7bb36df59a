/*
 * Contract for executing a numbered PNA carrying arbitrary data and a GPS flag.
 */
package de.belmeza.cross.libtours.interfaces

interface IPnaProcessor {
    data class PNA (val number: Int, val data: List<Any>, val gps: Boolean)

    fun execute(pna: PNA)
}
