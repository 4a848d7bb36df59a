/*
 * Collects the portal ids of a tour and all items under it. gather is first run on the destination
 * table for rows whose reference equals the tour id. It is then run on the shipment table once for
 * each destination found. The list holds the tour id first, then destination ids, then shipment
 * ids, in query order.
 */
package de.belmeza.yellowfleetapp.workflows.process.FinalTourState;

import android.database.Cursor;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.workflows.model.Level;

import java.util.ArrayList;
import java.util.List;

public class GetAllPortalIdsForTour {
    public List<Long> IDs = new ArrayList<>();
    private static final String TAG = "GetAllPortalIdsForTour";

    public GetAllPortalIdsForTour(long tourId) {
        List<Long> destinationIds = new ArrayList<>();
        // Destinations are gathered first because the shipment lookups use their portal ids.
        gather(new Level.Info(Level.WHERE.LEVEL_DESTINATION, tourId), destinationIds);

        List<Long> shipmentIds = new ArrayList<>();
        for (long id: destinationIds) {
            gather(new Level.Info(Level.WHERE.LEVEL_SHIPMENT, id), shipmentIds);
        }

        IDs.add(tourId);
        IDs.addAll(destinationIds);
        IDs.addAll(shipmentIds);

        Logger.get().d(TAG, "GetAllPortalIdsForTour() - ids: " + IDs.toString());
    }

    /**
     * Appends the portalid of every row in the level's table whose reference equals info.ID.
     * Nothing is added when there are no rows.
     */
    private void gather(Level.Info info, List<Long> ids) {
        try (Cursor cursor = YellowFleetApp.getAppContext().getContentResolver().query(info.Where.getUri(),
                null, "reference = ? ",
                new String[]{String.valueOf(info.ID)}, null)) {
            if (cursor.moveToFirst()) {
                do {
                    ids.add(cursor.getLong(cursor.getColumnIndexOrThrow("portalid")));
                } while (cursor.moveToNext());
            }
        }
    }
}
