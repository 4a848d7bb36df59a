package de.belmeza.yellowfleetapp.core.states.items;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import de.belmeza.api.FleetCommands;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.FlowEvent;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.chat.MessageObserver;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.states.StateManager;
import de.belmeza.yellowfleetapp.core.states.repo.StateRequestData;
import de.belmeza.yellowfleetapp.core.view.StateView;
import de.belmeza.yellowfleetapp.tours.model.OrderObserver;

import java.util.List;

public class StateInboxButtonItem extends StateItem {
    public static final String ID = "button_inbox";


// -----------------------------------------------------------------------------------------------
    private       boolean                             mAttached  = false;
    private       SharedPreferences                   mMainPreferences = null;
    private       long                                mMsgToken = 0;
    /**
     * Only cfg_force_order_view triggers a recount. Null keys are ignored.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mEnforcedOrderChange = (p, k) -> {
        final boolean chg = (k != null) && k.equals("cfg_force_order_view");
        if (chg) updateCounters(null);
    };

// -----------------------------------------------------------------------------------------------
    public StateInboxButtonItem() {
        super(ID, "", Type.BUTTON, FleetCommands.Cmd.EMPTY, R.drawable.ic_mail);
    }

// -----------------------------------------------------------------------------------------------
    private void updateCounters(final Object event) {
        // Counts are computed off the main thread. They are applied and broadcast under ID on the
        // UI thread.
        ChainableFuture.produceAsync(this::getDataValue)
                       .thenAcceptUI(v -> {
                           mValue = v;
                           StateManager.get().sendDataChangeBroadcast(ID);
                       });
    }

    @Override
    public void start() {
        // Runs on the UI thread. mAttached stops a second registration, since start is also called
        // on every parse.
        ChainableFuture.runAsyncUI(() -> {
            if (!mAttached) {
                mAttached = true;

                mMainPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                mMainPreferences.registerOnSharedPreferenceChangeListener(mEnforcedOrderChange);

                mMsgToken = Flow.instance().subscribe(FlowEvent.MESSAGE_MODEL_CHANGED, this::updateCounters);
            }
        });
    }
    private static Context getContext() { return YellowFleetApp.getAppContext(); }

    @Override
    public void stop() {
        // Undoes start on the UI thread. The token is reset to 0 once unsubscribed.
        ChainableFuture.runAsyncUI(() -> {
            if (mAttached) {
                mAttached = false;

                if (mMainPreferences != null) mMainPreferences.unregisterOnSharedPreferenceChangeListener(mEnforcedOrderChange);
                mMainPreferences = null;

                Flow.instance().unsubscribe(mMsgToken);
                mMsgToken = 0;
            }
        });
    }


    @Override
    protected Data parseData(final StateRequestData data, final boolean valid, final List<Driver.Storage> driver) {
        // Attaches listeners lazily on each parse. After the first time, this is a no-op.
        start();
        return defaultData();
    }
// -----------------------------------------------------------------------------------------------
    @Override
    protected Data defaultData() {
        // On the main thread the counts are not computed. "99" is used as a placeholder until
        // updateCounters replaces it.
        return Looper.myLooper() == Looper.getMainLooper() ?
               new Data(true, "", "99",          getString(R.string.inbox), StateView.Tendency.HIDE) :
               new Data(true, "", getDataValue(), getString(R.string.inbox), StateView.Tendency.HIDE);
    }

    private String getDataValue() {
        // Unread messages plus active orders, e.g. 3 + 2 gives "5".
        return String.valueOf(MessageObserver.getCount() + OrderObserver.getCount(OrderObserver.CountType.ACTIVE));
    }


    @Override
    public boolean isObservable() {
        return true;
    }
}
