/*
 * Turns a parsed list of title items into display elements for a tour, destination or shipment.
 * Construction runs process once over the top-level items in order. Plain text becomes one
 * element. Each tour element is expanded over the objects its range selects, and nested items are
 * handled in shipment or destination scopes. Every produced group passes through processSuffix,
 * which adds prefixes and suffixes or offsets counters. A tour element that yields nothing can
 * emit its skip text and hide the plain text that follows it.
 */
package de.belmeza.cross.libtours.titleFormat.buildTitle

import de.belmeza.cross.libtours.TourLib
import de.belmeza.cross.libtours.interfaces.ILogger
import de.belmeza.cross.libtours.titleFormat.parser.ShipmentRange
import de.belmeza.cross.libtours.titleFormat.parser.TitleItem
import de.belmeza.cross.libtours.titleFormat.parser.TitleText
import de.belmeza.cross.libtours.titleFormat.parser.TitleTourElement
import de.belmeza.cross.libtours.titleFormat.parser.TourElementSuffix
import de.belmeza.cross.libtours.yfGuiModel.YFBase
import de.belmeza.cross.libtours.yfGuiModel.YFDestination
import de.belmeza.cross.libtours.yfGuiModel.YFShipment

class BuildTitle(val titleItems: List<TitleItem>, val yfBase: YFBase) {

    /**
     * Replaced only after a complete pass; if process throws, it keeps its previous contents,
     * which are empty on construction.
     */
    private var result: ArrayList<TitleElement> = arrayListOf();
    /**
     * Set when a tour element falls back to its skip text and cleared when a later one produces
     * output; checked before each top-level TitleText is added.
     */
    private var isSkipping: Boolean = false;

    init {
        this.process(yfBase);
    }

    fun get(): List<TitleElement> {
        return this.result;
    }

    /**
     * Builds into a local list, so a failure part-way leaves the earlier result in place;
     * exceptions such as a wrong range type, a missing shipment range or a non-numeric counter are
     * only logged.
     */
    fun process(yfBase: YFBase) {
        try {
            val result: ArrayList<TitleElement> = arrayListOf();

            for (titleItem in this.titleItems) {
                if (titleItem is TitleTourElement) {
                    result.addAll(this.processTitleTourElement(titleItem, yfBase));
                } else if (titleItem is TitleText) {
                    if (!this.isSkipping) {
                        result.add(this.processPlainTitle(titleItem));
                    }
                }
            }
            this.result = result;
        } catch (e: Exception) {
            TourLib.shared().logger?.log("BuildTitle", ILogger.LogLevel.error, "process() - ${e.message}");
        }
    }

    //region private fun
    private fun processTitleTourElement(titleTourElement: TitleTourElement, yfBase: YFBase): List<TitleElement> {
        val result: ArrayList<TitleElement> = arrayListOf();
        // Only the first nested TitleTourElement is kept, and it decides which scope handler runs
        // for each selected object.
        var subItem: TitleTourElement? = null;
        titleTourElement.titleItems?.forEach{
            if (it is TitleTourElement && subItem == null) {
                subItem = it;
            }
        }

        // Each selected object is handled on its own and the groups are concatenated; an object
        // matching no branch adds nothing, for example when the nested items are only text.
        val yfBases = GetTourElementsByRange(titleTourElement.range, yfBase).get();
        for (item in yfBases) {
            if (titleTourElement.titleItems == null) {
                result.addAll(this.getTitleElementsFromTitleTourElement(titleTourElement, item));
            } else if (
                (titleTourElement.element == "Shipments") &&
                (subItem != null) &&
                (item is YFShipment)
            ) {
                result.addAll(this.processSuffix(titleTourElement, this.processShipmentScope(titleTourElement.titleItems!!, item)));
            } else if (
                (titleTourElement.element == "Destinations") &&
                (subItem != null) &&
                (subItem!!.element == "Shipments") &&
                (item is YFDestination)
            ) {
                // Nested Shipments element: it is expanded over every shipment its own range
                // selects in this destination.
                result.addAll(this.processSuffix(titleTourElement, this.processDestinationScope(subItem!!, item)));
            } else if (
                (titleTourElement.element == "Destinations") &&
                (subItem != null) &&
                (subItem!!.element != "Shipments") &&
                (item is YFDestination)
            ) {
                // Any other nested element: all nested items are rendered for this destination,
                // with each tour element picking shipments by its own range.
                result.addAll(this.processSuffix(titleTourElement, this.processDestinationScopeWithShipments(titleTourElement.titleItems!!, item)));
            }
        }
        // Empty output falls back to the skip text and turns on skipping of the following plain
        // text; with no skip configured, the flag keeps its earlier value.
        if (result.isEmpty()) {
            val skip = titleTourElement.skip;
            if (skip != null) {
                result.add(TitleElementSuffix(skip.text));
                this.isSkipping = true;
            }
        } else {
            this.isSkipping = false;
        }
        return result.toList();
    }

