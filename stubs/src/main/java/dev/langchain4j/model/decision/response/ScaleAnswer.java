/*
 * Stand-in for the outside API of the same name, which this project may not fetch: the answer to a scale question.
 */
package dev.langchain4j.model.decision.response;

import dev.langchain4j.internal.Utils;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The expected level (0 being the first), the probability of each level (empty when not given)
 * and the confidence.
 */
public record ScaleAnswer(double mean, List<Double> probabilities, @Nullable Double confidence)
        implements DecisionAnswer {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private double mean;
        private @Nullable List<Double> probabilities;
        private @Nullable Double confidence;

        public Builder mean(double mean) {
            this.mean = mean;
            return this;
        }

        public Builder probabilities(List<Double> probabilities) {
            this.probabilities = probabilities;
            return this;
        }

        public Builder confidence(@Nullable Double confidence) {
            this.confidence = confidence;
            return this;
        }

        public ScaleAnswer build() {
            return new ScaleAnswer(mean, Utils.copy(probabilities), confidence);
        }
    }
}
