/*
 * Stand-in for the outside API of the same name, which this project may not fetch: the kinds of content.
 */
package dev.langchain4j.data.message;

/**
 * The kind of a {@link Content}.
 */
public enum ContentType {
    TEXT, IMAGE, AUDIO, VIDEO, PDF
}
