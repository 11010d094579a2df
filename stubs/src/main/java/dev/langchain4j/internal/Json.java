/*
 * Stand-in for the outside API of the same name, which this project may not fetch: writes objects as JSON with Jackson.
 */
package dev.langchain4j.internal;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;

/**
 * JSON writing shared by the models.
 */
public class Json {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private Json() {}

    public static String toJson(Object object) {
        try {
            return OBJECT_MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }
}
