/*
 * Converts a provider-agnostic decision request into the Gemini Decisions request body, and
 * converts the parsed reply, or a 400 error carrying a block code, back into a decision response.
 * On the way out, the model name is checked first. Custom parameters may replace the model and
 * input, while the questions always come from the request. Input is turned into a plain string or
 * a list of text and media blocks. On the way back, a block reason turns every question into a
 * refusal; otherwise each answer is found by its generated key, checked against its question's
 * type and range, and stored under the question's name. Both directions call questionNamesByKey on
 * the same request, so they rely on its questions map keeping one iteration order.
 */
package dev.langchain4j.model.googleai;

import dev.langchain4j.data.audio.Audio;
import dev.langchain4j.data.message.AudioContent;
import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.Content;
import dev.langchain4j.data.message.ContentType;
import dev.langchain4j.data.message.ImageContent;
import dev.langchain4j.data.message.PdfFileContent;
import dev.langchain4j.data.message.TextContent;
import dev.langchain4j.data.message.VideoContent;
import dev.langchain4j.exception.HttpException;
import dev.langchain4j.exception.InvalidDecisionResponseException;
import dev.langchain4j.exception.UnsupportedFeatureException;
import dev.langchain4j.http.client.SuccessfulHttpResponse;
import dev.langchain4j.internal.CustomMimeTypesFileTypeDetector;
import dev.langchain4j.internal.DecisionModelInputUtils;
import dev.langchain4j.model.decision.request.ChoiceQuestion;
import dev.langchain4j.model.decision.request.ContentsInput;
import dev.langchain4j.model.decision.request.DecisionInput;
import dev.langchain4j.model.decision.request.DecisionRequest;
import dev.langchain4j.model.decision.request.FieldsInput;
import dev.langchain4j.model.decision.request.MessagesInput;
import dev.langchain4j.model.decision.request.Question;
import dev.langchain4j.model.decision.request.ScaleQuestion;
import dev.langchain4j.model.decision.request.TextInput;
import dev.langchain4j.model.decision.request.YesNoQuestion;
import dev.langchain4j.model.decision.response.ChoiceAnswer;
import dev.langchain4j.model.decision.response.DecisionAnswer;
import dev.langchain4j.model.decision.response.DecisionResponse;
import dev.langchain4j.model.decision.response.RefusalAnswer;
import dev.langchain4j.model.decision.response.ScaleAnswer;
import dev.langchain4j.model.decision.response.YesNoAnswer;

import java.net.URI;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

import static dev.langchain4j.internal.Utils.getOrDefault;
import static dev.langchain4j.internal.Utils.isNullOrBlank;
import static dev.langchain4j.internal.Utils.isNullOrEmpty;
import static java.util.regex.Pattern.CASE_INSENSITIVE;

/**
 * Translates between LangChain4j's provider-agnostic decision model and the Gemini Decisions API
 * wire format.
 *
 * <p>The questions are sent under generated keys ({@code q0}, {@code q1}, ...) assigned in
 * iteration order, and the answers are mapped back to the questions by position.
 */
class GeminiDecisionMapper {

    /**
     * Prefix of every unsupported-feature message, also handed to the transcript helper.
     */
    private static final String PROVIDER = "The Gemini Decisions API";

    /**
     * Slack for rounding in reported numbers: 1.0000005 is accepted and clamped to 1, while
     * 1.00001 is rejected.
     */
    private static final double PROBABILITY_TOLERANCE = 1e-6;

    /**
     * Group 1 is the MIME type up to the first ';' or ','. Optional parameters may follow, then
     * ';base64,' is required, and group 2 is everything after it. So
     * "data:image/png;foo=bar;base64,<data>" gives "image/png" and "<data>", while a non-base64
     * "data:text/plain,hi" does not match.
     */
    private static final Pattern DATA_URL_PATTERN =
            Pattern.compile("^data:([^;,]+)(?:;[^,]*)?;base64,(.*)$", CASE_INSENSITIVE);

