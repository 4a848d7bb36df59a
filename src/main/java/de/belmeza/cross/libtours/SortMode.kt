/*
 * Tour sort orders with fixed integer codes; from() finds a code by linear search and returns null
 * for unknown codes such as 6.
 */
package de.belmeza.cross.libtours

/**
 * sort mode of tours
 */
enum class SortMode(val mode: Int) {
    OLDEST(0),
    NEWEST(1),
    DESC_AZ(2),
    DESC_ZA(3),
    DATE_UP(4),
    DATE_DOWN(5);

    companion object {
        fun from(mode: Int): SortMode? {
            for (it in SortMode.values()) {
                if (it.mode == mode) {
                    return it
                }
            }
            return null
        }
    }
}
