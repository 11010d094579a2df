/*
 * Reads JSON with one shared Jackson mapper. A body that Jackson cannot read fails with an
 * unchecked exception carrying Jackson's message, which the mapper turns into an invalid response.
 */
package dev.langchain4j.model.googleai;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;

/**
 * JSON reading for the Gemini replies.
 */
class Json {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private Json() {}

    static <T> T fromJson(String json, Class<T> type) {
        try {
            return OBJECT_MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }
}
