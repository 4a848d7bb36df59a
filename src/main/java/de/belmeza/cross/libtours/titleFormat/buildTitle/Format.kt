package de.belmeza.cross.libtours.titleFormat.buildTitle

/**
 * Number format of a title value: value is the format pattern (e.g. "%.2f"), type the number type
 * the raw text is parsed as before the pattern is applied.
 */
data class Format(
    val value: String,
    val type: FormatTyp
)
