/*
 * Value title element with a required format; getString returns the unformatted value.
 */
package de.belmeza.cross.libtours.titleFormat.buildTitle

class TitleElementValue( val value : String, val format: Format ) : TitleElement() {
    override fun isEmpty(): Boolean = value.isEmpty()
    override fun getString(): String = value
}
