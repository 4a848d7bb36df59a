/*
 * Handles the incoming message that replaces the local ids of a newly created order with the ids
 * the portal assigned. The six ids are read from a JSON payload. They are checked against the
 * order that TourCreateModel.restoreNewOrder returns, which must hold the local tour, its first
 * destination and that destination's first shipment. The order is then rewritten with the portal
 * ids and stored under the portal tour id. Listeners and the navigator buttons are refreshed, and
 * an info message is sent back through PNAProcessor.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.cross.libtours.interfaces.IStorage;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.yellowfleetapp.core.navigator.Navigator;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.tours.callbacks.TourStorage;
import de.belmeza.yellowfleetapp.tours.ui.legacy.TourCreateModel;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class PNA_608_SwapTourIds extends IEventHandler<Void> {

    private static final String TAG = "CrossTour-PNA608";

    @Override
    public Void onEventProcessing(final Graph.Completer<?> completer, final String event, final Object argument) throws Throwable {
        Logger.get().d(TAG, "onEventProcessing()");

        final String[] values = Helper.getValues(argument);

        // values[5] carries a JSON object with all six ids; a missing key makes getLong throw
        // before anything is changed.
        JSONObject values_ = new JSONObject(values[5]);
        long portal_tour_id = values_.getLong("portal_tour_id");
        long portal_destination_id = values_.getLong("portal_destination_id");
        long portal_shipment_id = values_.getLong("portal_shipment_id");
        long display_tour_id = values_.getLong("display_tour_id");
        long display_destination_id = values_.getLong("display_destination_id");
        long display_shipment_id = values_.getLong("display_shipment_id");

        Logger.get().i(TAG, "Order exchange, local: [" + display_tour_id + "-" + display_destination_id + "-" + display_shipment_id + "] portal: [" + portal_tour_id +"-" + portal_destination_id +"-" + portal_shipment_id +"]");

        Pair<JSONObject, JSONObject> _order = TourCreateModel.restoreNewOrder();

        // Only destination 0 and its shipment 0 are compared. For example, local 5-1-1 passes only
        // if the restored order has id 5, first destination id 1 and first shipment id 1; any
        // mismatch stops here and nothing is stored.
        if (_order.first.getLong("id") != display_tour_id ||
                _order.first.getJSONArray("destinations").getJSONObject( 0).getLong("id") != display_destination_id ||
                _order.first.getJSONArray("destinations").getJSONObject( 0).getJSONArray("shipments").getJSONObject( 0).getLong("id") != display_shipment_id)
            throw new IllegalArgumentException("There is no order with this ID.");

        _order.first.put("id", portal_tour_id);
        _order.first.getJSONArray("destinations").getJSONObject(0).put("id", portal_destination_id);
        _order.first.getJSONArray("destinations").getJSONObject( 0).getJSONArray("shipments").getJSONObject( 0).put("id", portal_shipment_id);

        // The second JSON gets the portal shipment id as tour.portalId and the portal tour id as
        // tourId.
        _order.second.getJSONObject("tour").put("portalId", portal_shipment_id);
        _order.second.put("tourId", portal_tour_id);

        // The order is stored under the portal tour id, so later lookups must use the new id
        // rather than the local one.
        TourStorage.instance().store(portal_tour_id, _order.first.toString(), _order.second.toString(), IStorage.Progress.created);

        // Published after the store, so subscribers that read storage see the rewritten order.
        Flow.instance().surePublish(TourCreateModel.EventNewOrder.ORDER_INSERTED, null);

        Navigator.get().refreshButtons();

        PNAProcessor.number(18)
                .addValues( PNAProcessor.PNA18Type.INFO.toPna(), "Tour/Destination/Shipment Id ausgetauscht" )
                .handle();

        return null;
    }
}
