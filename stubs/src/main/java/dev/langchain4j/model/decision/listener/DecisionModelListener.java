/*
 * Stand-in for the outside API of the same name, which this project may not fetch: hears the calls of a DecisionModel.
 */
package dev.langchain4j.model.decision.listener;

import dev.langchain4j.model.decision.request.DecisionRequest;
import dev.langchain4j.model.decision.response.DecisionResponse;

/**
 * Told of each request of a decision model, then of its response or its error.
 */
public interface DecisionModelListener {

    default void onRequest(DecisionRequest request) {}

    default void onResponse(DecisionRequest request, DecisionResponse response) {}

    default void onError(DecisionRequest request, Throwable error) {}
}