    /**
     * Consulted only when a media URL that is not a data URL comes without a MIME type.
     */
    private static final CustomMimeTypesFileTypeDetector MIME_TYPE_DETECTOR = new CustomMimeTypesFileTypeDetector();

    /**
     * The media content types a message transcript may carry, passed to the transcript helper.
     */
    private static final Set<ContentType> SUPPORTED_MEDIA =
            Set.of(ContentType.IMAGE, ContentType.AUDIO, ContentType.VIDEO, ContentType.PDF);

    /**
     * The error codes of an HTTP 400 that mean the request was blocked by a content policy.
     */
    private static final Set<String> BLOCK_CODES =
            Set.of("safety", "prohibited_content", "blocklist", "image_safety", "content_blocked");

    /**
     * Static helpers only; never instantiated.
     */
    private GeminiDecisionMapper() {}

    /**
     * Builds the body in four steps: it checks the model name, reads the custom parameters, fills
     * model and input unless those are overridden, then always writes the positional questions.
     */
    static GeminiDecisionRequest toGeminiRequest(DecisionRequest request) {
        // Blank counts as missing, so "  " is rejected here rather than sent.
        if (isNullOrBlank(request.modelName())) {
            throw new IllegalArgumentException(
                    "The model name must be set, either with GoogleAiGeminiDecisionModel.builder().modelName(...)"
                            + " or on the request with DecisionRequestParameters.builder().modelName(...)");
        }
        // Parameters of any other class give no custom parameters, so nothing can be overridden.
        Map<String, Object> customParameters = request.parameters() instanceof GoogleAiGeminiDecisionRequestParameters p
                ? p.customParameters()
                : Map.of();
        if (customParameters.containsKey("questions")) {
            // The questions are keyed "q0", "q1", ... in iteration order and the answers are
            // translated back by position. A raw questions section would keep its own keys and
            // break that alignment, so the questions of the request must be used instead.
            throw new IllegalArgumentException(
                    "'questions' cannot be a custom parameter: the answers are mapped back to the "
                            + "questions of the DecisionRequest by their position, so set the questions there");
        }

        GeminiDecisionRequest geminiRequest = new GeminiDecisionRequest();
        // Custom parameters win over the fields derived from the request when the key matches,
        // and extra provider keys are forwarded as-is.
        if (!customParameters.containsKey("model")) {
            geminiRequest.model = request.modelName();
        }
        if (!customParameters.containsKey("input")) {
            // Because conversion is skipped when "input" is overridden, an input type that toInput
            // would reject does not fail in that case.
            geminiRequest.input = toInput(request.input());
        }
        // For questions "urgent" then "topic", this yields {q0: urgent question, q1: topic
        // question} in that order.
        Map<String, GeminiDecisionRequest.Question> questions = new LinkedHashMap<>();
        questionNamesByKey(request).forEach((key, name) ->
                questions.put(key, toQuestion(request.questions().get(name))));
        geminiRequest.questions = questions;
        // An empty map is left null, so the any-getter writes no extra properties.
        if (!isNullOrEmpty(customParameters)) {
            geminiRequest.customParameters = customParameters;
        }
        return geminiRequest;
    }

    /** Assigns the question keys ({@code q0}, {@code q1}, ...) by position. */
    private static Map<String, String> questionNamesByKey(DecisionRequest request) {
        // names.size() is read before each put, so the keys count 0, 1, 2, ... following the
        // iteration order of request.questions(); the response side depends on recomputing the
        // same mapping.
        Map<String, String> names = new LinkedHashMap<>();
        request.questions().keySet().forEach(name -> names.put("q" + names.size(), name));
        return names;
    }

