/*
 * Parses a suffix one character at a time into a keyword and its arguments. The first non-space
 * characters build up until they equal a ParsedAs type in lower case. After that, each character
 * is routed by that type into shared state: numbers, free text or field names. A number is applied
 * when a non-digit arrives or when get runs, so get must follow the last consume. get pairs the
 * type with a TourElementRange, an Int count, the field list or raw text.
 */
package de.belmeza.cross.libtours.titleFormat.parser

class ParseTourElementSuffix {

    enum class ParsedAs(val type: String) {
        RANGE("range"),
        FIRST("first"),
        LAST("last"),
        LTEXT("ltext"),
        RTEXT("rtext"),
        SKIP("skip"),
        SCOPE("scope"),
        COUNT("count"),
        FIELD("field"),
        EMPTY("empty");

        companion object {
            /**
             * Exact match on type; setType lowercases first, so suffix keywords are
             * case-insensitive.
             */
            fun get(type: String): ParsedAs? {
                return entries.find { it.type == type }
            }
        }
    }

    enum class FieldToCount(val valueToTest: String) {
        ACTION("action"),
        NUMBER("number"),
        DESC("description"),
        CITY("city"),
        CONTACT("contact"),
        COUNTRY("country"),
        HOUSE("housenumber"),
        NAME1("name1"),
        NAME2("name2"),
        STREET("street"),
        ZIP("zip"),
        UNIT("unit");

        companion object {
            /**
             * Exact, case-sensitive match on valueToTest, unlike the keyword lookup.
             */
            fun get(type: String): FieldToCount? {
                return entries.find { it.valueToTest == type }
            }
        }
    }

    private val SPACE = ' '

    /**
     * Null until a keyword is recognised; while null, get reports EMPTY with the collected text.
     */
    private var parsedAs: ParsedAs? = null
    /**
     * Pending characters: the keyword being built, the current number, the current field name or
     * the free text, depending on parsedAs.
     */
    private var text = ""
    /**
     * from must be at least 0 and to at most 0; FIRST starts from at 0 and LAST starts to at 0.
     */
    private var from: Int? = null
    private var to: Int? = null
    private var count = 0
    private var fields = ArrayList<String>()
    /**
     * When set, consume ignores input and get returns null.
     */
    private var error: Exception? = null

    fun consume(c: Char, isEscaping: Boolean) {

        if (error != null) {
            return
        }

        // Escaped characters go into text as they are, skipping keyword matching and digit checks.
        if (isEscaping) {
            text += c
            return
        }

        when (parsedAs) {

            null -> {
                // Nicht zugewiesen, erstes Zeichen
                if (c != SPACE) {
                    text += c
                    // Checked after every character, so f,i,r,s,t selects FIRST on the t and
                    // clears text; no keyword is a prefix of another.
                    if (setType(text))
                        text = ""
                }
            }

            ParsedAs.RANGE, ParsedAs.LAST, ParsedAs.FIRST -> {
                when (c) {
                    // Spaces are dropped, not treated as separators: 'range 2 3' yields the number
                    // 23.
                    SPACE -> Unit
                    else -> {
                        if (text.isEmpty()) {
                            // A number may start only with +, - or a digit; anything else throws.
                            firstCharIsValid(c)
                            text += c
                        } else {
                            if (charIsValid(c))
                                text += c
                            else {
                                // A non-digit ends the current number and starts the next, e.g. in
                                // 'range 2-1' the 2 goes to from, then -1 builds up and becomes to
                                // in get.
                                processRange()
                                text = ""
                                text += c
                            }
                        }
                    }
                }
            }

            ParsedAs.LTEXT, ParsedAs.RTEXT, ParsedAs.SKIP -> {
                when (c) {
                    // Both branches keep the character, so spaces stay in the text, including
                    // those right after the keyword.
                    SPACE -> text += c
                    else -> text += c
                }
            }

            ParsedAs.FIELD -> {
                when (c) {
                    SPACE -> {
                        // A space ends a field name; repeated spaces add nothing because empty
                        // text is skipped.
                        if (text.isNotEmpty()) {
                            FieldToCount.get(text) ?: throw Exception("field not found")
                            fields.add(text)
                            text = ""
                        }
                    }
                    else -> text += c
                }
            }

            else -> {
                // COUNT, SCOPE and EMPTY keep non-space characters only; COUNT's digits are parsed
                // in get.
                if (c != SPACE)
                    text += c
            }
        }
    }

    private fun setType(value: String): Boolean {
        val v = value.lowercase()
        val type = ParsedAs.get(v)
        if (type != null) {
            parsedAs = type
            // 'first' alone yields from 0 and to null; 'last' alone yields to 0 and from null.
            if (type == ParsedAs.FIRST)
                from = 0
            if (type == ParsedAs.LAST)
                to = 0
            return true
        }
        return false
    }

    private fun firstCharIsValid(c: Char) {
        if (!listOf("+", "-", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9").contains("" + c))
            throw Exception("wrong character - $c")

    }

    private fun charIsValid(c: Char): Boolean = listOf("0", "1", "2", "3", "4", "5", "6", "7", "8", "9").contains("" + c)

    private fun processRange() {
        // Text that isn't an Int (empty, a lone + or -, or beyond Int range) leaves all state
        // unchanged.
        val rangeScope = text.toIntOrNull()
        if (rangeScope != null) {

            when (parsedAs) {

                ParsedAs.RANGE -> {
                    // The first RANGE number fills from and must be at least 0; later ones fill to
                    // and must be at most 0, a third replacing the second.
                    if (from == null) {
                        if (rangeScope < 0)
                            throw Exception("wrong range offset")
                        from = rangeScope
                    } else {
                        if (rangeScope > 0)
                            throw Exception("wrong range offset")
                        to = rangeScope
                    }
                }

                ParsedAs.FIRST -> {
                    if (rangeScope < 0)
                        throw Exception("wrong range offset")
                    from = rangeScope
                }

                ParsedAs.LAST -> {
                    if (rangeScope > 0)
                        throw Exception("wrong range offset")
                    to = rangeScope
                }

                ParsedAs.COUNT -> {
                    count = rangeScope
                }

                else -> return
            }
        }
    }

    fun get(): Pair<ParsedAs, Any?>? {

        // Applies a number still pending in text because no non-digit followed it.
        processRange()

        if (error != null)
            return null

        // Missing RANGE bounds become 0, so 'range' alone gives a range from 0 to 0.
        if (parsedAs == ParsedAs.RANGE) {
            if (to == null)
                to = 0
            if (from == null)
                from = 0
        }

        if (parsedAs == ParsedAs.RANGE || parsedAs == ParsedAs.LAST || parsedAs == ParsedAs.FIRST) {
            return Pair(parsedAs!!, TourElementRange(from, to))
        } else {
            if (parsedAs == ParsedAs.COUNT) {
                return Pair(parsedAs!!, count)
            } else {
                if (parsedAs == ParsedAs.FIELD) {
                    // A final field name has no trailing space, so it is validated and added here.
                    if (text.isNotEmpty()) {
                        FieldToCount.get(text) ?: throw Exception("field not found - $text")
                        fields.add(text)
                    }
                    return Pair(parsedAs!!, fields)
                } else {
                    // No keyword was recognised, e.g. 'abc' gives EMPTY with "abc".
                    if (parsedAs == null)
                        return Pair(ParsedAs.EMPTY, text)
                    return Pair(parsedAs!!, text)
                }
            }
        }
    }
}
