/*
 * Parses a format section one character at a time. Text read before an opening character becomes
 * the format type, and a nested detail parser then reads either a tour element or a plain value.
 * Text read after that becomes the format string. consumed() hands each character to the active
 * detail parser first and calls acquire() once that parser finishes, which stores the result, sets
 * the type and clears text.
 */
package de.belmeza.cross.libtours.titleFormat.parser

import de.belmeza.cross.libtours.titleFormat.buildTitle.Format
import de.belmeza.cross.libtours.titleFormat.buildTitle.FormatTyp

internal class ParseFormat: ParserBase() {
    private var parser: ParserBase? = null
    private var value: String = ""
    private var titleTourElement: TitleTourElement? = null
    private var type: FormatTyp? = null

    override fun consumed(c: Char, isEscaping: Boolean): Boolean {
        // After an opening character, spaces are skipped and the first other character picks the
        // detail parser.
        if (command && !isEscaping) {
            if (c == SPACE) {
                return true
            }

            startDetailParser(c)
        }

        parser?.let {
            val consumed = it.consumed(c, isEscaping)
            // The result is taken only when the detail parser consumed the closing or semicolon
            // character and also reports itself finished.
            if (consumed && (c == CLOSE || c == SEMICOLON)) {
                if (parser!!.finish())
                    acquire()
            }

            if (consumed)
                return true
        }

        // Escaped characters the detail parser did not take are refused here, not added to text.
        if (isEscaping) {
            return false
        }

        when (c) {
            OPEN -> command = true
            CLOSE -> return true
            SEMICOLON -> return true
            SPACE -> Unit // Parse none
            else -> text += c
        }

        return true
    }

    override fun finish(): Boolean {
        // Ready only when a value or element was acquired and a format string follows it.
        return (value.isNotEmpty() || titleTourElement != null) && text.isNotEmpty()
    }

    override fun get(): Pair<ParserResultType, Any?>? {
        if (text.isEmpty()) {
            throw Exception("no format")
        }

        return titleTourElement?.let { property ->
            titleTourElement!!.format = text
            titleTourElement!!.formatTyp = type
            ParserResultType.PROPERTY to titleTourElement
        } ?: run {
            // Plain text needs both a type and a non-empty value, otherwise get returns null.
            type?.let { type ->
                if (value.isNotEmpty()) {
                    ParserResultType.PLAINTEXT to TitleText(value, Format(text, type))
                } else {
                    null
                }
            } ?: run { null}
        }
    }

    private fun acquire() {
        parser?.let {
            val detailSource = it.get()
            when (detailSource?.first) {
                ParserResultType.VALUE -> value = detailSource!!.second as String
                ParserResultType.PROPERTY -> titleTourElement = detailSource!!.second as TitleTourElement
                else -> return
            }

            // With neither a value nor an element, the detail parser stays active for later
            // characters.
            if (titleTourElement == null  && value.isEmpty()) { return }

            parser = null
            // The type comes from text gathered before the detail part, and clearing text lets the
            // following characters form the format string.
            type = FormatTyp.get(text)
            text = ""
        }
    }

    override fun startDetailParser(c: Char) {
        parser =
            if (c == START) {
                ParseTourElement()
            } else {
                ParseValue()
            }

        command = false
    }
}
