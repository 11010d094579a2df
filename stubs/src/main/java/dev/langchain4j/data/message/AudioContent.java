/*
 * Stand-in for the outside API of the same name, which this project may not fetch: an audio part.
 */
package dev.langchain4j.data.message;

import dev.langchain4j.data.audio.Audio;

import java.net.URI;

/**
 * An audio part.
 */
public record AudioContent(Audio audio) implements Content {

    public static AudioContent from(String url) {
        return new AudioContent(new Audio(URI.create(url), null, null, null));
    }

    public static AudioContent from(String base64Data, String mimeType) {
        return new AudioContent(new Audio(null, base64Data, null, mimeType));
    }

    public static AudioContent from(byte[] binaryData, String mimeType) {
        return new AudioContent(new Audio(null, null, binaryData, mimeType));
    }

    @Override
    public ContentType type() {
        return ContentType.AUDIO;
    }
}
