/*
 * Stand-in for the outside API of the same name, which this project may not fetch: a message of a chat.
 */
package dev.langchain4j.data.message;

/**
 * A message of a chat: {@link SystemMessage}, {@link UserMessage} or {@link AiMessage}.
 */
public interface ChatMessage {}
