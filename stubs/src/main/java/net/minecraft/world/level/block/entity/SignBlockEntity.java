// Stand-in for the game's net.minecraft.world.level.block.entity.SignBlockEntity: a sign's two sides and wax.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlockEntity extends BlockEntity {
    private SignText frontText = emptyText();
    private SignText backText = emptyText();
    private boolean waxed;

    public SignBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    private static SignText emptyText() {
        Component[] lines = {Component.empty(), Component.empty(), Component.empty(), Component.empty()};
        return new SignText(lines, lines, DyeColor.BLACK, false);
    }

    public boolean setText(SignText text, boolean front) {
        if (front) frontText = text;
        else backText = text;
        setChanged();
        // Always true here, even for the text already held, while the game returns false when the
        // text is unchanged.
        return true;
    }

    public SignText getText(boolean front) {
        return front ? frontText : backText;
    }

    public boolean setWaxed(boolean waxed) {
        if (this.waxed == waxed) return false;
        this.waxed = waxed;
        setChanged();
        return true;
    }
}
