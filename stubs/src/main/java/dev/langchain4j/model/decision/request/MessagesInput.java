/*
 * Stand-in for the outside API of the same name, which this project may not fetch: the messages of a chat.
 */
package dev.langchain4j.model.decision.request;

import dev.langchain4j.data.message.ChatMessage;

import java.util.List;

/**
 * An input of the messages of a chat.
 */
public record MessagesInput(List<ChatMessage> messages) implements DecisionInput {

    public MessagesInput {
        messages = List.copyOf(messages);
    }
}
