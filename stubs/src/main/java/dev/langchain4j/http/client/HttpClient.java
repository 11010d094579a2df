/*
 * Stand-in for the outside API of the same name, which this project may not fetch: sends an HttpRequest, blocking or on a future.
 */
package dev.langchain4j.http.client;

import java.util.concurrent.CompletableFuture;

/**
 * Sends requests; a status outside 2xx is an {@link dev.langchain4j.exception.HttpException}.
 */
public interface HttpClient {

    SuccessfulHttpResponse execute(HttpRequest request);

    /**
     * Cancelling the returned future cancels the exchange.
     */
    CompletableFuture<SuccessfulHttpResponse> executeAsync(HttpRequest request);
}
