/*
 * Tags a parser result: plain text, tour element property or value.
 */
package de.belmeza.cross.libtours.titleFormat.parser

enum class ParserResultType {
    PLAINTEXT, PROPERTY, VALUE
}
