/*
 * Holds the tunnel state in a process-wide singleton and notifies one weakly held callback on the
 * UI thread after each real change and on attach.
 */
package de.belmeza.yellowfleetapp.communication;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;

/**
 *  TunnelStateManager
 *    Provides some realization to show actual state of tunnel.
 *    Must be thread safe
 */
public class TunnelStateManager
{

    private static TunnelStateManager gInstance = null;

    public enum    States  { NOT_AVAILABLE, RUNNING, ESTABLISHING }
    private final  AtomicReference<States> mState    = new AtomicReference<>(States.NOT_AVAILABLE);
    private WeakReference<StateCallback>   mCallback = null;

    public static synchronized TunnelStateManager instance()
    {
        TunnelStateManager instance = gInstance;
        if (instance == null) {
            instance  = new TunnelStateManager();
            gInstance = instance;
        }
        return (instance);
    }

    void moveTo(final States newState)
    {
        // Inform only when new state differs from old state
        States old;

        // The swap loop acts as an atomic getAndSet; old is exactly the replaced value, so only an
        // actual change notifies.
        do
        {
            old = mState.get();
        } while ( ! mState.compareAndSet(old, newState) );

        if ( old != newState )
        { inform(newState); }
    }

    /**
     * Garbage collection runs first on a background task, then the callback runs on the UI thread;
     * failures are only logged.
     */
    private void inform(final States newState)
    {
        // We collect memory before callback, speed is not that important
        ChainableFuture
          .runAsync(() -> Runtime.getRuntime().gc())
          .thenAcceptUI(ignored ->
          {
              // The state is read when the UI task runs, so a later change may be reported instead
              // of newState.
              final WeakReference<StateCallback> callback = mCallback;
              final StateCallback cb = (callback == null) ? null : callback.get();
              if ( cb != null )
              { cb.onTunnelStateChanged(mState.get()); }
          })
          .whenCompleteAsync(Logger.onFailedResult("TunnelStateManager", "Supply notification for: " + newState));
    }

    public void attach(final StateCallback callback)
    {
        // A weak reference does not keep the callback alive; the current state is sent right away.
        mCallback = new WeakReference<>(callback);
        inform(mState.get());
    }

    public interface StateCallback
    { void onTunnelStateChanged(final States current); }

}