    /**
     * Text input is sent as a bare string. Every other input becomes a block list that goes
     * through separated(), so neighbouring texts do not run together.
     */
    private static Object toInput(DecisionInput input) {
        if (input instanceof TextInput text) {
            return text.text();
        } else if (input instanceof ContentsInput contents) {
            return separated(contents.contents().stream()
                    .map(GeminiDecisionMapper::toBlock)
                    .toList());
        } else if (input instanceof FieldsInput fields) {
            return separated(toLabeledBlocks(fields.fields()));
        } else if (input instanceof MessagesInput messages) {
            return separated(toTranscriptBlocks(messages.messages()));
        } else {
            throw new UnsupportedFeatureException(PROVIDER + " does not support "
                    + input.getClass().getName() + " as input");
        }
    }

    /**
     * A text block that is followed by another text block gets a trailing newline, unless it
     * already ends with whitespace, so that adjacent texts stay apart.
     */
    private static List<GeminiDecisionRequest.Block> separated(List<GeminiDecisionRequest.Block> blocks) {
        // Example: blocks ["a", "b ", "c", image] become ["a\n", "b ", "c", image]. "b " already
        // ends in whitespace, "c" is followed by media, and the last block is never changed.
        List<GeminiDecisionRequest.Block> separated = new ArrayList<>(blocks.size());
        for (int i = 0; i < blocks.size(); i++) {
            GeminiDecisionRequest.Block block = blocks.get(i);
            if (i + 1 < blocks.size() && isText(block) && isText(blocks.get(i + 1)) && !endsWithWhitespace(block)) {
                block = GeminiDecisionRequest.Block.text(block.text() + "\n");
            }
            separated.add(block);
        }
        return separated;
    }

    private static boolean isText(GeminiDecisionRequest.Block block) {
        return "text".equals(block.type());
    }

    /**
     * Null or empty text counts as not ending in whitespace, so such a block still receives the
     * newline.
     */
    private static boolean endsWithWhitespace(GeminiDecisionRequest.Block block) {
        String text = block.text();
        return text != null && !text.isEmpty() && Character.isWhitespace(text.charAt(text.length() - 1));
    }

    /**
     * A plain field becomes one labeled text block with its value as JSON; a content field is
     * introduced by a label block followed by its content blocks.
     */
    private static List<GeminiDecisionRequest.Block> toLabeledBlocks(Map<String, Object> fields) {
        // Blocks follow the iteration order of the fields map, and every label ends in a newline,
        // so the labels never need separated() to split them.
        List<GeminiDecisionRequest.Block> blocks = new ArrayList<>();
        fields.forEach((name, value) -> {
            if (value instanceof Content content) {
                blocks.add(GeminiDecisionRequest.Block.text(name + ":\n"));
                blocks.add(toBlock(content));
            } else if (isContents(value)) {
                blocks.add(GeminiDecisionRequest.Block.text(name + ":\n"));
                ((List<Content>) value).forEach(content -> blocks.add(toBlock(content)));
            } else {
                // The value is JSON-encoded, so field "city" with value Paris becomes the text
                // city: "Paris" on its own line.
                blocks.add(GeminiDecisionRequest.Block.text(
                        name + ": " + dev.langchain4j.internal.Json.toJson(value) + "\n"));
            }
        });
        return blocks;
    }

    private static boolean isContents(Object value) {
        // Only the first element is inspected. An empty list is therefore not contents, and it
        // falls through to the JSON branch as "name: []".
        return value instanceof List<?> list && (!list.isEmpty() && list.get(0) instanceof Content);
    }

    /**
     * A message transcript is sent as one text block holding the messages as JSON, with each
     * media attached after it under the marker the transcript references it by.
     */
    private static List<GeminiDecisionRequest.Block> toTranscriptBlocks(List<ChatMessage> messages) {
        // The helper yields the messages to embed as JSON plus a map from marker to media content;
        // the media are appended after the JSON in that map's order.
        DecisionModelInputUtils.Transcript transcript =
                DecisionModelInputUtils.transcript(messages, PROVIDER, SUPPORTED_MEDIA);
        List<GeminiDecisionRequest.Block> blocks = new ArrayList<>();
        blocks.add(GeminiDecisionRequest.Block.text(
                "messages: " + dev.langchain4j.internal.Json.toJson(transcript.messages()) + "\n"));
        transcript.media().forEach((marker, content) -> {
            blocks.add(GeminiDecisionRequest.Block.text(marker + ":\n"));
            blocks.add(toBlock(content));
        });
        return blocks;
    }

