/*
 * Parsed counterpart of FormatConfig, holding each template as a TitleItem list.
 */
package de.belmeza.cross.libtours.titleFormat

import de.belmeza.cross.libtours.titleFormat.parser.TitleItem

data class TitleFormatPreCompiled(val title: List<TitleItem>, val subtitle: List<TitleItem>, val destinations: List<TitleItem>)
