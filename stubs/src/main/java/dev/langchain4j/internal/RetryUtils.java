/*
 * Stand-in for the outside API of the same name, which this project may not fetch: retries a call whose failure may pass: an HttpException with status 408, 429 or 5xx, or an
 * I/O failure, up to maxRetries more attempts with a pause that doubles each time. Anything else
 * ends at once; a checked exception comes out unchecked.
 */
package dev.langchain4j.internal;

import dev.langchain4j.exception.HttpException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Runs a call again while it fails in a way that may pass.
 */
public class RetryUtils {

    private static final long FIRST_PAUSE_MILLIS = 100;

    private RetryUtils() {}

    public static <T> T withRetryMappingExceptions(Callable<T> action, int maxRetries) {
        for (int attempt = 0; ; attempt++) {
            try {
                return action.call();
            } catch (Exception e) {
                if (attempt >= maxRetries || !isRetryable(e)) {
                    throw e instanceof RuntimeException runtime ? runtime
                            : e instanceof IOException io ? new UncheckedIOException(io) : new RuntimeException(e);
                }
            }
            try {
                Thread.sleep(FIRST_PAUSE_MILLIS << attempt);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The failure comes back in the future, never as a throw; cancelling the returned future
     * cancels the attempt in flight.
     */
    public static <T> CompletableFuture<T> withRetryMappingExceptionsAsync(
            Supplier<CompletableFuture<T>> action, int maxRetries) {
        CompletableFuture<T> result = new CompletableFuture<>();
        attempt(action, maxRetries, 0, result);
        return result;
    }

    private static <T> void attempt(
            Supplier<CompletableFuture<T>> action, int maxRetries, int attempt, CompletableFuture<T> result) {
        if (result.isDone()) {
            return;
        }
        CompletableFuture<T> future;
        try {
            future = action.get();
        } catch (RuntimeException e) {
            result.completeExceptionally(e);
            return;
        }
        CompletableFutureUtils.propagateCancellation(result, future);
        future.whenComplete((value, error) -> {
            Throwable cause = error == null ? null : Exceptions.unwrapCompletionException(error);
            if (cause == null) {
                result.complete(value);
            } else if (attempt < maxRetries && isRetryable(cause)) {
                CompletableFuture.delayedExecutor(FIRST_PAUSE_MILLIS << attempt, TimeUnit.MILLISECONDS)
                        .execute(() -> attempt(action, maxRetries, attempt + 1, result));
            } else {
                result.completeExceptionally(cause);
            }
        });
    }

    private static boolean isRetryable(Throwable error) {
        if (error instanceof HttpException http) {
            int status = http.statusCode();
            return status == 408 || status == 429 || status >= 500;
        }
        return error instanceof IOException || error instanceof UncheckedIOException;
    }
}
