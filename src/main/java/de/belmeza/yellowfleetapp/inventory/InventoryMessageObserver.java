/*
 * Keeps an in-memory index, keyed by inventory UUID, of stored messages that match one message
 * number, so callers can ask whether an inventory version was synced and when. A process-wide
 * singleton registers a database observer at construction. On each reload, rows are collected
 * oldest first into a list, combine rebuilds the whole map and swaps it in atomically, and
 * isItemSynced reads whatever map is current.
 */
package de.belmeza.yellowfleetapp.inventory;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.ui.utils.EntryStatusObserver;
import de.belmeza.yellowfleetapp.database.PnaTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.provider.PnaProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public class InventoryMessageObserver
{
    private static final String TAG = "LegacyInvObs";
    private static InventoryMessageObserver mIstance;
    /**
     * Replaced as a whole by combine and never mutated, so readers on other threads see either the
     * old or the new complete map.
     */
    private final AtomicReference<Map<UUID, InventoryMessage>> mItems;

    private final EntryStatusObserver<List<PnaTable>> mMsgObserver;

    private InventoryMessageObserver()
    {
        // <UUID, <DB-Version, Timestamp>
        mItems = new AtomicReference<>(new HashMap<>());

        // PNA messages with number 863, oldest first
        mMsgObserver = new EntryStatusObserver<>(
                TAG,
                PnaProvider.URI,
                "pna_number = ? ",
                new String[]{"863"},
                "inserttime ASC",
                ArrayList::new,
                InventoryMessageObserver::insertMsgFromDb,
                this::combine,
                (l) -> {});

        mMsgObserver.initWithoutLifeCycle();
    }

    public synchronized static InventoryMessageObserver instance()
    {
        Logger.get().d(TAG, "get()");
        if (mIstance == null)
            mIstance = new InventoryMessageObserver();
        return mIstance;
    }

    /**
     * Check if current item is synched, in that case we get the sync time, else a zero
     * @param uuid The uuid of that inventory
     * @param version The version of db
     * @return The sync time, or zero if not.
     */
    public long isItemSynced(UUID uuid, long version)
    {
        Logger.get().d(TAG, String.format(YellowFleetApp.PortalMassageLocale, "isItemSynched() - uuid: %s - db version: %d", uuid, version));

        Map<UUID, InventoryMessage> items = mItems.get();

        boolean result = items.containsKey(uuid);

        if (!result)
            return 0;

        InventoryMessage message = items.get(uuid);

        if (message == null)
            return 0;

        // A match needs the same uuid and the same database version. For example, a stored version
        // 5 queried with 6 returns 0; on a match the stored row's insert time is the sync time.
        if (message.DbVersion != version)
            return 0;
        else
            return message.Table.InsertTime;
    }

    private static void insertMsgFromDb(@NonNull List<PnaTable> items, Cursor cursor) throws Throwable
    {
        PnaTable result = PnaTable.getItem(cursor);

        items.add(result);
    }

    @Nullable
    private List<PnaTable> combine(@Nullable List<PnaTable> items) throws Exception
    {
        Logger.get().d(TAG, "combine()");
        // <UUID, <DB-Version, Timestamp>
        Map<UUID, InventoryMessage> tmp = new HashMap<>();
        // Rows arrive oldest first, so when two rows share a uuid the later put wins and the
        // newest message is kept.
        for (PnaTable item : items)
        {
            InventoryMessage inventory = new InventoryMessage(item);
            UUID uuid = UUID.fromString(inventory.Uuid);
            tmp.put(uuid, inventory);
        }

        // Set only after every row has parsed; a bad payload or uuid throws before this line and
        // the previous map stays in place.
        mItems.set(tmp);

        // Nothing is returned; the rebuilt map in mItems is the only output.
        return null;
    }
}
