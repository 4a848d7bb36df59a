package de.belmeza.app.libyfapl.graph;

import android.app.Activity;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.Fragment;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.common.virtual.fun.BiConsumer;
import de.belmeza.lib.common.virtual.fun.BiSupplier;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Special pool of pending tasks bound to some GUI entities.
 */
public class PendingPool
{
   public enum Occasion
   {
      MAIN_UI_START,
   }

   private static PendingPool gInstance;

   /**
    * Units waiting for an activity per occasion. Drained set order is unspecified.
    */
   private final Map<Occasion, Set<ExecutionUnit>> mPool = new HashMap<>();
   /**
    * An entry means execution is enabled for that occasion.
    */
   private final Map<Occasion, ComponentActivity> mActiveExecutors = new HashMap<>();
   /**
    * Tail of a single chain shared by all occasions. Every unit waits for the previous unit's
    * future, so units run one at a time on the UI thread.
    */
   private final AtomicReference<ChainableFuture<Void>> mUnitCompleter = new AtomicReference<>(null);

   /**
    * @return access to singleton instance
    */
   public static synchronized PendingPool instance()
   {
      if (gInstance == null)
         gInstance = new PendingPool();

      return gInstance;
   }

   /**
    * UI fast fail in case destruction has been detected already by the system
    */
   private static <T> void ensureUI(T instance)
   {
      // requireActivity throws for a detached fragment. Any other type, including null, fails the
      // check.
      Activity chAct = null;
      if (instance instanceof Fragment)
         chAct = ((Fragment)instance).requireActivity();
      else if (instance instanceof Activity)
         chAct = (Activity) instance;

      if (chAct == null || chAct.isDestroyed())
         throw new IllegalStateException("The parent Activity is not available any more.");
   }



   private static class ExecutionUnit
   {
      BiConsumer<ComponentActivity, ChainableFuture<Void>> mConsumer;
      BiSupplier<ComponentActivity, ChainableFuture<Void>, ?> mSupplier;
      Graph.Completer<?> mCompleter = null;
      String mGraphEvent = null;

      private ExecutionUnit(BiConsumer<ComponentActivity, ChainableFuture<Void>> actor)
      {
         mConsumer = actor;
      }

      private ExecutionUnit(Graph.Completer<?> completer, String event, BiSupplier<ComponentActivity, ChainableFuture<Void>, ?> actor)
      {
         mSupplier = actor;
         mCompleter = completer;
         mGraphEvent = Graph.PENDING_UI_HANDLER + event;
      }

      private void complete(Occasion occasion, ComponentActivity activity, AtomicReference<ChainableFuture<Void>> completer)
      {
         // each of he actor next to @em this one has its own completer -- normally to ensure propper dependecies
         // in parallel cases
         ChainableFuture<Void> parallelCompleter = ChainableFuture.incompleteFuture();
         // The tail is swapped before scheduling so the next unit waits on this one. The first
         // unit starts from a completed future. A unit whose actor never completes its future
         // blocks all later units.
         ChainableFuture<Void> sequentialCmp = completer.getAndSet(parallelCompleter);
         if (sequentialCmp == null)
            sequentialCmp = ChainableFuture.completedFuture(null);

         // run on the UI thread once the previously scheduled unit has finished
         sequentialCmp.thenAcceptUI(v -> {
            // Release the chain even when skipping, or later units would never run.
            if (mCompleter != null && mCompleter.get().isDone())
            {
               // no additional calls - for some reason the task is interrupted
               parallelCompleter.complete(null);
               return;
            }

            // minimum fast fail to "next" execution
            try
            {
               ensureUI(activity);
            }
            catch (Throwable errBvail)
            {
               parallelCompleter.complete(null);

               // Removing the prefix recovers the original event name, for example "pending.ui.x"
               // becomes "x".
               if (mCompleter != null && mGraphEvent != null)
               {
                  PendingPool.instance().addOrExecute(occasion, mCompleter, mGraphEvent.substring(Graph.PENDING_UI_HANDLER.length()), mSupplier);
                  // The queued unit holds its own reference, so this unit's reference is released.
                  mCompleter.complete(null);
               }
               else
                  PendingPool.instance().addOrExecute(occasion, mConsumer);

               // the unit is queued again for the occasion
               return;
            }

            // here we are - both activity reference and the current instance are proper
            Object result = null;
            try
            {
               if (mSupplier != null)
                  result = mSupplier.supply(activity, parallelCompleter);
               else // mConsumer != null
                  mConsumer.consume(activity, parallelCompleter);
            }
            catch (Throwable errProcessing)
            {
               // The first failure wins. The later complete(null) is ignored once the completer is
               // done.
               try
               {
                  if (mCompleter != null)
                     mCompleter.completeExceptional(errProcessing);

                  parallelCompleter.complete(null);
               }
               finally {
                  if (mCompleter != null)
                     mCompleter.complete(null);
               }

               // the failure of the handler implementation is passed to the completer
               return;
            }

            // Balances the addRef taken in addOrExecute.
            if (mCompleter != null)
               mCompleter.complete(result);

            // @em parallelCompleter is completed by the supplier / consumer
         });
      }
   }


