/*
 * Stand-in for the outside API of the same name, which this project may not fetch: the parameters of a decision request common to all models.
 */
package dev.langchain4j.model.decision.request;

import org.jspecify.annotations.Nullable;

/**
 * Parameters of a decision request; a model may extend them with its own.
 */
public interface DecisionRequestParameters {

    @Nullable String modelName();

    /**
     * These parameters, with every value that {@code that} sets put in their place.
     */
    DecisionRequestParameters overrideWith(@Nullable DecisionRequestParameters that);

    static DefaultDecisionRequestParameters.Builder<?> builder() {
        return new DefaultDecisionRequestParameters.Builder<>();
    }
}
