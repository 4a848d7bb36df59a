/*
 * Title element holding description text, empty exactly when that text is.
 */
package de.belmeza.cross.libtours.titleFormat.buildTitle

class TitleElementDescription( val text: String) : TitleElement() {
    override fun isEmpty(): Boolean = text.isEmpty()
    override fun getString(): String = text
}
