/*
 * Stand-in for the outside API of the same name, which this project may not fetch: one part of a message or of an input.
 */
package dev.langchain4j.data.message;

/**
 * A text or media part.
 */
public interface Content {

    ContentType type();
}
