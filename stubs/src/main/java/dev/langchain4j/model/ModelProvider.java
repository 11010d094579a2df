/*
 * Stand-in for the outside API of the same name, which this project may not fetch: the providers a model may belong to.
 */
package dev.langchain4j.model;

/**
 * The provider behind a model.
 */
public enum ModelProvider {
    GOOGLE_AI_GEMINI
}
