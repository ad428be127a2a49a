// Stand-in for the game's net.minecraft.world.level.block.entity.vault.VaultBlockEntity: a trial vault, which
// opens for a player who inserts its key.
package net.minecraft.world.level.block.entity.vault;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

public class VaultBlockEntity extends BlockEntity {
    private final VaultConfig config;

    public VaultBlockEntity(BlockPos pos, BlockState state, VaultConfig config) {
        super(pos, state);
        this.config = config;
    }

    public static final class Server {
        private Server() {
        }

        /** A player uses a key on the vault: the right key is taken and the loot comes out. */
        public static List<ItemStack> tryInsertKey(ServerLevel level, BlockPos pos, VaultConfig config, Player player,
                                                   ItemStack stack) {
            // Nothing records the player or checks the vault's state, so one player can open it
            // any number of times; the game rewards each player once and ejects the loot over time
            // rather than returning it.
            if (stack.isEmpty() || !stack.is(config.keyItem().getItem())) return List.of();
            List<ItemStack> loot = resolveItemsToEject(level, config, pos, player, stack);
            stack.consume(1, player);
            return loot;
        }

        private static List<ItemStack> resolveItemsToEject(ServerLevel level, VaultConfig config, BlockPos pos,
                                                           Player player, ItemInstance key) {
            LootTable table = level.registryAccess().lookupOrThrow(Registries.LOOT_TABLE).getValue(config.lootTable());
            if (table == null) return List.of();
            LootContext context = new LootContext(level);
            context.setParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos));
            context.setParameter(LootContextParams.THIS_ENTITY, player);
            return table.getRandomItems(context);
        }
    }
}
