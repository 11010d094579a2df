/*
 * Stand-in for the outside API of the same name, which this project may not fetch: a video given by URL or as base64.
 */
package dev.langchain4j.data.video;

import java.net.URI;

import org.jspecify.annotations.Nullable;

/**
 * A video: a URL, or base64 data with a MIME type.
 */
public record Video(@Nullable URI url, @Nullable String base64Data, @Nullable String mimeType) {}
