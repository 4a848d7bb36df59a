/*
 * Keeps the order module's display value and title current. The value is a count of active tours,
 * or of active shipments when the force-order-view setting is on. That count is read through
 * OrderProvider and pushed to the UI via set. start registers a content observer on the tour URI
 * and a listener for the cfg_force_order_view preference, then updates at once; stop unregisters
 * both. getCount and makeOrderNotificationTitle are static, so they can also be called without an
 * observer instance.
 */
package de.belmeza.yellowfleetapp.order;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;

import androidx.preference.PreferenceManager;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.async.ChainableFuture;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.module.ModuleObserver;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.provider.OrderProvider;

import java.util.ArrayList;

public class OrderObserver extends ModuleObserver {
    public static final long orderNotificationId = 29489;

    /**
     * Each constant holds a status threshold, and getCount counts rows whose status is strictly
     * below it: UNREAD counts status < 20, ACTIVE counts status < 50.
     */
    public enum CountType {
        UNREAD(20),
        ACTIVE(50);

        private final int mStatus;

        CountType(int a_Status) {
            mStatus = a_Status;
        }
    }

    private SharedPreferences mMainPreferences = null;
    /**
     * Only the force-order-view key triggers a refresh, since that setting switches both the
     * counted table and the title. update queries the provider, so it runs asynchronously.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mEnforcedOrderChange = ((sharedPreferences, key) -> {
        if(key.equals("cfg_force_order_view")) {
            ChainableFuture.runAsync(() -> update(true));
        }
    });

    public OrderObserver() {
        super(ModuleManager.EModule.ORDER.mask());
    }

    @Override
    protected void init() {
        mContentObserver = new DatabaseContentObserver(new Handler());
    }

    @Override
    public void start() {
        // Passing false for notifyForDescendants means only changes reported on the exact tour URI
        // reach this observer.
        if(mContentObserver != null) getContext().getContentResolver().registerContentObserver(OrderProvider.getUri(OrderProvider.CONTENT_TOUR), false, mContentObserver);

        // The null check keeps a repeated start from registering the listener twice; stop resets
        // the field so a later start registers again.
        if(mMainPreferences == null) {
            mMainPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            mMainPreferences.registerOnSharedPreferenceChangeListener(mEnforcedOrderChange);
        }

        // Forces an immediate refresh so the value is shown without waiting for a database or
        // preference change.
        update(true);
    }

    @Override
    public void stop() {
        if(mContentObserver != null) getContext().getContentResolver().unregisterContentObserver(mContentObserver);
        if(mMainPreferences != null) {
            mMainPreferences.unregisterOnSharedPreferenceChangeListener(mEnforcedOrderChange);
            mMainPreferences = null;
        }
    }

    @Override
    public void update(boolean a_bForce) {
        int nCount = getCount(CountType.ACTIVE);

        final String sTitle = getQuantityString((ConfigurationManager.Order.getForceOrderView() ? R.plurals.orders_in_progress : R.plurals.tours_in_progress), nCount);
        // Counts below 10 are shown exactly; higher counts are rounded down to a multiple of ten
        // with a plus sign, e.g. 37 gives 30 / 10 * 10 = 30, shown as "30+", and 10 gives "10+".
        final String sValue = nCount < 10 ? String.valueOf(nCount) : (nCount / 10 * 10) + "+";

        // Value and title are computed on the calling thread, and only the set call is posted to
        // the UI thread.
        ChainableFuture.runAsyncUI(() -> set(sValue, sTitle, a_bForce));
    }

    /**
     * In force-order-view mode, this returns how many shipment rows have a status below the
     * threshold. Otherwise it collects the portalid of each qualifying tour and counts the tours
     * that have at least one destination whose reference equals that id. For example, three tours
     * below status 50, one of them without destinations, give 2. Failures are logged and yield 0.
     */
    public static int getCount(CountType a_Type) {
        ArrayList<Long> oOrderList = new ArrayList<>();
        boolean bForceOrderView = ConfigurationManager.Order.getForceOrderView();

        try {
            int nContent = bForceOrderView ? OrderProvider.CONTENT_SHIPMENT : OrderProvider.CONTENT_TOUR;

            try (final Cursor oCursor = YellowFleetApp.getAppContext().getContentResolver().query(OrderProvider.getUri(nContent), new String[]{"portalid"}, "status < ? ", new String[]{String.valueOf(a_Type.mStatus)}, null)) {
                // On the shipment path, the row count is the answer, and no destination check
                // follows.
                if(oCursor != null && nContent == OrderProvider.CONTENT_SHIPMENT) {
                    return oCursor.getCount();
                }

                // With no qualifying tours, the method returns 0 immediately and skips the
                // destination queries.
                if(oCursor.moveToFirst()) {
                    final int nPortalId = oCursor.getColumnIndexOrThrow("portalid");

                    do {
                        oOrderList.add(oCursor.getLong(nPortalId));
                    } while (oCursor.moveToNext());
                }
                else
                {
                    return 0;
                }
            }

            if(!oOrderList.isEmpty()) {
                int nOrderInUse = 0;

                // Count the tours that have at least one destination
                for(Long lRef : oOrderList) {
                    // One destination query runs per tour, so the cost grows with the number of
                    // active tours.
                    try(final Cursor oDestinationCursor = YellowFleetApp.getAppContext().getContentResolver().query(OrderProvider.getUri(OrderProvider.CONTENT_DESTINATION), new String[]{ "portalid" }, "reference = ? ", new String[]{ String.valueOf(lRef) }, null)) {
                        if(oDestinationCursor != null && oDestinationCursor.getCount() > 0) ++nOrderInUse;
                    }
                }

                return nOrderInUse;
            }
        }
        catch (Throwable e) {
            // Any failure from the provider or cursor ends up here and falls through to return 0.
            Logger.get().e("ModuleManager-Observer", "getUnreadCount()", e);
        }

        return 0;
    }

