/*
 * Stand-in for the outside API of the same name, which this project may not fetch: what a decision is about.
 */
package dev.langchain4j.model.decision.request;

/**
 * The input of a decision: {@link TextInput}, {@link ContentsInput}, {@link FieldsInput} or
 * {@link MessagesInput}.
 */
public interface DecisionInput {}
