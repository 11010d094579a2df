/*
 * Stand-in for the outside API of the same name, which this project may not fetch: an HTTP response with a 2xx status.
 */
package dev.langchain4j.http.client;

import java.util.List;
import java.util.Map;

/**
 * A response with a 2xx status, its headers and its body.
 */
public record SuccessfulHttpResponse(int statusCode, Map<String, List<String>> headers, String body) {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private int statusCode;
        private Map<String, List<String>> headers = Map.of();
        private String body = "";

        public Builder statusCode(int statusCode) {
            this.statusCode = statusCode;
            return this;
        }

        public Builder headers(Map<String, List<String>> headers) {
            this.headers = headers;
            return this;
        }

        public Builder body(String body) {
            this.body = body;
            return this;
        }

        public SuccessfulHttpResponse build() {
            return new SuccessfulHttpResponse(statusCode, headers, body);
        }
    }
}