    /**
     * A positive new-order count takes precedence over the active count. For example, (5, 2) gives
     * the "new" plural for 2, (5, 0) gives the "active" plural for 5, and (0, 0) gives an empty
     * string.
     */
    public static String makeOrderNotificationTitle(Context a_Context, int a_nCount, int a_nNewOrder) {
        String sBody = "";

        if(a_nNewOrder > 0) {
            sBody += a_Context.getResources().getQuantityString(ConfigurationManager.Order.getForceOrderView() ? R.plurals.notification_order_new : R.plurals.notification_tours_new, a_nNewOrder, a_nNewOrder);
        }
        else if(a_nCount > 0) {
            sBody += a_Context.getResources().getQuantityString(ConfigurationManager.Order.getForceOrderView() ? R.plurals.notification_order_active : R.plurals.notification_tours_active, a_nCount, a_nCount);
        }

        return sBody;
    }

    @Override
    protected ArrayList<String> getMeasurementTitles() {
        ArrayList<String> sIndex = new ArrayList<>();
        sIndex.add(getString(R.string.tour));

        return sIndex;
    }

    @Override
    protected ArrayList<String> getMeasurementValues() {
        ArrayList<String> sIndex = new ArrayList<>();
        sIndex.add("00/00");

        return sIndex;
    }

    @Override
    protected ArrayList<String> getMeasurementInfos() {
        ArrayList<String> sIndex = new ArrayList<>();
        // One title is produced for each listed count, so the list holds seven strings: the
        // tours_in_progress plural for 0, 1, 2, 10, 11, 20 and 100.
        int[] nIndex = { 0, 1, 2, 10, 11, 20, 100 };

        for (int nCount : nIndex) sIndex.add(getQuantityString(R.plurals.tours_in_progress, nCount));

        return sIndex;
    }
}
