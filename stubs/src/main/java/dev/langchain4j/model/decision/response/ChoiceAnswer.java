/*
 * Stand-in for the outside API of the same name, which this project may not fetch: the answer to a choice question.
 */
package dev.langchain4j.model.decision.response;

import dev.langchain4j.internal.Utils;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The chosen option, the probability of each option (empty when not given) and the confidence.
 */
public record ChoiceAnswer(String value, Map<String, Double> probabilities, @Nullable Double confidence)
        implements DecisionAnswer {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private @Nullable String value;
        private @Nullable Map<String, Double> probabilities;
        private @Nullable Double confidence;

        public Builder value(String value) {
            this.value = value;
            return this;
        }

        public Builder probabilities(Map<String, Double> probabilities) {
            this.probabilities = probabilities;
            return this;
        }

        public Builder confidence(@Nullable Double confidence) {
            this.confidence = confidence;
            return this;
        }

        public ChoiceAnswer build() {
            return new ChoiceAnswer(value, Utils.copy(probabilities), confidence);
        }
    }
}
