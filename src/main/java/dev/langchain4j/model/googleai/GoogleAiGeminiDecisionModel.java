/*
 * Implements DecisionModel over the Gemini API: the builder collects settings, and the constructor
 * turns them into a GeminiService, a retry count, default request parameters and a listener list,
 * none of which change afterwards. A call maps the DecisionRequest once, sends it under
 * RetryUtils, and turns an HttpException that GeminiDecisionMapper recognises as a block into an
 * ordinary Reply instead of a failure. The Reply is parsed into a DecisionResponse only after
 * retrying ends. The async path follows the same steps on futures and links cancellation from each
 * derived future back to its source.
 */
package dev.langchain4j.model.googleai;

import dev.langchain4j.Experimental;
import dev.langchain4j.exception.HttpException;
import dev.langchain4j.http.client.HttpClientBuilder;
import dev.langchain4j.http.client.SuccessfulHttpResponse;
import dev.langchain4j.internal.CompletableFutureUtils;
import dev.langchain4j.internal.Exceptions;
import dev.langchain4j.internal.RetryUtils;
import dev.langchain4j.internal.Utils;
import dev.langchain4j.model.ModelProvider;
import dev.langchain4j.model.decision.DecisionModel;
import dev.langchain4j.model.decision.listener.DecisionModelListener;
import dev.langchain4j.model.decision.request.DecisionRequest;
import dev.langchain4j.model.decision.response.DecisionResponse;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Decision model backed by the Google AI Gemini API.
 */
@Experimental
public class GoogleAiGeminiDecisionModel implements DecisionModel {

    /**
     * Carries transport, credentials, base URL, logging, timeout and header supplier; both the
     * sync and async paths send through this one instance.
     */
    private final GeminiService geminiService;
    private final int maxRetries;
    private final GoogleAiGeminiDecisionRequestParameters defaultRequestParameters;
    private final List<DecisionModelListener> listeners;

    public GoogleAiGeminiDecisionModel(GoogleAiGeminiDecisionModelBuilder builder) {
        // Only the three logging flags get defaults here (false when unset); every other builder
        // value, including nulls, is passed to GeminiService as it stands.
        this.geminiService = new GeminiService(
                builder.httpClientBuilder,
                builder.apiKey,
                builder.baseUrl,
                Utils.getOrDefault(builder.logRequestsAndResponses, false),
                Utils.getOrDefault(builder.logRequests, false),
                Utils.getOrDefault(builder.logResponses, false),
                builder.logger,
                builder.timeout,
                builder.customHeadersSupplier);
        // A null builder value falls back to 2.
        this.maxRetries = Utils.getOrDefault(builder.maxRetries, 2);
        // Only modelName and customParameters go into the defaults; a null for either is passed to
        // the parameters builder unchanged.
        this.defaultRequestParameters = GoogleAiGeminiDecisionRequestParameters.builder()
                .modelName(builder.modelName)
                .customParameters(builder.customParameters)
                .build();
        this.listeners = Utils.copy(builder.listeners);
    }

    public static GoogleAiGeminiDecisionModelBuilder builder() {
        return new GoogleAiGeminiDecisionModelBuilder();
    }

    @Override
    public DecisionResponse doDecide(DecisionRequest decisionRequest) {
        // Mapping runs once, outside the retry lambda, so every attempt sends the same request
        // object and a mapping exception is thrown before any retrying begins.
        GeminiDecisionRequest geminiDecisionRequest = GeminiDecisionMapper.toGeminiRequest(decisionRequest);
        // The lambda returns normally for blocked replies, so a block ends retrying at once; only
        // errors that decide rethrows reach the retry logic.
        Reply reply = RetryUtils.withRetryMappingExceptions(() -> decide(geminiDecisionRequest), maxRetries);
        // Parsing happens after the retry call returns, so a failure while reading the body is
        // never retried.
        return reply.toDecisionResponse(decisionRequest);
    }

    /**
     * Each Reply built here has exactly one non-null component: the raw successful response, or
     * the blocked response built from the error.
     */
    private Reply decide(GeminiDecisionRequest geminiDecisionRequest) {
        try {
            return new Reply(geminiService.decide(geminiDecisionRequest), null);
        } catch (HttpException error) {
            // A null result means the error is not a block; rethrowing the original exception
            // keeps its type and status for the retry logic and the caller.
            GeminiDecisionResponse blockedResponse = GeminiDecisionMapper.toBlockedResponse(error);
            if (blockedResponse == null) {
                throw error;
            }
            return new Reply(null, blockedResponse);
        }
    }

