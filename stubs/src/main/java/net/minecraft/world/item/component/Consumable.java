// Stand-in for the game's net.minecraft.world.item.component.Consumable: how long an item takes to consume.
package net.minecraft.world.item.component;

public record Consumable(float consumeSeconds) {
    public int consumeTicks() {
        return (int) (consumeSeconds * 20.0F);
    }
}
