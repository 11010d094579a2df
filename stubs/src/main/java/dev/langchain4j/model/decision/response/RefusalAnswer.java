/*
 * Stand-in for the outside API of the same name, which this project may not fetch: the model declined to answer.
 */
package dev.langchain4j.model.decision.response;

/**
 * The answer to a question that the model refused, for example because the input was blocked.
 */
public record RefusalAnswer() implements DecisionAnswer {

    public static RefusalAnswer of() {
        return new RefusalAnswer();
    }
}