    /**
     * Each media kind is reduced to URL, base64, MIME type and, for images only, a resolution.
     * PDFs fall back to application/pdf when they carry no MIME type.
     */
    private static GeminiDecisionRequest.Block toBlock(Content content) {
        if (content instanceof TextContent text) {
            return GeminiDecisionRequest.Block.text(text.text());
        } else if (content instanceof ImageContent image) {
            return media("image", image.image().url(), image.image().base64Data(),
                    image.image().mimeType(), resolution(image));
        } else if (content instanceof AudioContent audio) {
            // Audio may hold raw bytes instead of base64, so it goes through base64Data() first.
            return media("audio", audio.audio().url(), base64Data(audio.audio()),
                    audio.audio().mimeType(), null);
        } else if (content instanceof VideoContent video) {
            return media("video", video.video().url(), video.video().base64Data(),
                    video.video().mimeType(), null);
        } else if (content instanceof PdfFileContent pdf) {
            return media("document", pdf.pdfFile().url(), pdf.pdfFile().base64Data(),
                    getOrDefault(pdf.pdfFile().mimeType(), "application/pdf"), null);
        } else {
            throw new UnsupportedFeatureException(PROVIDER + " does not support "
                    + content.getClass().getName() + " as content");
        }
    }

    /**
     * Precedence is: non-blank base64 data, then a data URL split into inline data, then any other
     * URL sent as uri. The MIME type may still end up null if it is neither given nor detected.
     */
    private static GeminiDecisionRequest.Block media(
            String type, @Nullable URI url, @Nullable String base64Data, @Nullable String mimeType, @Nullable String resolution) {
        if (!isNullOrBlank(base64Data)) {
            return new GeminiDecisionRequest.Block(type, null, base64Data, null, mimeType, resolution);
        }
        if (url == null) {
            throw new IllegalArgumentException("The " + type + " has neither base64 data nor a URL");
        }
        if ("data".equalsIgnoreCase(url.getScheme())) {
            // A data URL is sent as inline base64 data, its MIME type being the fallback.
            Matcher matcher = DATA_URL_PATTERN.matcher("data:" + url.getSchemeSpecificPart());
            if (!matcher.matches()) {
                throw new IllegalArgumentException("The data URL of the " + type
                        + " is not valid, expected data:<MIME type>;base64,<data>");
            }
            return new GeminiDecisionRequest.Block(type, null, matcher.group(2), null,
                    getOrDefault(mimeType, matcher.group(1)), resolution);
        }
        // Any other URL is forwarded as uri, with the MIME type guessed from its name if not given.
        return new GeminiDecisionRequest.Block(type, null, null, url.toString(),
                getOrDefault(mimeType, () -> MIME_TYPE_DETECTOR.probeContentTypeFromName(url)), resolution);
    }

    /**
     * Existing base64 data wins; binary data is encoded only when base64 is absent. With neither
     * present, null is returned and media() falls back to the URL.
     */
    private static @Nullable String base64Data(Audio audio) {
        if (audio.base64Data() == null && audio.binaryData() != null) {
            return Base64.getEncoder().encodeToString(audio.binaryData());
        }
        return audio.base64Data();
    }

    /**
     * An unspecified detail level and AUTO both give null, so the block carries no resolution and
     * the service chooses.
     */
    private static @Nullable String resolution(ImageContent image) {
        if (!image.detailLevelSpecified()) {
            return null;
        }
        return switch (image.detailLevel()) {
            case LOW -> "low";
            case MEDIUM -> "medium";
            case HIGH -> "high";
            case ULTRA_HIGH -> "ultra_high";
            case AUTO -> null;
        };
    }

