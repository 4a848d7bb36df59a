package de.belmeza.app.libyfapl.graph;

import android.content.Context;

import de.belmeza.app.libyfapl.AplCore;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.DefaultExecutor;
import de.belmeza.app.libyfapl.QueuedExecutor;
import de.belmeza.lib.common.virtual.CoreUtils;
import de.belmeza.lib.common.virtual.IExLogger;
import de.belmeza.lib.common.virtual.IYfExecutor;
import de.belmeza.lib.common.virtual.Pair;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The implementation of graph based execution of asynchronous tasks.
 *
 */
@SuppressWarnings("unchecked")
public class Graph
{
   /**
    * Equals THREADED_CONTEXT_PREFIX + GROUP_CONTEXT_COMMON, so it is the name of the THREAD
    * executor that events without a context.group get.
    */
   public static final String COMMON_THREAD_POOL_NAME = "AG.common";

   private static final String TAG = "AsyncGraph";

   /**
    * Detection uses contains(), so the suffix marks an event as priority wherever it appears in
    * the name. For example, "load" becomes "load.high.priority.".
    */
   private static final String HIGH_PRIORITY_SUFFIX = ".high.priority.";

   private static final String THREADED_CONTEXT_PREFIX = "AG.";

   private static final String GROUP_CONTEXT_COMMON = "common";

   /**
    * PendingPool puts this in front of the event name of a queued supplier. It removes it again by
    * length when the unit is queued again.
    */
   static final String PENDING_UI_HANDLER = "pending.ui.";

   private static Graph gMe;

   private final Object mLock = new Object();
   /**
    * Event id to description. Filled only by internalInit, which rejects duplicate ids.
    */
   private final HashMap<String, Description> mGraphDescription = new HashMap<>();

   /**
    * Alias id to class name. A later alias with the same id replaces the earlier one.
    */
   private final HashMap<String, String> mAliases = new HashMap<>();

   /**
    * Held weakly so registration does not keep a manager alive. Collected entries are pruned on
    * register, remove and lookup.
    */
   private final ArrayList<WeakReference<ILifecycleManager>> mLifeCycles = new ArrayList<>();

   /**
    * Cache of resolved handlers. The handler is weak, so an entry is dropped once nothing else,
    * such as a lifecycle manager, holds the handler.
    */
   private final HashMap<String, Pair<WeakReference<IEventHandler<?>>, Executor>> mHandlers = new HashMap<>();

   /**
    * Group name to one executor per context type. The "common" group is created in the constructor
    * and used when no group is given.
    */
   private final HashMap<String, HashMap<ExecutableContextType, Executor>> mGroupedContexts = new HashMap<>();

   public interface ILifecycleManager
   {
      /**
       * Returns the handler already kept for the event, or null. An answer with a null handler or
       * null description counts as null.
       */
      Pair<IEventHandler<?>, ExecutableDescription> isStillAlive(String eventName);

      /**
       * Returns true when this manager keeps the handler. findFor stops asking at the first true.
       */
      boolean addForAlive(String eventName, IEventHandler<?> handler, ExecutableDescription executable);
   }

   private static class Description
   {
      String mClassName = null;
      ExecutableDescription mExecutable = null;

      /**
       * Unknown attributes are ignored. "context" must match an ExecutableContextType constant
       * exactly, otherwise valueOf throws IllegalArgumentException. "context.group" is optional.
       */
      private String parse(NamedNodeMap aAttrs)
      {
         String id = null;
         String className = null;
         ExecutableContextType type = null;
         String group = null;

         for (int index = 0; index < aAttrs.getLength(); ++index)
         {
            Node node = aAttrs.item(index);
            String value = node.getNodeValue();
            switch (node.getNodeName())
            {
               case "id":
                  id = value;
                  break;
               case "node":
                  className = value;
                  break;
               case "context":
                  type = ExecutableContextType.valueOf(value);
                  break;
               case "context.group":
                  group = value;
                  break;
            }
         }

         if (id == null || className == null || type == null)
            throw new IllegalArgumentException("Missing node's attributes.");

         mClassName = className;
         mExecutable = new ExecutableDescription(type, group);

         return id;
      }
   }

   public static class ExecutableDescription
   {
      private final ExecutableContextType mType;
      private final String mGroup;

      public ExecutableDescription(final ExecutableContextType type, final String group)
      {
         mType = type;
         mGroup = group;
      }
   }

