/*
 * Maps a workflow history entry's level and numeric type code to a localized label from the app's
 * string resources. Any level and code pair without a label yields an empty string, not null.
 */
package de.belmeza.yellowfleetapp.history.ui;

import androidx.annotation.NonNull;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.tours.model.Level;

public class WorkFlowUtils
{
	public static String getStatusTypeText(@NonNull Level.Where level, short type)
	{
		switch (level)
		{
			case LEVEL_TOUR:
				// The tour level knows only codes 10 and 30, so code 20 falls through to the empty
				// result.
				switch (type)
				{
					case 10: // status set
						return YellowFleetApp.getAppContext().getString(R.string.tour_status_set);
					case 30: // update
						return YellowFleetApp.getAppContext().getString(R.string.tour_update);
					default:
						// nothing to do
				}
				break;
			case LEVEL_DESTINATION:
				switch (type)
				{
					case 10: // status set
						return YellowFleetApp.getAppContext().getString(R.string.destination_status_set);
					case 20: // navigation started
						return YellowFleetApp.getAppContext().getString(R.string.navigation_started);
					case 30: // update
						return YellowFleetApp.getAppContext().getString(R.string.destination_update);
					default:
				}
				break;
			case LEVEL_SHIPMENT:
				switch (type)
				{
					case 10: // status set
						return YellowFleetApp.getAppContext().getString(R.string.shipment_status_set);
					case 30: // update
						return YellowFleetApp.getAppContext().getString(R.string.shipment_update);
					default:
				}
				break;
			default:
		}

		// This is reached for unknown levels and unlisted codes, for example LEVEL_SHIPMENT with
		// type 20, so callers can show the result without a null check.
		return "";
	}
}
