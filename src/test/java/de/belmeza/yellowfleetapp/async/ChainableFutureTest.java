/*
 * Checks that allOf passes a child's failure on to a follow-up from thenApplyAsync, even when
 * another child completes normally after that failure. The follow-up must not run its function;
 * its get must throw with the first child's exception as origin.
 */
package de.belmeza.yellowfleetapp.async;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Joining futures hand their outcome on to a follow-up.
 */
public class ChainableFutureTest {

    @Test
    public void allOfFailsItsFollowUpWhenTheFirstChildFailedAndTheLastSucceeded() throws Exception {
        final ChainableFuture<String> first = ChainableFuture.incompleteFuture();
        final ChainableFuture<String> second = ChainableFuture.incompleteFuture();
        final ChainableFuture<String> followUp = ChainableFuture.allOf(first, second).<String>thenApplyAsync(v -> "ran", ChainableFuture.de());

        // The failing child finishes before the succeeding one, so the join's outcome cannot
        // depend only on whichever child completed last.
        first.completeExceptionally(new IllegalStateException("first failed"));
        second.complete("ok");

        try {
            followUp.get(5, TimeUnit.SECONDS);
            fail("the follow-up ran as if all children succeeded");
        } catch (ExecutionException expected) {
            // extractOriginException unwraps the ExecutionException down to the child's own
            // IllegalStateException.
            assertTrue(ChainableFuture.extractOriginException(expected) instanceof IllegalStateException);
        }
    }
}
