package de.belmeza.yellowfleetapp.core.ui.utils;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import de.belmeza.lib.common.virtual.fun.BiSupplier;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.yellowfleetapp.logger.Logger;

/**
 * The wrapper class for observing the lifecycle events on behalf of an entity.
 * @param <T> Type of the object to observe.
 */
public class ObservationWrapper<T> implements DefaultLifecycleObserver
{
    private final T mEntity;
    private final BiSupplier<Lifecycle.Event, T, Boolean> mExecutor;
    /**
     * Set once the observation has ended. After that, no event reaches the executor again.
     */
    private boolean mInvalid = false;

    /**
     * The hidden constructor used internally by the static factories.
     * @param entity         The entity to observe.
     * @param executor      The callback deciding whether the observation ends.
     */
    private ObservationWrapper(T entity, BiSupplier<Lifecycle.Event, T, Boolean> executor)
    {
        mEntity = entity;
        mExecutor = executor;
    }

    /**
     * Observes given entity along the given lifecycle. It is up to the given provider to handle all logical constructs.
     * @param <T>       The type of the entity to observe.
     * @param parent    The parent lifecycle.
     * @param entity    The entity to observe.
     * @param provider  The function supplier to process.
     */
    public static <T> void observe(Lifecycle parent, T entity, BiSupplier<Lifecycle.Event, T, Boolean> provider)
    {
        // The provider returns true to end the observation. It also ends on ON_DESTROY or when the
        // provider throws.
        parent.addObserver(new ObservationWrapper<>(entity, provider));
    }

    /**
     * Observes given entity along the given lifecycle once. The executor is called once at the trigger event.
     * @param <T>       The type of the entity to observe.
     * @param parent    The parent lifecycle.
     * @param trigger   The trigger event.
     * @param entity    The entity to observe.
     * @param executor  The consumer's function to be triggered.
     */
    public static <T> void observeOnce(Lifecycle parent, Lifecycle.Event trigger, T entity, Consumer<T> executor)
    {
        parent.addObserver(new ObservationWrapper<>(entity, (event, observed) -> {
            // Other events keep the observer attached. If the trigger never arrives, the
            // observation ends at ON_DESTROY without calling the executor.
            if (event != trigger) return false;
            executor.consume(observed);
            return true;
        }));
    }

    /**
     * Invokes the followup triggering.
     * @param event The triggering event.
     * @param owner The advanced lifecycle owner.
     */
    private void provide(Lifecycle.Event event, LifecycleOwner owner)
    {
        // Ignores events delivered after removal was requested.
        if (mInvalid) return;

        try
        {
            // ON_DESTROY always ends the observation, whatever the executor returns. The executor
            // still sees that event first.
            mInvalid = mExecutor.supply(event, mEntity) || (event == Lifecycle.Event.ON_DESTROY);
            if (mInvalid) owner.getLifecycle().removeObserver(this);
        }
        catch (Throwable t)
        {
            // A throwing executor is logged with the event and entity class, then detached so it
            // is not called again.
            Logger.get().e("LIFECYCLE:OBSERVER", "On " + event + " with " + mEntity.getClass().getName(), t);
            mInvalid = true;
            owner.getLifecycle().removeObserver(this);
        }
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) { provide(Lifecycle.Event.ON_CREATE, owner); }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) { provide(Lifecycle.Event.ON_START, owner); }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) { provide(Lifecycle.Event.ON_RESUME, owner); }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) { provide(Lifecycle.Event.ON_PAUSE, owner); }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) { provide(Lifecycle.Event.ON_STOP, owner); }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) { provide(Lifecycle.Event.ON_DESTROY, owner); }
}
