/*
 * Stand-in for the outside API of the same name, which this project may not fetch: an image given by URL or as base64.
 */
package dev.langchain4j.data.image;

import java.net.URI;

import org.jspecify.annotations.Nullable;

/**
 * An image: a URL, or base64 data with a MIME type.
 */
public record Image(@Nullable URI url, @Nullable String base64Data, @Nullable String mimeType) {}
