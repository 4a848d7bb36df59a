/*
 * Adapts the library-facing asynchronous interface onto the app's Graph and ChainableFuture. Event
 * registrations are grouped per handler class in a lazily created GraphEnv singleton, which
 * registers itself with Graph as a lifecycle manager. When Graph queries an event, GraphEnv builds
 * one shared GeneralHandler per handler class, reflectively instantiating the library handler,
 * plus an execution description. The run and supply methods wrap ChainableFuture factories in
 * TaskHost, and begin returns a notificator that stamps inventory sync request and response times
 * around an ActionManager notification.
 */
package de.belmeza.yellowfleetapp.async.impl;

import de.belmeza.lib.common.virtual.IActionNotificator;
import de.belmeza.lib.common.virtual.IAsyncGraph;
import de.belmeza.lib.common.virtual.IGraphHandler;
import de.belmeza.lib.common.virtual.ITask;
import de.belmeza.lib.common.virtual.fun.Executable;
import de.belmeza.lib.common.virtual.fun.Producer;
import de.belmeza.yellowfleetapp.async.ChainableFuture;
import de.belmeza.yellowfleetapp.async.graph.ExecutableContextType;
import de.belmeza.yellowfleetapp.async.graph.Graph;
import de.belmeza.yellowfleetapp.async.graph.IEventHandler;
import de.belmeza.yellowfleetapp.async.notify.ActionManager;
import de.belmeza.yellowfleetapp.async.notify.ModuleIdentifiers;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.utils.Pair;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Implementierung der IAsyncGraph-Schnittstelle.
 */
public class AsyncGraphHost implements IAsyncGraph {

    /**
     * Bridges a library IGraphHandler into the graph's IEventHandler, so library code never sees
     * Graph types directly.
     */
    private static class GeneralHandler<T> extends IEventHandler<T> {

        private final IGraphHandler<T> mLibHandler;

        /**
         * Requires an accessible no-argument constructor; any failure here propagates to
         * isStillAlive, which catches it and returns null.
         */
        private GeneralHandler(Class<?> handler) throws IllegalAccessException, InstantiationException {
            mLibHandler = (IGraphHandler<T>) handler.newInstance();
        }

        @Override
        public T onEventProcessing(Graph.Completer<?> completer, final String event, final Object converted) throws Throwable {
            // The lambda passes each name and value the library handler emits to the inherited
            // propagate, together with the completer of this processing call.
            return mLibHandler.processEvent(((n, r) -> propagate(completer, n, r)), event, converted);
        }
    }

    private static class GraphEnv implements Graph.ILifecycleManager {

        /**
         * commonEvent is the first event name registered for the class and keys the shared handler
         * in mHandlers; type and contextName are also fixed by that first registration.
         */
        private record ReMapEntry(Class<?> handlerClass, String commonEvent, Set<String> events, ContextType type, String contextName) { }

        private record Handler(GeneralHandler<?> handler, Graph.ExecutableDescription desc) { }

        /**
         * Keyed by the handler class name.
         */
        private final Map<String, ReMapEntry> mReMap = new HashMap<>();

        private final Map<String, Handler> mHandlers = new HashMap<>();

        private GraphEnv() {
            Graph.instance().registerLifeCycle(this);
        }

        /**
         * Linear scan over all handler classes; if one event name was registered for two classes,
         * whichever entry the HashMap iterates first is returned.
         */
        private ReMapEntry reMap(String eventName) {
            for(ReMapEntry e : mReMap.values()) {
                if(e.events.contains(eventName)) return e;
            }
            return null;
        }

        /**
         * Example: registering "a" for class H with POOL, then "b" for H with THREAD, yields one
         * entry with commonEvent "a", events {a, b} and type POOL.
         */
        private void addEvent(String eventName, Class<?> handler, ContextType type, String contextName) {
            final String handlerName = handler.getName();
            ReMapEntry entry = mReMap.get(handlerName);
            if(entry == null) {
                mReMap.put(handlerName, entry = new ReMapEntry(handler, eventName, new HashSet<>(), type, contextName));
            }
            entry.events.add(eventName);
        }

