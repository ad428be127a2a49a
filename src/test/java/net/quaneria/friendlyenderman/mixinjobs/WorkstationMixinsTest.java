/*
 * Checks that taking results from workstation menus, cooking on a campfire and opening a vault
 * make Endrina say the matching line. Menus are built directly from a container id, with no block
 * behind them. A map is put in the result slot and taken by the player with a pickup click. Which
 * line she says follows from the menu type and what its input slots hold. Each check reads 300
 * ticks of subtitles through EndyWatch, so the steps run strictly in turn.
 */
package net.quaneria.friendlyenderman.mixinjobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.StandInServerMain;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.CartographyTableMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.inventory.LoomMenu;
import net.minecraft.world.inventory.SmithingMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import net.minecraft.world.level.block.entity.vault.VaultBlockEntity;
import net.minecraft.world.level.block.entity.vault.VaultConfig;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Taking a workstation's result, cooking on a campfire or opening a vault makes Endrina remark on it. */
class WorkstationMixinsTest {
    /** The result appears in the menu's result slot, as the game's recipe would put it, and the player takes it. */
    private static void take(StandInServerMain host, AbstractContainerMenu menu, int resultSlot) {
        // The same map is used as the result for every menu, so the line comes from the menu and
        // its inputs, not from the item taken.
        menu.getSlot(resultSlot).set(new ItemStack(Items.MAP));
        // Button 0 with PICKUP is a left click that lifts the stack onto the cursor, which runs
        // the slot's take path for the player.
        menu.clicked(resultSlot, 0, ClickType.PICKUP, host.player);
    }

    private static void assertSays(EndyWatch watch, String line) {
        String said = watch.heard(300);
        assertTrue(said.contains(line), said);
    }

    @Test
    void takingResultsPostsHerLines() {
        StandInServerMain host = StandInServerMain.boot();
        EndyWatch watch = new EndyWatch(host);

        // The result slot index differs by menu: 3 for the loom and smithing table, 2 for the
        // cartography table, anvil and furnace.
        take(host, new LoomMenu(1), 3);
        assertSays(watch, "Nice work with the loom.");
        take(host, new CartographyTableMenu(2), 2);
        assertSays(watch, "Nice work with the cartography.");

        // A template in slot 0 with a sword in slot 1 counts as an upgrade. Slot 0 left empty with
        // armour in slot 1 gives the trim line instead.
        SmithingMenu upgrade = new SmithingMenu(3);
        upgrade.getSlot(0).set(new ItemStack(Items.NETHERITE_UPGRADE_SMITHING_TEMPLATE));
        upgrade.getSlot(1).set(new ItemStack(Items.DIAMOND_SWORD));
        take(host, upgrade, 3);
        assertSays(watch, "Nice work with the smith upgrade.");
        SmithingMenu trim = new SmithingMenu(4);
        trim.getSlot(1).set(new ItemStack(Items.IRON_CHESTPLATE));
        take(host, trim, 3);
        assertSays(watch, "Nice work with the smith trim.");

        // Two swords make the repair line. A single sword with a name set makes the rename line,
        // which quotes the name.
        AnvilMenu repair = new AnvilMenu(5);
        repair.getSlot(0).set(new ItemStack(Items.DIAMOND_SWORD));
        repair.getSlot(1).set(new ItemStack(Items.DIAMOND_SWORD));
        take(host, repair, 2);
        assertSays(watch, "Nice work with the anvil repair.");
        AnvilMenu rename = new AnvilMenu(6);
        rename.getSlot(0).set(new ItemStack(Items.DIAMOND_SWORD));
        rename.setItemName("Pointy");
        take(host, rename, 2);
        assertSays(watch, "Pointy? I like that name.");

        // a furnace that smelted iron ore twice hands its recipes out when the player takes the ingots
        BlockPos at = new BlockPos(4, 64, 4);
        host.level.setBlockAndUpdate(at, Blocks.FURNACE.defaultBlockState());
        FurnaceBlockEntity furnace = (FurnaceBlockEntity) host.level.getBlockEntity(at);
        ResourceKey<net.minecraft.world.item.crafting.Recipe<?>> iron = ResourceKey.create(Registries.RECIPE,
                Identifier.withDefaultNamespace("iron_ingot_from_smelting_iron_ore"));
        // Each call adds one use of the iron recipe. The output slot holds a map, and her line
        // names the recipe rather than the item taken.
        furnace.setRecipeUsed(iron);
        furnace.setRecipeUsed(iron);
        furnace.setItem(2, new ItemStack(Items.MAP));
        new FurnaceMenu(7, furnace).clicked(2, 0, ClickType.PICKUP, host.player);
        assertSays(watch, "Smelting iron ore.");
    }

    @Test
    void campfireAndVaultPostHerLines() {
        StandInServerMain host = StandInServerMain.boot();
        EndyWatch watch = new EndyWatch(host);

        BlockPos fire = new BlockPos(1, 64, 3);
        host.level.setBlockAndUpdate(fire, Blocks.CAMPFIRE.defaultBlockState());
        ItemStack beef = new ItemStack(Items.BEEF);
        // The raw beef is used on the campfire's top face, and the stack being empty afterwards
        // shows the fire took it to cook.
        host.level.getBlockState(fire).useItemOn(beef, host.level, host.player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(fire), Direction.UP, fire, false));
        assertTrue(beef.isEmpty());
        assertSays(watch, "Cooking beef on the fire. Smells good.");

        VaultConfig ominous = new VaultConfig(ResourceKey.create(Registries.LOOT_TABLE,
                Identifier.withDefaultNamespace("chests/trial_chambers/reward_ominous")),
                new ItemStack(Items.OMINOUS_TRIAL_KEY));
        // The key is inserted through the vault server's static call with the ominous config, and
        // her line names the vault's ominous kind.
        VaultBlockEntity.Server.tryInsertKey(host.level, new BlockPos(-3, 64, 0), ominous, host.player,
                new ItemStack(Items.OMINOUS_TRIAL_KEY));
        assertSays(watch, "Exploring with the vault ominous.");
    }
}
