package de.belmeza.yellowfleetapp.async.graph;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.async.ChainableFuture;
import de.belmeza.yellowfleetapp.async.DefaultExecutor;
import de.belmeza.yellowfleetapp.async.QueuedExecutor;
import de.belmeza.yellowfleetapp.async.YfExecutor;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.utils.Pair;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Realization of a directed graph of events.<br>
 * Each node is handled as an event target, whose handler is either provided dynamically by a registered
 * {@link ILifecycleManager lifecycle management} or instantiated from the static definition.<br>
 * Handlers continue the flow by propagating further events, see {@link IEventHandler#propagate(Completer, String, Object)}.
 * <p>
 * Each call to this graph returns a {@link ChainableFuture ChainableFuture}, which completes when all triggered handlers have completed their work.
 * <p>
 * The definition of the construct is expected in an embedded <em>resource file</em>, a simple XML file.<br>
 * Example:
 * <pre> {@code
 * <?xml version="1.0"?>
 * <events>
 *   <event id="Event.A" node="my.package.HandlerA" context="DIRECT"/>
 *   <event id="Event.B" node="Handler1"            context="THREAD" context.group="group1"/>
 *
 *   <alias node="Handler1">my.other.package.Handler1</alias>
 * </events>
 * }
 * </pre>
 * The event id must be unique.
* */
public class Graph
{
    // ~ private types

    /**
     * Describes every single event.
     */
    private static class Description
    {
        /**
         * Stores the name of the class, to be instantiate dynamically if needed.<br>
         * The key-word here is 'node'
         */
        String mClassName = null;
        /**
         * Designates how the executable event has to be prepared to process.
         */
        ExecutableDescription mExecutable = null;

        /**
         * Assumes information, which is interpreted to store it appropriately.
         *
         * @param attr
         * Containing the meta-data of a single event-node
         * @return
         * The identification of the parsed event-node, allowing all remaining information to re-catch
         */
        private String parse(@NotNull NamedNodeMap attr)
        {
            // .. copy all attributes
            String        id      = null;
            // valueOf is case-sensitive and throws IllegalArgumentException for unknown names, so
            // context="thread" fails the whole graph load.
            ExecutableContextType context = null;
            String        group   = null;

            for ( int idx = 0 ; idx < attr.getLength() ; idx++ )
            {
                Node item = attr.item(idx);
                String value = item.getNodeValue();
                // .. what is it?
                switch ( item.getNodeName() )
                {
                    // Attributes with other names are ignored without an error.
                    case "id":
                        id = value;
                        break;
                    case "context":
                        context = ExecutableContextType.valueOf(value);
                        break;
                    case "node":
                        mClassName = value;
                        break;
                    case "context.group":
                        group = value;
                        break;
                }
            }
            // .. all mandatory attributes?
            if ( (id == null) || (mClassName == null) || (context == null) )
                throw new IllegalArgumentException("Missing node's attributes.");
            // .. done
            mExecutable = new ExecutableDescription(context, group);
            // A missing context.group is kept as null; getOrCreateContext later maps it to the
            // common group.
            return id;
        }
    }

    /**
     * Lifecycle management that can be used by users based on {@link Graph#gMe Graph} singleton instance.<br>
     * Each implementation must assume that calls to its interface have to be synchronized.
    */
    @SuppressWarnings("unused")
    public interface ILifecycleManager
    {
        /**
         * Checks whether an instance of the given handler still exists and returns it as a pair,
         * that can be used to further distribution. If there is no one, the return value is {@code null}.<br>
         *
         * @param id
         * Identifies the handler to be checked
         * @return
         * Null if there is no corresponding reference still alive.
         */
        Pair<IEventHandler<?>, ExecutableDescription> isStillAlive(@NotNull String id);

        /**
         * Adds the given handler to the internal lifecycle management,
         * so the handler can be returned by later lookups of {@link Graph#findFor(String) Graph.findFor(String)}.<br>
         * Depending on the implementation, the handler can be return without further contact until an explicitly removal.
         *
         * @param id
         * The key, to which the handler should be associated.
         * @param handler
         * The handler to be newly taken.
         * @param exe
         * The executable context within which the handler is to be called.
         * @return  {@code true} is returned when the handler was taken.
         */
        boolean addForAlive(@NotNull String id, @NotNull IEventHandler<?> handler, @NotNull ExecutableDescription exe);
    }

    /**
     * Describes in which context the handler of an event is executed.
     */
    public static class ExecutableDescription
    {
        /**
         * The context for each single transaction to be processed.
         */
        private final ExecutableContextType mType;
        /**
         * Determine whether the associated event is proceeded within an own context or part of a group.<br>
         * A null value will end with a common context
         */
        private final String mGroup;

        /**
         * Ctor
         *
         * @param type
         * The context for each single transaction to be processed.
         * @param group
         * Determine whether the associated event is proceeded within an own context or part of a group.<br>
         * A null value will end with a common context
         */
        public ExecutableDescription(@NotNull ExecutableContextType type, @Nullable String group)
        {
            // A null group is resolved to the common group in getOrCreateContext, so all events
            // without a group share one context per type.
            mType  = type;
            mGroup = group;
        }
    }

    /**
     * Completer for an event listener - the combination of linked future and reference counter.<br>
     * Each started or propagated event adds a reference, each completed handler releases one.
     * The linked future completes when no reference is left, or exceptionally as soon as any handler fails.
     *
     * @param <T>
     * The type of expected result value of the linked future.
     */
    @SuppressWarnings("unused")
    public static class Completer<T>
    {
        // ~ privates

        /**
         * Within the recursive hierarchy, especially when working with return values, the calculation of the result to the caller cannot be determined.<br>
         * The nearest calculation is therefore temporarily made up, so that it can be replaced by the real value while the recursion closes.
         */
        private final AtomicReference<Object> mClearResult;
        /**
         * Reference-counter based decision to determine whether processing is done.<br>
         * If none of the streams hold a counter, the linked instance is treated as complete.
         */
        private final AtomicInteger           mRef;
        /**
         * The returned future.
         */
        private final ChainableFuture<T>      mCompleter;
        /**
         * The given class to be used in future
         */
        private final Class<T>                mClazz;

        /**
         * Ctor
         */
        private Completer(Class<T> clazz)
        {
            // The count starts at zero. startOrPropagate adds the first reference before the root
            // handler is scheduled.
            mRef   = new AtomicInteger(0);
            mClearResult = new AtomicReference<>(null);
            mClazz = clazz;
            // .. empty future
            mCompleter = ChainableFuture.incompleteFuture();
        }

        // ~ internal interface

        /**
         * Stores the result of the <b>innermost</b> processing call.<br>
         * It will used as result for the future is going to fill, when the completer is finally complete.
         *
         * @param obj
         * The value for {@code this} instance.
         */
        void setClearResult(Object obj)
        {
            // Only the first non-null value is kept; later calls and null values change nothing
            // until completion clears it.
            mClearResult.compareAndSet(null, obj);
        }

        /**
         * Increments the reference counter of {@code this} instance. Already completed instances will be ignored for this update.
         */
        void addRef()
        {
            // .. check current state
            if ( mCompleter.isDone() )
                return;
            // .. append reference
            //    NOTE: Currently we don't retrieve the result of a child node, so we don't care.
            mRef.incrementAndGet();
        }

        /**
         * Checks the state of {@link #mRef} and completes successfully, if the processing of each call tree has ended.<br>
         * It is important here that the completer will only finish when all streams have finished their calculation, regardless of the point of completion.
         *
         * @param obj
         *        The preliminary value of the processing function of {@code this} instance.
         */
        void complete(Object obj)
        {
            // Each handler calls this exactly once when it returns, releasing the reference taken
            // for it.
            complete(obj, null);
        }

        /**
         * Checks that the linked {@link java.util.concurrent.Future Future} is complete already, and if not directly completes it exceptional.
         * For already complete futures nothing will happen.
         *
         * @param e
         *        The reason of exceptional completion
         */
        void completeExceptional(Throwable e)
        {
            // A single failing handler fails the whole future, even while other handlers are still
            // holding references.
            complete(null, e);
        }

        /**
         * Checks the state and completes if no streams
         *
         * @param obj
         *        The preliminary value of the processing function of {@code this} instance
         * @param e
         *        The reason of exceptional completion
         */
        private void complete(Object obj, Throwable e)
        {
            // Once done, every later result or error is dropped. Example: the root start takes 1
            // reference, the root handler propagates two events for 3, its return leaves 2, and
            // the two children returning bring the count to 1 and then 0, which completes the
            // future.
            if ( mCompleter.isDone() )
                return;
            // .. error anywhere complete all
            if ( e != null )
                mCompleter.completeExceptionally(e);
            // .. finishing (reference done) ?
            else if ( mRef.decrementAndGet() <= 0 )
            {
                // .. check final result
                Object opt = mClearResult.getAndSet(null);
                // A stored clear result replaces the returning handler's value. A value that does
                // not match mClazz, or any value when mClazz is null, completes the future with
                // null instead of failing.
                if ( opt != null )
                    obj = opt;
                // .. check target type
                if ( (mClazz != null) && mClazz.isInstance(obj) )
                    mCompleter.complete((T) obj);
                else
                    mCompleter.complete(null);
            }
        }

        /**
         * Returns the full future interface. The interface should always be returned as result of each 'root' event.
         *
         * @return
         * The future to wait for its get event: {@link java.util.concurrent.Future Future}.
         */
        public ChainableFuture<T> get()
        {
            return mCompleter;
        }
    }

    // ~ private statics

    /**
     * Returns the given event name flagged as high priority.
     * The priority is interpreted based on the result of {@link #isPriorityName(String) Graph.isPriorityName(String)}.
     *
     * @param src
     * The name of the event, needs a priority
     * @return
     * The name of the event, flagged as priority but without any check.
     */
    public static String makeHighPriorityName(String src)
    {
        // The suffixed name is also the lookup key, so a high-priority event needs its own
        // definition or manager entry under the suffixed id.
        return src + HIGH_PRIORITY_SUFFIX;
    }

    /**
     * Checks whether the given name is flagged as high priority, as created by {@link #makeHighPriorityName(String) Graph.makeHighPriorityName(String)}.
     *
     * @param src
     * The name of the event.
     * @return
     * Whether the name is flagged as high priority.
     */
    public static boolean isPriorityName(String src)
    {
        // contains, not endsWith: the suffix counts anywhere in the name.
        return src.contains(HIGH_PRIORITY_SUFFIX);
    }

    // ~ publics

    /**
     * The 'common' group to be processed synchronized.
     */
    public static final String COMMON_THREAD_POOL_NAME = Graph.THREADED_CONTEXT_PREFIX + Graph.GROUP_CONTEXT_COMMON;

    /**
     * Special thread prefix, for pooled instances of type {@link ExecutableContextType#THREAD Graph.THREAD}
     */
    private static final String   THREADED_CONTEXT_PREFIX = "AG.";
    /**
     * Keyword to designate synchronous proceed instances, which are part of the 'common' group.
     */
    private static final String   GROUP_CONTEXT_COMMON    = "common";
    /**
     * Keyword to designate so called 'high priority' events.<br>
     * The callbacks of these events are put on top of the deque, where the executor supports it.
     */
    private static final String   HIGH_PRIORITY_SUFFIX    = ".high.priority.";

    /**
     * Manually discarded nodes for a completer needs a marker, which prevents the termination of a call tree higher than itself.
     * This helps to ensure that the callback (meaning the {@link java.util.concurrent.Future Future}) is completed regardless of the {@literal #ref} state.
    */
    static  final String   PENDING_UI_HANDLER           = "pending.ui.";

    /**
     * Tag to identify the processed flow.
     */
    private static final String                 TAG      = "AsyncGraph";
    /**
     * The global singleton instance of this graph.
     */
    private static       Graph                  gMe;
    /**
     * Objects globally required per entry are linked to the registration of the life cycle management.
     * These are managed here synchronized.
     */
    private final        Object                 mLock                  = new Object();
    /**
     * Finished, read-only definition of the construct.
     */
    private final        HashMap<String, Description> mGraphDescription = new HashMap<>();
    /**
     * Execution contexts per group and context type.
     */
    private final        HashMap<String, HashMap<ExecutableContextType, Executor>> mGroupedContexts = new HashMap<>();
    /**
     * Optional set of aliases to redirect parameterized contexts.
     */
    private final        HashMap<String, String> mAliases       = new HashMap<>();
    /**
     * Keep a list of life-cycle managers, which managed event nodes.
     */
    private final        ArrayList<WeakReference<ILifecycleManager>>         mLifeCycles     = new ArrayList<>();
    /**
     * Keep a list of expansions for a single event: Pair of the handler and its execution context
     */
    private final        HashMap<String, Pair<WeakReference<IEventHandler<?>>, Executor>> mHandlers = new HashMap<>();

    // ~ ctor

    /**
     * Ctor
     *
     * @param src
     * Data source to parse
     */
    public Graph(@NotNull InputStream src) throws Exception
    {
        // .. set common group as a default ... independent of the concrete configuration ...
        mGroupedContexts.put(GROUP_CONTEXT_COMMON, new HashMap<>());
        // .. create document
        final DocumentBuilderFactory fct = DocumentBuilderFactory.newInstance();
        // .. no external entities, where the parser supports it
        try
        {
            // A parser that does not support these features throws ParserConfigurationException.
            // That is ignored, and parsing continues with the parser's defaults.
            fct.setFeature("http://xml.org/sax/features/external-general-entities", false);
            fct.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (ParserConfigurationException ignored) { }
        final DocumentBuilder        bui = fct.newDocumentBuilder();
        final Document               doc = bui.parse(src);

        // .. all events
        NodeList events = doc.getElementsByTagName("event");
        // Duplicate ids are rejected below, so the first definition is never silently replaced.
        for ( int idx = 0 ; idx < events.getLength() ; idx++ )
        {
            NamedNodeMap attr = events.item(idx).getAttributes();
            // id, node and context are mandatory, so fewer than three attributes cannot be valid.
            // context.group is optional.
            if ( attr.getLength() < 3 )
                throw new IllegalArgumentException("Invalid count of attributes.");
            // .. copy all attributes
            Description desc = new Description();
            String      key  = desc.parse(attr);
            // .. check for consistency
            if ( mGraphDescription.containsKey(key) )
                throw new IllegalArgumentException("The event description already exists: " + key);
            // .. ready to store
            mGraphDescription.put(key, desc);
        }
        // .. all aliases ?
        NodeList aliases = doc.getElementsByTagName("alias");
        // Aliases are applied only when a handler class is resolved, so their position in the file
        // relative to events does not matter.
        if ( aliases.getLength() > 0 )
            parseAliases(aliases);
    }

    // ~ public interface

    /**
     * Provides the instance for this graph
     *
     * @return
     * The one and only graph construction
     */
    @NotNull
    public static synchronized Graph instance()
    {
        // .. create on demand
        if ( gMe == null )
        {
            InputStream src;
            try
            {
                // Any failure becomes an Error. gMe stays null in that case, so every later call
                // retries reading the resource and fails again.
                src = YellowFleetApp.getAppContext().getResources().openRawResource(R.raw.async_graph_nodes);
                // .. time to read
                gMe = new Graph(src);
            }
            catch (Throwable e)
            {
                Logger.get().a(TAG, "Exception on instantiation", e);
                throw new Error(e); // re-throw the error
            }
        }

        return gMe;
    }

    /**
     * Reads the aliases, each mapping a node name to a class name.
     *
     * @param source
     * The source to be read from
     */
    private void parseAliases(@NotNull NodeList source)
    {
        for ( int cnt = 0 ; cnt < source.getLength() ; cnt++ )
        {
            Node node = source.item(cnt);
            NamedNodeMap attr = node.getAttributes();
            // .. is the id's node name
            String id = null;
            for ( int idx = 0 ; idx < attr.getLength() ; idx++ )
            {
                Node item = attr.item(idx);
                // Only the "node" attribute is read. A later alias with the same node replaces an
                // earlier one.
                if ( item.getNodeName().equals("node") )
                {
                    id = item.getNodeValue();
                    break;
                }
            }
            // .. all mandatory attributes?
            if ( id == null )
                throw new IllegalArgumentException("Missing alias.");
            // .. the node dedicates the class for this alias
            final String className = node.getTextContent();
            // getTextContent keeps surrounding whitespace, so a class name on its own indented
            // line fails in Class.forName.
            if ( (className == null) || className.isEmpty() )
                throw new IllegalArgumentException("Missing class name to alias '" + id + "'");
            // .. store
            mAliases.put(id, className);
        }
    }

    /**
     * Determines a usable execution handler based on its before retrieved definition.
     *
     * @param desc
     * Definition of an executable object
     * @return
     * Empty value or an allowed instance.
     */
    @NotNull
    private Class<?> determineClass(Description desc) throws ClassNotFoundException
    {
        // .. this is the reference to the instance to be dispatched, see now if it should be aliased
        String address = desc.mClassName;
        // Without an alias, the node value itself must be a fully qualified class name.
        if ( mAliases.containsKey(desc.mClassName) )
            address = mAliases.get(desc.mClassName);
        if ( address == null )
            throw new ClassNotFoundException("No class defined");
        // .. now instantiate
        return Class.forName(address);
    }

    /**
     * @return true if no handler of this graph serves the event and the catalog names a handler of
     * the library's graph for it
     */
    private boolean isLibraryHandler(String id) throws ClassNotFoundException
    {
        synchronized (mLock)
        {
            final Description desc = mGraphDescription.get(id);
            return !mHandlers.containsKey(id) && (desc != null)
                   && de.belmeza.app.libyfapl.graph.IEventHandler.class.isAssignableFrom(determineClass(desc));
        }
    }

    private static <T> ChainableFuture<T> fromLibrary(de.belmeza.app.libyfapl.ChainableFuture<T> source)
    {
        final ChainableFuture<T> result = ChainableFuture.incompleteFuture();
        source.whenCompleteAsync((value, error) -> {
            if ( error != null )
                result.completeExceptionally(error);
            else
                result.complete(value);
        }, de.belmeza.app.libyfapl.ChainableFuture.de());
        return result;
    }

    /**
     * Removes all entries with unreachable weak references.
     */
    private void cleanUpLifeCycle()
    {
        Iterator<WeakReference<ILifecycleManager>> it = mLifeCycles.iterator();
        while ( it.hasNext() )
        {
            if ( it.next().get() == null )
                it.remove();
        }
    }

    /**
     * Registers the given instance for lifecycle management.
     * <p>
     * <b>Attention:</b><br>
     * The instance is stored as a {@link java.lang.ref.WeakReference WeakReference},
     * so the user has to keep a persistent object to be used as a marker for any expansion
     * (it may be a singleton instance of the implementation).
     *
     * @param mng
     * The life-cycle management to be registered. To avoid expensive searches, identity is the only comparison method used!
     */
    public void registerLifeCycle(@NotNull ILifecycleManager mng)
    {
        // .. it's addition only, so we only check once
        synchronized (mLock)
        {
            // Collected managers are removed first, so the identity check below only sees live
            // entries.
            cleanUpLifeCycle();
            // .. already registered?
            for ( WeakReference<ILifecycleManager> ref : mLifeCycles )
            {
                ILifecycleManager existing = ref.get();
                // Only identity counts, so two equal but distinct managers are both registered.
                if ( (existing != null) && (existing == mng) )
                    return;
            }
            // .. store
            mLifeCycles.add(new WeakReference<>(mng));
        }

    }

    /**
     * Removes a given lifecycle manager explicitly, then no more result will ever be retrieved from this instance.<br>
     * This is for rare cases where a manager can or must explicitly decide to remove itself.
     *
     * @param mng
     * The instance to remove from current lifecycle.
     */
    @SuppressWarnings("unused")
    public void explicitRemoveLifeCycle(@NotNull ILifecycleManager mng)
    {
        // .. lock against ILifecycle access
        synchronized (mLock)
        {
            cleanUpLifeCycle();
            // .. find and remove
            for ( WeakReference<ILifecycleManager> ref : mLifeCycles )
            {
                ILifecycleManager existing = ref.get();
                if ( (existing != null) && (existing == mng) )
                {
                    // The break right after remove is required, because continuing the for-each
                    // over the modified ArrayList would throw ConcurrentModificationException.
                    mLifeCycles.remove(ref);
                    break;
                }
            }
        }
    }
    /**
     * Returns a prepared instance for a requested event handler.<br>
     * The registered {@link ILifecycleManager Lifecycle Management} instances are asked first for a handler still alive.
     * If there is none, a new handler is created from the definition and offered to the lifecycle managements.
     *
     * @param id
     * Identifies the event to be processed
     * @return
     * Empty value or a valid handler and its execution pool
     */
    @Nullable
    public Pair<IEventHandler<?>, Executor> findFor(String id) throws Throwable
    {
        // desc may be null; then only a lifecycle manager can supply a handler, and without one
        // the result is null.
        Description desc = mGraphDescription.get(id);
        // .. if there is no known instance, parent shall help
        Pair<IEventHandler<?>, ExecutableDescription> ie = null;
        // The first manager in registration order that returns a complete pair wins. Collected
        // managers are dropped on the way. Within this class, the caller holds mLock.
        for ( Iterator<WeakReference<ILifecycleManager>> it = mLifeCycles.iterator() ; it.hasNext() ; )
        {
            final ILifecycleManager mng = it.next().get();
            if ( mng == null )
            {
                it.remove();
                continue;
            }
            // .. retrieved from management
            ie = mng.isStillAlive(id);
            if ( (ie == null) || (ie.first == null) || (ie.second == null) )
            {
                ie = null;
                continue;
            }
            // .. requested instance found
            break;
        }
                            
        // .. check for successfully lookup up
        if ( (ie == null) && (desc != null) )
        {
            // .. definition for create - get new instance
            Class<?>  clazz = determineClass(desc);
            // The class needs an accessible no-argument constructor. A class that is not an
            // IEventHandler fails here with ClassCastException.
            final IEventHandler<?> ieCreate = (IEventHandler<?>) clazz.newInstance();
            // .. add to lifecycles
            for ( Iterator<WeakReference<ILifecycleManager>> it = mLifeCycles.iterator() ; it.hasNext() ; )
            {
                // The new handler is offered in order until one manager accepts it. If none
                // accepts, it is still used for this call, but it is only held weakly in
                // mHandlers, so it may be collected and created again for later events.
                final ILifecycleManager mng = it.next().get();
                if ( mng == null )
                {
                    it.remove();
                    continue;
                }
                // .. is enough for the first successful attempt
                if ( mng.addForAlive(id, ieCreate, desc.mExecutable) )
                    break;
            }
            ie = Pair.create(ieCreate, desc.mExecutable);
        }
        // .. return with context
        if ( ie != null )
        {
            // .. mapped to context
            Pair<IEventHandler<?>, Executor>
                    ictx = Pair.create(ie.first, getOrCreateContext(ie.second));
            if ( ictx.second != null )
            {
                // .. multiply execution instances based on global events are allowed to
                mHandlers.put(id, Pair.create(new WeakReference<>(ictx.first), ictx.second));
                // mHandlers holds the handler weakly and is overwritten per id, so only the most
                // recent handler for an id is cached.
                return ictx;
            }
        }
        // .. nothing available, so return null
        return null;
    }

    /**
     * Removes handler from local store, where the referenced instance is already collected by the GC.
     */
    private void cleanUpEmptyHandlers()
    {
        for ( Iterator<Map.Entry<String, Pair<WeakReference<IEventHandler<?>>, Executor>>> it = mHandlers.entrySet().iterator() ; it.hasNext() ; )
        {
            // Removes entries whose handler the garbage collector has reclaimed, so lookups never
            // return a dead pair.
            if ( it.next().getValue().first.get() == null )
                it.remove();
        }
    }

    /**
     * Connects the requested event handling with the given completer.<br>
     * Each call adds a reference to the completer by {@link Completer#addRef()}.
     *
     * @param c
     * The completer, to be used for getting the state
     * @param id
     * Identifies the event to be processed
     * @param src
     * Any argument to processed
     * @param handler
     * Optional value, which receives the handler really used
     */
    private void startOrPropagate(Completer<?> c, String id, Object src, AtomicReference<IEventHandler<?>> handler) throws Throwable
    {
        Pair<WeakReference<IEventHandler<?>>, Executor> ie;
        Pair<IEventHandler<?>, Executor>ict = null;
        // Only the lookup runs under mLock. Scheduling happens after the lock is released, so a
        // DIRECT handler runs on the caller's thread without holding mLock.
        synchronized (mLock)
        {
            // .. clean up first
            cleanUpEmptyHandlers();
            ie = mHandlers.get(id);
            // .. another scenario - requested handler is already alive, we just reference it
            // .. references may already gone at this point
            if ( ie != null )
            {
                IEventHandler<?> ieCreate = ie.first.get();
                if ( ieCreate == null )
                    ie = null;
                else
                    ict = Pair.create(ieCreate, ie.second);
            }
            // .. look up for first
            if ( ie == null )
                ict = findFor(id);
        }
        // .. if none of the lifecycle has them we have to cancel the call chain
        if ( ict == null )
            throw new StringIndexOutOfBoundsException("Event '" + id + "' does not have any handler.");
        // .. both entries are required
        if ( (ict.first == null) || (ict.second == null) )
            throw new IllegalStateException("Unexpected empty entries.");
        // .. each request (start or propagate) is a reference
        c.addRef();
        // .. return value for relation
        IEventHandler<?> real = ict.first;
        // The reference is added before the task is scheduled. If the order were reversed, a child
        // on another thread could finish first and drop the count to zero while the parent was
        // still running.
        if ( handler != null )
            handler.set(real);

        boolean isHighPriority = isPriorityName(id);
        // Priority is honoured only by YfExecutor contexts (THREAD); other contexts run priority
        // events in normal order.
        if ( isHighPriority && (ict.second instanceof YfExecutor) )
            ((YfExecutor) ict.second).executePriority(() -> safeExecute(c, id, src, real));
        else
            ict.second.execute(() -> safeExecute(c, id, src, real));
    }

    /**
     * Method wrapper to catch any error thrown by an appropriate subscriber.
     */
    private static void safeExecute(@NotNull Completer<?> c, String id, Object src, @NotNull IEventHandler<?> handler)
    {
        // After a failure or completion elsewhere, queued handlers are skipped and never called.
        if ( c.get().isDone() )
            return;
        try
        {
            // The handler's return value releases its reference. Events it propagated during the
            // call have already added their own references.
            c.complete(handler.onEventProcessing(c, id, src));
        }
        catch (Throwable t)
        {
            // ... a throwable occurs, it's done
            Logger
                .get()
                .e(TAG, "Handler: '" + handler.getClass().getName() + "' completed with failure.", t);

            // The error fails the whole future at once; results from handlers still running are
            // then ignored.
            c.completeExceptional(t);
        }
    }

    /**
     * Starts parsing for an event, which has a clear edge (for itself).<br>
     *
     * @param clazz
     * The class which is the origin of interest.<br>
     * The class is only used for proper type handling, so there will be no casting during receiving the results.<br>
     * A null value here is legal, the result of the future will be null then.
     * @param id
     * Identifies the event to be processed
     * @param src
     * Any data
     *
     * @return
     * A fully compatible {@literal ChainableFuture}
     */
    public <T> ChainableFuture<T> start(Class<T> clazz, String id, Object src)
    {
        return start(clazz, id, src, null);
    }

    /**
     * Starts parsing for an event, which has a clear edge (for itself).<br>
     *
     * @param clazz
     * The class which is the origin of interest.<br>
     * The class is only used for proper type handling, so there will be no casting during receiving the results.<br>
     * A null value here is legal, the result of the future will be null then.
     * @param id
     * Identifies the event to be processed
     * @param src
     * Any data
     * @param handler
     * Interface to filled optionally by the true, but unique, handler instance
     *
     * @return
     * A fully compatible {@literal ChainableFuture}
     */
    @SuppressWarnings("UnusedReturnValue")
    public <T> ChainableFuture<T> start(Class<T> clazz, String id, Object src, AtomicReference<IEventHandler<?>> handler)
    {
        try
        {
            // The catalog serves both graphs. An event whose handler is written for the library's
            // graph (de.belmeza.app.libyfapl.graph) runs there; its result comes back here.
            if ( isLibraryHandler(id) )
                return fromLibrary(de.belmeza.app.libyfapl.graph.Graph.instance().start(clazz, id, src));
            // A fresh completer per start, so separate starts never share a reference count or a
            // result.
            Completer<T> c = new Completer<>(clazz);
            // .. ensure counter & setup
            startOrPropagate(c, id, src, handler);
            return c.mCompleter;
        }
        catch (Throwable t)
        {
            // Lookup failures such as an unknown id or a class that cannot be loaded surface as a
            // failed future, not as a thrown exception.
            return ChainableFuture.failedFuture(t);
        }
    }

    /**
     * Propagates a new event into the graph, sharing the completer of the calling handler.
     *
     * @param c
     * The completer, to be used for getting the state
     * @param id
     * Identifies the event to be processed
     * @param src
     * Any data
     */
    void propagate(Completer<?> c, String id, Object src) throws Throwable
    {
        // This must be called while the calling handler still holds its reference, that is, before
        // its onEventProcessing returns.
        startOrPropagate(c, id, src, null);
    }

    /**
     * Creates a parameterized execution context.<br>
     * Each context is either mapped to a pool or to a named thread, and can thus process multiple waiting handlers.
     *
     * @param t
     * Require the type of execution
     * @param group
     * The group will be used for 'thread' only, the name of underlying pool.
     * @return
     * The context, flagged with the given type
     * @throws IllegalStateException
     * Whenever the context is illegal or not supported
     */
    @NotNull
    private static Executor createContext(ExecutableContextType t, String group) throws IllegalStateException
    {
        switch ( t )
        {
            case DIRECT:
                // Runs on the submitting thread. Errors are also caught here, so execute() never
                // throws.
                return r ->
                {
                    try { r.run(); }
                    // .. errors of the direct execution are ignored
                    catch (Throwable ignored) { }
                };
            case THREAD:
                // .. get named instance
                return QueuedExecutor.Pool.instance().byName(THREADED_CONTEXT_PREFIX + group);
            case MAIN:
                // One GUI executor is created per group that uses MAIN.
                return new ChainableFuture.GuiExecutor();
            case ELASTIC_POOL:
                return DefaultExecutor.instance();
            case PERFORMANCE_POOL:
                return DefaultExecutor.instancePerformance();
        }
        // .. anyway we finished
        throw new IncompatibleClassChangeError();
    }

    /**
     * Looks into the construction, whether a given instance has set a thread pool context and return it.
     *
     * @param executable
     * Definition of an executable object
     * @return
     * A valid context
     */
    @NotNull
    private Executor getOrCreateContext(ExecutableDescription executable) throws IllegalStateException
    {
        // The pools are shared instances and are not cached per group, so the group is ignored for
        // these types.
        switch ( executable.mType )
        {
            case PERFORMANCE_POOL:
                return DefaultExecutor.instancePerformance();
            case ELASTIC_POOL:
                return DefaultExecutor.instance();
            default:
                // THREAD, DIRECT and MAIN are cached per group and type, so the same group name
                // with two types gets two contexts.
                String group = (executable.mGroup == null) ? GROUP_CONTEXT_COMMON : executable.mGroup;
                // .. our per thread concept needs a groups
                synchronized (mLock)
                {
                    // .. exists
                    HashMap<ExecutableContextType, Executor> group2ctx;
                    if ( mGroupedContexts.containsKey(group) )
                        group2ctx = mGroupedContexts.get(group);
                    else
                    {
                        // .. new group
                        group2ctx = new HashMap<>();
                        mGroupedContexts.put(group, group2ctx);
                    }
                    // .. done, reference all we need or create it
                    Executor exo = Objects.requireNonNull(group2ctx).get(executable.mType);
                    if ( exo == null )
                    {
                        // Created once under mLock; later events of this group and type reuse the
                        // same executor.
                        exo = createContext(executable.mType, group);
                        group2ctx.put(executable.mType, exo);
                    }

                    return exo;
                }
        }
    }
}
