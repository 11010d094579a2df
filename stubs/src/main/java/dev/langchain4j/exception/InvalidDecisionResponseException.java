/*
 * Stand-in for the outside API of the same name, which this project may not fetch: a decision reply that cannot be turned into answers.
 */
package dev.langchain4j.exception;

/**
 * Thrown when the reply of a decision provider is malformed or does not fit the questions asked.
 */
public class InvalidDecisionResponseException extends RuntimeException {

    public InvalidDecisionResponseException(String message) {
        super(message);
    }

    public InvalidDecisionResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
