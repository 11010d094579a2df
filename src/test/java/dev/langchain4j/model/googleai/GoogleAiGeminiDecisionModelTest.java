/*
 * One short test a job of ../shared/jobs.md, each through GoogleAiGeminiDecisionModel as a caller
 * builds it, against the stand-in Gemini Decisions API server started in-process. A caller's own
 * HttpClientBuilder records what is sent, or replies with a given body.
 */
package dev.langchain4j.model.googleai;

import com.fasterxml.jackson.databind.JsonNode;
import dev.langchain4j.data.image.Image;
import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.AudioContent;
import dev.langchain4j.data.message.ImageContent;
import dev.langchain4j.data.message.PdfFileContent;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.data.message.TextContent;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.data.message.VideoContent;
import dev.langchain4j.exception.HttpException;
import dev.langchain4j.exception.InvalidDecisionResponseException;
import dev.langchain4j.http.client.HttpClient;
import dev.langchain4j.http.client.HttpClientBuilder;
import dev.langchain4j.http.client.HttpRequest;
import dev.langchain4j.http.client.JdkHttpClient;
import dev.langchain4j.http.client.SuccessfulHttpResponse;
import dev.langchain4j.model.decision.listener.DecisionModelListener;
import dev.langchain4j.model.decision.request.ContentsInput;
import dev.langchain4j.model.decision.request.DecisionRequest;
import dev.langchain4j.model.decision.request.DecisionRequestParameters;
import dev.langchain4j.model.decision.request.DefaultDecisionRequestParameters;
import dev.langchain4j.model.decision.request.FieldsInput;
import dev.langchain4j.model.decision.request.MessagesInput;
import dev.langchain4j.model.decision.request.TextInput;
import dev.langchain4j.model.decision.response.ChoiceAnswer;
import dev.langchain4j.model.decision.response.DecisionResponse;
import dev.langchain4j.model.decision.response.RefusalAnswer;
import dev.langchain4j.model.decision.response.ScaleAnswer;
import dev.langchain4j.model.decision.response.YesNoAnswer;
import stub.GeminiDecisionsServer;

import java.io.UncheckedIOException;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.event.EventRecordingLogger;
import org.slf4j.event.SubstituteLoggingEvent;
import org.slf4j.helpers.SubstituteLogger;

import static dev.langchain4j.model.googleai.GeminiDecisionMapperTest.JSON;
import static dev.langchain4j.model.googleai.GeminiDecisionMapperTest.request;
import static dev.langchain4j.model.googleai.GeminiDecisionMapperTest.withParameters;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Every test builds its model through model(), which points at the in-process server and sends
 * through Recording, so each test can inspect the requests that went out.
 */
class GoogleAiGeminiDecisionModelTest {

    /**
     * Inline image data, expected back unchanged in the request bodies.
     */
    static final String PNG = "iVBORw0KGgo=";

    GeminiDecisionsServer server;
    /**
     * JUnit creates a new test instance per test method by default, so the recorded requests and
     * futures start empty in each test.
     */
    Recording recording = new Recording();

    @BeforeEach
    void startServer() throws Exception {
        // The port is passed as 0, and the server's address is read back through server.baseUrl()
        // in model().
        server = new GeminiDecisionsServer(0);
    }

    @AfterEach
    void stopServer() {
        server.close();
    }

    /**
     * Returns the builder rather than a model, so a test can override one setting (apiKey(null),
     * maxRetries, modelName(null)) before build(). "model-a" is the default model name later
     * asserted in bodies and listener events.
     */
    GoogleAiGeminiDecisionModel.GoogleAiGeminiDecisionModelBuilder model() {
        return GoogleAiGeminiDecisionModel.builder().baseUrl(server.baseUrl()).apiKey("key")
                .modelName("model-a").httpClientBuilder(recording);
    }

    /** The input blocks of the n-th request sent. */
    JsonNode sentInput(int n) throws Exception {
        // n counts every execute and executeAsync call in order, retries included, because
        // Recording adds a request on each call.
        return JSON.readTree(recording.requests.get(n).body()).get("input");
    }

    /**
     * Returns the answer as Object, and callers cast it to the expected answer kind, so a wrong
     * kind fails with a ClassCastException.
     */
    static Object answer(DecisionResponse response, String name) {
        return response.answers().get(name);
    }

