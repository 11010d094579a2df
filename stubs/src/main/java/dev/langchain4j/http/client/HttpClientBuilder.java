/*
 * Stand-in for the outside API of the same name, which this project may not fetch: configures and builds an HttpClient.
 */
package dev.langchain4j.http.client;

import java.time.Duration;

/**
 * Builds an {@link HttpClient}; a caller may hand in its own to choose the transport.
 */
public interface HttpClientBuilder {

    HttpClientBuilder connectTimeout(Duration timeout);

    HttpClientBuilder readTimeout(Duration timeout);

    HttpClient build();
}
