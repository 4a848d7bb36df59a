/*
 * Parses one title tour element character by character. The element name builds up in text until a
 * point, a range bracket or the closing character fixes its type. After that, characters go to a
 * property-range parser, a suffix parser or a nested scope. Parsed suffixes are applied to the
 * element on the next OPEN, POINT or CLOSE, while range, count, fields and scope items stay in
 * private state until get() copies them onto the element. consumed() must be fed until CLOSE marks
 * the element completed; finish() then sets isFinished, after which consumed() rejects characters.
 */
package de.belmeza.cross.libtours.titleFormat.parser

class ParseTourElement(
): ParserBase()
{
    private var tourElement: TitleTourElement? = null
    private var ranges: TourElementRanges? = null
    private var count: Int? = null
    private var fields: ArrayList<String>? = null
    private var scopeTitleItems: List<TitleItem>? = null
    /**
     * While set, the nested container gets first claim on every character, so a scope opened by a
     * SCOPE suffix takes input until it declines a character.
     */
    private var scope: TitleItemContainer? = null

    private var test: String = ""

    //! Parser für einzelne Property Ranges der Elemente
    var parsePropertyRange: ParsePropertyRange? = null
    //! Parser für verschiedene Suffixe für einzelne Elelemente
    var parseTourElementSuffix: ParseTourElementSuffix? = null


    /**
     * Returns true when the character was taken; false once finished, or for an escaped character
     * when no suffix parser exists yet.
     */
    override fun consumed(c: Char, isEscaping: Boolean): Boolean
    {
        test += c

        if( isFinished ) return false

        // Unterprüfung in einem Scope wird durchlaufen
        scope?.let {
            if( it.processChar(c, isEscaping) ) return true
        }

        // Bei einem Ecaping gilt erstmal nur der Suffix
        if( isEscaping )
        {
            // Outside a scope, escaped characters never reach the range parser or the name text.
            parseTourElementSuffix?.consume(c, isEscaping) ?: return false
            return true
        }

        when( c )
        {
            //! Öffnet ein Suffix und bleibt hier hängen bis das Suffix geschlossen wird
            OPEN -> {
                // OPEN applies whatever the current suffix parser has produced so far to the
                // element.
                parseTourElementSuffix?.let { processParsedSuffix(it.get()) }
            }
            //! Initialer Start
            START -> {
            }
            //! Über ein . kann man andere Elemente verschachteln
            POINT -> {
                // The name collected so far decides the element type; later points only add
                // suffixes.
                if( tourElement == null ) tourElement = determineTourElement(text)

                // Any pending suffix result is applied before the parser is replaced below, so
                // each point-separated segment starts with a fresh suffix parser and empty text.
                parseTourElementSuffix?.let { processParsedSuffix(it.get()) }
                    ?: run { parseTourElementSuffix = ParseTourElementSuffix() }

                parseTourElementSuffix = ParseTourElementSuffix()
                text = ""
            }
            //! Über ein [xx-yy] Notation können sich die Standardelemente mit Range angaben
            RANGE_OPEN -> {
                // Only the first bracket creates the range parser, and the bracket itself is not
                // passed to it. An element whose type is null aborts parsing.
                if( tourElement == null )
                {
                    tourElement = determineTourElement(text)
                    tourElement?.type?.let {
                        parsePropertyRange = ParsePropertyRange(it)
                    } ?: throw Exception("unknown tour element type")
                }
            }
            //! Wird das verlassen übernehmen die Ranges das weitere Handling
            RANGE_CLOSE -> {
                // Nochmal abfangen für die Range aber nicht für die Suffixe
                parsePropertyRange?.let {
                    // The closing bracket is handed to the range parser so it can finish. Its
                    // result is then kept and the parser dropped, so later characters go to the
                    // suffix parser or text.
                    it.consume(c, isEscaping)
                    ranges = it.get()

                    // Nicht mehr die RangeParser benutzen
                    parsePropertyRange = null
                } ?: run {
                    // Without a range parser, a closing bracket is treated like any other
                    // character.
                    parseTourElementSuffix?.consume(c, isEscaping) ?: run {
                        if( c != SPACE ) text += c
                    }
                }
            }
            //! Title Tour Element ist zuende
            CLOSE -> {
                // Hat der Parsha einen Scope zum bearbeiten?
                scope?.let {
                    // A CLOSE that completes a nested scope only ends the scope: its items are
                    // kept, the suffix parser is discarded, and the element stays open until a
                    // further CLOSE.
                    if( it.isCompleted )
                    {
                        scopeTitleItems = it.titleItems
                        // Reset des Scope, hier geht der Prozess weiter
                        scope = null

                        parseTourElementSuffix = null

                        return true
                    }
                }


                // An element that has seen no point or bracket is typed here from its full name;
                // otherwise the last pending suffix is applied.
                if( tourElement == null )
                     tourElement = determineTourElement(text)
                else
                    parseTourElementSuffix?.let { processParsedSuffix(it.get()) }

                // tourElement is non-null on both branches, because determineTourElement throws
                // rather than returning null.
                tourElement!!.completed = true
            }
            else ->
            {
                parsePropertyRange?.let { it.consume(c, isEscaping) }
                    ?: parseTourElementSuffix?.consume(c, isEscaping)
                    ?: run { if( c != SPACE ) text += c }
            }
        }
        return true
    }

    override fun finish(): Boolean
    {
        tourElement?.let { if( it.completed ) isFinished = true }
        return isFinished
    }

    override fun get(): Pair<ParserResultType, Any?>?
    {
        tourElement ?: return null

        // Defaults are filled in before copying, so a SHIPMENT or DESTINATION element always
        // carries a range.
        checkRange()

        tourElement?.let {
            // Private parse state is attached only here; get() does not check completion, so it
            // also returns a partly built element.
            it.range = ranges
            it.count = count
            it.titleItems = scopeTitleItems
            it.fields = fields
            return Pair(ParserResultType.PROPERTY, it)
        }


        return null
    }


    private fun checkRange()
    {
        // Hat das Gesamte Element noch keine Range bekommen müssen hier die ranges intialisiert werden
        tourElement?.let { te ->
            ranges?.let {
                // A shipment range with no destination gets one derived from the shipment:
                // TourElementRange(0, null) if the shipment's from is set, otherwise
                // TourElementRange(null, 0).
                if( te.type == TourElementType.SHIPMENT && (ranges as ShipmentRange).destination == null && (ranges as ShipmentRange).shipment != null )
                {
                    // Wenn nur ein Shipment gibt dann gilt das für die Auswahl
                    (ranges as ShipmentRange).shipment?.let {
                        (ranges as ShipmentRange).destination = it.from?.let {
                            TourElementRange(0, null)
                        } ?: run {
                            TourElementRange(null, 0)
                        }
                    }
                }
            } ?: run {
                // With no range given, a SHIPMENT gets shipment and destination both as
                // TourElementRange(0, null), and a DESTINATION gets destination
                // TourElementRange(0, null). Other types keep no range.
                if( te.type == TourElementType.SHIPMENT )
                {
                    ranges = ShipmentRange()
                    (ranges as ShipmentRange).shipment = TourElementRange(0, null)
                    (ranges as ShipmentRange).destination = TourElementRange(0, null)
                }
                // automatische Range bei einer Destination
                else if( te.type == TourElementType.DESTINATION )
                {
                    ranges = DestinationRange()
                    (ranges as DestinationRange).destination = TourElementRange(0, null)
                }
            }
        }
    }


    private fun determineTourElement(element: String): TitleTourElement
    {
        // The exact check must precede the prefix checks: "ShipmentCounting" yields TOUR, while
        // "ShipmentFoo" yields SHIPMENT. Names matching no prefix throw.
        if( element == "ShipmentCounting" ) return TitleTourElement(element, false, TourElementType.TOUR)
        if( element.startsWith("Shipment") ) return TitleTourElement(element, false, TourElementType.SHIPMENT)
        if( element.startsWith("Destination") ) return TitleTourElement(element, false, TourElementType.DESTINATION)
        if( element.startsWith("Tour") ) return TitleTourElement(element, false, TourElementType.TOUR)
        if( element.startsWith("Order") ) return TitleTourElement(element, false, TourElementType.ORDER)

        throw Exception("determineTourElement() - $element - not found")
    }

    /**
     * Returns an empty range matching the element type, or null for other types or when no element
     * exists.
     */
    private fun getRange(): TourElementRanges?
    {
        tourElement?.let {
            when( it.type )
            {
                TourElementType.DESTINATION -> return DestinationRange()
                TourElementType.SHIPMENT -> return ShipmentRange()
                else -> {}
            }
        }

        return null
    }

    //! Bearbeitete Daten übernehmen anhand deren Typen
    private fun processParsedSuffix(parsed: Pair<ParseTourElementSuffix.ParsedAs, Any?>?)
    {
        // Suffix results arriving before the element type is known are dropped.
        parsed ?: return
        tourElement ?: return

        // Bei ersten Mal die Range bestimmen
        if( parsed.first == ParseTourElementSuffix.ParsedAs.RANGE || parsed.first == ParseTourElementSuffix.ParsedAs.FIRST || parsed.first == ParseTourElementSuffix.ParsedAs.LAST ) { if( ranges == null ) ranges = getRange() }

        when( parsed.first )
        {
            ParseTourElementSuffix.ParsedAs.RANGE,
            ParseTourElementSuffix.ParsedAs.FIRST,
            ParseTourElementSuffix.ParsedAs.LAST -> {
                // For a shipment, the first range-like suffix fills shipment and every later one
                // overwrites destination. When ranges stays null for other types, the value is
                // ignored.
                when( ranges )
                {
                    is DestinationRange -> (ranges as DestinationRange).destination = parsed.second as TourElementRange
                    is ShipmentRange ->
                        // Shipment, dann Destination optional
                        if( (ranges as ShipmentRange).shipment == null )
                        {
                            (ranges as ShipmentRange).shipment = parsed.second as TourElementRange
                        }
                        else
                        {
                            (ranges as ShipmentRange).destination = parsed.second as TourElementRange
                        }
                    else -> {}
                }
            }
            ParseTourElementSuffix.ParsedAs.LTEXT,
            ParseTourElementSuffix.ParsedAs.RTEXT -> {
                // Hat das Tour Element schon ein Suffix gekriegt?
                tourElement!!.suffix?.let {
                    tourElement!!.text = when( parsed.first )
                    {
                        ParseTourElementSuffix.ParsedAs.LTEXT -> SuffixData(TourElementSuffix.LTEXT, parsed.second as String)
                        ParseTourElementSuffix.ParsedAs.RTEXT -> SuffixData(TourElementSuffix.RTEXT, parsed.second as String)
                        ParseTourElementSuffix.ParsedAs.SKIP -> SuffixData(TourElementSuffix.SKIP, parsed.second as String)
                        else -> null
                    }
                } ?: run {
                    // Ansonsten in das normale Suffix
                    tourElement!!.suffix = when( parsed.first )
                    {
                        ParseTourElementSuffix.ParsedAs.LTEXT -> SuffixData(TourElementSuffix.LTEXT, parsed.second as String)
                        ParseTourElementSuffix.ParsedAs.RTEXT -> SuffixData(TourElementSuffix.RTEXT, parsed.second as String)
                        ParseTourElementSuffix.ParsedAs.SKIP -> SuffixData(TourElementSuffix.SKIP, parsed.second as String)
                        else -> null
                    }
                }
            }
            ParseTourElementSuffix.ParsedAs.SCOPE -> {
                // Neuer Scope für verschachtelte Title Items
                scope = TitleItemContainer()
            }
            ParseTourElementSuffix.ParsedAs.COUNT -> {
                count = parsed.second as Int
            }
            ParseTourElementSuffix.ParsedAs.FIELD -> {
                val ft = parsed.second as List<*>
                // An empty field list leaves earlier fields untouched; a non-empty one replaces
                // them.
                if( !ft.isEmpty() )
                {
                    fields = ArrayList<String>()
                    ft.forEach {
                        fields!!.add(it as String)
                    }
                }
            }
            ParseTourElementSuffix.ParsedAs.SKIP -> {
                tourElement!!.skip = SuffixData(TourElementSuffix.SKIP, parsed.second as String)
            }
            else -> {}
        }
    }
}