   /**
    * This class helps keep together a send event with the async promise to be assigned
    * @param <T> the type of the send event
    */
   public static class Completer<T>
   {
      /**
       * Outstanding handler runs sharing this completer. Each dispatch adds one and each
       * successful run removes one.
       */
      private final AtomicInteger mRef = new AtomicInteger(0);
      /**
       * The first non-null value wins through compareAndSet. It is consumed when the future
       * completes.
       */
      private final AtomicReference<Object> mClearResult = new AtomicReference<>(null);
      private final Class<T> mClazz;
      private final ChainableFuture<T> mCompleter;


      private Completer(Class<T> aClass)
      {
         mClazz = aClass;
         mCompleter = ChainableFuture.incompleteFuture();
      }


      /**
       * Sets an arbitrary result which overrides the final result; only the first value set is kept.
       */
      void setClearResult(Object result)
      {
         mClearResult.compareAndSet(null, result);
      }

      /**
       * Calls after completion are ignored. A failure completes at once, whatever the count.
       * Success completes only when the count drops to zero or below. For example, start gives 1,
       * and a handler that propagates twice raises it to 3, so only the third finishing run
       * completes the future, using its own result unless a clear result is set.
       */
      private void complete(Object result, Throwable t)
      {
         if (mCompleter.isDone())
            return;

         if (t != null)
            mCompleter.completeExceptionally(t);
         else
         {
            int ref = mRef.decrementAndGet();
            if (ref <= 0)
            {

               Object data = mClearResult.getAndSet(null);
               if (data != null)
                  result = data;

               // A result that is not an instance of the requested class, or a null class,
               // completes with null instead of failing.
               if (mClazz != null && mClazz.isInstance(result))
                  mCompleter.complete((T)result);
               else
                  mCompleter.complete(null);
            }
         }
      }

      void complete(Object result)
      {
         complete(result, null);
      }


      void completeExceptional(Throwable t)
      {
         complete(null, t);
      }

      /**
       * Adds reference limitation to the completer.
       * Each time this method is called an internal counter is being incremented.
       * The actual promise future at this instance will be marked as completed when reference count
       * becomes at most zero. Meaning it is possible to be zero at very beginning
       */
      void addRef()
      {
         // Once done, further references are not counted.
         if (mCompleter.isDone())
            return;

         mRef.incrementAndGet();
      }

      public ChainableFuture<T> get()
      {
         return mCompleter;
      }
   }

   /**
    * Wraps any priority skipping event
    * @param eventName original event name
    * @return adjusted event name
    */
   public static String makeHighPriorityName(String eventName)
   {
      return eventName + HIGH_PRIORITY_SUFFIX;
   }


   /**
    * Checks if the stated event textual ID should be prioritized
    * @param eventName the input event name
    * @return true if events should be prioritized over others of the same queue
    */
   public static boolean isPriorityName(String eventName)
   {
      return eventName.contains(HIGH_PRIORITY_SUFFIX);
   }


   public Graph()
   {
      // Seeds the default group that getOrCreateContext falls back to.
      mGroupedContexts.put(GROUP_CONTEXT_COMMON, new HashMap<>());
   }

   public static synchronized Graph instance()
   {
      // Created lazily. The synchronized method makes concurrent first calls share one instance.
      if (gMe == null)
         gMe = new Graph();

      return gMe;
   }

   /**
    * Initializes the command catalog
    *
    * @param aContext current context
    * @param id raw resource id of the catalog
    * @param log   available loger.
    */
   public void initCatalog(Context aContext, int id, IExLogger log)
   {
      // Any failure, whether I/O, XML or a bad attribute, is logged and rethrown as Error, so the
      // caller cannot go on with a partial catalog.
      try (InputStream stream = aContext.getResources().openRawResource(id))
      {
         // read the data from the catalog
         internalInit(stream);
      }
      catch (Throwable aErr)
      {
         String errMsg = "Exception on instantiation: " + aErr;
         log.log(TAG, IExLogger.LogLevel.ERROR, errMsg);
         throw new Error(aErr);
      }
   }

