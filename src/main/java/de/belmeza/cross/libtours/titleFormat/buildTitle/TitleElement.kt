/*
 * Base title element: empty, with an empty string, unless overridden.
 */
package de.belmeza.cross.libtours.titleFormat.buildTitle

open class TitleElement {
    open fun isEmpty() : Boolean = true
    open fun getString() : String = ""
}
