/*
 * Stand-in for the outside API of the same name, which this project may not fetch: what a call tells beside its answers.
 */
package dev.langchain4j.model.decision.response;

import dev.langchain4j.model.output.TokenUsage;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * The model name and token usage of a decision; equal only to metadata of the same class.
 */
public class DecisionResponseMetadata {

    private final @Nullable String modelName;
    private final @Nullable TokenUsage tokenUsage;

    protected DecisionResponseMetadata(Builder<?> builder) {
        this.modelName = builder.modelName;
        this.tokenUsage = builder.tokenUsage;
    }

    public @Nullable String modelName() {
        return modelName;
    }

    public @Nullable TokenUsage tokenUsage() {
        return tokenUsage;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && getClass() == o.getClass()
                && Objects.equals(modelName, ((DecisionResponseMetadata) o).modelName)
                && Objects.equals(tokenUsage, ((DecisionResponseMetadata) o).tokenUsage);
    }

    @Override
    public int hashCode() {
        return Objects.hash(modelName, tokenUsage);
    }

    @SuppressWarnings("unchecked")
    public static class Builder<T extends Builder<T>> {

        private @Nullable String modelName;
        private @Nullable TokenUsage tokenUsage;

        public T modelName(@Nullable String modelName) {
            this.modelName = modelName;
            return (T) this;
        }

        public T tokenUsage(@Nullable TokenUsage tokenUsage) {
            this.tokenUsage = tokenUsage;
            return (T) this;
        }

        public DecisionResponseMetadata build() {
            return new DecisionResponseMetadata(this);
        }
    }
}