   /**
    * Deserialize the XML data, building the static descriptions of available events and handlers
    * @param aStream the data holder
    */
   public void internalInit(InputStream aStream) throws Exception
   {
      // parse the catalog
      Document catalog = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(aStream);

      // parse only the required data
      NodeList eventList = catalog.getElementsByTagName("event");
      // The attribute count is only a quick rejection; parse checks the actual names. Events
      // stored before a duplicate id stay in the map, so loading the same catalog twice throws on
      // its first event.
      for (int iLoop = 0; iLoop < eventList.getLength(); ++iLoop)
      {
         NamedNodeMap attrs = eventList.item(iLoop).getAttributes();
         if (attrs.getLength() < 3)
            throw new IllegalArgumentException("Invalid count of attributes.");

         Description newItem = new Description();
         String eventId = newItem.parse(attrs);

         if (mGraphDescription.containsKey(eventId))
            throw new IllegalArgumentException("The event description already exists: " + eventId);

         mGraphDescription.put(eventId, newItem);
      }

      // Aliases are resolved only when a handler is created, so their position in the XML does not
      // matter.
      eventList = catalog.getElementsByTagName("alias");
      if (eventList.getLength() > 0)
         parseAliases(eventList);
   }

   /**
    * Each alias element carries the alias id in its "node" attribute and the class name as its
    * text.
    */
   private void parseAliases(NodeList aAliases)
   {
      for (int i = 0; i < aAliases.getLength(); i++)
      {
         Node node = aAliases.item(i);
         NamedNodeMap nodeAttrs = node.getAttributes();
         String aliasId = null;

         for (int j = 0; j < nodeAttrs.getLength(); j++)
         {
            Node couple = nodeAttrs.item(j);
            if (couple.getNodeName().equals("node"))
            {
               aliasId = couple.getNodeValue();
               break;
            }
         }

         if (aliasId == null)
            throw new IllegalArgumentException("Missing alias.");

         String className = node.getTextContent();
         if (className == null || className.isEmpty())
            throw new IllegalArgumentException("Missing class name to alias '" + aliasId + "'");

         mAliases.put(aliasId, className);
      }
   }

   /**
    * Aliases are followed one level only. An unknown class makes Class.forName throw
    * ClassNotFoundException.
    */
   private Class<?> determineClass(Description desc) throws ClassNotFoundException
   {
      String suggestedClass = desc.mClassName;
      if (mAliases.containsKey(desc.mClassName))
         suggestedClass = mAliases.get(desc.mClassName);

      if (suggestedClass == null)
         throw new ClassNotFoundException("No class defined");

      return Class.forName(suggestedClass);
   }


   private void cleanUpLifeCycle()
   {
      Iterator<WeakReference<ILifecycleManager>> iterator = mLifeCycles.iterator();
      while (iterator.hasNext())
      {
         ILifecycleManager lightResurrection = iterator.next().get();
         if (lightResurrection == null)
            iterator.remove();
      }
   }


   /**
    * Registers provided lifecycle manager. A single instance may be registered once. Checing is performed only based on the object instance itself
    * @param lifeCycle the life cycle manager to be registered
    */
   public void registerLifeCycle(ILifecycleManager lifeCycle)
   {
      synchronized (mLock)
      {
         cleanUpLifeCycle();

         // Duplicates are detected by identity, not equals().
         for (WeakReference<ILifecycleManager> item : mLifeCycles)
            if (item.get() != null && item.get() == lifeCycle)
               return;

         mLifeCycles.add(new WeakReference<ILifecycleManager>(lifeCycle));
      }
   }


   /**
    * Removes the provided LifeCycle handler from the internal registry. Checking is based only on the object itself.
    * @param lifeCycle the item to be unregistered
    */
   public void explicitRemoveLifeCycle(ILifecycleManager lifeCycle)
   {
      synchronized (mLock)
      {
         cleanUpLifeCycle();

         Iterator<WeakReference<ILifecycleManager>> iterator = mLifeCycles.iterator();
         while (iterator.hasNext())
         {
            ILifecycleManager lifeCycleOriginal = iterator.next().get();
            if (lifeCycleOriginal != null && lifeCycleOriginal == lifeCycle)
            {
               iterator.remove();
               break;
            }
         }
      }
   }

