/*
 * Stand-in for the outside API of the same name, which this project may not fetch: a yes/no question.
 */
package dev.langchain4j.model.decision.request;

import org.jspecify.annotations.Nullable;

/**
 * A yes/no question, with optional descriptions of when the answer is yes and when it is no.
 */
public record YesNoQuestion(String text, @Nullable String yesWhen, @Nullable String noWhen) implements Question {

    public YesNoQuestion(String text) {
        this(text, null, null);
    }
}
