/*
 * Tracks a weekly allowance that can only be used a fixed number of times, such as shortened idles
 * or extended steering. Each subclass supplies the JSON entry, the allowance count and the dialog
 * text. parseData clamps the used count into 0..mCounter and stores it in mCurrent. It then shows
 * the share that is still left as ring progress. Clicking opens a dialog that reads mCurrent, so
 * it shows the count from the last successful parse.
 */
package de.belmeza.yellowfleetapp.core.states.items;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.style.ForegroundColorSpan;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import de.belmeza.api.FleetCommands;
import de.belmeza.lib.common.virtual.NumberCommon;
import de.belmeza.lib.common.yfui.TextManipulation;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.states.repo.StateRequestData;
import de.belmeza.yellowfleetapp.core.view.StateView;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

abstract class StateSingleWeekCounterBase extends StateDriverItem {
    StateSingleWeekCounterBase(String tag, String id, int counter, String entry, int description) {
        super(id, "single_week_times", Type.DRIVER, FleetCommands.Cmd.STEER_TIMES, 0, 100,
                StateView.ProgressType.RING, StateView.ProgressStyle.GRADIENT, StateView.Tendency.HIDE, R.attr.yfStateBtnInactive,
                R.attr.yfStateBtnProgressFail, R.attr.yfStateBtnProgressWarn, R.attr.yfStateBtnProgressOk,
                0, 0, 0);

        // The item is made clickable so that performClickHandling can show the detail dialog.
        setClickable(true);
        mTag         = tag;
        mCounter     = counter;
        mEntry       = entry;
        mDescription = description;
    }


    @Override
    protected Data parseData(@NonNull StateRequestData res, boolean isCyclic, final List<Driver.Storage> authDrivers) {
        final boolean noDriver = !Driver.get().hasDriver();
        JSONObject data = res.getResult();
        Data retVal = defaultData();
        if (noDriver || (data == null || data.length() <= 0) || !isMe(authDrivers, res.getDriverKey()))
            return retVal;

        try {
            // Get timestamp from the response
            retVal.timestamp = parseTimeStamp(data);
            retVal.valid = isCyclic;

            if (checkJsonFields(data, mEntry)) {
                // The count is clamped, so a server value above the allowance shows as fully used
                // and a negative value shows as unused.
                mCurrent = NumberCommon.clamp(data.getInt(mEntry), 0, mCounter);
                // setProgress runs with the used count, but its progress is replaced below by the
                // share left.
                retVal.setProgress(mCurrent, mCounter, CurrentAs.COUNTER, mTag);

                float left        = (mCounter - mCurrent) / (float) mCounter;
                // mCounter must be positive; the subclasses pass 3 and 2. With 3 allowed and 1
                // used, (3-1)/3 = 0.667 rounds to 67. With all 3 used the result is 0, which
                // triggers ALERT.
                retVal.progress   = Math.round(NumberCommon.clamp(left, 0f, 1f) * 100);

                if (retVal.progress == 0)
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
        TypedArray atr = parent.requireContext().obtainStyledAttributes(new int[] {
                R.attr.yfSolidColor, R.attr.yfWarningAccentColor});

        final int solid   = atr.getColor(0, Color.YELLOW);
        final int warning = atr.getColor(1, Color.RED);
        // The attribute array is recycled right after both colors are read. Yellow and red are
        // used when the theme lacks the attributes.
        atr.recycle();

        BaseDialogInline.advance(parent, 1, new BaseDialog.Builder(parent)
                .setTitle(R.string.state_info_single_week_times_title)
                .setMessage(TextManipulation.formatText(parent.requireContext(), mDescription,
                        text -> String.format(Locale.GERMAN, "%d / %d", mCurrent, mCounter),
                        (sta, end) -> {
                            if(sta == 0 && end == 0)
                                return new ForegroundColorSpan(mCurrent != mCounter ? solid : warning);
                            return null;
                        }))
                .setAutoClose(true).setPositiveButton(android.R.string.ok), (dialog, res) -> {})
                .showForResult(parent, 1);
        // Returning true reports the click as handled.
        return true;
    }


    /**
     * mCurrent starts at 0 and is overwritten only by a parse that finds the entry. A parse that
     * fails keeps the previous count for the dialog.
     */
    private int mCurrent = 0;
    private final int mCounter, mDescription;
    private final String mTag, mEntry;
}
