/*
 * Turns a character stream into TitleItems by feeding one ParserBase at a time. Whenever that
 * parser finishes, its result is converted and a fresh parser starts. processChar returns false
 * when the character belongs to neither the current parser nor a new one. finished must be called
 * at the end of input to collect the last item. Results are cast to TitleTourElement for PROPERTY
 * and to TitleText for PLAINTEXT, and VALUE results are ignored.
 */
package de.belmeza.cross.libtours.titleFormat.parser

class TitleItemContainer {

    var isCompleted = false

    private var parser = ParserBase()
    var titleItems = ArrayList<TitleItem>()

    private val CLOSE = '}'
    private val START = '$'

    private var test = ""

    fun processChar(c: Char, isEscaping: Boolean): Boolean {

        test += c

        if (!parser.consumed(c, isEscaping)) {

            // A refused $ starts the next parser; if the current one is unfinished, it is replaced
            // without acquire and its content is dropped.
            if (c == START) {
                if (parser.finish())
                    acquire()
                parser = ParserBase()
                return parser.consumed(c, isEscaping)
            }

            isCompleted = parser.finish()
            if (isCompleted) {
                acquire()
            }
            return false
        }

        if (c == CLOSE) {
            if (parser.finish()) {
                acquire()
                parser = ParserBase()
            }
        }

        return true
    }

    fun finished(): Boolean {
        val f = parser.finish()
        if (f) {
            acquire()
        }
        return f
    }

    fun acquire() {
        with (parser.get()) {
            when (this?.first) {
                ParserResultType.PROPERTY -> titleItems.add(this.second as TitleTourElement)
                ParserResultType.PLAINTEXT -> titleItems.add(this.second as TitleText)
                else -> Unit
            }
        }
    }

    fun get(): List<TitleItem> {
        return titleItems
    }

}
