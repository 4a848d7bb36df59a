/*
 * Title element showing a fixed count as decimal text; it is never reported empty.
 */
package de.belmeza.cross.libtours.titleFormat.buildTitle

class EstimatedShipmentCount(val count: Int): TitleElement() {

    override fun getString(): String = this.count.toString();

    override fun isEmpty(): Boolean {
        return false;
    }
}
