package de.belmeza.app.libyfapl.graph;

import de.belmeza.lib.common.virtual.Pair;

import java.io.Closeable;
import java.util.HashMap;

/**
 * Allows to create easily simple interface for lifecycle management
 * based on some base class.
 */
public abstract class LifeCycleHelper implements Graph.ILifecycleManager, Closeable
{
   /**
    * Keys come from reMap. These strong references keep handlers alive beyond Graph's weak cache
    * until close.
    */
   private final HashMap<String, Pair<IEventHandler<?>, Graph.ExecutableDescription>> mHandlers = new HashMap<>();

   public LifeCycleHelper()
   {
      Graph.instance().registerLifeCycle(this);
   }

   @Override
   public void close()
   {
      // Unregister first so no new handlers are offered, then drop the strong references.
      Graph.instance().explicitRemoveLifeCycle(this);
      mHandlers.clear();

      // with this implementation, it is only important, that the handlers are collected
      // as soon as possible
      Runtime.getRuntime().gc();
   }

   @Override
   public Pair<IEventHandler<?>, Graph.ExecutableDescription> isStillAlive(String coachUid)
   {
      return mHandlers.get(reMap(coachUid));
   }

   /**
    * Used to double check if a command is registered to the current life-cycle
    * @param eventName the event name to check
    * @return true, if command is to be registered here
    */
   protected abstract boolean belongingCheck(String eventName);

   // maps an event name to the key used in the handler registry
   protected String reMap(String name)
   {
      return name;
   }

   @Override
   public boolean addForAlive(String coachUid, IEventHandler<?> handler, Graph.ExecutableDescription executable)
   {
      if (belongingCheck(coachUid))
      {
         // Because of reMap, several event names can share the handler created for the first of
         // them.
         mHandlers.put(reMap(coachUid), Pair.create(handler, executable));
         return true;
      }

      return false;
   }
}
