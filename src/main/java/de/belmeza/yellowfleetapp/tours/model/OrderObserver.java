/*
 * Module observer for the ORDER module that shows how many tours are active. On start it listens
 * for changes to the forced order view setting and refreshes immediately. Each refresh counts the
 * active tours in the background, builds the count text and a plural label, and hands them to set
 * on the UI thread. It also builds notification titles and sample measurement strings.
 */
package de.belmeza.yellowfleetapp.tours.model;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.QueuedExecutor;
import de.belmeza.cross.libtours.interfaces.IStorage;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.module.ModuleObserver;
import de.belmeza.yellowfleetapp.tours.callbacks.TourStorage;

import java.util.ArrayList;
import java.util.concurrent.Executor;

public class OrderObserver extends ModuleObserver {

    public enum CountType {
        UNREAD,
        ACTIVE
    }

    public static final long orderNotificationId = 29489;
    private static final String TOUR_THREAD_REFRESH = "TOUR#UPD";

    /**
     * Looks up the queued executor registered under TOUR_THREAD_REFRESH in the shared pool.
     */
    public static Executor tourExecutableCtx() {
        return QueuedExecutor.Pool.instance().byName(TOUR_THREAD_REFRESH);
    }

    @Override
    protected void init() {
    }

    /**
     * Only the forced order view key triggers a refresh; a null key is ignored.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mEnforcedOrderChange = (sharedPreferences, key) -> {
        if (key != null && key.equals("cfg_force_order_view")) {
            update(true);
        }
    };

    public OrderObserver() {
        super(ModuleManager.EModule.ORDER.mask());
    }

    @Override
    public void start() {
        PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(mEnforcedOrderChange);
        // The first refresh after start always requests vibration.
        update(true);
    }

    /**
     * Unregisters the same listener instance registered in start.
     */
    @Override
    public void stop() {
        PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(mEnforcedOrderChange);
    }

    @Override
    public void update(boolean forceVibration) {
        ChainableFuture
            .produceAsync(() -> {
                int active = getCount(CountType.ACTIVE);
                // The label switches between order and tour wording depending on the forced order
                // view setting.
                String listTxt = getQuantityString(ConfigurationManager.Order.getForceOrderView() ? R.plurals.orders_in_progress : R.plurals.tours_in_progress, active);
                // Counts below 10 show exactly; higher counts are rounded down to tens with a
                // plus, for example 7 gives "7", 10 gives "10+" and 23 gives "20+".
                String toursCt = active < 10 ? String.valueOf(active) : ((active / 10) * 10) + "+";

                return new OrderData(toursCt, listTxt, forceVibration);
            })
            .thenAcceptUI(result -> set(result.value(), result.info(), result.force()));
    }

    /**
     * Counts the tours in the active list of TourStorage.
     */
    public static int getCount(CountType type) {
        return TourStorage
            .instance()
            .getTours(IStorage.WhichTours.active)
            .getTours()
            .size();
    }

    /**
     * New tours take precedence over active tours. For example, newTours 2 and toursActive 5 yield
     * the "new" plural for 2, and zero for both yields an empty string.
     */
    public final static String makeOrderNotificationTitle(Context mContext, int toursActive, int newTours) {
        if (newTours > 0) {
            return "" + mContext.getResources().getQuantityString(ConfigurationManager.Order.getForceOrderView() ? R.plurals.notification_order_new : R.plurals.notification_tours_new, newTours, newTours);
        } else if (toursActive > 0) {
            return "" + mContext.getResources().getQuantityString(ConfigurationManager.Order.getForceOrderView() ? R.plurals.notification_order_active : R.plurals.notification_tours_active, toursActive, toursActive);
        } else {
            return "";
        }
    }

    @Override
    protected ArrayList<String> getMeasurementTitles() {
        ArrayList<String> tTitles = new ArrayList<>();
        tTitles.add(getString(R.string.tour));
        return tTitles;
    }

    @Override
    protected ArrayList<String> getMeasurementValues() {
        ArrayList<String> tValues = new ArrayList<>();
        // Placeholder value shown with the single tour title.
        tValues.add("00/00");
        return tValues;
    }

    @Override
    protected ArrayList<String> getMeasurementInfos() {
        ArrayList<String> tInfos = new ArrayList<>();

        // Yields seven labels, one plural string for each sample count.
        int[] numTours = {0, 1, 2, 10, 11, 20, 100};

        for (int numTour : numTours) {
            tInfos.add(getQuantityString(R.plurals.tours_in_progress, numTour));
        }

        return tInfos;
    }
}
