/*
 * Stand-in for the outside API of the same name, which this project may not fetch: the common parameters, with a builder that models' parameters extend.
 */
package dev.langchain4j.model.decision.request;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

import static dev.langchain4j.internal.Utils.getOrDefault;

/**
 * The parameters common to all decision models; equal only to parameters of the same class.
 */
public class DefaultDecisionRequestParameters implements DecisionRequestParameters {

    private final @Nullable String modelName;

    protected DefaultDecisionRequestParameters(Builder<?> builder) {
        this.modelName = builder.modelName;
    }

    @Override
    public @Nullable String modelName() {
        return modelName;
    }

    @Override
    public DecisionRequestParameters overrideWith(@Nullable DecisionRequestParameters that) {
        return new Builder<>().overrideWith(this).overrideWith(that).build();
    }

    @Override
    public boolean equals(Object o) {
        return o != null && getClass() == o.getClass()
                && Objects.equals(modelName, ((DefaultDecisionRequestParameters) o).modelName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(modelName);
    }

    @Override
    public String toString() {
        return "DefaultDecisionRequestParameters{modelName=" + modelName + "}";
    }

    @SuppressWarnings("unchecked")
    public static class Builder<T extends Builder<T>> {

        private @Nullable String modelName;

        public T modelName(@Nullable String modelName) {
            this.modelName = modelName;
            return (T) this;
        }

        /**
         * Null changes nothing; a null model name keeps the current one.
         */
        public T overrideWith(@Nullable DecisionRequestParameters parameters) {
            if (parameters != null) {
                modelName(getOrDefault(parameters.modelName(), modelName));
            }
            return (T) this;
        }

        public DefaultDecisionRequestParameters build() {
            return new DefaultDecisionRequestParameters(this);
        }
    }
}
