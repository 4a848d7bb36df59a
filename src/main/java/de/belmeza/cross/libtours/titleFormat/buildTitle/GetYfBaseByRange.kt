/*
 * Selects items by index: from alone picks items[from], to alone counts back from the end, and
 * both give the slice from up to size plus to.
 */
package de.belmeza.cross.libtours.titleFormat.buildTitle

import de.belmeza.cross.libtours.yfGuiModel.YFBase

class GetYfBaseByRange(val from: Int?, val to: Int?, val items: List<YFBase>) {
    private val result = ArrayList<YFBase>()
    init {
        process()
    }

    fun get() : List<YFBase> = result

    protected fun process() {
        when {
            from != null && to == null -> if( from < items.size ) result.plusAssign( items[from] )
            // With three items, to 0 picks items[2] and to -1 picks items[1].
            from == null && to != null -> if( items.size + to - 1 >= 0 ) result += items[to + items.size - 1]
            else                       -> if( from!! < items.size )
                                            for (idx in from until  (if ( to!! + items.size >= 0 ) to + items.size else items.size ) ) result += items[idx]
        }
    }
}
