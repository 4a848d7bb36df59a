/*
 * Collects raw text until a START or CLOSE character, leaving that character unconsumed, and
 * returns it as unformatted title text.
 */
package de.belmeza.cross.libtours.titleFormat.parser

internal class ParsePlaintext: ParserBase() {
    override fun consumed(c: Char, isEscaping: Boolean): Boolean {
        when {
            isEscaping -> {
                text += c
                return true
            }
            c == START -> return false
            // CLOSE also marks the parser finished even though it returns false.
            c == CLOSE -> {
                isFinished = true
                return false
            }

            else -> text += c
        }

        return true
    }

    /**
     * Always reports finished, whatever was read.
     */
    override fun finish(): Boolean {
        isFinished = true
        return isFinished
    }

    override fun get(): Pair<ParserResultType, Any?> {
        return Pair(ParserResultType.PLAINTEXT, TitleText(text, null))
    }
}
