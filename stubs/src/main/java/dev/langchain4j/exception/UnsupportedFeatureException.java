/*
 * Stand-in for the outside API of the same name, which this project may not fetch: a feature that the provider does not offer.
 */
package dev.langchain4j.exception;

/**
 * Thrown when a request asks for something the provider does not support.
 */
public class UnsupportedFeatureException extends RuntimeException {

    public UnsupportedFeatureException(String message) {
        super(message);
    }
}
