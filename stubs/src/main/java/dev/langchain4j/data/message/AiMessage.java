/*
 * Stand-in for the outside API of the same name, which this project may not fetch: a message of the AI.
 */
package dev.langchain4j.data.message;

/**
 * A message of the AI, holding text.
 */
public record AiMessage(String text) implements ChatMessage {

    public static AiMessage from(String text) {
        return new AiMessage(text);
    }
}
