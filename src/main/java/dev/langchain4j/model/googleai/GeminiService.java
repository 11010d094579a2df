/*
 * Sends decision requests to the Gemini Decisions API: a POST of the request as JSON to
 * {baseUrl}/decisions with the API key in x-goog-api-key and the custom headers, which the
 * supplier gives anew for every request. The HTTP client comes from the given builder, or the JDK
 * one, with the timeout applied when set. Requests and responses are logged when the flags say so,
 * with the API key masked. A non-2xx answer is the HttpException of the client. Cancelling the
 * future of decideAsync cancels the exchange.
 */
package dev.langchain4j.model.googleai;

import dev.langchain4j.http.client.HttpClient;
import dev.langchain4j.http.client.HttpClientBuilder;
import dev.langchain4j.http.client.HttpRequest;
import dev.langchain4j.http.client.JdkHttpClient;
import dev.langchain4j.http.client.SuccessfulHttpResponse;
import dev.langchain4j.internal.CompletableFutureUtils;
import dev.langchain4j.internal.Json;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static dev.langchain4j.internal.Utils.getOrDefault;

/**
 * The HTTP side of {@link GoogleAiGeminiDecisionModel}.
 */
class GeminiService {

    private static final String DEFAULT_BASE_URL = "https://generativelanguage.googleapis.com/v1beta";
    private static final String API_KEY_HEADER = "x-goog-api-key";

    private final HttpClient httpClient;
    private final @Nullable String apiKey;
    private final String baseUrl;
    private final boolean logRequests;
    private final boolean logResponses;
    private final Logger logger;
    private final @Nullable Supplier<Map<String, String>> customHeadersSupplier;

    GeminiService(@Nullable HttpClientBuilder httpClientBuilder, @Nullable String apiKey, @Nullable String baseUrl,
                  boolean logRequestsAndResponses, boolean logRequests, boolean logResponses,
                  @Nullable Logger logger, @Nullable Duration timeout,
                  @Nullable Supplier<Map<String, String>> customHeadersSupplier) {
        HttpClientBuilder builder = getOrDefault(httpClientBuilder, JdkHttpClient::builder);
        if (timeout != null) {
            builder.connectTimeout(timeout).readTimeout(timeout);
        }
        this.httpClient = builder.build();
        this.apiKey = apiKey;
        this.baseUrl = getOrDefault(baseUrl, DEFAULT_BASE_URL).replaceAll("/+$", "");
        this.logRequests = logRequestsAndResponses || logRequests;
        this.logResponses = logRequestsAndResponses || logResponses;
        this.logger = getOrDefault(logger, () -> LoggerFactory.getLogger(GeminiService.class));
        this.customHeadersSupplier = customHeadersSupplier;
    }

    SuccessfulHttpResponse decide(GeminiDecisionRequest request) {
        return logged(httpClient.execute(toHttpRequest(request)));
    }

    CompletableFuture<SuccessfulHttpResponse> decideAsync(GeminiDecisionRequest request) {
        CompletableFuture<SuccessfulHttpResponse> exchange = httpClient.executeAsync(toHttpRequest(request));
        CompletableFuture<SuccessfulHttpResponse> result = exchange.thenApply(this::logged);
        CompletableFutureUtils.propagateCancellation(result, exchange);
        return result;
    }

    private HttpRequest toHttpRequest(GeminiDecisionRequest request) {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", "application/json");
        if (apiKey != null) {
            headers.put(API_KEY_HEADER, apiKey);
        }
        if (customHeadersSupplier != null) {
            headers.putAll(getOrDefault(customHeadersSupplier.get(), Map.of()));
        }
        HttpRequest httpRequest = new HttpRequest("POST", baseUrl + "/decisions", headers, Json.toJson(request));
        if (logRequests) {
            Map<String, String> loggedHeaders = new LinkedHashMap<>(headers);
            loggedHeaders.computeIfPresent(API_KEY_HEADER, (name, value) -> "*****");
            logger.info("HTTP request:\n- method: {}\n- url: {}\n- headers: {}\n- body: {}",
                    httpRequest.method(), httpRequest.url(), loggedHeaders, httpRequest.body());
        }
        return httpRequest;
    }

    private SuccessfulHttpResponse logged(SuccessfulHttpResponse response) {
        if (logResponses) {
            logger.info("HTTP response:\n- status code: {}\n- headers: {}\n- body: {}",
                    response.statusCode(), response.headers(), response.body());
        }
        return response;
    }
}
