/*
 * Title piece holding literal text and an optional, nullable Format.
 */
package de.belmeza.cross.libtours.titleFormat.parser

import de.belmeza.cross.libtours.titleFormat.buildTitle.Format

class TitleText(val text: String, val format: Format?): TitleItem()
