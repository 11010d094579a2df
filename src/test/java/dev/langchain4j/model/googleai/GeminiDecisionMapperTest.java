/*
 * The rules of GeminiDecisionMapper that the jobs rest on: the request body as GeminiService sends
 * it, media precedence, separated texts, field values, transcript markers, and the replies that
 * are rejected or clamped.
 */
package dev.langchain4j.model.googleai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import dev.langchain4j.data.image.Image;
import dev.langchain4j.data.message.AudioContent;
import dev.langchain4j.data.message.Content;
import dev.langchain4j.data.message.ImageContent;
import dev.langchain4j.data.message.TextContent;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.exception.InvalidDecisionResponseException;
import dev.langchain4j.http.client.SuccessfulHttpResponse;
import dev.langchain4j.internal.Json;
import dev.langchain4j.model.decision.request.ChoiceQuestion;
import dev.langchain4j.model.decision.request.ContentsInput;
import dev.langchain4j.model.decision.request.DecisionInput;
import dev.langchain4j.model.decision.request.DecisionRequest;
import dev.langchain4j.model.decision.request.DecisionRequestParameters;
import dev.langchain4j.model.decision.request.FieldsInput;
import dev.langchain4j.model.decision.request.MessagesInput;
import dev.langchain4j.model.decision.request.ScaleQuestion;
import dev.langchain4j.model.decision.request.TextInput;
import dev.langchain4j.model.decision.request.YesNoQuestion;
import dev.langchain4j.model.decision.response.DecisionResponse;
import dev.langchain4j.model.decision.response.ScaleAnswer;
import dev.langchain4j.model.decision.response.YesNoAnswer;

import java.net.URI;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Calls the mapper's static methods directly, with no HTTP involved. JSON, request and
 * withParameters are also used by GoogleAiGeminiDecisionModelTest through static imports.
 */
class GeminiDecisionMapperTest {

    /**
     * A plain Jackson mapper. Expected and actual bodies are compared as JsonNode trees, so
     * whitespace in the expected text blocks does not matter.
     */
    static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Names the model "gemini-test", which shows up as the "model" field of the body asserted
     * below.
     */
    static final DecisionRequestParameters GEMINI_TEST = DecisionRequestParameters.builder().modelName("gemini-test").build();

    /**
     * Builds one question of each kind, in insertion order urgent, topic, severity, which the body
     * test shows become q0, q1 and q2. The yes/no question has a null second description, and the
     * first scale level has a null description, so both cases where a description is missing are
     * covered.
     */
    static DecisionRequest request(DecisionInput input) {
        return DecisionRequest.builder()
                .input(input)
                .question("urgent", new YesNoQuestion("Is it urgent?", "a deadline", null))
                .question("topic", new ChoiceQuestion("What is it about?", List.of("billing", "shipping")))
                .question("severity", new ScaleQuestion("How severe?", List.of("minor", "critical"),
                        Arrays.asList(null, "data lost")))
                .build();
    }

    static DecisionRequest withParameters(DecisionInput input, DecisionRequestParameters parameters) {
        // The request built by request(...) sets no parameters, so this reuses its questions and
        // puts the given parameters in the constructor's third argument.
        return new DecisionRequest(input, request(input).questions(), parameters);
    }

    /** The body as GeminiService writes it. */
    static JsonNode body(DecisionInput input) throws Exception {
        // Json here is the imported dev.langchain4j.internal.Json, because a single-type import
        // wins over the package's own Json class. That is the same toJson call GeminiService uses
        // to write the wire body.
        return JSON.readTree(Json.toJson(GeminiDecisionMapper.toGeminiRequest(withParameters(input, GEMINI_TEST))));
    }

    /**
     * Feeds a 200 response through the same two steps as a real reply: fromHttpResponse, then
     * toDecisionResponse. The request has the three questions, so the keys q0 to q2 map back to
     * urgent, topic and severity.
     */
    static DecisionResponse reply(String body) {
        SuccessfulHttpResponse raw = SuccessfulHttpResponse.builder().statusCode(200).body(body).build();
        return GeminiDecisionMapper.toDecisionResponse(GeminiDecisionMapper.fromHttpResponse(raw), raw, withParameters(new TextInput("x"), GEMINI_TEST));
    }

