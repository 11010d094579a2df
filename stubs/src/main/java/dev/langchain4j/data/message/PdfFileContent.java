/*
 * Stand-in for the outside API of the same name, which this project may not fetch: a PDF file part.
 */
package dev.langchain4j.data.message;

import dev.langchain4j.data.pdf.PdfFile;

import java.net.URI;

/**
 * A PDF file part.
 */
public record PdfFileContent(PdfFile pdfFile) implements Content {

    public static PdfFileContent from(String url) {
        return new PdfFileContent(new PdfFile(URI.create(url), null, null));
    }

    public static PdfFileContent from(String base64Data, String mimeType) {
        return new PdfFileContent(new PdfFile(null, base64Data, mimeType));
    }

    @Override
    public ContentType type() {
        return ContentType.PDF;
    }
}
