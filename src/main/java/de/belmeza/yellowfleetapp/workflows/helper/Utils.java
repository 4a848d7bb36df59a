/*
 * Helpers for grouping values in a map of lists and for looking up a row's reference by portal id
 * at the current level.
 */
package de.belmeza.yellowfleetapp.workflows.helper;

import android.database.Cursor;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.workflows.model.Level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Utils 
{
	public static <A,B> List<B> getEntryFromMap(Map<A, List<B>> map, A key)
	{
		// The new list is stored before it is returned, so items the caller adds land in the map;
		// a key already mapped to null returns null.
		if (!map.containsKey(key))
		{
			map.put(key, new ArrayList<>());
		}
		return map.get(key);
	}

	public static long getReference(Level.Info info)
	{
		try (Cursor cursor = YellowFleetApp.getAppContext().getContentResolver().
				query(info.Where.getUri(),
					  null,
					  "portalid = ? ",
					  new String[]{String.valueOf(info.ID)},
					  null))
		{
			// info.Where must be tour, destination or shipment, the only levels with a Uri; an id
			// with no matching row yields 0.
			if (!cursor.moveToFirst()) return 0;
			return cursor.getLong(cursor.getColumnIndexOrThrow("reference"));
		}
	}
}
