/*
 * Stand-in for the outside API of the same name, which this project may not fetch: unwraps the CompletionException of a future's failure.
 */
package dev.langchain4j.internal;

import java.util.concurrent.CompletionException;

/**
 * Helpers for exceptions.
 */
public class Exceptions {

    private Exceptions() {}

    /**
     * Gives the cause inside any CompletionException wrappers, or the error itself.
     */
    public static Throwable unwrapCompletionException(Throwable error) {
        while (error instanceof CompletionException && error.getCause() != null) {
            error = error.getCause();
        }
        return error;
    }
}
