/*
 * Keeps the navigation module tile showing either the remaining time of a running guidance or,
 * when guided navigation is enabled, the number of available routes. start() subscribes
 * update(false) to route-update events on Flow and to ETA-change broadcasts through the navigator,
 * then runs update(true) once. stop() undoes both registrations, so start and stop come in pairs.
 * Every refresh goes through update(), which queries the ETA off the UI thread and writes the
 * result with set() on the UI thread.
 */
package de.belmeza.yellowfleetapp.core.navigator.module;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.module.ModuleObserver;
import de.belmeza.yellowfleetapp.core.navigator.Navigator;
import de.belmeza.yellowfleetapp.messagequeue.Events.PNA_159_RoutesUpdate;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;

import java.util.ArrayList;

public class Observer extends ModuleObserver
{
    /**
     * Subscription token returned by Flow in start(); stop() passes it back to unsubscribe and
     * resets it to 0.
     */
    private       long        mUpdateToken = 0;

    public Observer()
    {
        super(ModuleManager.EModule.NAVIGATION.mask());
    }

    @Override
    protected void init()
    {
    }

    @Override
    public void start()
    {
        // Each route-update event posts an unforced refresh to the UI thread.
        mUpdateToken = Flow.instance().subscribe(PNA_159_RoutesUpdate.Event.UPDATE, e -> ChainableFuture.runAsyncUI(() -> update(false)));

        IntentFilter filter = new IntentFilter();
        filter.addAction("action_navigation_eta_changed");
        // The filter carries only the ETA-change action, the same action that mLocalReceiver
        // checks for.
        Navigator.get().registerReceiver(mLocalReceiver, filter);

        // Plus an initial update (with change enabled)
        update(true);
    }

    @Override
    public void stop()
    {
        // This is the same receiver instance that start() registered.
        Navigator.get().unregisterReceiver(mLocalReceiver);

        Flow.instance().unsubscribe(mUpdateToken);
        mUpdateToken = 0;
    }

    @Override
    protected ArrayList<String> getMeasurementTitles()
    {
        ArrayList<String> list = new ArrayList<>();
        list.add(getString(R.string.navigation));
        return list;
    }

    @Override
    protected ArrayList<String> getMeasurementValues()
    {
        // Three entries that line up by index with the three infos below: no ETA, ETA and route
        // count.
        ArrayList<String> list = new ArrayList<>();
        list.add("88:88");
        list.add("--:--");
        list.add("0000");
        return list;
    }

    @Override
    protected ArrayList<String> getMeasurementInfos()
    {
        ArrayList<String> list = new ArrayList<>();
        list.add(getString(R.string.navigation_no_eta));
        list.add(getString(R.string.navigation_eta));
        list.add(getQuantityString(R.plurals.routes_nav_btn_info, 7));
        return list;
    }

    @Override
    public void update(boolean forced)
    {
        ChainableFuture.produceAsync(() -> Navigator.get().getEta())
                .whenCompleteUI((eta, err) ->
        {
            String number = null;
            String title;

            // A TimeToDest of zero is treated as no running guidance.
            if (eta != null && eta.TimeToDest != 0L)
            {
                number = DateTimeUtils.toShortTimeString(eta.TimeToDest);
                title  = getString(R.string.navigation_eta);
            }
            else if (NavigatorLauncher.canShowGuidedNavigation())
            {
                // Uses the cached route list, and the count is written later by the nested
                // callback. For example, 3 entries give "3" with the plural title for 3, 0 entries
                // give "--:--" with the no-ETA title, and a failed request leaves route null,
                // giving "--" with the error title.
                NavigatorLauncher.retrieveRoutes(false)
                        .thenApplyAsync(route -> route.getJSONArray("entries").length())
                        .whenCompleteUI((route, error) ->
                {
                    String counterValue;
                    String counterTitle;

                    if (route != null)
                    {
                        if (route == 0)
                        {
                            counterValue = "--:--";
                            counterTitle = getString(R.string.navigation_no_eta);
                        }
                        else
                        {
                            counterValue = String.valueOf(route);
                            counterTitle = getQuantityString(R.plurals.routes_nav_btn_info, route);
                        }
                    }
                    else
                    {
                        counterValue = "--";
                        counterTitle = getString(R.string.error);
                    }

                    set(counterValue, counterTitle, forced);
                });

                // number stays null in this branch, so the outer set() is skipped and only the
                // route callback writes the tile.
                title = null;
            }
            else
            {
                title  = getString(R.string.navigation_no_eta);
                number = "--:--";
            }

            if (number != null)
            {
                set(number, title, forced);
            }
        });
    }


    private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A null intent or null action is ignored; only the ETA-change action triggers an
            // unforced refresh.
            if (intent != null && intent.getAction() != null && intent.getAction().equals("action_navigation_eta_changed"))
                update(false);
        }
    };
}
