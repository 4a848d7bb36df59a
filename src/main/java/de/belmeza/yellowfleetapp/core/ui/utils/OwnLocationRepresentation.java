package de.belmeza.yellowfleetapp.core.ui.utils;

import android.content.res.Resources;
import android.os.Bundle;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.yfui.CoreUIUtils;
import de.belmeza.yellowfleetapp.core.gps.GpsPoint;
import de.belmeza.yellowfleetapp.core.gps.GpsTracker;

/**
 * The own location helper class supporting the restoration from a saved state
 * and the retrieval of GPS position.
 */
public class OwnLocationRepresentation
{
    /**
     * The enumeration of possible health state.
     */
    public enum Healthy
    {
        HEALTH,
        BUSY,
        DEAD
    }

    private final ChainableFuture<GpsPoint> mMyLocation = ChainableFuture.incompleteFuture();
    private final String mKey;

    /**
     * Constructs an instance of {@link OwnLocationRepresentation}.
     * @param owner The requesting owner for generation of the correct bundle key.
     */
    public OwnLocationRepresentation(Class<?> owner)
    {
        // The key includes the owner class name, so different owners sharing one bundle do not
        // overwrite each other's point.
        mKey = owner.getName() + ".gps.own";
    }

    /**
     * Provides the load capabilities from the given bundle or
     * starts the retrieval of the current GPS position.
     * @param source The source to load from.
     */
    public void onCreate(Bundle source)
    {
        // A point found in the saved state is used directly, and no GPS request is made.
        GpsPoint location = (source == null) ? null : CoreUIUtils.getSerializableFrom(mKey, source, GpsPoint.class);
        if (location == null)
        {
            // The token is closed as soon as now() returns. The result arrives later through the
            // callback.
            try (GpsTracker.Token token = GpsTracker.instance().acquire())
            {
                token.now(false).thenAcceptUI(position -> {
                    // An invalid fix fails the future with NotFoundException, which isHealthy
                    // reports as DEAD.
                    if (position.isValid())
                        mMyLocation.complete(position);
                    else
                        mMyLocation.completeExceptionally(new Resources.NotFoundException());
                });
            }
            catch (Throwable t)
            {
                mMyLocation.completeExceptionally(t);
            }

            return;
        }

        mMyLocation.complete(location);
    }

    /**
     * Provides healthy state of the object. The caller can safely call
     * {@link ChainableFuture#get()} if healthy state
     * returned is positive.
     * @param consumer Optional callback in case of retrieval at positive health state.
     * @return The plain healthy state.
     */
    public Healthy isHealthy(Consumer<GpsPoint> consumer)
    {
        Healthy result;
        // BUSY until the future completes. A failed retrieval stays DEAD for the life of this
        // instance.
        if (mMyLocation.isDone())
            result = mMyLocation.isCompletedExceptionally() ? Healthy.DEAD : Healthy.HEALTH;
        else
            result = Healthy.BUSY;

        if (result == Healthy.HEALTH && consumer != null)
        {
            try
            {
                // The consumer is only called in HEALTH state, and anything it throws is
                // swallowed.
                consumer.consume(mMyLocation.get());
            }
            catch (Throwable ignore)
            {
                // ignore
            }
        }

        return result;
    }

    /**
     * Returns an asynchronous operation for retrieval of the
     * location. If any errors occurs the future is completed
     * with the exception triggered.
     * <p>The retrieval process can by invoked anytime without
     * regard on health status of the instance.
     * @return The async processor of the retrieval.
     */
    public ChainableFuture<GpsPoint> retrieveAsync()
    {
        // get() blocks the background producer until the location is known, so this may be called
        // while still BUSY. A failure propagates into the returned future.
        return ChainableFuture.produceAsync(mMyLocation::get);
    }
}
