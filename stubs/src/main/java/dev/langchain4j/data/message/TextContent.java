/*
 * Stand-in for the outside API of the same name, which this project may not fetch: a text part.
 */
package dev.langchain4j.data.message;

/**
 * A text part.
 */
public record TextContent(String text) implements Content {

    public static TextContent from(String text) {
        return new TextContent(text);
    }

    @Override
    public ContentType type() {
        return ContentType.TEXT;
    }
}
