/*
 * Workflow history view for one portal id and level, both passed in the arguments bundle and read
 * in onCreate. insertFromDb parses each selected row and drops rows of other portals. It routes
 * PNA 863 to an inventory entry, and at tour level it turns PNA 605 with result 0 into a "tour
 * received" entry. Otherwise it maps the payload type to a level and adds a status entry. The
 * portal's filled forms are inserted when a status entry is about to go into an empty list.
 */
package de.belmeza.yellowfleetapp.history.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import de.belmeza.lib.inventory.Entity;
import de.belmeza.lib.inventory.InvCore;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.database.PnaTable;
import de.belmeza.yellowfleetapp.database.PnfTable;
import de.belmeza.yellowfleetapp.history.HISTORY_MODULE;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.ParsePNA;
import de.belmeza.yellowfleetapp.provider.PnfProvider;
import de.belmeza.yellowfleetapp.tours.model.Level;

import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The History view.
 */
public class HistoryWorkflow extends HistoryGeneral
{
    /**
     * Both keys are built from HistoryInventory's class name; arguments and onCreate use the same
     * constants, so written and read keys match.
     */
    static final String KEY_PORTAL_ID = HistoryInventory.class.getName() + "portal_id";
    static final String KEY_LEVEL     = HistoryInventory.class.getName() + "level";

    /**
     * Create a mandatory arguments bundle for Fragment.
     *
     * Only one but two parameter allowed:
     * - long portal id
     * - Level.Where level
     *
     * @return Bundle of argument
     */
    static Bundle arguments(Object... args)
    {
        // The first argument must be a boxed Long, so an int literal, which boxes to Integer, is
        // rejected.
        if (args.length != 2 || !(args[0] instanceof Long) || !(args[1] instanceof Level.Where))
            throw new IllegalArgumentException("Wrong arguments for HistoryWorkflow");

        Bundle bundle = new Bundle();
        bundle.putLong(KEY_PORTAL_ID, (long) args[0]);
        // The level is stored as its database int and restored with fromDB in onCreate.
        bundle.putInt(KEY_LEVEL, ((Level.Where) args[1]).toDB());

        return bundle;
    }

    private Level.Where mLevel;
    private long        mPortalId;

    public HistoryWorkflow()
    {
        super(HISTORY_MODULE.WORKFLOW);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // requireArguments throws when the fragment was created without the bundle from
        // arguments().
        mPortalId = requireArguments().getLong(KEY_PORTAL_ID);
        mLevel    = Level.Where.fromDB(requireArguments().getInt(KEY_LEVEL));
    }

    @Override
    protected String getDbSelect()
    {
        return String.format(YellowFleetApp.PortalMassageLocale, "%s IN ( %s )", "pna_number", HISTORY_MODULE.WORKFLOW.getPnas());
    }

    @Override
    protected void insertFromDb(List<HistoryItem> historyList, Cursor data) throws Throwable
    {
        Logger.get().d("HistoryF", "insertFromDb()");

        final PnaTable pnaTable = PnaTable.getItem(data);
        final JSONObject jsonData = ParsePNA.execute(pnaTable.Pna, null);

        final long id = jsonData.getLong("portalId");
        // Rows that belong to another portal id are ignored.
        if (id != mPortalId)
            return;

        // Inventory rows are handled before the level lookup, and they never trigger addForms.
        if (pnaTable.PnaNumber == 863)
        {
            addInventory(historyList, jsonData, pnaTable);
            return;
        }

        Context ctx = YellowFleetApp.getAppContext();

        // Only a successful 605 (result 0) seen at tour level becomes the fixed "tour received"
        // entry; other 605 rows fall through to the type lookup.
        if (mLevel == Level.Where.LEVEL_TOUR && pnaTable.PnaNumber == 605 && jsonData.getInt("result") == 0)
        {
            final String title = ctx.getString(R.string.tour_status_set) + ": " + ctx.getString(R.string.tour_received);
            historyList.add(new HistoryWorkflowItem(pnaTable.Status, title, pnaTable.InsertTime, pnaTable));
            return;
        }

        final Level.Where lvl = Level.Where.fromPNA(jsonData.getInt("type"));
        // A payload type with no matching level skips the row.
        if (lvl == null)
            return;

        // Forms go in just before the first status entry of an empty list. If an inventory or tour
        // entry was added earlier, the list is no longer empty and forms are not added here.
        if (historyList.isEmpty())
            addForms(historyList);

        String modeText = WorkFlowUtils.getStatusTypeText(lvl, (short) 10);
        String statusMsg = jsonData.getString("stateMsg");
        final String title = modeText + ": " + statusMsg;
        historyList.add(new HistoryWorkflowItem(pnaTable.Status, title, pnaTable.InsertTime, pnaTable));
    }

    /**
     * Queries the form provider for rows whose sourceid equals the portal id and adds one entry
     * per row, titled "<filled form>: <form title>". A null cursor or an empty result adds
     * nothing, and try-with-resources closes the cursor.
     */
    private void addForms(final List<HistoryItem> list) throws JSONException
    {
        Logger.get().d("HistoryF", "addForms()");

        final Context ctx = YellowFleetApp.getAppContext();
        final String selection = "sourceid = ? ";
        final String[] selectionArgs = { String.valueOf(mPortalId) };

        try (Cursor data = ctx.getContentResolver().query(PnfProvider.URI, null, selection, selectionArgs, null))
        {
            if (data != null && data.moveToFirst())
            {
                do
                {
                    final PnfTable pnf = PnfTable.getItem(data);
                    list.add(new HistoryCustomDialogItem(pnf, ctx.getString(R.string.filled_form) + ": " + pnf.Title));
                } while (data.moveToNext());
            }
        }
    }

    /**
     * Adds an entry titled with the entity's title, and nothing when no inventory entity matches
     * the uuid. A malformed uuid throws from UUID.fromString.
     */
    private void addInventory(final List<HistoryItem> historyList, final JSONObject jsonData, final PnaTable pnaTable) throws Exception
    {
        Logger.get().d("HistoryF", "addInventory()");

        final String uuid = jsonData.getString("uuid");
        final Entity entity = InvCore.storage_findInventoryByUuid(UUID.fromString(uuid));

        if (entity != null)
        {
            Context ctx = YellowFleetApp.getAppContext();
            final String title = ctx.getString(R.string.inventory_status_set) + ": " + entity.title();
            historyList.add(new HistoryInventoryItem(pnaTable.Status, title, pnaTable.InsertTime, pnaTable, uuid));
        }
    }
}
