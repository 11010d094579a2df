/*
 * Stand-in for the outside API of the same name, which this project may not fetch: a message of the system.
 */
package dev.langchain4j.data.message;

/**
 * A message of the system, holding text.
 */
public record SystemMessage(String text) implements ChatMessage {

    public static SystemMessage from(String text) {
        return new SystemMessage(text);
    }
}
