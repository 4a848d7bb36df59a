/*
 * Opens an inventory form for an order, if the inventory module is allowed. A single link opens
 * straight away, and several links are first offered in a chooser dialog. The chosen link's UUID
 * and title, together with the workflow source, are passed to InventoryActivity as extras.
 */
package de.belmeza.yellowfleetapp.core.ui.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ArrayAdapter;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.database.OrderTable;
import de.belmeza.yellowfleetapp.inventory.ui.InventoryActivity;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.tours.model.FormSrcType;
import de.belmeza.yellowfleetapp.tours.model.Level;

public class Inventory
{
    private static final String TAG = "Inventory";

	public static void show(final Context aContext,
	                        final OrderTable.InventoryLink[] aInventories,
	                        final Level.Where aWorkflowLevel,
	                        final long aSourceId)
    {
        Logger.get().d(TAG, "show()");

        // An empty array returns silently, before the module check, so the user sees no toast in
        // that case.
        if (aInventories.length == 0)
            return;
    	if (!ModuleManager.get().isAllowed(ModuleManager.EModule.INVENTORY.mask()))
        {
            AppUtils.toast(R.string.inventory_not_enabled, false);
            return;
        }

    	if (aInventories.length == 1)
    	{
    		open(aContext, aInventories[0].UUID, aInventories[0].Title, aWorkflowLevel, aSourceId);
    		return;
    	}

        // Titles are added in array order, so the row index given to the click listener picks the
        // matching link.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(aContext, R.layout.list_item_inventory);
        for (OrderTable.InventoryLink link : aInventories)
        	adapter.add(link.Title);
        
        new AlertDialog.Builder(aContext)
                .setTitle(R.string.inventories_choose)
                .setNeutralButton(android.R.string.cancel, null)
                .setCancelable(false)
                .setAdapter(adapter, (dialog, which) -> {
                	if(which != DialogInterface.BUTTON_POSITIVE)
                		open(aContext, aInventories[which].UUID, aInventories[which].Title, aWorkflowLevel, aSourceId);
                })
                .show();
    }

    /**
     * The workflow level is turned into a form source type and stored in its database form.
     * aSourceId goes along unchanged as the source row id.
     */
    public static void open(final Context aContext, final String aUUID, final String aTitle, final Level.Where aWorkflowLevel, final long aSourceId)
    {
        Logger.get().d(TAG, "open() UUID: " + aUUID + " Title: " + aTitle);

        Intent inventory = new Intent(aContext, InventoryActivity.class);
        inventory.putExtra("param_uuid", aUUID);
        inventory.putExtra("param_title", aTitle);
        inventory.putExtra("param_source_type", FormSrcType.getFromWorkflowLevel(aWorkflowLevel).toDB());
        inventory.putExtra("param_source_id", aSourceId);

        aContext.startActivity(inventory);
    }
}
