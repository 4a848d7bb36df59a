/*
 * Base for title pieces; closed is a mutable flag that starts false.
 */
package de.belmeza.cross.libtours.titleFormat.parser

open class TitleItem {
    var closed = false
}
