package de.belmeza.yellowfleetapp.async.graph;

import de.belmeza.yellowfleetapp.utils.Pair;

import java.io.Closeable;
import java.util.HashMap;

/**
 * The helper base class for instances, which live as long as the call to them reproduces new event handlers.
 */
public abstract class LifeCycleHelper implements Graph.ILifecycleManager, Closeable {

    /** The map of events to current handler instances and things. */
    private final HashMap<String, Pair<IEventHandler<?>, Graph.ExecutableDescription>> mHandlers = new HashMap<>();

    /**
     * Do registration as required.
     */
    public LifeCycleHelper() {
        // Registers with the Graph singleton from the constructor, so the graph can query this
        // instance for handlers. It stays registered until close().
        Graph.instance().registerLifeCycle(this);
    }

    /**
     * Remove registered event handlers.
     */
    @Override
    public void close() {
        // Unregister before clearing, so the graph stops asking this instance before its handlers
        // are dropped.
        Graph.instance().explicitRemoveLifeCycle(this);
        mHandlers.clear();
        Runtime.getRuntime().gc();
    }

    /**
     * Query still alive one which means a previously defined component instance (and thus usually a handler) already exists and is
     * still available for forwarding further to the event.
     *
     * @param eventName The name as ID of the event, whose component to query.
     *
     * @return The previously handler from a call of {@link #addForAlive} if it existed, {@code null} if it now can be created.
     */
    @Override
    public Pair<IEventHandler<?>, Graph.ExecutableDescription> isStillAlive(String eventName) {
        // Must use the same reMap() key as addForAlive(). Returns null when nothing has been
        // stored for that key.
        return mHandlers.get(reMap(eventName));
    }

    /**
     * Registers the specified hand router and its ways for further/later processing.
     *
     * @param eventName The name as ID of the event, to which this handler is assigned.
     * @param handler The handler to register.
     * @param desc Description, how and where the handler will be executed.
     *
     * @return {@code true} if the event belongs to a range of handled by the life cycle manager and therefore been added.
     */
    @Override
    public boolean addForAlive(String eventName, IEventHandler<?> handler, Graph.ExecutableDescription desc) {
        // Events that fail belongingCheck are never stored. A second add for the same mapped key
        // replaces the earlier pair.
        if(belongingCheck(eventName)) {
            mHandlers.put(reMap(eventName), Pair.create(handler, desc));
            return true;
        }
        else return false;
    }

    /**
     * Is the given event belonging to this manager at all, e.g. prefix possible?
     *
     * @param eventName The name as ID of the event, to test.
     *
     * @return If everything is good, then {@code true} otherwise {@code false}.
     */
    protected abstract boolean belongingCheck(String eventName);

    /**
     * Saving calling event in the format required for register storing/
     *
     * @param eventName Name as ID of the event in the safe.
     *
     * @return Mapped event name.
     */
    protected String reMap(String eventName) {
        // Identity by default. An override can map several event names onto one key so that they
        // share one stored handler.
        return eventName;
    }

}
