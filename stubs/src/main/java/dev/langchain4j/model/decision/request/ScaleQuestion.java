/*
 * Stand-in for the outside API of the same name, which this project may not fetch: a question answered on a scale of levels.
 */
package dev.langchain4j.model.decision.request;

import dev.langchain4j.internal.Utils;

import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A question answered on ordered levels; levelDescriptions holds one entry per level, null where a
 * level has none.
 */
public record ScaleQuestion(String text, List<String> levels, List<@Nullable String> levelDescriptions)
        implements Question {

    public ScaleQuestion {
        levels = List.copyOf(levels);
        levelDescriptions = Utils.copy(levelDescriptions);
    }

    public ScaleQuestion(String text, List<String> levels) {
        this(text, levels, Collections.nCopies(levels.size(), null));
    }
}