    @Override
    public CompletableFuture<DecisionResponse> doDecideAsync(DecisionRequest decisionRequest) {
        // Exceptions thrown before any future exists, such as from mapping, are caught and
        // returned as a failed future, so callers only have to watch the future.
        try {
            GeminiDecisionRequest geminiDecisionRequest = GeminiDecisionMapper.toGeminiRequest(decisionRequest);
            CompletableFuture<Reply> replyFuture =
                    RetryUtils.withRetryMappingExceptionsAsync(() -> decideAsync(geminiDecisionRequest), maxRetries);
            CompletableFuture<DecisionResponse> result =
                    replyFuture.thenApply(reply -> reply.toDecisionResponse(decisionRequest));
            // thenApply creates a new future whose cancellation would not reach replyFuture by
            // itself, so the two are linked explicitly.
            CompletableFutureUtils.propagateCancellation(result, replyFuture);
            return result;
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    private CompletableFuture<Reply> decideAsync(GeminiDecisionRequest geminiDecisionRequest) {
        CompletableFuture<SuccessfulHttpResponse> httpFuture = geminiService.decideAsync(geminiDecisionRequest);
        CompletableFuture<Reply> result = httpFuture.thenApply(httpResponse -> new Reply(httpResponse, null))
                .exceptionallyCompose(error -> {
                    // A failure arriving from an upstream stage may be wrapped in a
                    // CompletionException; unwrapping first lets the instanceof check find the
                    // HttpException inside.
                    Throwable unwrappedError = Exceptions.unwrapCompletionException(error);
                    GeminiDecisionResponse blockedResponse = unwrappedError instanceof HttpException httpError
                            ? GeminiDecisionMapper.toBlockedResponse(httpError)
                            : null;
                    // Non-block failures are re-raised with the original, still-wrapped error, so
                    // the retry layer sees the same failure it would without this handler.
                    return blockedResponse == null
                            ? CompletableFuture.failedFuture(error)
                            : CompletableFuture.completedFuture(new Reply(null, blockedResponse));
                });
        // Cancelling the future returned here must also reach the HTTP future, which
        // exceptionallyCompose does not do on its own.
        CompletableFutureUtils.propagateCancellation(result, httpFuture);
        return result;
    }

    /**
     * Defers parsing a successful body until retrying has finished; the raw response is passed on
     * alongside the parsed one.
     */
    private record Reply(@Nullable SuccessfulHttpResponse httpResponse, @Nullable GeminiDecisionResponse blockedResponse) {

        DecisionResponse toDecisionResponse(DecisionRequest decisionRequest) {
            // For a blocked reply httpResponse is null, so the stored blocked response is used and
            // the mapper receives a null raw response; for a success the body is parsed here.
            GeminiDecisionResponse response =
                    httpResponse == null ? blockedResponse : GeminiDecisionMapper.fromHttpResponse(httpResponse);
            return GeminiDecisionMapper.toDecisionResponse(response, httpResponse, decisionRequest);
        }
    }

    @Override
    public GoogleAiGeminiDecisionRequestParameters defaultRequestParameters() {
        return defaultRequestParameters;
    }

    @Override
    public List<DecisionModelListener> listeners() {
        return listeners;
    }

    @Override
    public ModelProvider provider() {
        return ModelProvider.GOOGLE_AI_GEMINI;
    }

    /**
     * Every field starts null; null means "use the default" for logging flags and retries, and is
     * passed through unchanged for the rest.
     */
    public static class GoogleAiGeminiDecisionModelBuilder {

        private @Nullable HttpClientBuilder httpClientBuilder;
        private @Nullable String apiKey;
        private @Nullable String baseUrl;
        private @Nullable String modelName;
        private @Nullable Duration timeout;
        private @Nullable Integer maxRetries;
        private @Nullable Boolean logRequests;
        private @Nullable Boolean logResponses;
        private @Nullable Boolean logRequestsAndResponses;
        private @Nullable Logger logger;
        private @Nullable Supplier<Map<String, String>> customHeadersSupplier;
        private @Nullable Map<String, Object> customParameters;
        private @Nullable List<DecisionModelListener> listeners;

        /**
         * Sets the HTTP client builder that provides the HTTP transport.
         */
        public GoogleAiGeminiDecisionModelBuilder httpClientBuilder(@Nullable HttpClientBuilder httpClientBuilder) {
            this.httpClientBuilder = httpClientBuilder;
            return this;
        }

        /**
         * Sets the Google AI Gemini API key.
         */
        public GoogleAiGeminiDecisionModelBuilder apiKey(@Nullable String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        /**
         * Sets the Google AI Gemini REST API base URL.
         */
        public GoogleAiGeminiDecisionModelBuilder baseUrl(@Nullable String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        /**
         * Sets the model name for request execution unless overridden by request parameters.
         */
        public GoogleAiGeminiDecisionModelBuilder modelName(@Nullable String modelName) {
            this.modelName = modelName;
            return this;
        }

        /**
         * Sets the timeout applied to each request.
         */
        public GoogleAiGeminiDecisionModelBuilder timeout(@Nullable Duration timeout) {
            this.timeout = timeout;
            return this;
        }

        /**
         * Sets the maximum number of retries for retryable provider failures.
         */
        public GoogleAiGeminiDecisionModelBuilder maxRetries(@Nullable Integer maxRetries) {
            this.maxRetries = maxRetries;
            return this;
        }

        /**
         * Controls whether HTTP requests are logged. Defaults to {@code false}.
         */
        public GoogleAiGeminiDecisionModelBuilder logRequests(@Nullable Boolean logRequests) {
            this.logRequests = logRequests;
            return this;
        }

        /**
         * Controls whether HTTP responses are logged. Defaults to {@code false}.
         */
        public GoogleAiGeminiDecisionModelBuilder logResponses(@Nullable Boolean logResponses) {
            this.logResponses = logResponses;
            return this;
        }

        /**
         * Controls whether both requests and responses are logged. Defaults to {@code false}.
         */
        public GoogleAiGeminiDecisionModelBuilder logRequestsAndResponses(@Nullable Boolean logRequestsAndResponses) {
            this.logRequestsAndResponses = logRequestsAndResponses;
            return this;
        }

        /**
         * Sets the logger used for request/response logging.
         */
        public GoogleAiGeminiDecisionModelBuilder logger(@Nullable Logger logger) {
            this.logger = logger;
            return this;
        }

        /**
         * Sets custom HTTP headers applied to every API request.
         */
        public GoogleAiGeminiDecisionModelBuilder customHeaders(@Nullable Map<String, String> customHeaders) {
            // Wraps the given map in a supplier that returns the same reference each time; both
            // customHeaders overloads write one field, so the last call wins.
            this.customHeadersSupplier = () -> customHeaders;
            return this;
        }

        /**
         * Sets a supplier of custom HTTP headers applied to every API request.
         */
        public GoogleAiGeminiDecisionModelBuilder customHeaders(
                @Nullable Supplier<Map<String, String>> customHeadersSupplier) {
            this.customHeadersSupplier = customHeadersSupplier;
            return this;
        }

        /**
         * Sets Gemini-specific custom request parameters.
         */
        public GoogleAiGeminiDecisionModelBuilder customParameters(@Nullable Map<String, Object> customParameters) {
            this.customParameters = customParameters;
            return this;
        }

        /**
         * Sets listeners notified about the decision request lifecycle.
         *
         * @param listeners listeners to notify
         */
        public GoogleAiGeminiDecisionModelBuilder listeners(@Nullable List<DecisionModelListener> listeners) {
            this.listeners = listeners;
            return this;
        }

        /**
         * Sets listeners notified about the decision request lifecycle.
         *
         * @param listeners listeners to notify
         */
        public GoogleAiGeminiDecisionModelBuilder listeners(DecisionModelListener... listeners) {
            // List.of throws NullPointerException if the array or any element is null, so null
            // listeners fail here rather than at call time.
            return listeners(List.of(listeners));
        }

        /**
         * Each call builds a separate model from the builder's current values, so one builder can
         * produce several models.
         */
        public GoogleAiGeminiDecisionModel build() {
            return new GoogleAiGeminiDecisionModel(this);
        }
    }
}
