/*
 * Runs the app's startup at most once per process. If YellowFleetApp.init returns 0, it starts
 * CommunicationService, GPS and location tracking, and sends startup PNA messages. It then starts
 * the driver license check, may bring HomeActivity forward and loads the guided navigation flag.
 * Any other init result re-arms an alarm that retries in 2.5 seconds. The static mStarted flag
 * turns later broadcasts into no-ops once a run has finished. OnBootReceiver schedules the first
 * call.
 */
package de.belmeza.yellowfleetapp.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import de.belmeza.api.ApiUtils;
import de.belmeza.api.SafeQueue;
import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.async.notify.LaunchActivator;
import de.belmeza.yellowfleetapp.communication.CommunicationService;
import de.belmeza.yellowfleetapp.core.config.MainUIConfigurator;
import de.belmeza.yellowfleetapp.core.device.DafManager;
import de.belmeza.yellowfleetapp.core.device.FirmProperties;
import de.belmeza.yellowfleetapp.core.device.Trailers;
import de.belmeza.yellowfleetapp.core.driver.DriverLicenseManager;
import de.belmeza.yellowfleetapp.core.gps.Gps;
import de.belmeza.yellowfleetapp.core.navigator.module.NavigatorLauncher;
import de.belmeza.yellowfleetapp.core.states.SteerTimeAlarm;
import de.belmeza.yellowfleetapp.core.utils.Alarm;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.Events.PNA_12_FirmwareRequest;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.messagequeue.PnaOverApi;
import de.belmeza.yellowfleetapp.tours.model.ActionsChamber;
import de.belmeza.yellowfleetapp.tours.model.TrailerCheckChamber;
import de.belmeza.yellowfleetapp.ui.HomeActivity;

/**
 *  Reveiver with timer for the master service startup
 */
public class OnServiceStartReceiver extends BroadcastReceiver
{
    private static final String TAG = "OnServiceStartReceiver";
    /**
     * Set only after all startup steps ran, so a failed init or an exception on the way leaves it
     * false and lets the retry run.
     */
    private static boolean mStarted = false;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A null action is printed as "null" here; it is replaced only on the next line.
        Logger.get().d(TAG, "onReceive() Caller: " + intent.getAction());
        
        if (mStarted)
            return;

        // Replacing a null action with "" lets the equals check below run without a null test.
        String action = intent.getAction() == null ? "" : intent.getAction();
        // 0 means the app is ready; any other value goes to the retry alarm in the else branch.
        if (YellowFleetApp.init(null) == 0) {

            // The returned flag decides below which startup messages are sent and whether trailers
            // are queried.
            boolean alreadyRunning = CommunicationService.actionStartAsync(context);
            boolean informAfterUpdate = false;
            Gps.init();
            Graph.instance().start(Void.class, "yf.graph.event.location.track.init", null)
                                     .whenCompleteAsync(Logger.onFailedResult(TAG, "Interval tracking: start"));
            DafManager.get();

            // On ACTION_MY_PACKAGE_REPLACED neither branch runs, so no "device started" message is
            // sent. Otherwise the message goes out at once if the service was already running, or
            // is deferred until the queue reactivates.
            if (!action.equals(Intent.ACTION_MY_PACKAGE_REPLACED))
            {
                if (!alreadyRunning)
                    informAfterUpdate = true;
                else
                    PNAProcessor.number(18)
                            .addValues(PNAProcessor.PNA18Type.INFO.toPna(), "Ger\u00e4t gestartet.")
                            .handle();
            }

            LaunchActivator.notifyForRunning();

            // An effectively final copy is needed so the lambda below can capture the flag.
            boolean finalInformAfterUpdate = informAfterUpdate;
            // After the queue reactivates, and only if the service was not running, the deferred
            // start message is sent. Message 40 with the firmware request data follows. safeSend's
            // first argument is true when the UI is not in terminal mode.
            SafeQueue.reactivate()
                     .thenAcceptAsync(p -> {
                                             if (!alreadyRunning) {
                                                 if (finalInformAfterUpdate) {
                                                     PnaOverApi.safeSend(!MainUIConfigurator.instance().isTerminal(),
                                                                         null,
                                                                         PNAProcessor.number(18)
                                                                                     .addValues(PNAProcessor.PNA18Type.INFO.toPna(),
                                                                                                "Ger\u00e4t gestartet.")
                                                                                     .create(),
                                                                         null);
                                                 }

                                                 PnaOverApi.safeSend(!MainUIConfigurator.instance().isTerminal(),
                                                                     null,
                                                                     PNAProcessor.number(40)
                                                                                 .addValues(1, PNA_12_FirmwareRequest.gather())
                                                                                 .create(),
                                                                     null);
                                             }
                        })
                     .whenCompleteAsync(Logger.onFailedResult(TAG, "SafeQueue.reactivate()"));

            // Trailers are queried only when the service was already running.
            if (alreadyRunning)
                Trailers.instance().query(true);

            DriverLicenseManager.instance()
                                .attach(context)
                                .determineDLC(true);

            // Brings the main UI up only in terminal mode.
            selfLaunch(context);

            // The guided navigation flag is set once properties arrive; a missing property sets it
            // to false.
            FirmProperties.acquire(ApiUtils.CacheDefines.NORMAL)
                          .thenAcceptAsync(p -> {
                              FirmProperties.Container property = p.get(FirmProperties.Property.GUIDED_NAVIGATION);
                              boolean guidedEnabled = property != null && property.asBool();
                              NavigatorLauncher.gEnabled.set(guidedEnabled);
                          });

            // create the chamber singletons early
            TrailerCheckChamber.instance();
            ActionsChamber.instance();
            // Runs last before the flag is set, so mStarted marks that every step above has run.
            SteerTimeAlarm.Manager.instance().enqueue(context);
            mStarted = true;
        }
        else
        {
            // The retry uses the same request code 10 and Alarm arguments as OnBootReceiver, with
            // a 2.5 second delay.
            new Alarm(1, "OnServiceStartReceiver")
					.setRequestCode(10)
					.setIntent(new Intent(context, OnServiceStartReceiver.class))
					.alarm(System.currentTimeMillis() + 2500L);
        }
    }

    /**
     * Starts HomeActivity only in terminal mode and only when gIWasLaunching shows it has not
     * launched yet.
     */
    private static void selfLaunch(Context context)
    {
        if (!MainUIConfigurator.instance().isTerminal())
            return;

        Logger.get().d(TAG, "Self launch, main UI is appeared: " + HomeActivity.gIWasLaunching);

        if (!HomeActivity.gIWasLaunching)
        {
            try
            {
                Logger.get().d(TAG, "Try to self launch");

                // makeMainActivity gives an ACTION_MAIN, CATEGORY_LAUNCHER intent, the same as a
                // launcher tap.
                Intent intent = Intent.makeMainActivity(new ComponentName(context, HomeActivity.class));
                // NEW_TASK is required when starting an activity from a non-activity context such
                // as a receiver; CLEAR_TASK clears any existing task first.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            }
            catch (Throwable e)
            {
                // Any Throwable is logged so a failed launch does not break the rest of startup.
                Logger.get().e(TAG, "Self launch failed", e);
            }
        }
    }
}
