/*
 * Routes characters to child parsers, offering each one to the children in order until one
 * accepts. An unescaped $ with no children starts command mode. There, the next non-space
 * character picks ParseTourElement for { and ParseFormat for anything else. Other unclaimed
 * characters, and unclaimed escaped ones, start a ParsePlaintext. Returning false for $ or } tells
 * the caller this parser has ended, because all its children have finished.
 */
package de.belmeza.cross.libtours.titleFormat.parser

open class ParserBase {

    protected var isFinished = false
    protected var text = ""

    protected val START = '$'
    protected val OPEN = '{'
    protected val CLOSE = '}'
    protected val SEMICOLON = ';'
    protected val POINT = '.'
    protected val SPACE = ' '
    protected val RANGE_OPEN = '['
    protected val RANGE_CLOSE = ']'

    protected var command = false

    protected var parsers = ArrayList<ParserBase>()

    open fun startDetailParser(c: Char) {
        when (c) {
            OPEN -> {
                parsers.add(ParseTourElement())
            }
            else -> {
                parsers.add(ParseFormat())
            }
        }
        command = false
    }

    open fun consumed(c: Char, isEscaping: Boolean): Boolean {

        if (command && !isEscaping) {
            if (c == SPACE)
                return true
            // The new child then receives c in the loop below, so the { also reaches
            // ParseTourElement.
            startDetailParser(c)
        }

        parsers.forEach {
            if (it.consumed(c, isEscaping)) {
                return true
            }
        }

        if (isEscaping) {
            parsers.add(ParsePlaintext())
            return parsers[parsers.size - 1].consumed(c, isEscaping)
        }

        // A $ or } that arrives while children are unfinished is still reported as consumed.
        when (c) {
            START -> {
                if (parsers.isEmpty())
                    command = true
                else
                    if (finish())
                        return false
            }
            CLOSE -> {
                if (parsers.isEmpty())
                    return false
                if (finish())
                    return false
            }
            else -> {
                parsers.add(ParsePlaintext())
                return parsers[parsers.size - 1].consumed(c, isEscaping)
            }
        }

        return true
    }

    open fun finish(): Boolean {
        parsers.forEach {
            if (!it.finish())
                return false
        }
        return true
    }

    open fun get(): Pair<ParserResultType, Any?>? {
        if (parsers.isEmpty())
            return null
        // Only the first child's result is returned; all children are then dropped.
        val ret = parsers[0].get()
        parsers = ArrayList()
        return ret
    }

}
