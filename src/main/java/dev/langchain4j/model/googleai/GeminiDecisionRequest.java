/*
 * Holds the JSON body of a decision request, serialized by Jackson with null properties omitted.
 * Custom parameters are kept out of the normal properties and written instead as extra top-level
 * keys beside model, input and questions. The mapper leaves model or input null when a custom
 * parameter has the same key, so each such key appears once.
 */
package dev.langchain4j.model.googleai;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The request body of the Gemini Decisions API, built by {@link GeminiDecisionMapper}.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
class GeminiDecisionRequest {

    /**
     * Null when a custom "model" parameter replaces it.
     */
    @JsonProperty("model")
    @Nullable String model;

    /**
     * Either a String or a list of Block, depending on the input kind; null when a custom "input"
     * parameter replaces it.
     */
    @JsonProperty("input")
    @Nullable Object input;

    /**
     * A map keyed with generated keys ({@code q0}, {@code q1}, ...) rather than the question names.
     */
    @JsonProperty("questions")
    @Nullable Map<String, Question> questions;

    /** Provider-specific keys, sent as top-level properties of the request. */
    @JsonIgnore
    @Nullable Map<String, Object> customParameters;

    /**
     * Jackson writes each entry of this map as a top-level property; a null map adds nothing.
     */
    @JsonAnyGetter
    @Nullable Map<String, Object> customParameters() {
        return customParameters;
    }

    /**
     * One question of the body; a null criteria is left out of the JSON.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    record Question(

            /** One of {@code noul}, {@code choice} and {@code score}. */
            @JsonProperty("type") String type,

            @JsonProperty("instructions") String instructions,

            /**
             * A map of {@code true_description}/{@code false_description} for {@code noul}, the
             * options for {@code choice} or the levels for {@code score}.
             */
            @JsonProperty("criteria") @Nullable Object criteria) {}

    /**
     * A content block of the {@code input}: either {@code text}, or media given inline with
     * {@code data} or by {@code uri}.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    record Block(

            /** One of {@code text}, {@code image}, {@code audio}, {@code video}, {@code document}. */
            @JsonProperty("type") String type,

            @JsonProperty("text") @Nullable String text,

            /** The media as base64, without any data URL prefix. */
            @JsonProperty("data") @Nullable String data,

            /** The URL of the media. */
            @JsonProperty("uri") @Nullable String uri,

            @JsonProperty("mime_type") @Nullable String mimeType,

            /** One of {@code low}, {@code medium}, {@code high}, {@code ultra_high}; set for images only. */
            @JsonProperty("resolution") @Nullable String resolution) {

        /**
         * Only type and text are set, so the other properties are omitted when the block is
         * serialized.
         */
        static Block text(String text) {
            return new Block("text", text, null, null, null, null);
        }
    }
}
