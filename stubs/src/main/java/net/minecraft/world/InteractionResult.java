// Stand-in for the game's net.minecraft.world.InteractionResult: the outcome of a use/interaction.
package net.minecraft.world;

public interface InteractionResult {
    InteractionResult SUCCESS = new Success();
    InteractionResult FAIL = new Fail();
    InteractionResult PASS = new Pass();

    record Success() implements InteractionResult {
    }

    record Fail() implements InteractionResult {
    }

    record Pass() implements InteractionResult {
    }
}
