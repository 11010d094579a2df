/*
 * Stand-in for the outside API of the same name, which this project may not fetch: text and media contents in order.
 */
package dev.langchain4j.model.decision.request;

import dev.langchain4j.data.message.Content;

import java.util.List;

/**
 * An input of text and media contents in order.
 */
public record ContentsInput(List<Content> contents) implements DecisionInput {

    public ContentsInput {
        contents = List.copyOf(contents);
    }
}
