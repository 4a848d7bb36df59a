package de.belmeza.yellowfleetapp.core.navigator.module;

import android.content.Context;

import androidx.lifecycle.Lifecycle;

import de.belmeza.api.ApiUtils;
import de.belmeza.api.FleetCommands;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.apicache.ApiProcessor;
import de.belmeza.lib.apicache.ApiRequest;
import de.belmeza.lib.apicache.CacheTTL;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.module.ModuleItem;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.navigator.Navigator;
import de.belmeza.yellowfleetapp.core.navigator.ui.NavigationActivity;
import de.belmeza.yellowfleetapp.core.ui.utils.ObservationWrapper;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.ui.BaseActivity;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class NavigatorLauncher
{
    /**
     * Public and mutable from anywhere; false by default, so routing lists are shown until
     * something enables it.
     */
    public static AtomicBoolean                 gEnabled = new AtomicBoolean(false); // Controls if we can display a guided navigation instead of a routing list


    public static boolean canShowGuidedNavigation()
    {
        return gEnabled.get();
    }


    /**
     * gpx is always requested; PTV and PTV_G2 add bcr, BRILABEX adds brilabex, and every other type gets
     * gpx only.
     */
    static public ChainableFuture<JSONObject> retrieveRoutes(final boolean forced)
    {
        // Dependent to the set navigator we have to define the routes format
        String[] formats = {"formats[]=gpx"};
        switch (Navigator.get().type())
        {
            case PTV:
            case PTV_G2:
                formats = new String[]{"formats[]=gpx", "formats[]=bcr"};
                break;

            case BRILABEX:
                formats = new String[]{"formats[]=gpx", "formats[]=sygic"};
                break;
        }

        Logger.get().i("Navigator-GUI-API", "retrieveRoutes(forced: "+forced+")");

        final String[] urlParameters = formats;
        // forced only changes the first cache value from 4 to 0 (hours); the 7 days value stays
        // the same.
        return ApiProcessor.request(ApiUtils.makeRequest(b -> b.setUrlPath(FleetCommands.Cmd.FETCH_ROUTES).setMethod(ApiRequest.Method.GET)
                                                      .setUrlParameters(urlParameters))
                               .hostAsync())
                .enqueueWithCache(YellowFleetApp.getAppContext(),
                                  new CacheTTL.InPlaceCacheUsage(forced ? 0 : 4, 7, TimeUnit.HOURS, TimeUnit.DAYS))
                .whenCompleteAsync(Logger.onFailedResult("Navigator-Routes", "retrieveRoutes() failed"));
    }




    public static ModuleItem register()
    {
        return new Descriptor();
    }

    private static class Descriptor extends ModuleItem
    {
        /**
         * Shared by all Descriptor instances. Every path that ends the action must reset it,
         * otherwise further taps are ignored.
         */
        private static final AtomicBoolean gActionRunning  = new AtomicBoolean(false);


        private Descriptor()
        {
            super(ModuleManager.EModule.NAVIGATION.mask(), 20, 2, R.drawable.ic_navigate, R.string.navigation,
                  NavigationActivity.class, null, Observer.class, null);
        }

        @Override
        public ResponseOnAction doAction(Context context)
        {
            // Contexts other than a BaseActivity are ignored and still return NOTHING.
            if (context instanceof BaseActivity)
            {
                final BaseActivity activity = (BaseActivity) context;

                // A tap while a previous action is still running is dropped.
                if (gActionRunning.compareAndSet(false, true))
                {
                    // 1. Check if a guided navigation is running. In this case present GUI with navigation or routes
                    if (canShowGuidedNavigation())
                    {
                        // Protection for inconsistent "enabled" states -> eta = 0 means no navigation running
                        ChainableFuture.produceAsync(() -> Navigator.get().getEta())
                                .whenCompleteUI((eta, err) ->
                        {
                            // A null eta, which also covers a failed getEta, and a zero TimeToDest
                            // are both treated as no guidance running.
                            if (eta == null || eta.TimeToDest == 0)
                            {
                                showRoutingGUI(activity);
                            }
                            else
                            {
                                // If a running guided navigation is present, ask the user what kind of action he wants
                                BaseDialogInline.showTwinSelector(activity,
                                                                  () -> activity.getString(R.string.navi_selector_title),
                                                                  () -> activity.getString(R.string.navi_btn_click_selector),
                                                                  () -> new BaseDialogInline.TwinSelector(activity.getString(R.string.navi_btn_click_routing),false),
                                                                  () -> new BaseDialogInline.TwinSelector(activity.getString(R.string.navi_btn_click_open_app), true),
                                                                  (act, res) ->
                                  {
                                      // 7: one of both options has been selected
                                      if (res.action() == BaseDialog.ACTION_INPUT)
                                      {
                                          // Result 1 is the second selector, which opens the
                                          // navigator app; any other result shows the routing
                                          // list.
                                          if (res.result() == 1)
                                          {
                                              try
                                              {
                                                  // Exceptions are swallowed so that the flag reset
                                                  // below always runs.
                                                  Navigator.get().open(act);
                                              }
                                              catch (Exception e) { /* Open the app without worrying... */ }

                                              // This action should neither open a routing GUI nor a 2nd module action
                                              gActionRunning.set(false);
                                          }
                                          else // User wants to see routing GUI
                                          {
                                              showRoutingGUI(act);
                                          }
                                      }
                                      else
                                      {
                                          // Any action other than a selection also releases the
                                          // flag.
                                          gActionRunning.set(false);
                                      }
                           });
                        }});
                    }
                    else
                    {
                        // No guided navigation available, just open the navigator app
                        try
                        {
                            // Same as above: failures are ignored so the flag is always released.
                            Navigator.get().open(activity);
                        }
                        catch (Exception e) { /* Open the app without worrying... */ }

                        // This action should neither open a routing GUI nor a 2nd module action
                        gActionRunning.set(false);
                    }
                }
            }

            // Always NOTHING; the actual work continues asynchronously after this returns.
            return ResponseOnAction.NOTHING;
        }

        private void showRoutingGUI(BaseActivity activity)
        {
            // The loading dialog cannot be cancelled by the user, blocks NFC and closes itself
            // after 10 seconds.
            final BaseDialog dialog = BaseDialogInline.advance(activity, 1,
                                                         new BaseDialog.Builder(activity)
                                                                 .setTitle(R.string.navigator)
                                                                 .setMessage(R.string.navigator_launcher)
                                                                 .setCancelable(false)
                                                                 .setCancelableByNav(false)
                                                                 .setBlockNfc(true)
                                                                 .setAutoClose(TimeUnit.SECONDS.toMillis(10)),
                                                         null,
                                                         (act, res) -> {}
                                    )
                    .showForResult(1);

            // Nothing to do, the dialog has been rejected because another could currently be active
            if (dialog == null)
            {
                gActionRunning.set(false);
                return;
            }

            // Load the route entries from the service and determine if be at least one route is present
            retrieveRoutes(false)
                    .thenApplyAsync(route -> route.getJSONArray("entries").length() > 0)
                    .whenCompleteUI((hasRoutes,err) ->
            {
                // Released before the destroyed check so a destroyed activity cannot leave the
                // flag set.
                gActionRunning.set(false);
                // Nearly everything could have occurred in between, let's just leave the use case if the activity isn't available
                if (activity.isDestroyed())
                    return;

                // hasRoutes is null when fetching or parsing failed; that case is handled like
                // having no routes.
                if (hasRoutes != null && hasRoutes)
                {
                    // If routes exist, close the loading dialog once the activity gets stopped
                    // by the opened module activity
                    ObservationWrapper.observeOnce(activity.getLifecycle(), Lifecycle.Event.ON_STOP,
                                                   dialog, BaseDialog::dismiss);
                }
                else
                {
                    // No routes, close the loading dialog as the navigator app will be opened
                    dialog.dismiss();
                }

                // Without routes the navigator app is opened instead of the route list.
                continueOpening(activity, hasRoutes != null && hasRoutes);
            });
        }

        private void continueOpening(BaseActivity activity, boolean hasRoutes) throws Exception
        {
            // super.doAction launches the module activity; it is posted via runAsyncUI rather than
            // called inline.
            if (hasRoutes)
            {
                // Continue with invoking the module activity to display the route list
                ChainableFuture.runAsyncUI(() -> super.doAction(activity));
            }
            else
            {
                Navigator.get().open(activity);
            }
        }
    }




    public static ModuleItem registerRouting()
    {
        return new Routing();
    }

    private static class Routing extends ModuleItem
    {
        private Routing()
        {
            super(ModuleManager.EModule.ROUTING.mask(), 199, 0, R.drawable.ic_alt_route, R.string.route_module_title,
                  NavigationActivity.class, null, null, null);
        }
    }

}
