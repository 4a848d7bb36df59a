/*
 * Loads one workflow definition from the order content provider by its row id and wraps it in a
 * WorkFlowModel.
 */
package de.belmeza.yellowfleetapp.workflows.database;

import android.database.Cursor;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.database.WorkFlowTable;
import de.belmeza.yellowfleetapp.provider.OrderProvider;
import de.belmeza.yellowfleetapp.workflows.model.WorkFlowModel;

import org.json.JSONException;

public class WorkFlows
{
	public static WorkFlowModel get(long id) throws JSONException
	{
		try (Cursor cursor = YellowFleetApp.getAppContext().getContentResolver().
				query(OrderProvider.getUri(OrderProvider.CONTENT_WORKFLOW),
					  null,
					  "_id = ? ",
					  new String[]{String.valueOf(id)},
					  null))
		{
			// Only the first matching row is used; with no row the cursor is closed and get
			// returns null, so callers must handle a missing workflow.
			if (cursor.moveToFirst())
			{
				return new WorkFlowModel(WorkFlowTable.getItem(cursor));
			}
		}
		return null;
	}
}
