// Stand-in for the game's net.minecraft.commands.CommandBuildContext: what commands may look up while
// they are built (handed to the registration callback).
package net.minecraft.commands;

public interface CommandBuildContext {
    /**
     * This context looks nothing up, unlike the game's simple(), which takes registries and
     * feature flags.
     */
    static CommandBuildContext simple() {
        return new CommandBuildContext() {
        };
    }
}
