/*
 * Stand-in for the outside API of the same name, which this project may not fetch: turns chat messages into a transcript of role and content, where each media part is
 * replaced by a marker such as [image_1], numbered per kind in order, and the media are kept
 * apart under their markers.
 */
package dev.langchain4j.internal;

import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.Content;
import dev.langchain4j.data.message.ContentType;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.data.message.TextContent;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.exception.UnsupportedFeatureException;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Helpers that decision models share to send their input.
 */
public class DecisionModelInputUtils {

    private DecisionModelInputUtils() {}

    /**
     * The messages as {"role": ..., "content": ...} and the media by marker (such as image_1),
     * both in order.
     */
    public record Transcript(List<Map<String, String>> messages, Map<String, Content> media) {}

    /**
     * A media kind outside {@code supportedMedia}, or a message type it does not know, is an
     * UnsupportedFeatureException whose message starts with {@code provider}.
     */
    public static Transcript transcript(List<ChatMessage> messages, String provider, Set<ContentType> supportedMedia) {
        List<Map<String, String>> transcript = new ArrayList<>();
        Map<String, Content> media = new LinkedHashMap<>();
        Map<ContentType, Integer> counts = new EnumMap<>(ContentType.class);
        for (ChatMessage message : messages) {
            if (message instanceof SystemMessage system) {
                transcript.add(message("system", system.text()));
            } else if (message instanceof AiMessage ai) {
                transcript.add(message("assistant", ai.text()));
            } else if (message instanceof UserMessage user) {
                List<String> parts = new ArrayList<>();
                for (Content content : user.contents()) {
                    if (content instanceof TextContent text) {
                        parts.add(text.text());
                    } else if (supportedMedia.contains(content.type())) {
                        String marker = content.type().name().toLowerCase(Locale.ROOT) + "_"
                                + counts.merge(content.type(), 1, Integer::sum);
                        media.put(marker, content);
                        parts.add("[" + marker + "]");
                    } else {
                        throw new UnsupportedFeatureException(
                                provider + " does not support " + content.type() + " content in messages");
                    }
                }
                transcript.add(message("user", String.join(" ", parts)));
            } else {
                throw new UnsupportedFeatureException(
                        provider + " does not support " + message.getClass().getName() + " messages");
            }
        }
        return new Transcript(transcript, media);
    }

    private static Map<String, String> message(String role, String content) {
        Map<String, String> message = new LinkedHashMap<>();
        message.put("role", role);
        message.put("content", content);
        return message;
    }
}
