// Stand-in for the game's net.minecraft.world.entity.player.Player: profile, game mode, inventory,
// abilities, food data; system and overlay messages go into public lists that the start prints.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.stats.Stat;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

public abstract class Player extends Avatar {
    public int experienceLevel;
    /** The open container menu; null while none is open. */
    public @Nullable AbstractContainerMenu containerMenu;
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    /**
     * Nothing here sets gameMode, so every player stays in survival and isCreative and isSpectator
     * are always false; in the game they follow the player's current game mode.
     */
    private GameType gameMode = GameType.SURVIVAL;
    /** Every overlay (action bar) message this player was shown, in order. */
    public final List<Component> overlayMessages = new ArrayList<>();

    public Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.id();
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.name());
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public GameType gameMode() {
        return gameMode;
    }

    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }

    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    public boolean addItem(ItemStack stack) {
        return inventory.add(stack);
    }

    /**
     * Always false here; the game's player is scoping while using a spyglass.
     */
    public boolean isScoping() {
        return false;
    }

    public void sendSystemMessage(Component message) {
    }

    public void sendOverlayMessage(Component message) {
        overlayMessages.add(message);
    }

    public void awardStat(Stat<?> stat, int amount) {
    }

    /** Sends the abilities to the client in the game; nothing to send here. */
    public void onUpdateAbilities() {
    }
}
