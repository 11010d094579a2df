/*
 * Stand-in for the outside API of the same name, which this project may not fetch: the answer to a yes/no question.
 */
package dev.langchain4j.model.decision.response;

/**
 * The probability, from 0 to 1, that the answer is yes.
 */
public record YesNoAnswer(double probability) implements DecisionAnswer {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private double probability;

        public Builder probability(double probability) {
            this.probability = probability;
            return this;
        }

        public YesNoAnswer build() {
            return new YesNoAnswer(probability);
        }
    }
}
