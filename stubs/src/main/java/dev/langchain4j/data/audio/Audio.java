/*
 * Stand-in for the outside API of the same name, which this project may not fetch: audio given by URL, as base64 or as bytes.
 */
package dev.langchain4j.data.audio;

import java.net.URI;

import org.jspecify.annotations.Nullable;

/**
 * Audio: a URL, or base64 data or bytes with a MIME type.
 */
public record Audio(@Nullable URI url, @Nullable String base64Data, byte @Nullable [] binaryData, @Nullable String mimeType) {}
