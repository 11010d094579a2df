/*
 * Stand-in for the outside API of the same name, which this project may not fetch: the answers by question name, and the metadata.
 */
package dev.langchain4j.model.decision.response;

import dev.langchain4j.internal.Utils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The answers of a decision by question name, in question order, and the call's metadata.
 */
public record DecisionResponse(Map<String, DecisionAnswer> answers, @Nullable DecisionResponseMetadata metadata) {

    public DecisionResponse {
        answers = Utils.copy(answers);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private final Map<String, DecisionAnswer> answers = new LinkedHashMap<>();
        private @Nullable DecisionResponseMetadata metadata;

        public Builder answer(String name, DecisionAnswer answer) {
            answers.put(name, answer);
            return this;
        }

        public Builder metadata(@Nullable DecisionResponseMetadata metadata) {
            this.metadata = metadata;
            return this;
        }

        public DecisionResponse build() {
            return new DecisionResponse(answers, metadata);
        }
    }
}
