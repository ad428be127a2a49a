// Stand-in for the game's net.minecraft.util.ProblemReporter: where problems met while loading or saving go.
package net.minecraft.util;

public interface ProblemReporter {
    ProblemReporter DISCARDING = problem -> {
    };

    void report(String problem);
}