    @Test
    void writesModelInputAndQuestionsUnderPositionalKeys() throws Exception {
        // Yes/no is sent as type "noul" with only true_description, because the false description
        // is null. A scale is sent as type "score". A level with a description becomes "level:
        // description" ("critical: data lost"), while "minor" stays bare.
        assertEquals(JSON.readTree("""
                {"model": "gemini-test", "input": "Ship it today",
                 "questions": {
                   "q0": {"type": "noul", "instructions": "Is it urgent?", "criteria": {"true_description": "a deadline"}},
                   "q1": {"type": "choice", "instructions": "What is it about?", "criteria": ["billing", "shipping"]},
                   "q2": {"type": "score", "instructions": "How severe?", "criteria": ["minor", "critical: data lost"]}}}
                """), body(new TextInput("Ship it today")));
    }

    @Test
    void takesBase64ThenDataUrlThenUrlAndSeparatesAdjacentTexts() throws Exception {
        // The first image has both a URL and base64 data, and the data wins. The second has blank
        // data, so data and MIME type come from its data URL. The third has only an https URL, so
        // it goes as uri, with the MIME type taken from the .heic extension.
        JsonNode input = body(new ContentsInput(List.of(
                TextContent.from("a"), TextContent.from("b "), TextContent.from("c"),
                new ImageContent(new Image(URI.create("https://example.com/a.png"), "QUJD", "image/png"), null),
                new ImageContent(new Image(URI.create("data:image/jpeg;base64,REVG"), " ", null), null),
                new ImageContent(new Image(URI.create("https://example.com/photo.heic"), null, null), null),
                TextContent.from("d")))).get("input");
        // Only "a" gets "\n" appended. "b " already ends in whitespace, "c" is followed by an
        // image rather than text, and "d" is last.
        assertEquals(JSON.readTree("""
                [{"type": "text", "text": "a\\n"}, {"type": "text", "text": "b "}, {"type": "text", "text": "c"},
                 {"type": "image", "data": "QUJD", "mime_type": "image/png"},
                 {"type": "image", "data": "REVG", "mime_type": "image/jpeg"},
                 {"type": "image", "uri": "https://example.com/photo.heic", "mime_type": "image/heic"},
                 {"type": "text", "text": "d"}]
                """), input);
    }

    @Test
    void labelsFieldsWithJsonValuesAndContents() throws Exception {
        // A LinkedHashMap keeps the field blocks in insertion order.
        Map<String, Object> fields = new LinkedHashMap<>();
        // A map value becomes compact JSON after its label ({"id":7}) and an empty list becomes
        // "[]". A list of Content gives a bare "photos:" label line followed by the content blocks
        // themselves.
        fields.put("order", Map.of("id", 7));
        fields.put("notes", List.of());
        fields.put("photos", List.<Content>of(ImageContent.from("QUJD", "image/png")));
        assertEquals(JSON.readTree("""
                [{"type": "text", "text": "order: {\\"id\\":7}\\n"}, {"type": "text", "text": "notes: []\\n"},
                 {"type": "text", "text": "photos:\\n"}, {"type": "image", "data": "QUJD", "mime_type": "image/png"}]
                """), body(new FieldsInput(fields)).get("input"));
    }

