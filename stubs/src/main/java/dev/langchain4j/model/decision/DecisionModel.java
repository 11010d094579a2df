/*
 * Stand-in for the outside API of the same name, which this project may not fetch: a model that answers typed questions about an input. decide and decideAsync merge the
 * model's default parameters with the request's, tell the listeners of the request and then of its
 * response or error, and hand the merged request to doDecide or doDecideAsync.
 */
package dev.langchain4j.model.decision;

import dev.langchain4j.internal.CompletableFutureUtils;
import dev.langchain4j.internal.Exceptions;
import dev.langchain4j.model.ModelProvider;
import dev.langchain4j.model.decision.listener.DecisionModelListener;
import dev.langchain4j.model.decision.request.DecisionRequest;
import dev.langchain4j.model.decision.request.DecisionRequestParameters;
import dev.langchain4j.model.decision.response.DecisionResponse;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Answers yes/no, choice and scale questions about an input.
 */
public interface DecisionModel {

    default DecisionResponse decide(DecisionRequest request) {
        DecisionRequest merged = withDefaults(request);
        listeners().forEach(listener -> listener.onRequest(merged));
        try {
            DecisionResponse response = doDecide(merged);
            listeners().forEach(listener -> listener.onResponse(merged, response));
            return response;
        } catch (RuntimeException e) {
            listeners().forEach(listener -> listener.onError(merged, e));
            throw e;
        }
    }

    /**
     * Cancelling the returned future cancels the call.
     */
    default CompletableFuture<DecisionResponse> decideAsync(DecisionRequest request) {
        DecisionRequest merged = withDefaults(request);
        listeners().forEach(listener -> listener.onRequest(merged));
        CompletableFuture<DecisionResponse> future = doDecideAsync(merged);
        CompletableFuture<DecisionResponse> result = future.whenComplete((response, error) -> {
            if (error == null) {
                listeners().forEach(listener -> listener.onResponse(merged, response));
            } else {
                listeners().forEach(listener -> listener.onError(merged, Exceptions.unwrapCompletionException(error)));
            }
        });
        CompletableFutureUtils.propagateCancellation(result, future);
        return result;
    }

    private DecisionRequest withDefaults(DecisionRequest request) {
        return new DecisionRequest(request.input(), request.questions(),
                defaultRequestParameters().overrideWith(request.parameters()));
    }

    DecisionResponse doDecide(DecisionRequest request);

    CompletableFuture<DecisionResponse> doDecideAsync(DecisionRequest request);

    DecisionRequestParameters defaultRequestParameters();

    List<DecisionModelListener> listeners();

    ModelProvider provider();
}