    @Test
    void job01_decidesOnAText() {
        // Compares two texts against each other rather than checking exact numbers, so the
        // server's scoring only has to rank them.
        DecisionResponse urgent = model().build().decide(request(new TextInput("A deadline: billing data lost, critical")));
        DecisionResponse calm = model().build().decide(request(new TextInput("shipping is minor, no rush")));
        assertTrue(((YesNoAnswer) answer(urgent, "urgent")).probability() > ((YesNoAnswer) answer(calm, "urgent")).probability());
        assertEquals("billing", ((ChoiceAnswer) answer(urgent, "topic")).value());
        assertEquals("shipping", ((ChoiceAnswer) answer(calm, "topic")).value());
        assertTrue(((ScaleAnswer) answer(urgent, "severity")).mean() > ((ScaleAnswer) answer(calm, "severity")).mean());
    }

    @Test
    void job02_decidesOnMediaContents() throws Exception {
        GoogleAiGeminiDecisionModel model = model().build();
        List<dev.langchain4j.data.message.Content> media = List.of(
                AudioContent.from(new byte[] {1, 2, 3}, "audio/wav"),
                VideoContent.from("https://example.com/clip.mp4"),
                PdfFileContent.from("data:application/pdf;base64,JVBERg=="));
        // A copy with the image put first, so the two requests differ only by that image.
        var withImage = new ArrayList<>(media);
        withImage.add(0, ImageContent.from(PNG, "image/png", ImageContent.DetailLevel.HIGH));
        // Null parameters, so the model's own name, model-a, is used.
        DecisionRequest request = new DecisionRequest(new ContentsInput(withImage),
                Map.of("picture", new dev.langchain4j.model.decision.request.YesNoQuestion("Is there an image?")),
                null);
        double with = ((YesNoAnswer) answer(model.decide(request), "picture")).probability();
        double without = ((YesNoAnswer) answer(model.decide(new DecisionRequest(new ContentsInput(media),
                request.questions(), null)), "picture")).probability();
        assertTrue(with > without);
        // sentInput(0) is the request with the image. DetailLevel.HIGH becomes "resolution":
        // "high", raw audio bytes go as data, the video URL gets video/mp4 from its extension, and
        // the PDF data URL is split into data and mime_type.
        assertEquals(JSON.readTree("""
                [{"type": "image", "data": "iVBORw0KGgo=", "mime_type": "image/png", "resolution": "high"},
                 {"type": "audio", "data": "AQID", "mime_type": "audio/wav"},
                 {"type": "video", "uri": "https://example.com/clip.mp4", "mime_type": "video/mp4"},
                 {"type": "document", "data": "JVBERg==", "mime_type": "application/pdf"}]"""), sentInput(0));
        // An image with neither URL nor data, and a data URL without ";base64", both make decide
        // throw IllegalArgumentException.
        for (var bad : List.of(new ImageContent(new Image(null, null, null), null), ImageContent.from("data:image/png,abc"))) {
            assertThrows(IllegalArgumentException.class,
                    () -> model.decide(new DecisionRequest(new ContentsInput(List.of(bad)), request.questions(), null)));
        }
    }

    @Test
    void job03_decidesOnLabeledFields() throws Exception {
        // Insertion order sets the block order. A plain string field is written as a JSON string,
        // quotes included.
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("subject", "Refund");
        fields.put("tags", List.of("billing", "vip"));
        fields.put("screenshot", ImageContent.from(PNG, "image/png"));
        DecisionResponse response = model().build().decide(request(new FieldsInput(fields)));
        assertEquals("billing", ((ChoiceAnswer) answer(response, "topic")).value());
        assertEquals(JSON.readTree("""
                [{"type": "text", "text": "subject: \\"Refund\\"\\n"}, {"type": "text", "text": "tags: [\\"billing\\",\\"vip\\"]\\n"},
                 {"type": "text", "text": "screenshot:\\n"}, {"type": "image", "data": "iVBORw0KGgo=", "mime_type": "image/png"}]"""),
                sentInput(0));
    }

