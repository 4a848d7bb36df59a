/*
 * Finds the tour that a workflow item belongs to, stored in TourId. First it finds the item's
 * level and portal id. A pnf_id is matched against pnfid, a pnf_ackId against the pnf _id, and a
 * pna against yfcounter. Each lookup builds a Level.Info from the row's source type and id.
 * getTourIdFromLevelInfo then climbs the reference column from shipment to destination to tour,
 * with one getReferenceId query per step. Any lookup that fails or finds nothing returns null or
 * 0, so TourId stays 0.
 */
package de.belmeza.yellowfleetapp.workflows.process.FinalTourState;

import android.database.Cursor;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.database.PnaTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.ParsePNA;
import de.belmeza.yellowfleetapp.provider.PnaProvider;
import de.belmeza.yellowfleetapp.provider.PnfProvider;
import de.belmeza.yellowfleetapp.tours.model.FormSrcType;
import de.belmeza.yellowfleetapp.workflows.model.Level;
import de.belmeza.yellowfleetapp.workflows.process.FinalTourStateData;

import java.util.Objects;

import org.json.JSONObject;

public class DetermineTourId {
    private final static String TAG = "DetermineTourId";
    /**
     * Remains 0 when the tour cannot be resolved.
     */
    public long TourId = 0;

    public DetermineTourId(FinalTourStateData data) {
        // The switch expression must cover every CheckType value, and any branch may yield null.
        Level.Info levelInfo = switch (data.CheckType) {
            case pnf_id -> getCurrentFromPnfId(data.ID);
            case pnf_ackId -> getCurrentFromPnfAckId(data.ID);
            case pna -> getCurrentFromPna(data.ID);
        };

        TourId = getTourIdFromLevelInfo(levelInfo);
    }

    private Level.Info getCurrentFromPnfId(long id) {
        try (Cursor cursor = YellowFleetApp.getAppContext().getContentResolver().query(PnfProvider.URI,
                null, "pnfid = ? ", new String[]{String.valueOf(id)}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                long ID = cursor.getLong(cursor.getColumnIndexOrThrow("sourceid"));
                FormSrcType type = FormSrcType.get(cursor.getInt(cursor.getColumnIndexOrThrow("sourcetype")));
                // An unknown source type code gives no level, so the tour id ends as 0.
                if (type == null) return null;
                return new Level.Info(type.getWorkFlowLevel(), ID);
            }
        } catch (Exception e) {
            Logger.get().e(TAG, "getCurrentFromPnf()", e);
        }

        return null;
    }

    private Level.Info getCurrentFromPnfAckId(long id) {
        try (Cursor cursor = YellowFleetApp.getAppContext().getContentResolver().query(PnfProvider.URI,
                null, "_id = ? ", new String[]{String.valueOf(id)}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                long ID = cursor.getLong(cursor.getColumnIndexOrThrow("sourceid"));
                FormSrcType type = FormSrcType.get(cursor.getInt(cursor.getColumnIndexOrThrow("sourcetype")));
                if (type == null) return null;
                return new Level.Info(type.getWorkFlowLevel(), ID);
            }
        } catch (Exception e) {
            Logger.get().e(TAG, "getCurrentFromPnf()", e);
        }

        return null;
    }

    private Level.Info getCurrentFromPna(long id) {
        try (Cursor cursor = YellowFleetApp.getAppContext().getContentResolver().query(PnaProvider.URI,
                null, "yfcounter = ? ", new String[]{String.valueOf(id)}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                PnaTable pnaTable = PnaTable.getItem(cursor);

                // Only PNA rows with this number are parsed, and their JSON supplies portalId and
                // type. Any other row falls through to null.
                if (pnaTable.PnaNumber == 663) {
                    JSONObject params = ParsePNA.execute(pnaTable.Pna, null);
                    long ID = params.getLong("portalId");
                    FormSrcType type = FormSrcType.get(params.getInt("type"));
                    if (type == null) return null;
                    return new Level.Info(type.getWorkFlowLevel(), ID);
                }
            }
        } catch (Exception e) {
            Logger.get().e(TAG, "getCurrentFromPna()", e);
        }

        return null;
    }

    /**
     * Recursive. For example, shipment 30 whose row has reference 20 becomes destination 20, whose
     * reference 10 becomes tour 10, and that returns 10. Levels other than these three give 0.
     */
    private long getTourIdFromLevelInfo(Level.Info info) {
        if (info == null) return 0;

        return switch (info.Where) {
            case LEVEL_TOUR -> info.ID;
            // If getReferenceId fails it returns 0, and that 0 is carried up as the next id.
            case LEVEL_DESTINATION -> getTourIdFromLevelInfo(new Level.Info(Level.WHERE.LEVEL_TOUR, getReferenceId(info)));
            case LEVEL_SHIPMENT -> getTourIdFromLevelInfo(new Level.Info(Level.WHERE.LEVEL_DESTINATION, getReferenceId(info)));
            default -> 0L;
        };
    }

    /**
     * Get the DB Column reference from the specified info
     * @return The reference  id
     */
    private long getReferenceId(Level.Info info) {
        // requireNonNull throws if the level has no URI. The catch below logs it and returns 0.
        try (Cursor cursor = YellowFleetApp.getAppContext().getContentResolver().query(Objects.requireNonNull(
                        info.Where.getUri()),
                null, " portalid = ? ",
                new String[]{String.valueOf(info.ID)}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(cursor.getColumnIndexOrThrow("reference"));
            }
        } catch (Exception e) {
            Logger.get().e(TAG, "getReferenceId()", e);
        }
        return 0;
    }
}