   /**
    * Create the pair of handler and context executor per specified event. An empty answer means, present description has no corresponding handler
    * @param eventName the event method call or promise to be paired to handler
    * @return either null or a pair of the existing or new instances of the event Handler and Context Executor
    * @throws Throwable the assignment did not complete sucessfully
    */
   public Pair<IEventHandler<?>, Executor> findFor(String eventName) throws Throwable
   {
      // Registered managers are asked first for a live handler. A new instance is created only
      // when none answers and the event is described. The first manager that accepts keeps it. If
      // none accepts, only the weak cache refers to it, so it may be collected and recreated on a
      // later event.
      Description desc = mGraphDescription.get(eventName);

      Pair<IEventHandler<?>, ExecutableDescription> lifeCycleInstance = null;
      Iterator<WeakReference<ILifecycleManager>> iterator = mLifeCycles.iterator();
      while (iterator.hasNext())
      {
         ILifecycleManager instance = iterator.next().get();
         if (instance == null)
         {
            iterator.remove();
            continue;
         }

         lifeCycleInstance = instance.isStillAlive(eventName);
         // A partial answer is discarded and the search continues with the next manager.
         if (lifeCycleInstance != null && lifeCycleInstance.first != null && lifeCycleInstance.second != null)
            break;

         lifeCycleInstance = null;
      }

      if (lifeCycleInstance == null && desc != null)
      {
         IEventHandler<?> handler = CoreUtils.constructSuperInstance(determineClass(desc), IEventHandler.class);
         iterator = mLifeCycles.iterator();
         while (iterator.hasNext())
         {
            ILifecycleManager instance = iterator.next().get();
            if (instance == null)
            {
               iterator.remove();
               continue;
            }

            // ask as many lifeCycles, until some of them handle the instance
            if (instance.addForAlive(eventName, handler, desc.mExecutable))
               break;
         }

         lifeCycleInstance = Pair.create(handler, desc.mExecutable);
      }

      if (lifeCycleInstance != null)
      {
         // Cached only when an executor exists. Otherwise null is returned, as for an unknown
         // event.
         Pair<IEventHandler<?>, Executor> result = Pair.create(lifeCycleInstance.first, getOrCreateContext(lifeCycleInstance.second));
         if (result.second != null)
         {
            mHandlers.put(eventName, Pair.create(new WeakReference<>(result.first), result.second));
            return result;
         }
      }

      return null;
   }

   private void cleanUpEmptyHandlers()
   {
      mHandlers.entrySet().removeIf(handlerEntry -> {
         WeakReference<IEventHandler<?>> ref = handlerEntry.getValue().first;
         return ref.get() == null;
      });
   }

   private void startOrPropagate(Completer<?> completer, String eventName, Object data, AtomicReference<IEventHandler<?>> loading) throws Throwable
   {
      Pair<IEventHandler<?>, Executor> handler = null;

      // Lookup and creation run under one lock, so two concurrent first sends of an event resolve
      // to the same handler.
      synchronized (mLock)
      {
         // before any handler lookup - make sure, no empty handlers are in the list
         cleanUpEmptyHandlers();

         Pair<WeakReference<IEventHandler<?>>, Executor> foundOne = mHandlers.get(eventName);
         if (foundOne != null)
         {
            IEventHandler<?> strongHandler = foundOne.first.get();
            if (strongHandler != null)
               handler = Pair.create(strongHandler, foundOne.second);
            else
               foundOne = null;
         }

         if (foundOne == null)
            handler = findFor(eventName);
      }

      // start turns this into a failed future. From propagate it reaches the calling handler,
      // whose run then fails the shared completer.
      if (handler == null)
         throw new StringIndexOutOfBoundsException("Event '" + eventName + "' does not have any handler.");

      if (handler.first == null || handler.second == null)
         throw new IllegalStateException("Unexpected empty entries.");

      // prevent 0 complete
      completer.addRef();

      IEventHandler<?> realHandler = handler.first;
      if (loading != null)
         loading.set(realHandler);

      // Priority is honoured only by IYfExecutor. Other executors run priority events in normal
      // order.
      if (eventName.contains(HIGH_PRIORITY_SUFFIX) && handler.second instanceof IYfExecutor)
         ((IYfExecutor) handler.second).executePriority(() -> safeExecute(completer, eventName, data, realHandler));
      else
         handler.second.execute(() -> safeExecute(completer, eventName, data, realHandler));
   }

