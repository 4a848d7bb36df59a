/*
 * Turns a steering-times response into a gradient ring showing the remaining block time for the
 * logged-in driver. parseData starts from the default data. It reads the block details only when a
 * driver is set, the result JSON is non-empty and the response key matches one of the driver
 * storages. It then fills the timestamp, the validity, a combined time value and a reason text
 * kept in mLastReason. Any exception while parsing falls back to the default data.
 */
package de.belmeza.yellowfleetapp.core.states.items;

import de.belmeza.api.FleetCommands;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.states.repo.StateRequestData;
import de.belmeza.yellowfleetapp.core.view.StateView;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.List;

import org.json.JSONObject;

public class StateBlockRemainingTimeItem extends StateDriverItem {

    private static final 	String	TAG	= "StateBlockRemainingTimeItem";

    public static final String 	ID 	= "break_next";

    public StateBlockRemainingTimeItem() {
       super
        (
         ID,
         "title_d8",
         StateItem.Type.DRIVER,
         FleetCommands.Cmd.STEER_TIMES,
         0,
         100,
         StateView.ProgressType.RING,
         StateView.ProgressStyle.GRADIENT,
         StateView.Tendency.HIDE,
         R.attr.yfStateBtnInactive,
         R.attr.yfStateBtnProgressFail,
         R.attr.yfStateBtnProgressWarn,
         R.attr.yfStateBtnProgressOk,
         0, 0, 0
        );
    }

    @Override
    protected Data parseData(StateRequestData rspData, boolean update, List<Driver.Storage> drv) {

        boolean 		driverSet	= Driver.get().hasDriver();
        Data			data		= defaultData();
        JSONObject 		list		= rspData.getResult();

        // All four checks must pass. Otherwise the untouched default is returned, so a response
        // for another driver never fills this item.
        if (driverSet && (list != null) && (list.length() > 0) && isMe(drv, rspData.getDriverKey())) {
            try {
                RemainingDetails details	= new RemainingDetails(list, "blockRemainingDetails");

				data.timestamp 	= parseTimeStamp(list);
                data.valid 		= update;

                // combined() gives a time together with the reason it was cut. The time becomes
                // the progress, and the reason text goes into mLastReason.
                Pair<Integer, CroppingReason> val = details.combined();

                // When both working and steering figures exist, the reason is extended with a
                // bracketed comparison string, with the work time filled in first and the steer
                // time second.
                if (details.hasSteer() && details.hasWork()) {
                    String comparison = YellowFleetApp.getAppContext().getString
                                        (
                                         R.string.state_remain_times_comparison,
                                         asTime(details.work().first),
                                         asTime(details.steer().first)
                                        );

                    mLastReason = val.second.reasonText() + " [" + comparison + "]";

                } else {
                    mLastReason = val.second.reasonText();
                }

				// The combined time is shown as a time value against maxDurationWithoutBrake() as
				// the progress maximum.
				data.setProgress(val.first, details.maxDurationWithoutBrake(), StateItem.CurrentAs.TIME, TAG);

            } catch (Exception e) {
                Logger.get().e(TAG, "parseData() " + e.getMessage());
				// Resets the data so that an object with its timestamp or validity already set is
				// never returned after a failure.
				data = defaultData();
            }
        }
        return data;
    }

    @Override
    protected String getDataInfo() {
        return getString(R.string.state_info_block_remaining_time);
    }
}
