/*
 * Shows shift-day time with two parsers that the exchangeable base class chooses between. The
 * exchanged flag and the two info strings are passed on to that class. The first parser measures
 * elapsed time since "shiftDayStart" against the shift duration. The second parser measures
 * "shiftDayWorkTime" against work time plus remaining work. It also builds mLastReason from the
 * remaining-time details. Both parsers throw when their fields are missing and mark the item ALERT
 * once progress reaches 100.
 */
package de.belmeza.yellowfleetapp.core.states.items;

import android.content.Context;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.view.StateView;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;

import org.json.JSONException;
import org.json.JSONObject;

class StateShiftWTorAbsTime extends StateExchangeableDriverItem {

    protected StateShiftWTorAbsTime(String id, String tag, boolean exchanged) {
        super(id, exchanged, R.string.state_info_shift_day_time, R.string.state_info_shift_day_work_time);

        mTag = tag;
        // The order matters: firstParser is registered as the first alternative and secondParser
        // as the second.
        initParser(this::firstParser, this::secondParser);
    }


    private void firstParser(JSONObject source, Data data) {
        if (checkJsonFields(source, "shiftDayStart", "shiftDayEndLatest")) {
            // The response timestamp is in milliseconds and is divided by 1000 so it is in
            // seconds, like max and the start value below.
            float act = (data.timestamp / 1000f);
            float max = (getShiftDuration(source));
            float min = DateTimeUtils.getAsTimeStamp(source.optString("shiftDayStart", "")) / 1000f;

            // The current value is the time elapsed since the shift started, measured against the
            // shift duration as the maximum.
            data.setProgress(act - min, max, CurrentAs.TIME, mTag);
            if (data.progress == 100)
                data.tendency = StateView.Tendency.ALERT;

        } else throw new IllegalStateException("Missing shift values");
    }

    private void secondParser(JSONObject source, Data data) throws JSONException {
        RemainingDetails details = new RemainingDetails(source, "shiftDayRemainingDetails");
        if (!details.hasWork() || !checkJsonFields(source, "shiftDayWorkTime"))
            throw new IllegalStateException("Working-time is not defined");

        int wt  = source.getInt("shiftDayWorkTime");
        // The maximum is the work time done plus the work time still remaining. For example, 36000
        // s worked with 7200 s remaining gives a maximum of 43200 s.
        int max = details.work().first + wt;

        if(details.hasSteer()) {
            final Context cntx = YellowFleetApp.getAppContext();
            // When steering details also exist, the reason text appends both remaining times as a
            // comparison in brackets after the work reason.
            String remain = cntx.getString(R.string.state_remain_times_comparison,
                    asTime(details.work().first), asTime(details.steer().first));
            mLastReason = details.work().second.reasonText() + " [" + remain + "]";
        } else mLastReason = details.work().second.reasonText();

        data.setProgress(wt, max, CurrentAs.TIME, mTag);
        if (data.progress == 100)
            data.tendency = StateView.Tendency.ALERT;
    }


    private final String mTag;
}
