/*
 * Stand-in for the outside API of the same name, which this project may not fetch: the HttpClient over java.net.http. A status outside 2xx becomes an HttpException with the
 * body as message; an I/O failure or time-out is an UncheckedIOException (the IOException itself in
 * a failed future); cancelling the future of executeAsync cancels the exchange.
 */
package dev.langchain4j.http.client;

import dev.langchain4j.exception.HttpException;
import dev.langchain4j.internal.CompletableFutureUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import org.jspecify.annotations.Nullable;

/**
 * The default {@link HttpClient}, sending with the JDK's own client.
 */
public class JdkHttpClient implements HttpClient {

    private final java.net.http.HttpClient client;
    private final @Nullable Duration readTimeout;

    private JdkHttpClient(Builder builder) {
        java.net.http.HttpClient.Builder clientBuilder = java.net.http.HttpClient.newBuilder();
        if (builder.connectTimeout != null) {
            clientBuilder.connectTimeout(builder.connectTimeout);
        }
        this.client = clientBuilder.build();
        this.readTimeout = builder.readTimeout;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public SuccessfulHttpResponse execute(HttpRequest request) {
        try {
            return toResponse(client.send(toJdkRequest(request), HttpResponse.BodyHandlers.ofString()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for the response", e);
        }
    }

    @Override
    public CompletableFuture<SuccessfulHttpResponse> executeAsync(HttpRequest request) {
        CompletableFuture<HttpResponse<String>> exchange =
                client.sendAsync(toJdkRequest(request), HttpResponse.BodyHandlers.ofString());
        CompletableFuture<SuccessfulHttpResponse> result = exchange.thenApply(JdkHttpClient::toResponse);
        CompletableFutureUtils.propagateCancellation(result, exchange);
        return result;
    }

    private java.net.http.HttpRequest toJdkRequest(HttpRequest request) {
        java.net.http.HttpRequest.Builder builder = java.net.http.HttpRequest.newBuilder(URI.create(request.url()))
                .method(request.method(), request.body() == null
                        ? java.net.http.HttpRequest.BodyPublishers.noBody()
                        : java.net.http.HttpRequest.BodyPublishers.ofString(request.body()));
        request.headers().forEach(builder::header);
        if (readTimeout != null) {
            builder.timeout(readTimeout);
        }
        return builder.build();
    }

    private static SuccessfulHttpResponse toResponse(HttpResponse<String> response) {
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new HttpException(response.statusCode(), response.body());
        }
        return new SuccessfulHttpResponse(response.statusCode(), response.headers().map(), response.body());
    }

    public static class Builder implements HttpClientBuilder {

        private @Nullable Duration connectTimeout;
        private @Nullable Duration readTimeout;

        @Override
        public Builder connectTimeout(Duration timeout) {
            this.connectTimeout = timeout;
            return this;
        }

        @Override
        public Builder readTimeout(Duration timeout) {
            this.readTimeout = timeout;
            return this;
        }

        @Override
        public JdkHttpClient build() {
            return new JdkHttpClient(this);
        }
    }
}
