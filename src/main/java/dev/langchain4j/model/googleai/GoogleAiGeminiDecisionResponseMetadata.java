/*
 * Adds Gemini block details and the raw successful HTTP response to the common decision response
 * metadata. Instances are immutable and built only through the nested builder, where any unset
 * field becomes null, so metadata without a block or without a raw response still builds. equals,
 * hashCode and toString cover these three fields in addition to the inherited ones.
 */
package dev.langchain4j.model.googleai;

import dev.langchain4j.Experimental;
import dev.langchain4j.http.client.SuccessfulHttpResponse;
import dev.langchain4j.model.decision.response.DecisionResponseMetadata;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

@Experimental
public class GoogleAiGeminiDecisionResponseMetadata extends DecisionResponseMetadata {

    /**
     * Both block fields stay null unless the builder set them; nothing here checks that one is
     * present when the other is.
     */
    private final @Nullable String blockReason;
    private final @Nullable String blockMessage;

    private final @Nullable SuccessfulHttpResponse rawHttpResponse;

    private GoogleAiGeminiDecisionResponseMetadata(Builder builder) {
        super(builder);
        this.blockReason = builder.blockReason;
        this.blockMessage = builder.blockMessage;

        this.rawHttpResponse = builder.rawHttpResponse;
    }

    public @Nullable String blockReason() {
        return blockReason;
    }

    public @Nullable String blockMessage() {
        return blockMessage;
    }

    public @Nullable SuccessfulHttpResponse rawHttpResponse() {
        return rawHttpResponse;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The cast below depends on super.equals having returned false for null and for objects of
        // another class.
        if (!super.equals(o)) {
            return false;
        }
        GoogleAiGeminiDecisionResponseMetadata that = (GoogleAiGeminiDecisionResponseMetadata) o;
        // The raw response takes part in equality, so two instances with equal block data but
        // different raw responses compare unequal, as decided by SuccessfulHttpResponse.equals.
        return Objects.equals(this.blockReason, that.blockReason)
                && Objects.equals(this.blockMessage, that.blockMessage)
                && Objects.equals(this.rawHttpResponse, that.rawHttpResponse);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), blockReason, blockMessage, rawHttpResponse);
    }

    @Override
    public String toString() {
        // The raw response is printed in full through its own toString.
        return "GoogleAiGeminiDecisionResponseMetadata{"
                + "modelName=" + modelName()
                + ", tokenUsage=" + tokenUsage()
                + ", blockReason=" + blockReason
                + ", blockMessage=" + blockMessage
                + ", rawHttpResponse=" + rawHttpResponse
                + "}";
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Setters accept null and overwrite any earlier value; build can be called more than once,
     * each time making a new instance.
     */
    public static class Builder extends DecisionResponseMetadata.Builder<Builder> {

        private @Nullable String blockReason;
        private @Nullable String blockMessage;

        private @Nullable SuccessfulHttpResponse rawHttpResponse;

        public Builder blockReason(@Nullable String blockReason) {
            this.blockReason = blockReason;
            return this;
        }

        public Builder blockMessage(@Nullable String blockMessage) {
            this.blockMessage = blockMessage;
            return this;
        }

        public Builder rawHttpResponse(@Nullable SuccessfulHttpResponse rawHttpResponse) {
            this.rawHttpResponse = rawHttpResponse;
            return this;
        }

        @Override
        public GoogleAiGeminiDecisionResponseMetadata build() {
            return new GoogleAiGeminiDecisionResponseMetadata(this);
        }
    }
}
