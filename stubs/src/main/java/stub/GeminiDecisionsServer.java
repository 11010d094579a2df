/*
 * Stand-in for the Gemini Decisions API, a remote service that tests and tries on this machine
 * cannot reach; it is no model. It serves POST .../decisions on 127.0.0.1 and computes every
 * answer from the request:
 * - no x-goog-api-key header: 401; a body that is not JSON, no model, no questions or a question
 *   of an unknown type: 400; both with a numeric error code.
 * - the input's words are those of its string, or of its blocks' text, a media block counting as
 *   its type and MIME type (an image/png block gives "image image png").
 * - a word of the blocked words in the input: 400 {"error": {"code": "blocklist", ...}}; a word of
 *   the unsafe words: 200 with prompt_feedback (block_reason SAFETY and a message) and no answers.
 * - while failures are left to give (failFirst), a request answers 503, as an overloaded server.
 * - noul: with no criteria, the share of the question's words (of 4 letters or more) found in the
 *   input; with criteria, 0.5 + (share of the true_description words found - share of the
 *   false_description words found) / 2.
 * - choice: the option named most often in the input (the first on a tie); the probability of an
 *   option is (times named + 1) / (all namings + options), the confidence that of the choice.
 * - score: the levels' names (before any ": ") found in the input, with probabilities as for a
 *   choice, keyed "0", "1", ...; the score is the expected level, the confidence the highest one.
 * - usage: the words of the input and of the questions in, one token an answer out.
 * Settings, as system properties when started by main: port (8089), blockedWords and unsafeWords
 * (comma-separated), failFirst (0) and delayMillis (0, a pause before each answer).
 */
package stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * A stand-in server of the Gemini Decisions API that answers from the words of the request.
 */
public class GeminiDecisionsServer implements AutoCloseable {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final HttpServer server;
    private final AtomicInteger failuresLeft = new AtomicInteger();
    private volatile Set<String> blockedWords = Set.of();
    private volatile Set<String> unsafeWords = Set.of();
    private volatile Duration delay = Duration.ZERO;