    /**
     * Yes/no questions are sent as type "noul" with optional true/false criteria, choices with
     * their option list, and scales as "score" with one string per level.
     */
    private static GeminiDecisionRequest.Question toQuestion(Question question) {
        if (question instanceof YesNoQuestion yesNo) {
            return new GeminiDecisionRequest.Question("noul", yesNo.text(), yesNoCriteria(yesNo));
        } else if (question instanceof ChoiceQuestion choice) {
            return new GeminiDecisionRequest.Question("choice", choice.text(), choice.options());
        } else if (question instanceof ScaleQuestion scale) {
            return new GeminiDecisionRequest.Question("score", scale.text(), levels(scale));
        } else {
            throw new UnsupportedFeatureException(PROVIDER + " does not support "
                    + question.getClass().getName() + " questions");
        }
    }

    private static @Nullable Map<String, String> yesNoCriteria(YesNoQuestion question) {
        // Returning null rather than an empty map lets NON_NULL drop the criteria property
        // entirely; either description can also appear on its own.
        if (question.yesWhen() == null && question.noWhen() == null) {
            return null;
        }
        Map<String, String> criteria = new LinkedHashMap<>();
        if (question.yesWhen() != null) {
            criteria.put("true_description", question.yesWhen());
        }
        if (question.noWhen() != null) {
            criteria.put("false_description", question.noWhen());
        }
        return criteria;
    }

    private static List<String> levels(ScaleQuestion scale) {
        // Expects levelDescriptions to hold an entry, possibly null, at every level index. Levels
        // ["low", "high"] with descriptions [null, "urgent"] give ["low", "high: urgent"].
        List<String> levels = new ArrayList<>();
        for (int i = 0; i < scale.levels().size(); i++) {
            String description = scale.levelDescriptions().get(i);
            levels.add(description == null
                    ? scale.levels().get(i)
                    : scale.levels().get(i) + ": " + description);
        }
        return levels;
    }

    /**
     * Any runtime failure while parsing the body is rethrown as an invalid response with the
     * parser's message. A body that parses to null is reported as empty.
     */
    static GeminiDecisionResponse fromHttpResponse(SuccessfulHttpResponse httpResponse) {
        GeminiDecisionResponse response;
        try {
            response = Json.fromJson(httpResponse.body(), GeminiDecisionResponse.class);
        } catch (RuntimeException e) {
            throw new InvalidDecisionResponseException("The response of the Gemini Decisions API is not valid: "
                    + e.getMessage(), e);
        }
        if (response == null) {
            throw new InvalidDecisionResponseException("The response of the Gemini Decisions API is empty");
        }
        return response;
    }

    /**
     * Metadata is always filled: model name, token usage, any block reason and message, and the
     * raw response. The answers are then either a refusal for every question or the validated
     * answers.
     */
    static DecisionResponse toDecisionResponse(
            GeminiDecisionResponse response, @Nullable SuccessfulHttpResponse rawHttpResponse, DecisionRequest request) {
        // Prompt feedback with a blank block reason is ignored, and the answers are then read as
        // usual.
        GeminiDecisionResponse.PromptFeedback promptFeedback = isBlocked(response) ? response.promptFeedback() : null;
        DecisionResponse.Builder builder = DecisionResponse.builder()
                .metadata(GoogleAiGeminiDecisionResponseMetadata.builder()
                        .modelName(request.modelName())
                        .tokenUsage(toTokenUsage(response.usage()))
                        .blockReason(promptFeedback == null ? null : promptFeedback.blockReason())
                        .blockMessage(promptFeedback == null ? null : promptFeedback.blockReasonMessage())
                        .rawHttpResponse(rawHttpResponse)
                        .build());

        if (promptFeedback != null) {
            // A blocked prompt gets a refusal for every question.
            request.questions()
                    .keySet()
                    .forEach(name -> builder.answer(name, RefusalAnswer.of()));
            return builder.build();
        }

        // A missing answers map is treated as empty, which then fails on the first question as a
        // missing answer.
        Map<String, GeminiDecisionResponse.Answer> answers = getOrDefault(response.answers(), Map.of());
        Map<String, String> namesByKey = questionNamesByKey(request);
        // Unknown keys are rejected before missing ones are checked, so a reply with q5 for a
        // two-question request fails here even if q0 and q1 are present.
        for (String key : answers.keySet()) {
            if (!namesByKey.containsKey(key)) {
                throw new InvalidDecisionResponseException(
                        "The response contains an answer under the unknown key '%s'".formatted(key));
            }
        }
        // Answers are added in question order, and every question must have one; one missing
        // answer fails the whole response.
        namesByKey.forEach((key, name) -> {
            GeminiDecisionResponse.Answer answer = answers.get(key);
            if (answer == null) {
                throw new InvalidDecisionResponseException(
                        "The response contains no answer to question '%s' (key '%s')".formatted(name, key));
            }
            builder.answer(name, toAnswer(name, answer, request.questions().get(name)));
        });
        return builder.build();
    }

