/*
 * Extends the common decision request parameters with a map of Gemini-specific custom parameters
 * and keeps that map in equality, hashing and toString. overrideWith builds a fresh builder,
 * applies this instance and then the argument, so values from the argument take precedence. The
 * builder accepts only its own type or exactly DefaultDecisionRequestParameters and rejects other
 * providers' subclasses before touching any state.
 */
package dev.langchain4j.model.googleai;

import dev.langchain4j.Experimental;
import dev.langchain4j.internal.Utils;
import dev.langchain4j.model.decision.request.DecisionRequestParameters;
import dev.langchain4j.model.decision.request.DefaultDecisionRequestParameters;

import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

@Experimental
public class GoogleAiGeminiDecisionRequestParameters extends DefaultDecisionRequestParameters {

    private final Map<String, Object> customParameters;

    private GoogleAiGeminiDecisionRequestParameters(Builder builder) {
        super(builder);
        this.customParameters = Utils.copy(builder.customParameters);
    }

    public Map<String, Object> customParameters() {
        return customParameters;
    }

    @Override
    public GoogleAiGeminiDecisionRequestParameters overrideWith(DecisionRequestParameters that) {
        // Example: this holds customParameters {x=1}, that is a plain
        // DefaultDecisionRequestParameters; the Gemini branch in the builder is skipped for that,
        // so {x=1} survives into the result.
        return builder().overrideWith(this).overrideWith(that).build();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing classes, not instanceof, makes a plain DefaultDecisionRequestParameters with
        // the same common values unequal to this type.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        GoogleAiGeminiDecisionRequestParameters that = (GoogleAiGeminiDecisionRequestParameters) o;
        return Objects.equals(this.customParameters, that.customParameters);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), customParameters);
    }

    @Override
    public String toString() {
        return "GoogleAiGeminiDecisionRequestParameters{"
                + "modelName=" + modelName()
                + ", customParameters=" + customParameters
                + "}";
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends DefaultDecisionRequestParameters.Builder<Builder> {

        private @Nullable Map<String, Object> customParameters;

        @Override
        public Builder overrideWith(@Nullable DecisionRequestParameters parameters) {
            // Null, this type and the exact base class pass; any other subclass is rejected before
            // super.overrideWith runs, so a rejected call leaves the builder unchanged.
            if (parameters != null
                    && !(parameters instanceof GoogleAiGeminiDecisionRequestParameters)
                    && parameters.getClass() != DefaultDecisionRequestParameters.class) {
                throw new IllegalArgumentException("GoogleAiGeminiDecisionModel does not support "
                        + parameters.getClass().getSimpleName()
                        + ": use GoogleAiGeminiDecisionRequestParameters, or DecisionRequestParameters.builder() for the parameters common to all decision models");
            }
            super.overrideWith(parameters);
            if (parameters instanceof GoogleAiGeminiDecisionRequestParameters geminiParameters) {
                // A null map on the incoming parameters keeps the current one; a non-null map
                // replaces it whole, with no merging of keys.
                customParameters(Utils.getOrDefault(geminiParameters.customParameters(), customParameters));
            }
            return this;
        }

        public Builder customParameters(@Nullable Map<String, Object> customParameters) {
            this.customParameters = customParameters;
            return this;
        }

        @Override
        public GoogleAiGeminiDecisionRequestParameters build() {
            return new GoogleAiGeminiDecisionRequestParameters(this);
        }
    }
}
