/*
 * Stand-in for the outside API of the same name, which this project may not fetch: a question with one answer among options.
 */
package dev.langchain4j.model.decision.request;

import java.util.List;

/**
 * A question whose answer is one of the options.
 */
public record ChoiceQuestion(String text, List<String> options) implements Question {

    public ChoiceQuestion {
        options = List.copyOf(options);
    }
}
