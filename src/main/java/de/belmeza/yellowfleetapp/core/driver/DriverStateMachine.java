/*
 * Drives the driver licence check prompt as a state machine built once and shared through
 * getInstance. A PNA_833 event carrying a last-check time and a driver key starts a licence
 * lookup, which fires API_RESPONSE_TRUE or API_RESPONSE_FALSE. A true response waits for the
 * ignition to be off, then shows a notification and, after 30 minutes, a dialog whose deny leads
 * to DONE. ACCEPT also leads to DONE, and each way into DONE arms a single shared Timer whose
 * TIMER_X later returns the machine to INITIAL. A driver-change broadcast fires LOGIN, which stops
 * the timer and resets to INITIAL from most states.
 */
package de.belmeza.yellowfleetapp.core.driver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.belmeza.api.ApiUtils;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.async.ChainableFuture;
import de.belmeza.yellowfleetapp.core.gps.Gps;
import de.belmeza.yellowfleetapp.core.gps.GpsPoint;
import de.belmeza.yellowfleetapp.core.gps.GpsTracker;
import de.belmeza.yellowfleetapp.core.utils.StateMachine;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.Events.EventNotifications;
import de.belmeza.yellowfleetapp.receiver.OnDismissDriverLicenseCheckReceiver;
import de.belmeza.yellowfleetapp.ui.DriverLicenseActivity;
import de.belmeza.yellowfleetapp.ui.DriverLicenseFragment;
import de.belmeza.yellowfleetapp.utils.Pair;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class DriverStateMachine
{
   private static final String                         TAG                         = "DriverLicenseCheck-FST";
   private static final String                         ACCEPTED                    = "User accepted -TIMER STARTED- 40H Next State: DONE";
   private static final String                         DENIED                      = "User denied -TIMER STARTED- 12h Next State: DONE";
   private static final String                         NOTIFIED                    = "NOTIFIED";
   private static final String                         TIMERXTAG                   = "TIMER has expired, DriverLicenseCheck possible";
   private static final String                         LOGINTAG                    = "NEW LOGIN DETECTED! -STOPPING TIMERS-  Next State: INITIAL";
   private static final String                         INTERRUPTED                 = "IGNITION STARTED!";
   /**
    * Built lazily in getInstance; every handler and timer reaches the machine through it.
    */
   private static       StateMachine.Core<DriverEvent> gInstance                   = null;
   /**
    * Registered once with LocalBroadcastManager, before the machine itself is first built.
    */
   private static       BroadcastReceiver              mLocalReceiver              = null;

   private static final long                           mDelayThirtyMinutes         = TimeUnit.MINUTES.toMillis( 30 );
   private static final long                           mDelayTwelveHours           = TimeUnit.HOURS.toMillis( 12 );
   private static final long                           mDelayFourtyHours           = TimeUnit.HOURS.toMillis( 40 );
   /**
    * Holds at most one pending timer, because startTimer always cancels the previous one first.
    */
   private static       Timer                          mTimer;
   /**
    * The driver key from the last PNA_833 event. DONE compares against it to tell a repeat from a
    * new driver.
    */
   private static       String                         mLastPNA833Driver           = null;
   /**
    * The last-check time from the last PNA_833 event. It is reused when an interrupted check
    * resumes after the ignition turns off.
    */
   private static       long                           mLastCheck                  = 0;

   /**
    * Synchronized, so the receiver and the machine are each created at most once even when several
    * threads call it first.
    */
   public static synchronized StateMachine.Core<DriverEvent> getInstance()
   {
      if( gInstance == null )
      {
         if( mLocalReceiver == null )
         {
            LocalBroadcastManager
                        .getInstance( YellowFleetApp.getAppContext() )
                        .registerReceiver( mLocalReceiver = new BroadcastReceiver()
                        {
                           @Override public void onReceive( Context aContext, Intent aIntent )
                           {
                              if( aIntent != null && aIntent.getAction() != null )
                              {
                                 // Any driver change fires LOGIN. States without a LOGIN handler
                                 // (INITIAL and INTERRUPT) get nothing from it.
                                 if( aIntent.getAction().equals( "action_config_driver_changed" ) )
                                 { DriverStateMachine.getInstance().fire( DriverEvent.LOGIN ); }
                              }
                           }
                        }, new IntentFilter( "action_config_driver_changed" ) );
         }

         // Each add binds one state and event pair to a handler whose returned state becomes the
         // next state; pairs not added have no handler here.
         gInstance = new StateMachine.Builder<>( DriverState.INITIAL, DriverState.asSet(), DriverEvent.asSet() )

             //NormalPNA833 Check with no previous Event
             .<Pair<Long, String>>add( DriverState.INITIAL, DriverEvent.PNA_833, ( aStage, aParameter ) -> onPNA833( aParameter ) )

             //Method of API result
             .<Long>add( DriverState.API_PENDING, DriverEvent.API_RESPONSE_TRUE, ( aStage, aParameter ) ->
             {
                // Blocks for up to ten minutes while polling GPS, so this handler must not run on
                // the UI thread.
                boolean lValid = waitForValidIgnitionState();

                // When the ignition is not on, the user gets a notification now and the dialog 30
                // minutes later, through a timed AWAIT_FOR_USER_ACTION carrying the last-check
                // time.
                if( !lValid )
                { startTimer( mDelayThirtyMinutes, DriverEvent.AWAIT_FOR_USER_ACTION, aParameter ); showEventNotification( aParameter ); }
                Logger.get().d( TAG, "API_RESPONSE_TRUE Next State: " + ( lValid ? INTERRUPTED : NOTIFIED ) );
                return lValid ? DriverState.INTERRUPT : DriverState.NOTIFIED;
             } )

             .add( DriverState.API_PENDING, DriverEvent.API_RESPONSE_FALSE, ( aStage, aParameter ) ->
             {
                // The parameter must be a Long. It is the next check time in epoch ms, at which
                // TIMER_X returns the machine to INITIAL.
                startTimer( Math.max( 0L, (long) aParameter - new Date().getTime() ), DriverEvent.TIMER_X, null );
                Logger.get().d( TAG, "API_RESPONSE_FALSE Next State: DONE" );
                return DriverState.DONE;
             } )

             //Method of UserInteraction
             .add( DriverState.NOTIFIED, DriverEvent.AWAIT_FOR_USER_ACTION, ( aStage, aParameter ) ->
             {
                // The dialog only shows the prompt; DENY or ACCEPT must arrive later to leave
                // FORCED.
                eventAlertDialog( (long) aParameter );
                Logger.get().d( TAG, "AWAIT_FOR_USERACTION Next State: APIPending" );
                return DriverState.FORCED;
             } )

             .add( DriverState.NOTIFIED, DriverEvent.DENY, aStage ->
             {
                // Deny and accept differ only in the wait before TIMER_X: 12 hours against 40
                // hours.
                startTimer( mDelayTwelveHours, DriverEvent.TIMER_X, null );
                Logger.get().d( TAG, DENIED );
                return DriverState.DONE;
             } )

             .add( DriverState.NOTIFIED, DriverEvent.ACCEPT, aStage ->
             {
                startTimer( mDelayFourtyHours, DriverEvent.TIMER_X, null );
                Logger.get().d( TAG, ACCEPTED );
                return DriverState.DONE;
             } )

             .add( DriverState.FORCED, DriverEvent.DENY, aStage ->
             {
                startTimer( mDelayTwelveHours, DriverEvent.TIMER_X, null );
                Logger.get().d( TAG, DENIED );
                return DriverState.DONE;
             } )

             .add( DriverState.FORCED, DriverEvent.ACCEPT, aStage ->
             {
                startTimer( mDelayFourtyHours, DriverEvent.TIMER_X, null );
                Logger.get().d( TAG, ACCEPTED );
                return DriverState.DONE;
             } )

             //NewLoginDetected
             .add( DriverState.FORCED, DriverEvent.LOGIN, aStage ->
             {
                // Stopping the timer keeps a pending TIMER_X or AWAIT_FOR_USER_ACTION from the old
                // driver out of the reset machine.
                stopTimer();
                Logger.get().d( TAG, LOGINTAG );
                return DriverState.INITIAL;
             } )

             .add( DriverState.API_PENDING, DriverEvent.LOGIN, aStage ->
             {
                stopTimer();
                Logger.get().d( TAG, LOGINTAG );
                return DriverState.INITIAL;
             } )

             .add( DriverState.NOTIFIED, DriverEvent.LOGIN, aStage ->
             {
                stopTimer();
                Logger.get().d( TAG, LOGINTAG );
                return DriverState.INITIAL;
             } )

             .add( DriverState.DONE, DriverEvent.LOGIN, aStage ->
             {
                stopTimer();
                Logger.get().d( TAG, LOGINTAG );
                return DriverState.INITIAL;
             } )

             //TimerExpire only in DONE Possible
             .add( DriverState.DONE, DriverEvent.TIMER_X, aStage ->
             {
                Logger.get().d( TAG, TIMERXTAG );
                return DriverState.INITIAL;
             } )

             //NormalPNA833Check with DONE State
             .<Pair<Long, String>>add( DriverState.DONE, DriverEvent.PNA_833, ( aStage, aParameter ) ->
             {
                // The same driver key in DONE keeps the running TIMER_X. A different or first key
                // stops it and restarts the lookup as if from INITIAL.
                if( mLastPNA833Driver != null && mLastPNA833Driver.equals( aParameter.second ) )
                {
                   Logger.get().d( TAG, "DONE: New PNA833 received -> no changes -> waiting" );
                   return DriverState.DONE;
                }

                Logger.get().d( TAG, "DONE: New PNA833 received -> new driver detected -> notify" );

                stopTimer();
                return onPNA833( aParameter );
             } )

             //normalFlow
             .add( DriverState.INTERRUPT, DriverEvent.IGNITION, ( aStage, aParameter ) ->
             {
                // Any other ignition value, including ON, stays in INTERRUPT until an OFF event
                // arrives.
                if( aParameter == GpsPoint.IgnitionState.OFF )
                {
                   showEventNotification( mLastCheck );
                   startTimer( mDelayThirtyMinutes, DriverEvent.AWAIT_FOR_USER_ACTION, mLastCheck );
                   Logger.get().d( TAG, "INTERRUPT Next State: NOTIFIED" );
                   return DriverState.NOTIFIED;
                }

                Logger.get().d( TAG, "INTERRUPT Next State: " + INTERRUPTED );
                return DriverState.INTERRUPT;
             } )
             .build();
      }

      return gInstance;
   }

   /**
    * Stores the driver and last-check time, blocks on the licence lookup, then fires the result
    * event before returning API_PENDING. The result handlers are bound only to API_PENDING, so the
    * fired event must be applied after this returned state takes effect.
    */
   private static DriverState onPNA833( Pair<Long, String> aParameter )
   {
      mLastPNA833Driver = aParameter.second;
      mLastCheck = aParameter.first;
      Pair<Boolean, Long> result = determinePnaIsCorrect();
      if( result.first )
      { DriverStateMachine.getInstance().fire( DriverEvent.API_RESPONSE_TRUE, aParameter.first ); }
      else
      { DriverStateMachine.getInstance().fire( DriverEvent.API_RESPONSE_FALSE, result.second ); }

      Logger.get().d( TAG, "Pna 833 Event Next State: APIPending" );
      return DriverState.API_PENDING;
   }

   private static void eventAlertDialog(long aLastCheck)
   {
      // Runs on the UI thread, because the dialog is built and shown there even when the caller is
      // a timer thread.
      ChainableFuture.runAsyncUI( () ->
      {
         // It cannot be cancelled, so the user must pick either OK, which opens the licence screen
         // with the last-check time, or deny, which fires DENY.
         AlertDialog lDialog = new AlertDialog
                                       .Builder( YellowFleetApp.getAppContext(), androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog )
                                       .setTitle( R.string.driver_license_check )
                                       .setMessage( R.string.dlc_dialog )
                                       .setCancelable( false )
                                       .setIcon( R.drawable.ic_payment )
                                       .setPositiveButton( android.R.string.ok, ( aDialog, aWhich ) ->
                                       {
                                          Intent lIntent = new Intent( YellowFleetApp.getAppContext(), DriverLicenseActivity.class );

                                          Bundle lBundle = new Bundle();
                                          lBundle.putBoolean( DriverLicenseFragment.PARAMETER_SHOW_LAST_CHECK, true );
                                          lBundle.putLong( DriverLicenseFragment.PARAMETER_LAST_CHECK, aLastCheck );

                                          lIntent.putExtras( lBundle );
                                          lIntent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK );
                                          YellowFleetApp.getAppContext().startActivity( lIntent );
                                       } )
                                       .setNegativeButton( R.string.dlc_deny, ( aDialogInterface, aI ) -> DriverStateMachine.getInstance().fire( DriverEvent.DENY ) )
                                       .create();

         // Built on the application context rather than an activity, so the window gets an overlay
         // type: TYPE_SYSTEM_ERROR before Android O, and TYPE_APPLICATION_OVERLAY from O on.
         if( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O )
         { Objects.requireNonNull( lDialog.getWindow() ).setType( WindowManager.LayoutParams.TYPE_SYSTEM_ERROR ); }
         else
         { Objects.requireNonNull( lDialog.getWindow() ).setType( WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY ); }

         lDialog.show();
      } );
   }

   /**
    * Returns true with 0 to prompt the user, or false with the next check time to wait until then.
    * Any exception, including a missing driver, also yields true, so an error leads to the prompt.
    * For example, a next check five hours from now gives false, which becomes a five-hour TIMER_X.
    */
   private static Pair<Boolean,Long> determinePnaIsCorrect()
   {
      try
      {
         if( !Driver.get().hasDriver() )
         { throw new IllegalStateException( "Missing driver" ); }

         // get() blocks the calling thread until the lookup and its mapping finish.
         return DriverLicenseCheck
                        .licenseInfo( ApiUtils.CacheDefines.NORMAL, Driver.get().getDriver().Key )
                        .thenApplyAsync( aInfo ->
                        {
                           long nextDriverLicenseCheck = aInfo.getNextDriverLicenseCheck();
                           long latestCheck  = aInfo.getLatestCheck();
                           long now          = new Date().getTime();
                           long oneDayLater  = TimeUnit.HOURS.toMillis( 24 );

                           // Once the next check time has passed, the second value is unused
                           // because the true branch ignores it.
                           if( now >= nextDriverLicenseCheck ) // API told us it's time to check the licence again
                           { return Pair.create( true, 0L ); }
                           else if( now <= latestCheck + oneDayLater)
                           {
                              return Pair.create( false, nextDriverLicenseCheck );
                           }
                           else
                           { return Pair.create( false, nextDriverLicenseCheck ); }
                        } ).get();
      }
      catch( Exception lE )
      {
         // Error in process, just show the dialog
         return Pair.create( true, 0L );
      }
   }

   private static void showEventNotification( long aLastCheck )
   {
      ChainableFuture.runAsyncUI( () ->
      {
         Bundle lBundle = new Bundle();
         lBundle.putBoolean( DriverLicenseFragment.PARAMETER_SHOW_LAST_CHECK, true );
         lBundle.putLong( DriverLicenseFragment.PARAMETER_LAST_CHECK, aLastCheck );

         // Uses the same bundle keys as the dialog's OK button, and passes a dismiss intent from
         // OnDismissDriverLicenseCheckReceiver.
         EventNotifications.showNotification( 256L,
                                              R.string.driver_license_check,
                                              YellowFleetApp.getAppContext().getString( R.string.driver_license_check ),
                                              YellowFleetApp.getAppContext().getString( R.string.driver_license_notification_message ),
                                              Integer.MAX_VALUE, lBundle,
                                              OnDismissDriverLicenseCheckReceiver.getPendingIntent( YellowFleetApp.getAppContext() ), null );
      } );

   }

   /**
    * Synchronized with stopTimer so that the machine's handlers and the timer threads never leave
    * two live timers. The event and object are fired on the Timer's own thread after the delay.
    */
   private static synchronized <T> void startTimer( long delay, final DriverEvent event, final T blobObject )
   {
      stopTimer();

      mTimer = new Timer();

      mTimer.schedule( new TimerTask()
      {
         @Override public void run()
         { DriverStateMachine.getInstance().fire( event, blobObject ); }
      }, delay );
   }

   private static synchronized void stopTimer()
   {
      if( mTimer != null )
      {
         // purge drops the cancelled task from the queue, and clearing the field lets the next
         // startTimer create a fresh Timer.
         mTimer.cancel();
         mTimer.purge();
         mTimer = null;
      }
   }

   /**
    * Returns false at once when location or the GPS provider is off, or when that check throws.
    * Otherwise it tells whether the ignition is ON.
    */
   private static boolean waitForValidIgnitionState() throws IOException
   {
      try
      {
         if( !Gps.determineLocationEnabled().get() )
         { return false; }

         if( GpsTracker.instance().isEnabled() == GpsTracker.ProviderAvailable.DISABLED )
         { return false; }
      }
      catch( Throwable ignored )
      { return false; }

      // The token is closed by try-with-resources on every exit, including the return from inside
      // the loop.
      try( GpsTracker.Token lToken = GpsTracker.instance().acquire() )
      {
         long lTs = System.currentTimeMillis();
         // Invalid points and failed reads are retried until ten minutes pass, and only then does
         // the method fall through to false.
         while( System.currentTimeMillis() - lTs < TimeUnit.MINUTES.toMillis( 10 ) )
         { try
         {
            GpsPoint lPoint = lToken.now( true ).get();
            if( !lPoint.isValid() ) { continue; }
            return lPoint.getState() == GpsPoint.IgnitionState.ON;
         }
         catch( Throwable ignored )
         {
         }
         }
      }

      return false;
   }

   public enum DriverState implements StateMachine.State
   {
      INITIAL,
      API_PENDING,
      NOTIFIED,
      FORCED,
      DONE,
      INTERRUPT;

      /**
       * Returns a new mutable set of every constant, each time it is called.
       */
      public static Set<DriverState> asSet() {
         DriverState[] SET = DriverState.values();

         return new HashSet<>( Arrays.asList( SET ) );
      }

      /**
       * Uses the ordinal, so reordering the constants changes the numbers the machine sees.
       */
      @Override public int state()
      { return ordinal(); }
   }

   public enum DriverEvent implements StateMachine.Event
   {
      PNA_833,
      API_RESPONSE_TRUE,
      API_RESPONSE_FALSE,
      DENY,
      ACCEPT,
      AWAIT_FOR_USER_ACTION,
      LOGIN,
      TIMER_X,
      IGNITION;

      public static Set<DriverEvent> asSet() {
         DriverEvent[] SET = DriverEvent.values();

         return new HashSet<>( Arrays.asList( SET ) );
      }

      /**
       * Uses the ordinal, so reordering the constants changes the numbers the machine sees.
       */
      @Override public int event()
      { return ordinal(); }
   }
}
