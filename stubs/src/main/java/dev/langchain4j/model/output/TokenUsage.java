/*
 * Stand-in for the outside API of the same name, which this project may not fetch: the token counts of one call, compared by value.
 */
package dev.langchain4j.model.output;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Input, output and total token counts; each may be null when the provider does not report it.
 */
public class TokenUsage {

    private final @Nullable Integer inputTokenCount;
    private final @Nullable Integer outputTokenCount;
    private final @Nullable Integer totalTokenCount;

    public TokenUsage(@Nullable Integer inputTokenCount, @Nullable Integer outputTokenCount, @Nullable Integer totalTokenCount) {
        this.inputTokenCount = inputTokenCount;
        this.outputTokenCount = outputTokenCount;
        this.totalTokenCount = totalTokenCount;
    }

    public @Nullable Integer inputTokenCount() {
        return inputTokenCount;
    }

    public @Nullable Integer outputTokenCount() {
        return outputTokenCount;
    }

    public @Nullable Integer totalTokenCount() {
        return totalTokenCount;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && getClass() == o.getClass()
                && Objects.equals(inputTokenCount, ((TokenUsage) o).inputTokenCount)
                && Objects.equals(outputTokenCount, ((TokenUsage) o).outputTokenCount)
                && Objects.equals(totalTokenCount, ((TokenUsage) o).totalTokenCount);
    }

    @Override
    public int hashCode() {
        return Objects.hash(inputTokenCount, outputTokenCount, totalTokenCount);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{inputTokenCount=" + inputTokenCount
                + ", outputTokenCount=" + outputTokenCount + ", totalTokenCount=" + totalTokenCount + "}";
    }
}
