/*
 * The token counts that the Gemini Decisions API reports in usage; any count it leaves out stays
 * null.
 */
package dev.langchain4j.model.googleai;

import dev.langchain4j.Experimental;
import dev.langchain4j.model.output.TokenUsage;

import org.jspecify.annotations.Nullable;

/**
 * Token usage of a Gemini call.
 */
@Experimental
public class GoogleAiGeminiTokenUsage extends TokenUsage {

    /**
     * Hands the three builder counts to TokenUsage in input, output, total order. The total is
     * taken as given and not summed from the other two, so a builder that sets only input and
     * output leaves the total null.
     */
    private GoogleAiGeminiTokenUsage(Builder builder) {
        super(builder.inputTokenCount, builder.outputTokenCount, builder.totalTokenCount);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Each setter overwrites its one count and returns the same builder, so calls chain. A count
     * never set stays null, which matches a count the API leaves out. build() reads the current
     * values and can be called again.
     */
    public static class Builder {

        private @Nullable Integer inputTokenCount;
        private @Nullable Integer outputTokenCount;
        private @Nullable Integer totalTokenCount;

        public Builder inputTokenCount(@Nullable Integer inputTokenCount) {
            this.inputTokenCount = inputTokenCount;
            return this;
        }

        public Builder outputTokenCount(@Nullable Integer outputTokenCount) {
            this.outputTokenCount = outputTokenCount;
            return this;
        }

        public Builder totalTokenCount(@Nullable Integer totalTokenCount) {
            this.totalTokenCount = totalTokenCount;
            return this;
        }

        public GoogleAiGeminiTokenUsage build() {
            return new GoogleAiGeminiTokenUsage(this);
        }
    }
}
