/*
 * Inventory history list limited to one inventory uuid, which comes from the arguments built by
 * arguments(). Rows are selected by the inventory module's pna numbers, and after parsing only the
 * items whose uuid matches are kept.
 */
package de.belmeza.yellowfleetapp.history.ui;

import android.database.Cursor;
import android.os.Bundle;

import androidx.annotation.Nullable;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.history.HISTORY_MODULE;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.List;
import java.util.UUID;

public class HistoryInventory extends HistoryFragmentBase {

    private static final String KEY_UUID = HistoryInventory.class.getName() + "uuid";

    /**
     * Requires exactly one String, the uuid; anything else throws IllegalArgumentException.
     * createOf and argumentsOf call this for the inventory module.
     */
    static Bundle arguments(final Object... extraArguments) {
        if(extraArguments.length != 1 || !(extraArguments[0] instanceof String))
            throw new IllegalArgumentException("Wrong arguments for " + HistoryInventory.class.getSimpleName());

        final Bundle bundle = new Bundle();
        bundle.putString(KEY_UUID, (String)extraArguments[0]);

        return bundle;
    }

    private String mUuid;

    public HistoryInventory() {
        super(HISTORY_MODULE.INVENTORY);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requireArguments throws when no arguments were set; fragments created by createOf for
        // inventory always have them.
        mUuid = requireArguments().getString(KEY_UUID, new UUID(0,0).toString());
    }

    @Override
    protected String getDbSelect() {
        return String.format(
                YellowFleetApp.PortalMassageLocale,
                "%s IN ( %s )",
                "pna_number",
                HISTORY_MODULE.INVENTORY.getPnas()
        );
    }

    @Override
    protected String[] getDbArg() {
        return null;
    }

    @Override
    protected void insertFromDb(List<HistoryItem> listDb, Cursor cursor) throws Exception {
        Logger.get().d(HistoryFragmentBase.TAG, "insertFromDb()");

        HistoryInventoryItem item = HistoryInventoryItem.getItem(cursor);

        // Rows that yield no item, or whose uuid differs from mUuid, are left out of the list.
        if(item != null) {
            if(item.uuid().equals(mUuid))
                listDb.add(item);
        }
    }
}