    /**
     * A nested tour element is rendered only when its shipment range selects exactly one shipment;
     * with none or several it adds nothing and leaves isSkip unchanged. An empty rendering emits
     * the skip text and hides the following text until a later element produces output.
     */
    private fun processDestinationScopeWithShipments(titleItems: List<TitleItem>, destination: YFDestination): List<TitleElement> {
        val result: ArrayList<TitleElement> = arrayListOf();
        var isSkip = false;

        for(item in titleItems) {
            if (item is TitleTourElement) {
                // The cast and the !! require a ShipmentRange with its shipment range set;
                // otherwise the exception aborts the whole process call.
                val shipments: List<YFShipment> = GetShipmentsByRange((item.range as ShipmentRange).shipment!!, destination).get();
                if (shipments.size == 1) {
                    val titleElements: List<TitleElement> = this.getTitleElementsFromTitleTourElement(item, shipments[0]);
                    if (!titleElements.isEmpty()) {
                        result.addAll(titleElements);
                        isSkip = false;
                        continue;
                    }
                    val skip = item.skip;
                    if (skip != null) {
                        result.add(TitleElementSuffix(skip.text));
                        isSkip = true;
                    }
                }
            } else if (item is TitleText) {
                if (!isSkip) {
                    result.add(this.processPlainTitle(item));
                }
            }
        }
        return result;
    }

    /**
     * Concatenates the nested items' output for every shipment in range, then wraps the whole
     * concatenation once with the nested element's prefix or suffix; the caller wraps it again
     * with the outer element's.
     */
    private fun processDestinationScope(titleTourElement: TitleTourElement, destination: YFDestination): List<TitleElement> {
        val result1: ArrayList<TitleElement> = arrayListOf();
        val shipments: List<YFShipment> = GetShipmentsByRange((titleTourElement.range as ShipmentRange).shipment!!, destination).get();

        shipments.forEach { shipment ->
            result1.addAll(this.processShipmentScope(titleTourElement.titleItems!!, shipment));
        }
        val result: ArrayList<TitleElement> = arrayListOf();
        result.addAll(this.processSuffix(titleTourElement, result1));

        return result;
    }

    /**
     * Uses the same skip handling as the top level, but the flag is local, so skipping inside one
     * shipment never carries into another shipment or into top-level text.
     */
    private fun processShipmentScope(titleItems: List<TitleItem>, shipment: YFShipment): List<TitleElement> {
        val result: ArrayList<TitleElement> = arrayListOf();
        var isSkip = false;

        for(item in titleItems) {
            if (item is TitleTourElement) {
                val titleElements: List<TitleElement> =
                    this.getTitleElementsFromTitleTourElement(item, shipment);

                if (!titleElements.isEmpty()) {
                    result.addAll(titleElements);
                    isSkip = false;
                    continue;
                }
                val skip = item.skip;
                if (skip != null) {
                    result.add(TitleElementSuffix(skip.text));
                    isSkip = true;
                }
            } else if (item is TitleText) {
                if (!isSkip) {
                    result.add(this.processPlainTitle(item));
                }
            }
        }
        return result;
    }