    /**
     * No usage in the reply gives null token usage, as for responses built from a blocked error.
     */
    private static @Nullable GoogleAiGeminiTokenUsage toTokenUsage(GeminiDecisionResponse.@Nullable Usage usage) {
        if (usage == null) {
            return null;
        }
        return GoogleAiGeminiTokenUsage.builder()
                .inputTokenCount(usage.totalInputTokens())
                .outputTokenCount(usage.totalOutputTokens())
                .totalTokenCount(usage.totalTokens())
                .build();
    }

    private static boolean isBlocked(GeminiDecisionResponse response) {
        return response.promptFeedback() != null && !isNullOrBlank(response.promptFeedback().blockReason());
    }

    /**
     * When an HTTP 400 carries one of the known block error codes, it is turned into the blocked
     * response that the happy path produces in {@code promptFeedback}.
     */
    static @Nullable GeminiDecisionResponse toBlockedResponse(HttpException error) {
        // Only a 400 can be a content block; any other status returns null, meaning not a block.
        if (error.statusCode() != 400) {
            return null;
        }
        GeminiDecisionResponse.ErrorResponse body;
        try {
            // The exception message is expected to be the JSON error body; text that does not
            // parse as that body means not a block.
            body = Json.fromJson(error.getMessage(), GeminiDecisionResponse.ErrorResponse.class);
        } catch (RuntimeException e) {
            return null;
        }
        // The code must be a string that exactly matches a known block code, so a numeric code or
        // different letter case gives null.
        if (body == null || body.error() == null
                || !(body.error().code() instanceof String code)
                || !BLOCK_CODES.contains(code)) {
            return null;
        }
        // Only prompt feedback is set, so toDecisionResponse turns this into a refusal for every
        // question with no usage.
        return new GeminiDecisionResponse(
                null, null, new GeminiDecisionResponse.PromptFeedback(code, body.error().message()));
    }