    @Test
    void numbersTranscriptMarkersPerMediaKind() throws Exception {
        JsonNode input = body(new MessagesInput(List.of(
                UserMessage.from(ImageContent.from("QUJD", "image/png"), AudioContent.from("REVG", "audio/wav")),
                UserMessage.from(TextContent.from("and"), ImageContent.from("R0hJ", "image/gif"))))).get("input");
        // The whole transcript is one text block, with each medium replaced by a marker numbered
        // per kind. The second image is image_2 while the audio stays audio_1, and the text and
        // marker in one message are joined by a space.
        assertEquals("messages: [{\"role\":\"user\",\"content\":\"[image_1] [audio_1]\"},"
                + "{\"role\":\"user\",\"content\":\"and [image_2]\"}]\n", input.get(0).get("text").asText());
        // After the transcript, each medium follows in order of appearance as a label block such
        // as "image_1:\n", then its data block.
        assertEquals(List.of("image_1:\n", "QUJD", "audio_1:\n", "REVG", "image_2:\n", "R0hJ"),
                List.of(input.get(1).get("text").asText(), input.get(2).get("data").asText(),
                        input.get(3).get("text").asText(), input.get(4).get("data").asText(),
                        input.get(5).get("text").asText(), input.get(6).get("data").asText()));
    }

    @Test
    void rejectsRepliesThatDoNotFitTheQuestions() {
        // Valid q0 and q1 answers with a trailing ", ", so a q2 entry can be appended. The
        // substring below drops those two characters to leave a reply with no q2.
        String valid = "\"q0\": {\"noul\": 0.5}, \"q1\": {\"choice\": \"billing\"}, ";
        Map<String, String> replies = new LinkedHashMap<>();
        // Each key is a fragment the exception message must contain, and each value is the reply
        // body. 1.00001 lies beyond the tolerance that lets 1.0000005 through in the next test,
        // 1.1 lies above the top level index 1 of a two-level scale, and "01" is refused as a
        // level key even though "1" is accepted below.
        replies.put("unknown key 'q3'", "{\"answers\": {" + valid + "\"q2\": {\"score\": 1}, \"q3\": {\"noul\": 1}}}");
        replies.put("'severity' (key 'q2')", "{\"answers\": {" + valid.substring(0, valid.length() - 2) + "}}");
        replies.put("'urgent' has type 'choice'", "{\"answers\": {\"q0\": {\"type\": \"choice\", \"noul\": 0.5}}}");
        replies.put("'topic' has no 'choice'", "{\"answers\": {\"q0\": {\"noul\": 0.5}, \"q1\": {\"type\": \"choice\"}}}");
        replies.put("'urgent' has an invalid noul: 1.00001", "{\"answers\": {\"q0\": {\"noul\": 1.00001}}}");
        replies.put("'topic' has an invalid confidence", "{\"answers\": {\"q0\": {\"noul\": 0.5}, \"q1\": {\"choice\": \"billing\", \"confidence\": -0.1}}}");
        replies.put("'severity' has an invalid score: 1.1", "{\"answers\": {" + valid + "\"q2\": {\"score\": 1.1}}}");
        replies.put("'severity' has a probability for level '01'",
                "{\"answers\": {" + valid + "\"q2\": {\"score\": 1, \"probabilities\": {\"01\": 1}}}}");
        // A body that is not JSON, and a body of JSON null, both end in the same
        // InvalidDecisionResponseException.
        replies.put("not valid", "Service unavailable");
        replies.put("empty", "null");
        // The key serves both as the assertThrows failure message and as the text the exception
        // message is checked for.
        replies.forEach((message, body) -> assertTrue(
                assertThrows(InvalidDecisionResponseException.class, () -> reply(body), message).getMessage().contains(message),
                message));
    }

    @Test
    void clampsNumbersWithinTheToleranceAndFillsMissingLevels() {
        // 1.0000005 and -0.0000005 lie within the tolerance and are clamped to 1.0 and 0.
        // Probabilities are given only for level "1", so level "0" is filled with 0.0, and the
        // list [0.0, 0.7] is left without being rescaled to sum to 1.
        DecisionResponse response = reply("""
                {"answers": {"q0": {"noul": 1.0000005}, "q1": {"choice": "billing"},
                             "q2": {"score": -0.0000005, "probabilities": {"1": 0.7}}}}""");
        assertEquals(new YesNoAnswer(1.0), response.answers().get("urgent"));
        assertEquals(new ScaleAnswer(0, List.of(0.0, 0.7), null), response.answers().get("severity"));
    }
}
