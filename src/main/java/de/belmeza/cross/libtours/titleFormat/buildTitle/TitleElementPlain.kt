/*
 * Title element holding literal text, empty exactly when that text is.
 */
package de.belmeza.cross.libtours.titleFormat.buildTitle

class TitleElementPlain( val text: String) : TitleElement() {
    override fun isEmpty(): Boolean = text.isEmpty()
    override fun getString(): String = text
}
