/*
 * Checks that a stage chained with thenApplyAsync onto an already cancelled ChainableFuture is
 * cancelled too, rather than never completing.
 */
package de.belmeza.app.libyfapl;

import static org.junit.Assert.fail;

import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ChainableFutureTest {

    /** A follow-up attached after its source was cancelled is cancelled too, so its get() returns. */
    @Test
    public void aFollowUpOfACancelledFutureIsCancelled() throws Exception {
        final ChainableFuture<Integer> source = ChainableFuture.incompleteFuture();
        source.cancel(true);

        try {
            // The timeout makes a follow-up that never completes end in TimeoutException, which
            // fails the test instead of hanging it.
            source.<Integer>thenApplyAsync(v -> v + 1).get(5, TimeUnit.SECONDS);
            fail("expected the follow-up to be cancelled");
        } catch (CancellationException expected) {
        }
    }
}
