/*
 * Asks a yes/no, a choice and a scale question about a text (the arguments, or a default) through
 * GoogleAiGeminiDecisionModel, and prints each answer and the token usage. The base URL comes from
 * the baseUrl system property, by default the stand-in server of stubs/ on this machine.
 */
package example;

import dev.langchain4j.model.decision.request.ChoiceQuestion;
import dev.langchain4j.model.decision.request.DecisionRequest;
import dev.langchain4j.model.decision.request.ScaleQuestion;
import dev.langchain4j.model.decision.request.TextInput;
import dev.langchain4j.model.decision.request.YesNoQuestion;
import dev.langchain4j.model.decision.response.DecisionResponse;
import dev.langchain4j.model.googleai.GoogleAiGeminiDecisionModel;

import java.util.Arrays;
import java.util.List;

/**
 * Decides on a text with the Gemini decision model.
 */
public class DecisionExample {

    public static void main(String[] args) {
        String text = args.length > 0 ? String.join(" ", args)
                : "Our invoice is overdue and the payment failed twice, this is urgent and critical: please fix billing today";
        GoogleAiGeminiDecisionModel model = GoogleAiGeminiDecisionModel.builder()
                .baseUrl(System.getProperty("baseUrl", "http://localhost:8089/v1beta"))
                .apiKey(System.getProperty("apiKey", "example-key"))
                .modelName("gemini-2.5-flash")
                .build();
        DecisionResponse response = model.decide(DecisionRequest.builder()
                .input(new TextInput(text))
                .question("urgent", new YesNoQuestion("Is it urgent?", "urgent today deadline", "later whenever"))
                .question("topic", new ChoiceQuestion("What is it about?", List.of("billing", "shipping", "login")))
                .question("severity", new ScaleQuestion("How severe is it?", List.of("minor", "serious", "critical"),
                        Arrays.asList(null, "payment failed", null)))
                .build());
        System.out.println("text: " + text);
        response.answers().forEach((name, answer) -> System.out.println(name + ": " + answer));
        System.out.println("token usage: " + response.metadata().tokenUsage());
    }
}
