/*
 * Format types named by lowercase strings; get matches a name exactly, case included, and returns
 * null for unknown text.
 */
package de.belmeza.cross.libtours.titleFormat.buildTitle

enum class FormatTyp(val value: String) {
    FLOAT("float"),
    INT("int"),
    DOUBLE("double");

    companion object {
        fun get(value: String): FormatTyp? {
            FormatTyp.values().forEach {
                if (it.value == value) {
                    return it;
                }
            }
            return null;
        }
    }
}
