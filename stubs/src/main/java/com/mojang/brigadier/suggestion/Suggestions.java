// Stand-in for Brigadier's com.mojang.brigadier.suggestion.Suggestions: the completions offered
// for one position of a typed line.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(List.of());
    private final List<Suggestion> suggestions;

    public Suggestions(List<Suggestion> suggestions) {
        this.suggestions = suggestions;
    }

    public List<Suggestion> getList() {
        return suggestions;
    }

    public boolean isEmpty() {
        return suggestions.isEmpty();
    }

    /**
     * Brigadier's empty() returns a completed future instead, as emptyFuture does here.
     */
    public static Suggestions empty() {
        return EMPTY;
    }

    public static CompletableFuture<Suggestions> emptyFuture() {
        return CompletableFuture.completedFuture(EMPTY);
    }

    /** All suggestions of several results, without duplicate texts, sorted by text. */
    public static Suggestions merge(Collection<Suggestions> inputs) {
        // Duplicates are found by text alone and the first is kept; Brigadier compares whole
        // suggestions and widens them to one range.
        Map<String, Suggestion> texts = new LinkedHashMap<>();
        for (Suggestions s : inputs) {
            for (Suggestion one : s.getList()) {
                texts.putIfAbsent(one.getText(), one);
            }
        }
        List<Suggestion> list = new ArrayList<>(texts.values());
        list.sort((a, b) -> a.getText().compareToIgnoreCase(b.getText()));
        return new Suggestions(list);
    }

    @Override
    public String toString() {
        return suggestions.toString();
    }
}
