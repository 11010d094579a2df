/*
 * Stand-in for the outside API of the same name, which this project may not fetch: a text.
 */
package dev.langchain4j.model.decision.request;

/**
 * An input of a text.
 */
public record TextInput(String text) implements DecisionInput {}
