/*
 * Stand-in for the outside API of the same name, which this project may not fetch: links the cancellation of one future to another.
 */
package dev.langchain4j.internal;

import java.util.concurrent.CompletableFuture;

/**
 * Helpers for futures.
 */
public class CompletableFutureUtils {

    private CompletableFutureUtils() {}

    /**
     * When {@code target} is cancelled, {@code source} is cancelled too.
     */
    public static void propagateCancellation(CompletableFuture<?> target, CompletableFuture<?> source) {
        target.whenComplete((result, error) -> {
            if (target.isCancelled()) {
                source.cancel(true);
            }
        });
    }
}
