/*
 * Stand-in for the outside API of the same name, which this project may not fetch: a PDF file given by URL or as base64.
 */
package dev.langchain4j.data.pdf;

import java.net.URI;

import org.jspecify.annotations.Nullable;

/**
 * A PDF file: a URL, or base64 data with a MIME type.
 */
public record PdfFile(@Nullable URI url, @Nullable String base64Data, @Nullable String mimeType) {}