    @Test
    void job04_decidesOnAChatTranscript() throws Exception {
        // The transcript uses the roles system, user and assistant, and joins the user's text to
        // its image marker with a space.
        DecisionResponse response = model().build().decide(request(new MessagesInput(List.of(
                SystemMessage.from("Sort the tickets"),
                UserMessage.from(TextContent.from("The shipping label is wrong:"), ImageContent.from(PNG, "image/png")),
                AiMessage.from("I will check the shipping")))));
        assertEquals("shipping", ((ChoiceAnswer) answer(response, "topic")).value());
        assertEquals(JSON.readTree("""
                [{"type": "text", "text": "messages: [{\\"role\\":\\"system\\",\\"content\\":\\"Sort the tickets\\"},\
                {\\"role\\":\\"user\\",\\"content\\":\\"The shipping label is wrong: [image_1]\\"},\
                {\\"role\\":\\"assistant\\",\\"content\\":\\"I will check the shipping\\"}]\\n"},
                 {"type": "text", "text": "image_1:\\n"}, {"type": "image", "data": "iVBORw0KGgo=", "mime_type": "image/png"}]"""),
                sentInput(0));
    }

    @Test
    void job05_decidesAsynchronously() throws Exception {
        DecisionRequest request = request(new TextInput("billing is critical"));
        // For the same request, the synchronous and asynchronous paths give the same answers.
        assertEquals(model().build().decide(request).answers(), model().build().decideAsync(request).get().answers());

        // With no model name anywhere, decideAsync still returns a future, and the
        // IllegalArgumentException arrives as the cause of the ExecutionException from get().
        CompletableFuture<DecisionResponse> unnamed = model().modelName(null).build().decideAsync(request);
        assertInstanceOf(IllegalArgumentException.class, assertThrows(ExecutionException.class, unnamed::get).getCause());

        server.blockedWords("spam");
        assertEquals(RefusalAnswer.of(), answer(model().build().decideAsync(request(new TextInput("spam"))).get(), "topic"));

        // The delay keeps the exchange pending at the moment of cancel. The last recorded future
        // is the raw HTTP exchange, so its exceptional completion shows the cancel reached it.
        server.delay(Duration.ofSeconds(5));
        model().build().decideAsync(request).cancel(true);
        assertTrue(recording.futures.get(recording.futures.size() - 1).isCompletedExceptionally());
    }

    @Test
    void job06_retriesFailuresThatMayPass() {
        DecisionRequest request = request(new TextInput("billing"));
        // failFirst(n) makes the next n calls fail with 503. maxRetries counts attempts after the
        // first: with two failures, maxRetries(2) allows 3 attempts and the third passes, while
        // maxRetries(1) allows 2 and both fail. With three failures and maxRetries(2), the 503
        // surfaces.
        server.failFirst(2);
        model().build().decide(request);
        server.failFirst(3);
        assertEquals(503, assertThrows(HttpException.class, () -> model().maxRetries(2).build().decide(request)).statusCode());
        server.failFirst(2);
        model().maxRetries(2).build().decideAsync(request).join();
        server.failFirst(2);
        ExecutionException async = assertThrows(ExecutionException.class, () -> model().maxRetries(1).build().decideAsync(request).get());
        assertEquals(503, ((HttpException) async.getCause()).statusCode());

        // Cleared so the count below covers only the next call. The 401 from a missing key is not
        // retried, so exactly one request is recorded.
        recording.requests.clear();
        assertEquals(401, assertThrows(HttpException.class, () -> model().apiKey(null).build().decide(request)).statusCode());
        assertEquals(1, recording.requests.size());
    }

    @Test
    void job07_setsParametersPerModelAndPerRequest() throws Exception {
        // Model-level custom parameters are merged into every body, as the "0" in the first three
        // entries below shows.
        GoogleAiGeminiDecisionModel model = model().customParameters(Map.of("temperature", 0)).build();
        TextInput input = new TextInput("billing");
        model.decide(request(input));
        model.decide(withParameters(input, GoogleAiGeminiDecisionRequestParameters.builder().modelName("model-b").build()));
        model.decide(withParameters(input, DecisionRequestParameters.builder().modelName("model-c").build()));
        DecisionResponse replaced = model.decide(withParameters(input, GoogleAiGeminiDecisionRequestParameters.builder()
                .customParameters(Map.of("input", "shipping", "model", "model-d")).build()));
        List<String> sent = new ArrayList<>();
        for (HttpRequest request : recording.requests) {
            JsonNode body = JSON.readTree(request.body());
            // path(...) yields a missing node when a field is absent, and asText("-") turns that
            // into "-".
            sent.add(body.get("model").asText() + " " + body.path("temperature").asText("-") + " " + body.get("input").asText());
        }
        // A request's model name, from Gemini or generic parameters, replaces model-a.
        // Request-level custom parameters replace the model-level ones, so temperature is gone,
        // and they may overwrite the "input" and "model" fields.
        assertEquals(List.of("model-a 0 billing", "model-b 0 billing", "model-c 0 billing", "model-d - shipping"), sent);
        // The answer follows the replaced input "shipping", not the input of the request object.
        assertEquals("shipping", ((ChoiceAnswer) answer(replaced, "topic")).value());

        // A parameters class that is neither the default nor the Gemini one.
        class OtherParameters extends DefaultDecisionRequestParameters {
            OtherParameters() {
                super(DecisionRequestParameters.builder());
            }
        }
        // A blank model name, a custom parameter for "questions", and a foreign parameters class
        // are each refused with IllegalArgumentException, while "input" and "model" were allowed
        // above.
        for (DecisionRequestParameters parameters : List.of(DecisionRequestParameters.builder().modelName(" ").build(),
                GoogleAiGeminiDecisionRequestParameters.builder().customParameters(Map.of("questions", Map.of())).build(),
                new OtherParameters())) {
            assertThrows(IllegalArgumentException.class, () -> model.decide(withParameters(input, parameters)));
        }
    }

