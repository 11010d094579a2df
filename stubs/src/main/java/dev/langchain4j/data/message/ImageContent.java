/*
 * Stand-in for the outside API of the same name, which this project may not fetch: an image part with an optional detail level.
 */
package dev.langchain4j.data.message;

import dev.langchain4j.data.image.Image;

import java.net.URI;

import org.jspecify.annotations.Nullable;

/**
 * An image part; a null detail level means none was specified.
 */
public record ImageContent(Image image, @Nullable DetailLevel detailLevel) implements Content {

    public enum DetailLevel {
        LOW, MEDIUM, HIGH, ULTRA_HIGH, AUTO
    }

    public static ImageContent from(String url) {
        return new ImageContent(new Image(URI.create(url), null, null), null);
    }

    public static ImageContent from(String base64Data, String mimeType) {
        return new ImageContent(new Image(null, base64Data, mimeType), null);
    }

    public static ImageContent from(String base64Data, String mimeType, DetailLevel detailLevel) {
        return new ImageContent(new Image(null, base64Data, mimeType), detailLevel);
    }

    public boolean detailLevelSpecified() {
        return detailLevel != null;
    }

    @Override
    public ContentType type() {
        return ContentType.IMAGE;
    }
}