   /**
    * Skipped when the chain is already done, for example after another branch failed. The returned
    * value counts as one finished run.
    */
   private static void safeExecute(Completer<?> completer, String eventName, Object data, IEventHandler<?> chk) {
      if (completer.get().isDone())
         return;

      try
      {
         completer.complete(chk.onEventProcessing(completer, eventName, data));
      }
      catch (Throwable t)
      {
         // Any Throwable from the handler fails the whole chain, not just this branch.
         String errMsg = "Handler: '" + chk.getClass().getName() + "' completed with failure.";
         AplCore.instance().logOut(TAG, IExLogger.LogLevel.ERROR, errMsg, t);
         completer.completeExceptional(t);
      }
   }

   /**
    * Starts asynchronous processing by the assigned event handler. The assignment is performed by event name and its precalculated description
    * @param clazz the class type of the result of @em future, which is being returned
    * @param eventName the name of asynchronously executed event
    * @param data optional data to be passed to the resolved handler
    * @param <T> type of the @em return value
    * @return failed future in case anything goes wrong, or a future completed, failed or being in progress currently
    */
   public <T> ChainableFuture<T> start(Class<T> clazz, String eventName, Object data)
   {
      return start(clazz, eventName, data, null);
   }

   /**
    * Starts asynchronous processing by the assigned event handler. The assignment is performed by event name and its precalculated description
    * @param clazz the class type of the result of @em future, which is being returned
    * @param eventName the name of asynchronously executed event
    * @param data optional data to be passed to the resolved handler
    * @param loading if assigned, this reference will contain the instance of the resolved handler
    * @param <T> type of the @em return value
    * @return failed future in case anything goes wrong, or a future completed, failed or being in progress currently
    */
   public <T> ChainableFuture<T> start(Class<T> clazz, final String eventName, Object data, AtomicReference<IEventHandler<?>> loading)
   {
      // Never throws. Lookup, construction and dispatch errors all come back as a failed future.
      Completer<T> completer;
      try
      {
         completer = new Completer<>(clazz);
         startOrPropagate(completer, eventName, data, loading);
      }
      catch (Throwable err)
      {
         return ChainableFuture.failedFuture(err);
      }

      return completer.mCompleter;
   }


   /**
    * Propagate an event to the next chain of command
    * @param completer the completion settler
    * @param eventName the name of the event that is being propagated
    * @param data the data from "previous" event
    * @throws Throwable anything broke
    */
   void propagate(Completer<?> completer, String eventName, Object data) throws Throwable
   {
      // Shares the caller's completer, so the chain finishes only after this run as well.
      startOrPropagate(completer, eventName, data, null);
   }

   /**
    * THREAD executors are named by group, so group "io" gives "AG.io". DIRECT runs on the calling
    * thread and swallows anything the task throws.
    */
   private static Executor createContext(ExecutableContextType type, String group) throws IllegalStateException
   {
      switch (type)
      {
         case DIRECT:
            return r -> {
               try
               {
                  r.run();
               }
               catch (Throwable t) { /*consume error */ }
            };
         case THREAD:
            return QueuedExecutor.Pool.instance().byName(THREADED_CONTEXT_PREFIX + group);
         case MAIN:
            return new ChainableFuture.GuiExecutor();
         case ELASTIC_POOL:
            return DefaultExecutor.instance();
         case PERFORMANCE_POOL:
            return DefaultExecutor.instancePerformance();
      }

      // Reached only for a context type with no case above.
      throw new IncompatibleClassChangeError();
   }

   /**
    * Pool types are shared process-wide and ignore the group. Other types are cached per group and
    * type, so events of one group share one executor.
    */
   private Executor getOrCreateContext(ExecutableDescription desc) throws IllegalStateException
   {
      switch (desc.mType)
      {
         case ELASTIC_POOL:
            return DefaultExecutor.instance();

         case PERFORMANCE_POOL:
            return DefaultExecutor.instancePerformance();
      }

      String group = (desc.mGroup == null) ? GROUP_CONTEXT_COMMON : desc.mGroup;

      synchronized (mLock)
      {
         HashMap<ExecutableContextType, Executor> groupCtx;
         if (mGroupedContexts.containsKey(group))
            groupCtx = mGroupedContexts.get(group);
         else
            mGroupedContexts.put(group, groupCtx = new HashMap<>());

         Executor byType = Objects.requireNonNull(groupCtx).get(desc.mType);
         if (byType == null)
            groupCtx.put(desc.mType, byType = createContext(desc.mType, group));

         return byType;
      }
   }
}