    @Test
    void job08_refusesForABlockedPrompt() {
        // Both kinds of blocked prompt turn every answer into a RefusalAnswer. The block reason is
        // "SAFETY" for unsafe words and "blocklist" for blocked ones, and the block message names
        // the word.
        server.unsafeWords("attack");
        server.blockedWords("spam");
        for (String word : List.of("attack", "spam")) {
            DecisionResponse response = model().build().decide(request(new TextInput("an " + word + " on billing")));
            response.answers().values().forEach(answer -> assertEquals(RefusalAnswer.of(), answer));
            var metadata = (GoogleAiGeminiDecisionResponseMetadata) response.metadata();
            assertEquals(word.equals("spam") ? "blocklist" : "SAFETY", metadata.blockReason());
            assertTrue(metadata.blockMessage().contains(word));
        }
        // A numeric "model" value gets a 400 from the server, which surfaces as HttpException.
        HttpException error = assertThrows(HttpException.class, () -> model().customParameters(Map.of("model", 5)).build()
                .decide(request(new TextInput("billing"))));
        assertEquals(400, error.statusCode());
    }

    @Test
    void job09_rejectsAnInvalidReply() {
        // With reply set, Recording answers without contacting the server. A noul of 2 is out of
        // range, and the single recorded request shows an invalid reply is not retried.
        recording.reply = "{\"answers\": {\"q0\": {\"noul\": 2}}}";
        assertThrows(InvalidDecisionResponseException.class, () -> model().build().decide(request(new TextInput("x"))));
        assertEquals(1, recording.requests.size());
    }

    @Test
    void job10_readsTheMetadata() {
        DecisionResponse response = model().build().decide(new DecisionRequest(new TextInput("billing is late"),
                Map.of("late", new dev.langchain4j.model.decision.request.YesNoQuestion("Is it late?")),
                DecisionRequestParameters.builder().modelName("model-b").build()));
        // The metadata names the model from the request parameters, model-b, not the builder's
        // model-a. The raw response body keeps the positional key q0 of the single question.
        var metadata = (GoogleAiGeminiDecisionResponseMetadata) response.metadata();
        assertEquals("model-b", metadata.modelName());
        assertEquals(GoogleAiGeminiTokenUsage.builder().inputTokenCount(6).outputTokenCount(1).totalTokenCount(7).build(),
                metadata.tokenUsage());
        assertEquals(200, metadata.rawHttpResponse().statusCode());
        assertTrue(metadata.rawHttpResponse().body().contains("\"q0\""));
    }

    @Test
    void job11_tellsListenersOfEachCall() {
        // Thread-safe because asynchronous callbacks may run on another thread.
        List<String> heard = new CopyOnWriteArrayList<>();
        DecisionModelListener listener = new DecisionModelListener() {
            public void onRequest(DecisionRequest request) {
                heard.add("request " + request.modelName());
            }

            public void onResponse(DecisionRequest request, DecisionResponse response) {
                heard.add("response " + response.answers().size());
            }

            public void onError(DecisionRequest request, Throwable error) {
                heard.add("error " + error.getClass().getSimpleName());
            }
        };
        DecisionRequest request = request(new TextInput("billing"));
        model().listeners(listener).build().decide(request);
        model().listeners(listener).build().decideAsync(request).join();
        assertThrows(HttpException.class, () -> model().apiKey(null).listeners(listener).build().decide(request));
        // join() wraps the failure, hence the broad Exception, but the listener still sees the
        // HttpException itself.
        assertThrows(Exception.class, () -> model().apiKey(null).listeners(listener).build().decideAsync(request).join());
        // Each call gives one onRequest, then exactly one onResponse or onError. "response 3"
        // counts the three answers.
        assertEquals(List.of("request model-a", "response 3", "request model-a", "response 3",
                "request model-a", "error HttpException", "request model-a", "error HttpException"), heard);
    }

