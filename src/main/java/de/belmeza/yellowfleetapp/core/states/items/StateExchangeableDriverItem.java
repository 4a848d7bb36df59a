/*
 * Implements a driver state item that one pair of instances shares: one is built with first set
 * and the other without, and only the "current" one of the pair parses with its first parser and
 * shows its first info text. Which side is current comes from a boolean shared preference under
 * KEY and is kept in step across instances through a Flow event. Clicking opens a dialog whose
 * neutral button flips the preference and publishes that event, and each subscribed instance then
 * recomputes mCurrent and forces an API state refresh. Subclasses must call initParser before data
 * arrives; otherwise the null parser throws, and the catch in parseData returns default data.
 */
package de.belmeza.yellowfleetapp.core.states.items;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import de.belmeza.api.FleetCommands;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.lib.common.virtual.fun.BiConsumer;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.states.StateManager;
import de.belmeza.yellowfleetapp.core.states.repo.StateRequestData;
import de.belmeza.yellowfleetapp.core.view.StateView;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

// -----------------------------------------------------------------------------------------------------------------
@SuppressWarnings("unused")
class StateExchangeableDriverItem extends StateDriverItem {
    private static final String         TAG                 = "StateManager-Item-ExchangeableDriver";
    /**
     * Static, so all instances share it: holds the text of the last logged throwable so that a
     * failure repeating on every refresh is logged only once, until a different one occurs.
     */
    private static final AtomicReference<String> gLastException = new AtomicReference<>(null);
    /**
     * Preference flag: true means the instance built with first set is current; it defaults to
     * true when nothing is stored yet.
     */
    private static final String              KEY            = "exchangeable.driver.state.current.4.first";


    /**
     * The event name is built from the class name, so every instance publishes and subscribes on
     * the same channel.
     */
    private enum ExchangeSignal implements Flow.Occurrence {
        EXCHANGED;

        @Override
        public String event() {
            return "event.flow." + StateExchangeableDriverItem.class.getName();
        }
    }


    private final String     mInfo1;
    private final String     mInfo2;
    /**
     * Fixed at construction; marks which side of the pair this instance is.
     */
    private final boolean    mFirst;
           /**
            * Recomputed from the stored flag and from each exchange event, so it changes after
            * construction.
            */
           private boolean          mCurrent;
           private BiConsumer<JSONObject, Data> mParser1;
           private BiConsumer<JSONObject, Data> mParser2;
// -----------------------------------------------------------------------------------------------------------------
    protected StateExchangeableDriverItem(String id, boolean first,  int info1, int info2) {
        super(id, "title_shift", Type.DRIVER, FleetCommands.Cmd.STEER_TIMES, 0,
              100, StateView.ProgressType.RING, StateView.ProgressStyle.GRADIENT, StateView.Tendency.HIDE,
              R.attr.yfStateBtnInactive,
              R.attr.yfStateBtnProgressOk,
              R.attr.yfStateBtnProgressWarn,
              R.attr.yfStateBtnProgressFail,
              0, 0, 0);


        setClickable(true);



        mFirst = first;
        // Example: stored true makes the first instance current (true == true) and the second not
        // (false == true); stored false reverses this, so exactly one of the two is current.
        mCurrent = first == PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext()).getBoolean(KEY, true);
        mInfo1 = YellowFleetApp.getAppContext().getString(info1);
        mInfo2 = YellowFleetApp.getAppContext().getString(info2);

        // Seeds the displayed fields with default data so the item has content before any response
        // is parsed.
        final StateItem.Data data = defaultData();
        mValid       = data.valid;
        mTitle       = data.title;
        mValue       = data.value;
        mInfo        = data.info;
        mProgress    = data.progress;
        mProgressSec = data.progressSec;

