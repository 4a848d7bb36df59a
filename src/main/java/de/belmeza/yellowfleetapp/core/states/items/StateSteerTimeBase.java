/*
 * Provides the shared steering-time ring for driver items. It shows either the elapsed steering
 * time or the remaining steering time, depending on the remainState flag. parseData reads the
 * configured steer and remaining keys and uses their sum as the maximum. It may also use an
 * optional detail block: in pure mode the block replaces the remaining value, and otherwise it
 * fills mLastReason. performClickHandling only acts for items built with alarmed set. It then
 * shows the combined info message with a button leading to the steer time alarm settings.
 */
package de.belmeza.yellowfleetapp.core.states.items;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import de.belmeza.api.FleetCommands;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.states.StateManager;
import de.belmeza.yellowfleetapp.core.states.SteerTimeAlarm;
import de.belmeza.yellowfleetapp.core.states.repo.StateRequestData;
import de.belmeza.yellowfleetapp.core.view.StateView;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.List;

import org.json.JSONObject;

abstract class StateSteerTimeBase extends StateDriverItem {
    protected StateSteerTimeBase(String tagSteerTime, String tagRemainSteerTime, String detailBlock,
                                 boolean remainState, boolean pure, String id, String title, String tag, boolean alarmed) {
        super(id, title, Type.DRIVER, FleetCommands.Cmd.STEER_TIMES, 0, 100,
                StateView.ProgressType.RING, StateView.ProgressStyle.GRADIENT, StateView.Tendency.HIDE, R.attr.yfStateBtnInactive,
                remainState ? R.attr.yfStateBtnProgressFail : R.attr.yfStateBtnProgressOk, R.attr.yfStateBtnProgressWarn,
                    remainState ? R.attr.yfStateBtnProgressOk : R.attr.yfStateBtnProgressFail,
                    0, 0, 0);

        mTagSteerTime       = tagSteerTime;
        mTagRemainSteerTime = tagRemainSteerTime;
        mTag                = tag;
        mRemainState        = remainState;
        mPure               = pure;
        mDetailBlock        = detailBlock;
        mAlarmed            = alarmed;

        // Pure items get a fixed reason text once, here. parseData only rewrites mLastReason for
        // items that are not pure, so this text stays.
        if(mPure)
            mLastReason = YellowFleetApp.getAppContext().getString(R.string.state_info_pure_steer_time_info);
    }


    @Override
    protected Data parseData(@NonNull StateRequestData res, boolean isCyclic, final List<Driver.Storage> authDrivers) {
        final boolean noDriver = !Driver.get().hasDriver();
        JSONObject data = res.getResult();
        Data retVal = defaultData();
        if(noDriver || (data == null || data.length() <= 0) || !isMe(authDrivers, res.getDriverKey()))
            return retVal;

        try {
            // getInt throws when a key is missing, which lands in the catch block and yields
            // default data.
            int remain = data.getInt(mTagRemainSteerTime);
            int steer  = data.getInt(mTagSteerTime);
            if(mDetailBlock != null) {
                RemainingDetails details = new RemainingDetails(data, mDetailBlock);
                // The details are used only when both the steer and the work entries are present.
                // Otherwise the plain remaining value and the previous reason text remain in
                // effect.
                if(details.hasSteer() && details.hasWork()) {
                    if(mPure)
                        remain = details.steer().first;
                    else {
                        final Context cntx = YellowFleetApp.getAppContext();
                        String remCom = cntx.getString(R.string.state_remain_times_comparison,
                                asTime(details.work().first), asTime(details.steer().first));
                        // The reason is the combined entry's reason text followed by the remaining
                        // work and steer times in brackets.
                        mLastReason = details.combined().second.reasonText() + " [" + remCom + "]";
                    }
                }
            }

            retVal.timestamp = parseTimeStamp(data);
            retVal.valid     = isCyclic;

            if(checkJsonFields(data, mTagRemainSteerTime, mTagSteerTime)) {
                // With 16200 s steered and 16200 s remaining, the maximum is 32400 s. A
                // remaining-mode item passes 16200 as the current value, and an elapsed-mode item
                // passes the steer value.
                retVal.setProgress(mRemainState ? remain : steer,
                        steer + remain, CurrentAs.TIME, mTag);

                // Elapsed items alert when progress reaches 100, and remaining items alert when it
                // falls to 0.
                if ((!mRemainState && retVal.progress == 100) || (mRemainState && retVal.progress == 0))
                    retVal.tendency = StateView.Tendency.ALERT;
            } else return defaultData();
        } catch (Exception ex) {
            Logger.get().e(mTag, "parseData() " + ex);
            retVal = defaultData();
        }

        return retVal;
    }


    @Override
    public boolean performClickHandling(Fragment parent, boolean cancable) {
        // Items that are not alarmed report the click as unhandled.
        if(!mAlarmed)
            return false;

        Context cntx    = parent.requireContext();
        final String s  = StateManager.combineInfoMessage(cntx, this);
        final Spannable message = new SpannableString(s);
        // The whole message is shown at 80 % of the normal text size.
        message.setSpan(new RelativeSizeSpan(0.8f), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        BaseDialogInline.advance(parent, 1, new BaseDialog.Builder(parent)
                .setAutoClose(true).setTitle(getInfo()).setMessage(message)
                .setNeutralButton(R.string.steer_time_alarm_label)
                .setPositiveButton(R.string.close),
                (dialog, res) -> {
                    // Neutral button opens the steer time alarm settings
                    if(res.action() == BaseDialog.ACTION_NEUTRAL)
                        SteerTimeAlarm.showSettings(dialog);
                })
                .showForResult(1);

        return true;
    }


    private final String mTag, mTagSteerTime, mTagRemainSteerTime, mDetailBlock;
    private final boolean mRemainState, mPure, mAlarmed;
}
