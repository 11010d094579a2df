/*
 * Stand-in for the outside API of the same name, which this project may not fetch: a video part.
 */
package dev.langchain4j.data.message;

import dev.langchain4j.data.video.Video;

import java.net.URI;

/**
 * A video part.
 */
public record VideoContent(Video video) implements Content {

    public static VideoContent from(String url) {
        return new VideoContent(new Video(URI.create(url), null, null));
    }

    public static VideoContent from(String base64Data, String mimeType) {
        return new VideoContent(new Video(null, base64Data, mimeType));
    }

    @Override
    public ContentType type() {
        return ContentType.VIDEO;
    }
}