        /**
         * Returns null for unregistered events; otherwise creates the handler once per class and
         * reuses it for all of that class's events.
         */
        @Override
        public Pair<IEventHandler<?>, Graph.ExecutableDescription> isStillAlive(String eventName) {
            final ReMapEntry entry = reMap(eventName);
            if(entry != null) {
                Handler blend = mHandlers.get(entry.commonEvent);
                if(blend == null) {
                    try {
                        mHandlers.put(entry.commonEvent, blend = new Handler(
                                        new GeneralHandler<>(entry.handlerClass),
                                        new Graph.ExecutableDescription(
                                                switch(entry.type) {
                                                    // POOL from the library maps to the elastic pool
                                                    // context.
                                                    case THREAD -> ExecutableContextType.THREAD;
                                                    case POOL -> ExecutableContextType.ELASTIC_POOL;
                                                }, entry.contextName)));
                    } catch(Throwable th) {
                        // A failed creation is not cached, so the next query for any event of this
                        // class retries it.
                        return null;
                    }
                }
                return Pair.create(blend.handler, blend.desc);
            }
            else return null;
        }

        /**
         * Declines every offered handler; handlers here come only from isStillAlive.
         */
        @Override
        public boolean addForAlive(String eventName, IEventHandler<?> handler, Graph.ExecutableDescription d) {
            return false;
        }
    }

    private static GraphEnv gEnvInstance = null;

    /**
     * Synchronized so concurrent first registrations create and register only one GraphEnv with
     * Graph.
     */
    private static synchronized GraphEnv instance() {
        if(gEnvInstance == null) gEnvInstance = new GraphEnv();
        return gEnvInstance;
    }

    private static class ActionNotificatorImpl implements IActionNotificator {

        private final boolean mSetCompleteTimeInventory;

        private final ActionManager.Completer mNotify;

        /**
         * Only INVENTORY is accepted; any other area throws IllegalArgumentException before
         * anything is recorded.
         */
        private ActionNotificatorImpl(NotifyArea area) {
            final ModuleIdentifiers ident = switch(area) {
                case INVENTORY -> ModuleIdentifiers.INVENTORY_SYNC;
                default -> throw new IllegalArgumentException("Unknown module type " + area);
            };
            // The switch only yields INVENTORY_SYNC, so this flag is always true; the request time
            // is stored before the ActionManager notification begins.
            mSetCompleteTimeInventory = (ident == ModuleIdentifiers.INVENTORY_SYNC);
            if(mSetCompleteTimeInventory) ConfigurationManager.Inventory.lastSyncRequest(System.currentTimeMillis());
            mNotify = ActionManager.instance().begin(ident);
        }

        /**
         * Called before the outcome is forwarded, so the response timestamp is written before
         * listeners see success or failure.
         */
        private void complete() {
            if(mSetCompleteTimeInventory) {
                ConfigurationManager.Inventory.lastSyncResponse(System.currentTimeMillis());
            }
        }

        @Override
        public void makeFailed(String failure) {
            complete();
            mNotify.makeFailed(failure);
        }

        @Override
        public void makeSuccess() {
            complete();
            mNotify.makeSuccess();
        }
    }

    @Override
    public <U extends IGraphHandler<?>> void registerGraphEvent(
            String eventName, Class<U> handler, ContextType type, String contextName) {
        // The first registration creates GraphEnv and thereby hooks it into Graph.
        instance().addEvent(eventName, handler, type, contextName);
    }

    @Override
    public <T> ITask<T> start(Class<T> clsRet, String action, Object context) {
        // Graph resolves the action's handler through the registered lifecycle managers, including
        // GraphEnv.
        return new TaskHost<>(Graph.instance().start(clsRet, action, context));
    }

    @Override
    public ITask<Void> run(Executable exec) {
        return new TaskHost<>(ChainableFuture.runAsync(exec::run));
    }

    @Override
    public ITask<Void> run(Executable exec, Executor executor) {
        return new TaskHost<>(ChainableFuture.runAsync(exec::run, executor));
    }

    @Override
    public ITask<Void> runUI(Executable exec) {
        return new TaskHost<>(ChainableFuture.runAsyncUI(exec::run));
    }

    @Override
    public <T> ITask<T> supply(Producer<T> prod) {
        return new TaskHost<>(ChainableFuture.produceAsync(prod::make));
    }

    @Override
    public <T> ITask<T> supply(Producer<T> prod, Executor executor) {
        return new TaskHost<>(ChainableFuture.produceAsync(prod::make, executor));
    }

    @Override
    public <T> ITask<T> supplyUI(Producer<T> prod) {
        return new TaskHost<>(ChainableFuture.produceAsyncUI(prod::make));
    }

    @Override
    public IActionNotificator begin(IActionNotificator.NotifyArea area) {
        return new ActionNotificatorImpl(area);
    }
}
