// Stand-in for the game's net.minecraft.world.level.block.entity.SignText: four lines of a sign's side.
package net.minecraft.world.level.block.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;

public record SignText(Component[] messages, Component[] filteredMessages, DyeColor color, boolean hasGlowingText) {
    public Component getMessage(int line, boolean filtered) {
        return (filtered ? filteredMessages : messages)[line];
    }
}
