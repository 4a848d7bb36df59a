/*
 * Holds one parsed tour element of a title format: its source text, completion flag and type, plus
 * optional settings that stay null until set.
 */
package de.belmeza.cross.libtours.titleFormat.parser

import de.belmeza.cross.libtours.titleFormat.buildTitle.FormatTyp

class TitleTourElement(val element: String, var completed: Boolean, val type: TourElementType) : TitleItem()
{
    var range       : TourElementRanges?  = null
    var fields      : List<String>?       = null
    var formatTyp   : FormatTyp?          = null
    var format      : String?             = null
    var skip        : SuffixData?         = null
    var suffix      : SuffixData?         = null
    var text        : SuffixData?         = null
    /**
     * Nested items let one element contain further title items.
     */
    var titleItems  : List<TitleItem>?    = null
    var count       : Int?                = null
}
