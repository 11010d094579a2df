/*
 * Stand-in for the outside API of the same name, which this project may not fetch: a question of a decision request.
 */
package dev.langchain4j.model.decision.request;

/**
 * A question: {@link YesNoQuestion}, {@link ChoiceQuestion} or {@link ScaleQuestion}.
 */
public interface Question {

    String text();
}
