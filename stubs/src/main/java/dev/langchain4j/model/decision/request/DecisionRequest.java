/*
 * Stand-in for the outside API of the same name, which this project may not fetch: an input, named questions in insertion order, and optional parameters.
 */
package dev.langchain4j.model.decision.request;

import dev.langchain4j.internal.Utils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * What a decision model is asked: questions by name about one input.
 */
public record DecisionRequest(
        DecisionInput input, Map<String, Question> questions, @Nullable DecisionRequestParameters parameters) {

    public DecisionRequest {
        questions = Utils.copy(questions);
    }

    public @Nullable String modelName() {
        return parameters == null ? null : parameters.modelName();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private @Nullable DecisionInput input;
        private final Map<String, Question> questions = new LinkedHashMap<>();
        private @Nullable DecisionRequestParameters parameters;

        public Builder input(DecisionInput input) {
            this.input = input;
            return this;
        }

        public Builder question(String name, Question question) {
            questions.put(name, question);
            return this;
        }

        public Builder parameters(@Nullable DecisionRequestParameters parameters) {
            this.parameters = parameters;
            return this;
        }

        public DecisionRequest build() {
            return new DecisionRequest(input, questions, parameters);
        }
    }
}
