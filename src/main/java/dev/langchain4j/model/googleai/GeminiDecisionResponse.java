/*
 * Jackson-bound records that mirror the JSON body of a decision reply: a map of answers keyed by
 * string, token usage counts, and prompt feedback carrying a block reason. Every component is
 * nullable and unknown properties are ignored, so missing or extra keys still deserialize. In the
 * model class, GeminiDecisionMapper yields this type both from successful bodies and from
 * HttpExceptions it recognises as blocks, and ErrorResponse holds the shape of an error body.
 */
package dev.langchain4j.model.googleai;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The annotation is repeated on every nested record because Jackson does not carry an outer type's
 * ignoreUnknown setting down to nested types.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
record GeminiDecisionResponse(
        @JsonProperty("answers") @Nullable Map<String, Answer> answers,
        @JsonProperty("usage") @Nullable Usage usage,
        @JsonProperty("prompt_feedback") @Nullable PromptFeedback promptFeedback) {

    /**
     * Holds every field an answer may carry, all nullable, so a reader must null-check whichever
     * fields apply to a given answer rather than assume all are set.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    record Answer(
            @JsonProperty("type") @Nullable String type,
            @JsonProperty("noul") @Nullable Double noul,
            @JsonProperty("choice") @Nullable String choice,
            @JsonProperty("score") @Nullable Double score,
            @JsonProperty("probabilities") @Nullable Map<String, Double> probabilities,
            @JsonProperty("confidence") @Nullable Double confidence) {
    }

    /**
     * The snake_case JSON names map to camelCase components; boxed Integer keeps an absent count
     * as null instead of turning it into 0.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    record Usage(
            @JsonProperty("total_input_tokens") @Nullable Integer totalInputTokens,
            @JsonProperty("total_output_tokens") @Nullable Integer totalOutputTokens,
            @JsonProperty("total_tokens") @Nullable Integer totalTokens) {
    }

    /**
     * Both strings stay null when the JSON omits them, so a null blockReason here cannot be told
     * apart from a missing prompt_feedback object without checking the record itself.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    record PromptFeedback(
            @JsonProperty("block_reason") @Nullable String blockReason,
            @JsonProperty("block_reason_message") @Nullable String blockReasonMessage) {
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    record ErrorResponse(@JsonProperty("error") @Nullable Error error) {

        @JsonIgnoreProperties(ignoreUnknown = true)
        record Error(
                @JsonProperty("code") @Nullable Object code,
                @JsonProperty("message") @Nullable String message) {
        }
    }
}
