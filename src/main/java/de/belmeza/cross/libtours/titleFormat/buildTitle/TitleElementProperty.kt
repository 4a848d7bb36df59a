/*
 * Field value title element; format is stored, but getString returns the raw property.
 */
package de.belmeza.cross.libtours.titleFormat.buildTitle

class TitleElementProperty( val property: String, val format : Format?) : TitleElement() {
    override fun isEmpty(): Boolean = property.isEmpty()
    override fun getString(): String = property
}