        // Each construction adds a subscription that captures this instance; the payload is the
        // new stored flag, and applying the same comparison as the constructor keeps both
        // instances consistent without rereading the preference.
        Flow.instance().subscribe(ExchangeSignal.EXCHANGED, (Boolean exchanged) -> {
            mCurrent = mFirst == exchanged;
            StateManager.get().requestStates(RequestType.API, true, "Item exchanged");
        });
    }
// -----------------------------------------------------------------------------------------------------------------
    protected void initParser(BiConsumer<JSONObject, Data> parser1, BiConsumer<JSONObject, Data> parser2) {
        mParser1 = parser1;
        mParser2 = parser2;
    }
// -----------------------------------------------------------------------------------------------------------------
    @Override
    protected String getDataInfo() {
        return mCurrent ? mInfo1 : mInfo2;
    }

    @Override
    protected Data parseData(final StateRequestData data, final boolean valid, List<Driver.Storage> driver) {
        final boolean hasDriver = Driver.get().hasDriver();
        final Data    ret = defaultData();
        final JSONObject result = data.getResult();

        // Without a driver, an empty result or data for another driver, the untouched default data
        // is returned.
        if (hasDriver && (result != null) && (result.length() > 0) && isMe(driver, data.getDriverKey())) {
            try {
                ret.timestamp = parseTimeStamp(result);
                ret.valid     = valid;

                if (mCurrent) mParser1.consume(result, ret);
                else          mParser2.consume(result, ret);

            } catch (final Throwable t) {
                // Compares the throwable's string form so that only a change in the failure
                // produces a new log line.
                final String last = gLastException.get();
                if ((last == null) || !last.equals(t.toString())) {
                    gLastException.set(t.toString());
                    Logger.get().e(TAG, "parseData(" + mCurrent + ") failed " + t);
                }

                // Returns fresh defaults rather than ret, which may hold a timestamp and fields
                // from a parser that stopped halfway.
                return defaultData();
            }
        }

        return ret;
    }

    // -----------------------------------------------------------------------------------------------------------------
    @Override
    public boolean performClickHandling(final Fragment fragment, final boolean stateEnabled) {
        // Returning false when the state is disabled leaves the click unhandled.
        if (!stateEnabled) return false;

        final Context ctx = fragment.requireContext();
        // Reads the theme accent color, falling back to green, and recycles the TypedArray at once
        // as the API requires.
        final TypedArray a = ctx.obtainStyledAttributes(new int[]{R.attr.yfGuideAccentColor});
        final int ACCENT_COLOR = a.getColor(0, Color.GREEN);
        a.recycle();

        final SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(StateManager.combineInfoMessage(fragment.requireContext(), this), new RelativeSizeSpan(0.8f), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.append("\n\n");
        // The accent line names the other info text, which is the one an exchange would switch to.
        sb.append(YellowFleetApp.getAppContext().getString(R.string.state_info_exchange_wt_shiftday, mCurrent ? mInfo2 : mInfo1),
                  new ForegroundColorSpan(ACCENT_COLOR), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        BaseDialogInline.advance(fragment, 1,
            new BaseDialog.Builder(fragment)
                .setTitle     (mCurrent ? mInfo1 : mInfo2)
                .setMessage   (sb)
                .setNeutralButton (R.string.text_exchange)
                .setPositiveButton(R.string.close),

        (dlg, res) -> {
            // action 4: neutral "exchange" button
            if (res.action() == BaseDialog.ACTION_NEUTRAL) {
                // Flips the stored flag. Example: the first instance while current has mFirst true
                // and mCurrent true, giving false, so the second becomes current; the second while
                // current has false != true, giving true.
                final boolean nowFirst = (mFirst != mCurrent);

                // Persisted before publishing so that instances built later read the same side.
                PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext())
                                 .edit()
                                 .putBoolean(KEY, nowFirst)
                                 .apply();

                // All instances, this one included, receive the new flag through their
                // subscriptions.
                Flow.instance().publish(ExchangeSignal.EXCHANGED, nowFirst);
            }
        }).showForResult(fragment, 1);

        return true;
    }
}
