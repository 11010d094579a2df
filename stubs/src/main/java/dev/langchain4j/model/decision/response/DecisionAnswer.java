/*
 * Stand-in for the outside API of the same name, which this project may not fetch: the answer to one question.
 */
package dev.langchain4j.model.decision.response;

/**
 * An answer: {@link YesNoAnswer}, {@link ChoiceAnswer}, {@link ScaleAnswer} or {@link RefusalAnswer}.
 */
public interface DecisionAnswer {}
