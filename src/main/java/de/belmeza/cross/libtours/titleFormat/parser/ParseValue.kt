/*
 * Collects characters into a value until an unescaped semicolon, which is consumed but not kept;
 * after that, every character is refused and finish reports true.
 */
package de.belmeza.cross.libtours.titleFormat.parser

class ParseValue : ParserBase() {

    override fun consumed(c: Char, isEscaping: Boolean): Boolean {

        if (isFinished)
            return false

        if (isEscaping) {
            text += c
            return true
        }

        when (c) {
            SEMICOLON -> isFinished = true
            else -> text += c
        }

        return true
    }

    override fun finish(): Boolean {
        return isFinished
    }

    override fun get(): Pair<ParserResultType, Any?>? {
        return Pair(ParserResultType.VALUE, text)
    }

}