    /**
     * Dispatches on the question's class, not on the reply's type. A reply type that is present
     * must agree with it; every number read is checked and clamped before it goes into the answer.
     */
    private static DecisionAnswer toAnswer(String name, GeminiDecisionResponse.Answer answer, Question question) {
        if (question instanceof YesNoQuestion) {
            ensureType(name, answer, "noul");
            // The yes/no answer's probability comes from the "noul" field and must lie in [0, 1].
            return YesNoAnswer.builder()
                    .probability(probability(name, "noul", required(name, "noul", answer.noul())))
                    .build();
        } else if (question instanceof ChoiceQuestion) {
            ensureType(name, answer, "choice");
            Map<String, Double> probabilities = new LinkedHashMap<>();
            // Choice probabilities are optional, and each one given is validated. The chosen value
            // itself is only required to be present, not checked against the options.
            if (answer.probabilities() != null) {
                answer.probabilities().forEach((option, probability) ->
                        probabilities.put(option, probability(name, "probability of '" + option + "'", probability)));
            }
            return ChoiceAnswer.builder()
                    .value(required(name, "choice", answer.choice()))
                    .probabilities(probabilities)
                    .confidence(confidence(name, answer.confidence()))
                    .build();
        } else if (question instanceof ScaleQuestion scale) {
            ensureType(name, answer, "score");
            int levels = scale.levels().size();
            // Only the given probabilities are validated; when there are any, they come out dense
            // over the levels of the question (missing ones are 0), otherwise the list stays empty.
            List<Double> probabilities = new ArrayList<>();
            if (!isNullOrEmpty(answer.probabilities())) {
                answer.probabilities().keySet().forEach(level -> {
                    if (!isLevelIndex(level, levels)) {
                        throw invalid(name, "has a probability for level '%s', but the levels are 0 to %s", level, levels - 1);
                    }
                });
                // With 3 levels and probabilities {"2": 0.7, "0": 0.3}, the list becomes [0.3,
                // 0.0, 0.7].
                for (int level = 0; level < levels; level++) {
                    Double probability = answer.probabilities().getOrDefault(String.valueOf(level), 0.0);
                    probabilities.add(probability(name, "probability of level " + level, probability));
                }
            }
            return ScaleAnswer.builder()
                    .mean(level(name, required(name, "score", answer.score()).doubleValue(), levels))
                    .probabilities(probabilities)
                    .confidence(confidence(name, answer.confidence()))
                    .build();
        } else {
            throw new UnsupportedFeatureException(PROVIDER + " does not support "
                    + question.getClass().getName() + " questions");
        }
    }

    private static void ensureType(String name, GeminiDecisionResponse.Answer answer, String expectedType) {
        // An answer without a type is accepted, so only a conflicting type fails.
        if (answer.type() != null && !answer.type().equals(expectedType)) {
            throw invalid(name, "has type '%s' instead of '%s'", answer.type(), expectedType);
        }
    }

    private static <T> T required(String name, String field, @Nullable T value) {
        if (value == null) {
            throw invalid(name, "has no '%s'", field);
        }
        return value;
    }

    /**
     * A missing confidence stays null; a present one must be a valid probability.
     */
    private static @Nullable Double confidence(String name, @Nullable Double confidence) {
        return confidence == null ? null : probability(name, "confidence", confidence);
    }

    private static double probability(String name, String field, @Nullable Double value) {
        // Null and NaN fail, as does anything beyond the tolerance. -0.0000005 passes and is
        // clamped to 0.
        if (value == null || Double.isNaN(value) || value < -PROBABILITY_TOLERANCE || value > 1 + PROBABILITY_TOLERANCE) {
            throw invalid(name, "has an invalid %s: %s", field, value);
        }
        // Values within the tolerance are clamped into [0, 1].
        return Math.min(1, Math.max(0, value));
    }

    private static double level(String name, double value, int levels) {
        // Same check as probability(), but the upper bound is the highest level index rather than
        // 1.
        if (Double.isNaN(value) || value < -PROBABILITY_TOLERANCE || value > levels - 1 + PROBABILITY_TOLERANCE) {
            throw invalid(name, "has an invalid score: %s, but the levels are 0 to %s", value, levels - 1);
        }
        return Math.min(levels - 1, Math.max(0, value));
    }

    private static boolean isLevelIndex(String level, int levels) {
        try {
            int index = Integer.parseInt(level);
            // The round-trip comparison rejects keys such as "01" and "+1", which parseInt would
            // accept, so each level has exactly one key spelling.
            return index >= 0 && index < levels && String.valueOf(index).equals(level);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static InvalidDecisionResponseException invalid(String name, String format, Object... args) {
        // The question name and the filled-in detail make messages such as: The answer to question
        // 'topic' has no 'choice'.
        return new InvalidDecisionResponseException("The answer to question '%s' %s".formatted(name, format.formatted(args)));
    }
}
