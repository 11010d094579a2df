/*
 * Stand-in for the outside API of the same name, which this project may not fetch: a message of the user, of text and media.
 */
package dev.langchain4j.data.message;

import java.util.List;

/**
 * A message of the user, holding text and media contents in order.
 */
public record UserMessage(List<Content> contents) implements ChatMessage {

    public UserMessage {
        contents = List.copyOf(contents);
    }

    public static UserMessage from(String text) {
        return new UserMessage(List.of(TextContent.from(text)));
    }

    public static UserMessage from(Content... contents) {
        return new UserMessage(List.of(contents));
    }
}
