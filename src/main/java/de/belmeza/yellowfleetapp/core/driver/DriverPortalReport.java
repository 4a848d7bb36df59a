/*
 * Runs a periodic driver check as a graph event handler, reporting through PNAProcessor number 836
 * and keeping a WorkManager chain going while a driver is present. makeFor starts the event from
 * app code. When a driver exists, the handler enqueues an Initiator request delayed by 12 hours,
 * and that worker starts the same event with LICENSE_CHECK_ONLY and its own work id, so each run
 * schedules the next. When no driver is present, unfinished requests under the shared work tag are
 * cancelled, which ends the chain.
 */
package de.belmeza.yellowfleetapp.core.driver;

import android.content.Context;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.async.ChainableFuture;
import de.belmeza.yellowfleetapp.async.graph.Graph;
import de.belmeza.yellowfleetapp.async.graph.IEventHandler;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class DriverPortalReport extends IEventHandler<Void>
{
   private static final String EVENT = "yf.graph.event.driver.redirection";
   private static final String TAG = "DriverRedirection";
   private static final String PERIODICALLY_WORK_TAG = "yf.driver.license.init.worker";

   /**
    * Failures are logged only when a non-empty tag is given, so a null or empty tag silences them.
    */
   public static ChainableFuture<Void> makeFor( Command aCommand, final String aTag )
   {
      return Graph.instance()
                  .start( Void.class, EVENT, new Parameter( aCommand ) )
                  .whenCompleteAsync( ( aResult, aE ) ->
                      {
                         if( aE != null && aTag != null && !aTag.isEmpty() )
                         { Logger.get().e( aTag, "Licence check initiation failed", aE ); }
                      } );
   }

   @Override public Void onEventProcessing( Graph.Completer<?> aCompleter, String aEvent, Object aParameter ) throws Throwable
   {
      Parameter parameter = (Parameter) aParameter;
      boolean   hasDriver = Driver.get().hasDriver();
      // Cancelling runs before the command is checked, so losing the driver stops the chain for
      // either command.
      if( !hasDriver )
      { cancelRunningLicenseCheck(); }

      // With a driver, LICENSE_CHECK_ONLY calls handle twice: first with value 1 added, then
      // plain. REPORT_TO_PORTAL reaches only the plain call, even without a driver.
      if( parameter.mCommand == Command.LICENSE_CHECK_ONLY )
      {
         if( !hasDriver )
         { return null; }

         PNAProcessor.number( 836 ).addValues( 1 ).handle();
      }

      PNAProcessor.number( 836 ).handle();

      if( hasDriver )
      { startNextLicenseCheck( parameter.mPeriodicallyWorkerID ); }

      return null;
   }

   /**
    * Skipping when another unfinished request exists stops repeated events from stacking a second
    * pending Initiator.
    */
   private static void startNextLicenseCheck( UUID aWorkerID ) throws Exception
   {
      if( isStillRunning( aWorkerID ) )
      { return; }

      OneTimeWorkRequest lInitiatorRequest = new OneTimeWorkRequest.Builder( Initiator.class )
              .addTag( PERIODICALLY_WORK_TAG )
              .setInitialDelay( 12, TimeUnit.HOURS )
              .build();

      WorkManager.getInstance( YellowFleetApp.getAppContext() ).enqueue( lInitiatorRequest );
   }

   /**
    * Blocks on the WorkManager query. The Initiator that started this event may still be RUNNING
    * under the tag, and excluding its id keeps it from blocking its own successor.
    */
   private static boolean isStillRunning( final UUID aWorkerID ) throws Exception
   {
      List<WorkInfo> lWorkInfo = WorkManager.getInstance( YellowFleetApp.getAppContext() )
                                            .getWorkInfosByTag( PERIODICALLY_WORK_TAG ).get();
      if( lWorkInfo == null || lWorkInfo.isEmpty() )
      { return false; }
      for( WorkInfo lWorkInfo1: lWorkInfo )
      {
         for( String lTag: lWorkInfo1.getTags() )
         { if( lTag.equals( PERIODICALLY_WORK_TAG ) && !lWorkInfo1.getState().isFinished()
         && !lWorkInfo1.getId().equals( aWorkerID ) )
         { return true; } }
      }
      return false;
   }

   /**
    * Cancels both enqueued and running requests under the tag and leaves finished ones alone.
    */
   private static void cancelRunningLicenseCheck() throws Exception
   {
      WorkManager lWorkManager = WorkManager.getInstance( YellowFleetApp.getAppContext() );

      List<WorkInfo> lWorkInfo = lWorkManager.getWorkInfosByTag( PERIODICALLY_WORK_TAG ).get();
      if( lWorkInfo == null || lWorkInfo.isEmpty() )
      { return; }

      for( WorkInfo lWorkInfo1: lWorkInfo )
      { if( !lWorkInfo1.getState().isFinished() )
      { lWorkManager.cancelWorkById( lWorkInfo1.getId() ); } }
   }

   public static class Initiator extends Worker
   {
      public Initiator( Context aContext, WorkerParameters aWorkerParams )
      { super( aContext, aWorkerParams ); }

      @Override public Result doWork()
      {
        if( isStopped() )
        { return Result.success(); }

         // The event is started and not awaited, so success is returned at once; a failure is only
         // logged and WorkManager never retries it.
         Graph.instance()
              .start( Void.class, EVENT, new Parameter( Command.LICENSE_CHECK_ONLY, getId() ) )
              .whenCompleteAsync( ( aResult, aE ) ->
                 { if( aE != null )
                 { Logger.get().e( TAG, "Licence check initiation failed", aE ); } } );

         return Result.success();
      }

      @Override public void onStopped()
      { Logger.get().d( TAG, "Cancellation detected" ); }
   }

   /**
    * The one-argument constructor, used by makeFor, sets a fixed id that isStillRunning compares
    * against.
    */
   private static class Parameter
   {
      private final Command mCommand;
      private final UUID    mPeriodicallyWorkerID;

      private Parameter( Command aCommand )
      { mCommand = aCommand; mPeriodicallyWorkerID = new UUID( 0L, 0L ); }

      private Parameter( Command aCommand, UUID aWorkerID )
      { mCommand = aCommand; mPeriodicallyWorkerID = aWorkerID; }
   }

   public enum Command
   {
      LICENSE_CHECK_ONLY,
      REPORT_TO_PORTAL
   }
}