    /**
     * Starts serving on 127.0.0.1 at the given port, 0 choosing a free one.
     */
    public GeminiDecisionsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task);
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        GeminiDecisionsServer server = new GeminiDecisionsServer(Integer.getInteger("port", 8089));
        server.blockedWords(System.getProperty("blockedWords", "").split(","));
        server.unsafeWords(System.getProperty("unsafeWords", "").split(","));
        server.failFirst(Integer.getInteger("failFirst", 0));
        server.delay(Duration.ofMillis(Long.getLong("delayMillis", 0)));
        System.out.println("Gemini Decisions API stand-in serving " + server.baseUrl() + "/decisions");
        Thread.currentThread().join();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1beta";
    }

    public void blockedWords(String... words) {
        blockedWords = Set.copyOf(words(String.join(" ", words)));
    }

    public void unsafeWords(String... words) {
        unsafeWords = Set.copyOf(words(String.join(" ", words)));
    }

    public void failFirst(int requests) {
        failuresLeft.set(requests);
    }

    public void delay(Duration delay) {
        this.delay = delay;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Thread.sleep(delay.toMillis());
            if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().endsWith("/decisions")) {
                send(exchange, 404, error(404, "Only POST .../decisions is served"));
            } else if (failuresLeft.getAndUpdate(left -> Math.max(0, left - 1)) > 0) {
                send(exchange, 503, error(503, "The model is overloaded, try again later"));
            } else if (exchange.getRequestHeaders().getFirst("x-goog-api-key") == null) {
                send(exchange, 401, error(401, "The x-goog-api-key header is missing"));
            } else {
                JsonNode request = JSON.readTree(exchange.getRequestBody());
                decide(exchange, request);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException | IOException e) {
            send(exchange, 400, error(400, "The request is not valid: " + e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    private void decide(HttpExchange exchange, JsonNode request) throws IOException {
        JsonNode questions = request.path("questions");
        if (!request.path("model").isTextual() || !questions.isObject() || questions.isEmpty()) {
            send(exchange, 400, error(400, "The request needs a model and questions"));
            return;
        }
        List<String> input = inputWords(request.path("input"));
        for (String word : input) {
            if (blockedWords.contains(word)) {
                ObjectNode body = error(400, "The input contains the blocked word '" + word + "'");
                ((ObjectNode) body.get("error")).put("code", "blocklist");
                send(exchange, 400, body);
                return;
            }
            if (unsafeWords.contains(word)) {
                ObjectNode body = JSON.createObjectNode();
                body.putObject("prompt_feedback").put("block_reason", "SAFETY")
                        .put("block_reason_message", "The input contains the unsafe word '" + word + "'");
                send(exchange, 200, body);
                return;
            }
        }
        ObjectNode body = JSON.createObjectNode();
        ObjectNode answers = body.putObject("answers");
        int questionWords = 0;
        for (var entry : (Iterable<java.util.Map.Entry<String, JsonNode>>) questions::fields) {
            JsonNode question = entry.getValue();
            questionWords += words(question.path("instructions").asText()).size();
            ObjectNode answer = answers.putObject(entry.getKey()).put("type", question.path("type").asText());
            switch (question.path("type").asText()) {
                case "noul" -> answer.put("noul", yesProbability(question, input));
                case "choice" -> choose(answer, question.path("criteria"), input, false);
                case "score" -> choose(answer, question.path("criteria"), input, true);
                default -> {
                    send(exchange, 400, error(400, "Unknown question type '" + question.path("type").asText() + "'"));
                    return;
                }
            }
        }
        body.putObject("usage").put("total_input_tokens", input.size() + questionWords)
                .put("total_output_tokens", questions.size())
                .put("total_tokens", input.size() + questionWords + questions.size());
        send(exchange, 200, body);
    }

    private static List<String> inputWords(JsonNode input) {
        if (!input.isArray()) {
            return words(input.isTextual() ? input.asText() : input.toString());
        }
        List<String> words = new ArrayList<>();
        for (JsonNode block : input) {
            String type = block.path("type").asText();
            words.addAll(words("text".equals(type) ? block.path("text").asText() : type + " " + block.path("mime_type").asText()));
        }
        return words;
    }

    private static double yesProbability(JsonNode question, List<String> input) {
        JsonNode criteria = question.path("criteria");
        if (criteria.isMissingNode()) {
            return share(question.path("instructions").asText(), input);
        }
        return 0.5 + (share(criteria.path("true_description").asText(), input)
                - share(criteria.path("false_description").asText(), input)) / 2;
    }

    /**
     * The share of the text's words of 4 letters or more that the input holds; 0 when it has none.
     */
    private static double share(String text, List<String> input) {
        List<String> words = words(text).stream().filter(word -> word.length() >= 4).distinct().toList();
        return words.isEmpty() ? 0 : (double) words.stream().filter(input::contains).count() / words.size();
    }

    /**
     * Fills a choice, or a score when {@code scale}, from how often each option is named.
     */
    private static void choose(ObjectNode answer, JsonNode criteria, List<String> input, boolean scale) {
        String text = " " + String.join(" ", input) + " ";
        List<String> options = new ArrayList<>();
        criteria.forEach(option -> options.add(option.asText()));
        int[] counts = new int[options.size()];
        int total = 0;
        for (int i = 0; i < options.size(); i++) {
            String name = " " + String.join(" ", words(options.get(i).split(": ")[0])) + " ";
            for (int at = text.indexOf(name); at >= 0; at = text.indexOf(name, at + 1)) {
                counts[i]++;
            }
            total += counts[i];
        }
        ObjectNode probabilities = answer.putObject("probabilities");
        int best = 0;
        double mean = 0;
        double confidence = 0;
        for (int i = 0; i < options.size(); i++) {
            double probability = (counts[i] + 1.0) / (total + options.size());
            probabilities.put(scale ? String.valueOf(i) : options.get(i), probability);
            mean += i * probability;
            if (probability > confidence) {
                best = i;
                confidence = probability;
            }
        }
        if (scale) {
            answer.put("score", mean);
        } else {
            answer.put("choice", options.get(best));
        }
        answer.put("confidence", confidence);
    }

    private static List<String> words(String text) {
        return Arrays.stream(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
                .filter(word -> !word.isEmpty())
                .collect(Collectors.toList());
    }

    private static ObjectNode error(int code, String message) {
        ObjectNode body = JSON.createObjectNode();
        body.putObject("error").put("code", code).put("message", message);
        return body;
    }

    private static void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
