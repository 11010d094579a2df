/*
 * Stand-in for the outside API of the same name, which this project may not fetch: labeled fields, each a plain value or contents, in order.
 */
package dev.langchain4j.model.decision.request;

import dev.langchain4j.internal.Utils;

import java.util.Map;

/**
 * An input of labeled fields, each a plain value or contents, in order.
 */
public record FieldsInput(Map<String, Object> fields) implements DecisionInput {

    public FieldsInput {
        fields = Utils.copy(fields);
    }
}