    @Test
    void job12_configuresTheHttpSide() {
        // Counts supplier calls. The recorded values 1 and 2 show the headers supplier is called
        // once per request.
        AtomicInteger calls = new AtomicInteger();
        Queue<SubstituteLoggingEvent> events = new ConcurrentLinkedQueue<>();
        GoogleAiGeminiDecisionModel model = model().apiKey("secret")
                .customHeaders(() -> Map.of("x-call", String.valueOf(calls.incrementAndGet())))
                .logRequests(true).logResponses(true)
                .logger(new EventRecordingLogger(new SubstituteLogger("test", events, false), events))
                .build();
        DecisionRequest request = request(new TextInput("billing"));
        model.decide(request);
        model.decide(request);
        assertEquals(List.of("secret 1", "secret 2"), recording.requests.stream()
                .map(sent -> sent.headers().get("x-goog-api-key") + " " + sent.headers().get("x-call")).toList());
        List<Object> logged = new ArrayList<>();
        events.forEach(event -> logged.addAll(List.of(event.getArgumentArray())));
        // The log arguments come in GeminiService's order: method, URL, masked headers and body
        // for the request, then status, headers and body for the response. Indexes 0 to 6
        // therefore cover the first call, and index 5, the response headers, is not checked.
        assertEquals(List.of("POST", server.baseUrl() + "/decisions"), logged.subList(0, 2));
        assertTrue(logged.get(2).toString().contains("x-goog-api-key=*****") && logged.get(3).toString().contains("\"q0\""));
        assertEquals(200, logged.get(4));
        assertTrue(logged.get(6).toString().contains("\"answers\""));

        // A 2-second delay against a 200 ms timeout, with no retries, so one attempt times out and
        // UncheckedIOException surfaces.
        server.delay(Duration.ofSeconds(2));
        assertThrows(UncheckedIOException.class,
                () -> model().timeout(Duration.ofMillis(200)).maxRetries(0).build().decide(request));
    }

    /**
     * A caller's own HttpClientBuilder: it sends with the JDK client and records each request and
     * future, or replies with {@link #reply} when set.
     */
    static class Recording implements HttpClientBuilder {

        /**
         * Copy-on-write lists, since asynchronous sends may add from other threads.
         */
        final List<HttpRequest> requests = new CopyOnWriteArrayList<>();
        final List<CompletableFuture<SuccessfulHttpResponse>> futures = new CopyOnWriteArrayList<>();
        final JdkHttpClient.Builder delegate = JdkHttpClient.builder();
        /**
         * When non-null, the synchronous path returns this body with status 200 instead of
         * sending.
         */
        String reply;

        @Override
        public HttpClientBuilder connectTimeout(Duration timeout) {
            // Forwarded to the JDK builder, so the timeout set by the model applies through
            // Recording as well.
            delegate.connectTimeout(timeout);
            return this;
        }

        @Override
        public HttpClientBuilder readTimeout(Duration timeout) {
            delegate.readTimeout(timeout);
            return this;
        }

        @Override
        public HttpClient build() {
            HttpClient client = delegate.build();
            return new HttpClient() {
                @Override
                public SuccessfulHttpResponse execute(HttpRequest request) {
                    // Recorded before sending, so failing attempts and retries are counted too.
                    requests.add(request);
                    return reply == null ? client.execute(request)
                            : SuccessfulHttpResponse.builder().statusCode(200).body(reply).build();
                }

                @Override
                public CompletableFuture<SuccessfulHttpResponse> executeAsync(HttpRequest request) {
                    requests.add(request);
                    // The asynchronous path ignores reply and always sends. It records the raw
                    // exchange future, the one whose cancellation job05 checks.
                    CompletableFuture<SuccessfulHttpResponse> future = client.executeAsync(request);
                    futures.add(future);
                    return future;
                }
            };
        }
    }
}
