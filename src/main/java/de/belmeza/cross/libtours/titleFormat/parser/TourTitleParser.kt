/*
 * Turns a title format string into title items by passing each character, with an escape flag, to
 * a TitleItemContainer. On any exception the error is logged and items keeps its empty list.
 */
package de.belmeza.cross.libtours.titleFormat.parser

import de.belmeza.cross.libtours.interfaces.ILogger

class TourTitleParser(format: String, logger: ILogger?)
{
    var items       : List<TitleItem>   = ArrayList()

    private var test: String            = ""
    private var isEscaping              = false
    private val BACKSLASH               = '\\'

    init
    {
        try
        {
            val container = TitleItemContainer()

            for (char in format)
            {
                test += char

                // Two backslashes in a row send one backslash, flagged as escaped, to the
                // container.
                if (char == BACKSLASH && !isEscaping)
                {
                    isEscaping = true
                    continue
                }

                if (!container.processChar(char, isEscaping))
                    throw Exception("TourTitleParser - char could not be processed - $char")

                isEscaping = false
            }

            container.finished()
            items = container.get()
        }
        catch (ex: Exception)
        {
            logger?.log(TAG, ILogger.LogLevel.error, "parser error - ${ex.message}")
        }
    }
}
