/*
 * Stand-in for the outside API of the same name, which this project may not fetch: an HTTP answer outside 2xx, its message being the response body.
 */
package dev.langchain4j.exception;

/**
 * Thrown for an HTTP response whose status is not 2xx; the message is the response body.
 */
public class HttpException extends RuntimeException {

    private final int statusCode;

    public HttpException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int statusCode() {
        return statusCode;
    }
}