    private fun processPlainTitle(titleText: TitleText): TitleElement {
        val format = titleText.format;
        return if (format != null) {
            TitleElementValue(titleText.text, format);
        } else {
            TitleElementPlain(titleText.text);
        }
    }

    /**
     * A Format is built only when both format fields are set; a null or empty mapping is dropped,
     * so the result is either empty or one element plus any prefix and suffix.
     */
    private fun getTitleElementsFromTitleTourElement(titleTourElement: TitleTourElement, yfBase: YFBase): List<TitleElement> {
        val formatStr = titleTourElement.format;
        val formatTyp = titleTourElement.formatTyp;
        val format: Format? = if ((formatTyp != null && formatStr != null)) {
            Format(formatStr, formatTyp);
        } else {
            null;
        }
        val result: ArrayList<TitleElement> = arrayListOf();
        val titleElement = MapTourElementProperty().map(titleTourElement.element, yfBase, titleTourElement.fields, format);
        if (titleElement != null) {
            if (!titleElement.isEmpty()) {
                result.add(titleElement);
            }
        }
        return this.processSuffix(titleTourElement, result);
    }

    /**
     * A lone TitleElementSuffix is returned unchanged so that skip text is never wrapped, and
     * empty input gives an empty list.
     */
    private fun processSuffix(titleTourElement: TitleTourElement, value: List<TitleElement>): List<TitleElement> {
        var result: ArrayList<TitleElement> = arrayListOf();
        if (value.size == 1 && value[0] is TitleElementSuffix) {
            return value;
        }

        val fieldSuffix = titleTourElement.suffix;
        val text = titleTourElement.text;
        val element = titleTourElement.element;
        val count: Int? = titleTourElement.count;
        val format = titleTourElement.format;
        val formatTyp = titleTourElement.formatTyp;

        var suffix: String? = null;
        var prefix: String? = null;

        if (value.isNotEmpty()) {
            // Counter elements get no prefix or suffix. With a count offset, a single numeric
            // property is shifted: property "3" with count 2 gives "5", carrying a Format when
            // both format fields are set. Any other shape of value yields an empty list, and a
            // non-numeric property throws.
            if ((element == "TourChildrenCount") || (element == "DestinationChildrenCount") || (element == "ShipmentCounting")) {
                if (count == null) {
                    result.addAll(value);
                } else {
                    if ((value.size == 1) && (value[0] is TitleElementProperty)) {
                        val counter = (value[0] as TitleElementProperty).property.toInt();
                        if (format != null && formatTyp != null) {
                            val r = counter.plus(count).toString();
                            val returnTitle = Format(format, formatTyp);
                            result.add(TitleElementProperty(r, returnTitle));
                        } else {
                            val r = counter.plus(count).toString();
                            result.add(TitleElementProperty(r, null));
                        }
                    }
                }
            } else {
                // An LTEXT entry goes before the value and any other kind goes after it. Text is
                // applied after the field suffix, so when both target the same side, the text
                // wins; field suffix LTEXT "(" and text ")" of another kind give "(", value, ")".
                if (fieldSuffix != null || text != null) {

                    if (fieldSuffix != null) {
                        if (fieldSuffix.suffix == TourElementSuffix.LTEXT) {
                            prefix = fieldSuffix.text;
                        } else {
                            suffix = fieldSuffix.text;
                        }
                    }

                    if (text != null) {
                        if (text.suffix == TourElementSuffix.LTEXT) {
                            prefix = text.text;
                        } else {
                            suffix = text.text;
                        }
                    }

                    if (prefix != null) {
                        result.add(TitleElementSuffix(prefix));
                    }
                    result.addAll(value);

                    if (suffix != null) {
                        result.add(TitleElementSuffix(suffix));
                    }
                } else {
                    result.addAll(value);
                }
            }
        }
        return result;
    }
    //endregion
}
