/*
 * Counts a tour's shipments across all of its destinations at construction. Without fields, the
 * count is the number of shipments. With fields, each shipment is keyed by the concatenated values
 * of the named fields, and the count is the number of distinct hash codes of those keys.
 */
package de.belmeza.cross.libtours.titleFormat.buildTitle

import de.belmeza.cross.libtours.yfGuiModel.YFShipment
import de.belmeza.cross.libtours.yfGuiModel.YFTour

class GetShipmentCount(val fields: List<String>?, val tour: YFTour) {

    private val shipments: ArrayList<YFShipment> = arrayListOf();
    private var count: Int = 0;

    init {
        this.tour.destinations.values.forEach{
            it.shipments.values.forEach{
                this.shipments += it;
            }
        }

        this.process();
    }

    fun get(): Int {
        return this.count;
    }

    private fun process() {

        if (this.fields == null) {
            this.count = this.shipments.size;
        } else {
            // For example, fields city and zip with two shipments sharing both values and one
            // elsewhere give 2. Unknown field names add the same text for every shipment, so they
            // don't change the count. An empty field list gives 1, or 0 with no shipments.
            val hashes: HashSet<Int> = HashSet();

            this.shipments.forEach { shipment ->
                var hash = "";

                this.fields.forEach { field ->
                    hash += this.map(field, shipment);
                }

                hashes += hash.hashCode();
            }
            this.count = hashes.size;
        }
    }

    private fun map(element: String, shipment: YFShipment): String? {
        return when(element) {
            "action"            -> shipment.action.toString();
            "city"              -> shipment.city;
            "contact"           -> shipment.contact;
            "description"       -> shipment.desc;
            "houseNumber"       -> shipment.houseNumber;
            "name1"             -> shipment.name1;
            "name2"             -> shipment.name2;
            "number"            -> shipment.number;
            "street"            -> shipment.street;
            "unit"              -> shipment.unit;
            "zip"               -> shipment.zip;
            else -> null;
        }
    }
}
