/*
 * Stand-in for the outside API of the same name, which this project may not fetch: one HTTP request.
 */
package dev.langchain4j.http.client;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * An HTTP request: method, URL, headers and an optional body.
 */
public record HttpRequest(String method, String url, Map<String, String> headers, @Nullable String body) {}