   private PendingPool()
   {
      // hide ctor
   }

   /**
    * Adds an intent to call the UI entity, or executes immediately, if the UI entity is already available
    * @param occasion the event in which the UI is constructed
    * @param actor the intent initiator per UI entity
    * @return true if supplier is already executed, false if the call is postponed
    */
   public boolean addOrExecute(Occasion occasion, BiConsumer<ComponentActivity, ChainableFuture<Void>> actor)
   {
      ExecutionUnit eu = new ExecutionUnit(actor);

      ComponentActivity actDuJour;
      // mPool guards both maps. The unit itself runs outside the lock.
      synchronized (mPool)
      {
         actDuJour = mActiveExecutors.get(occasion);
         if (actDuJour == null)
         {
            if (!mPool.containsKey(occasion))
               mPool.put(occasion, new HashSet<>());

            Objects.requireNonNull(mPool.get(occasion)).add(eu);
            return false;
         }
      }

      // the specific UI thread should be immediately available
      eu.complete(occasion, actDuJour, mUnitCompleter);

      return true;
   }

   /**
    * Adds an intent to call the UI entity, or executes immediately, if the UI entity is already available
    * @param eventName the data to calculate the next in chain event
    * @param aCmp the completer to complete when the actual task of the item is completed
    * @return true if supplier is already executed, false if the call is postponed
    */
   public <T> boolean addOrExecute(Occasion occasion, Graph.Completer<?> aCmp, String eventName, BiSupplier<ComponentActivity, ChainableFuture<Void>, T> actor)
   {
      // Keeps the chain open while the unit waits. For example, the handler run gives 1, then 2
      // here; the handler returns (1), and the future completes only when this unit finishes (0).
      aCmp.addRef();
      ExecutionUnit eu = new ExecutionUnit(aCmp, eventName, actor);

      ComponentActivity actDuJour;
      synchronized (mPool)
      {
         actDuJour = mActiveExecutors.get(occasion);
         if (actDuJour == null)
         {
            if (!mPool.containsKey(occasion))
               mPool.put(occasion, new HashSet<>());

            Objects.requireNonNull(mPool.get(occasion)).add(eu);
            return false;
         }
      }

      eu.complete(occasion, actDuJour, mUnitCompleter);

      return true;
   }
   /**
    * Enables the actual (immediate) propagation of consume / supply-s from the collection, bound to the stated Occasion
    * @param occasion the GUI story phase to react to
    * @param actDuJour UI entity at hand to exploit
    */
   public void enableExecution(Occasion occasion, ComponentActivity actDuJour)
   {
      Set<ExecutionUnit> deUnits;
      synchronized (mPool)
      {
         // The activity is set before draining, so units added meanwhile run directly instead of
         // landing in the removed set.
         mActiveExecutors.put(occasion, actDuJour);
         deUnits = mPool.remove(occasion);
      }

      if (deUnits != null)
         for (ExecutionUnit eu : deUnits)
            eu.complete(occasion, actDuJour, mUnitCompleter);
   }

   /**
    * Stops execution of new elements until the next call of enableExecution for the specified occasion value
    * @param occasion the GUI phase to stop execution for
    */
   public void disableExecution(Occasion occasion)
   {
      synchronized (mPool)
      {
         // Units queued later wait for the next enableExecution. Units already scheduled still run
         // with the activity they were given.
         mActiveExecutors.remove(occasion);
      }
   }
}
