/*
 * Fills pillager camp structures near players with guards, captives, a smith villager and
 * sometimes a captive enderman in a boat, doing each camp once and recording it by packed chunk
 * key in saved data kept on the overworld. register() wires three hooks: an outpost loot pool that
 * may add a camp map, an overworld tick that runs tick() every 100 ticks, and an entity-use
 * callback that lets a player hand the smith a diamond sword. Each check first populates every
 * valid camp whose chunks, plus a margin, are loaded around each non-spectator player. It then
 * tries to free nearby captives. Captives carry their campfire position in a tag string, so
 * freeing needs no other stored state.
 */
package net.quaneria.friendlyenderman.entity.camp;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.quaneria.friendlyenderman.FriendlyEnderman;
import net.quaneria.friendlyenderman.config.EndrinaSettings;
import net.quaneria.friendlyenderman.entity.EndyManager;
import net.quaneria.friendlyenderman.entity.ModEntities;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.functions.SetNameFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class CampManager {


    /**
     * Registry key used by structure() to look the camp up in the level's structure registry.
     */
    public static final ResourceKey<Structure> CAMP = ResourceKey.create(
            Registries.STRUCTURE, Identifier.fromNamespaceAndPath("friendlyenderman", "pillager_camp"));

    /**
     * Every spawned guard gets GUARD, and those spawned with taunter true also get TAUNTER;
     * maybeFree counts any GUARD raider within 32 blocks as a blocker, however far it is from the
     * prisoner.
     */
    public static final String GUARD = "friendlyenderman.camp_guard";
    public static final String TAUNTER = "friendlyenderman.camp_taunter";

    /**
     * Marks the smith villager; the use callback and maybeFree's hut-exit debug line both key on
     * it.
     */
    public static final String BRAM = "friendlyenderman.bram";

    /**
     * Present while a mob is held; tick only scans mobs with this tag plus a readable campfire
     * tag, and maybeFree removes it on release.
     */
    public static final String CAPTIVE = "friendlyenderman.captive";

    /**
     * Added once the sword is returned, after which the use callback passes, so the hand-over can
     * happen only once per smith.
     */
    public static final String BRAM_ARMED = "friendlyenderman.bram_armed";

    // Prefix of the tag that stores the camp's campfire position as "x,y,z".
    public static final String CAMP_FIRE = "friendlyenderman.camp_fire:";

    public static final String BRAM_NAME = "Bram the Smith";
    public static final String BLADE_NAME = "Kynneskeper";
    /**
     * tick runs when game time % 100 == 7, so a check happens once every 100 ticks.
     */
    public static final int CHECK_EVERY_TICKS = 100;
    /**
     * Used twice: as the half-width of the square grid searched for camps, and as how far a
     * player's box is inflated when looking for captives.
     */
    public static final int NEAR = 48;
    public static final int GUARD_HOME_RADIUS = 14;
    public static final String MAP_NAME = "Pillager Camp Map";
    /**
     * Probability that the extra pool added to the outpost loot table yields the map.
     */
    public static final float MAP_CHANCE = 0.5F;

    private CampManager() {
    }

    /**
     * Persistent record: populated holds chunk keys of camps already set up, and ruskOutcome is a
     * plain int that defaults to 0.
     */
    public static final class Data extends SavedData {

        /**
         * Both fields are optional, so stored data missing either one decodes to an empty list or
         * 0.
         */
        static final Codec<Data> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.listOf().optionalFieldOf("Populated", List.of()).forGetter(d -> d.populated),
                Codec.INT.optionalFieldOf("RuskOutcome", 0).forGetter(d -> d.ruskOutcome)
        ).apply(i, Data::new));

        /**
         * Data::new (no-arg) supplies an empty record when nothing is stored yet.
         */
        static final SavedDataType<Data> TYPE =
                new SavedDataType<>(Identifier.fromNamespaceAndPath("friendlyenderman", "pillager_camps"),
                        Data::new, CODEC, null);

        final List<Long> populated;

        int ruskOutcome;

        Data() {
            this(List.of(), 0);
        }

        Data(List<Long> populated, int ruskOutcome) {
            // Copies into a mutable list because ensurePopulated appends to it, and List.of() from
            // the empty constructor can't be appended to.
            this.populated = new ArrayList<>(populated);
            this.ruskOutcome = ruskOutcome;
        }
    }

    private static Data data(ServerLevel level) {
        // Always reads the overworld's storage, so every level passed in shares the same record.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(Data.TYPE);
    }

    public static int ruskOutcome(ServerLevel level) {
        return data(level).ruskOutcome;
    }

    public static void setRuskOutcome(ServerLevel level, int outcome) {
        Data d = data(level);
        d.ruskOutcome = outcome;
        // Marks the record dirty so the new value is written on the next save.
        d.setDirty();
    }


    public static void register() {
        CampMapFunction.register();
        CampStory.register();

        // Skips every table except the built-in pillager outpost table, and also skips it when its
        // source is not built-in.
        LootTableEvents.MODIFY.register((key, table, source, registries) -> {
            if (!source.isBuiltin() || !key.equals(BuiltInLootTables.PILLAGER_OUTPOST)) return;
            // Adds a pool that, when the 0.5 chance passes, yields a filled map run through
            // CampMapFunction and given the item name "Pillager Camp Map".
            table.withPool(LootPool.lootPool()
                    .when(LootItemRandomChanceCondition.randomChance(MAP_CHANCE))
                    .add(LootItem.lootTableItem(Items.FILLED_MAP)
                            .apply(() -> CampMapFunction.create())
                            .apply(SetNameFunction.setName(
                                    Component.literal(MAP_NAME),
                                    SetNameFunction.Target.ITEM_NAME))));
        });

        ServerTickEvents.END_LEVEL_TICK.register(level -> {
            if (level.dimension() != Level.OVERWORLD) return;
            // Fires only when gameTime % 100 equals 7, once every 100 ticks.
            if (level.getGameTime() % CHECK_EVERY_TICKS != 7) return;
            tick(level);
        });

        UseEntityCallback.EVENT.register((player, level, hand, entity, hit) -> {
            if (level.isClientSide() || !(entity instanceof Villager bram)) return InteractionResult.PASS;
            // Passes for anything but the smith, and for the smith once he is armed.
            if (!bram.entityTags().contains(BRAM) || bram.entityTags().contains(BRAM_ARMED)) {
                return InteractionResult.PASS;
            }
            ItemStack held = player.getItemInHand(hand);
            // Any diamond sword is accepted, not just the named blade.
            if (!held.is(Items.DIAMOND_SWORD)) return InteractionResult.PASS;
            returnSword((ServerLevel) level, bram, player instanceof ServerPlayer sp ? sp : null, held);
            // Shrinks only after returnSword has taken its own one-item copy; creative players
            // keep their stack.
            if (!player.getAbilities().instabuild) held.shrink(1);
            return InteractionResult.SUCCESS;
        });
    }

    /**
     * Returns null when the camp structure is not in the registry, and tick then does nothing.
     */
    public static @Nullable Structure structure(ServerLevel level) {
        return level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getValue(CAMP);
    }

    private static void tick(ServerLevel level) {
        Structure camp = structure(level);
        if (camp == null) return;
        data(level);

        // Players close together may find the same camp, which is harmless because ensurePopulated
        // returns early for keys already recorded.
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) continue;
            for (StructureStart start : campsNear(level, player.blockPosition(), camp)) {
                ensurePopulated(level, start);
            }
            // Mobs whose campfire tag can't be parsed are filtered out here, so maybeFree only
            // sees captives with a usable fire position.
            for (Mob prisoner : level.getEntitiesOfClass(Mob.class,
                    player.getBoundingBox().inflate(NEAR),
                    v -> v.entityTags().contains(CAPTIVE) && campFireOf(v) != null)) {
                maybeFree(level, prisoner);
            }
        }
    }

    /**
     * Packs the start's chunk position into one long, so the same camp reached from different
     * sample points gives the same key.
     */
    private static long key(StructureStart start) {
        return start.getChunkPos().pack();
    }

    /**
     * Samples a 7 x 7 grid of points at offsets -48, -32, -16, 0, 16, 32 and 48 on x and z, at the
     * player's height, skipping unloaded ones. It collects valid starts in each point's section
     * and drops duplicates by key. For example, a camp spanning two chunks seen from both is added
     * once.
     */
    public static List<StructureStart> campsNear(ServerLevel level, BlockPos pos, Structure camp) {
        List<StructureStart> out = new ArrayList<>();
        for (int dx = -NEAR; dx <= NEAR; dx += 16) {
            for (int dz = -NEAR; dz <= NEAR; dz += 16) {
                BlockPos p = pos.offset(dx, 0, dz);
                if (!level.isLoaded(p)) continue;
                for (StructureStart start : level.structureManager().startsForStructure(SectionPos.of(p), camp)) {
                    if (start.isValid() && out.stream().noneMatch(s -> key(s) == key(start))) out.add(start);
                }
            }
        }
        return out;
    }

    /**
     * Requires every chunk under the camp box widened by CLEAR_AROUND (5 blocks), the same margin
     * clearTrees and restore work in.
     */
    public static boolean loaded(ServerLevel level, StructureStart start) {
        BoundingBox b = campBox(start);
        return level.hasChunksAt(b.minX() - CLEAR_AROUND, b.minZ() - CLEAR_AROUND, b.maxX() + CLEAR_AROUND, b.maxZ() + CLEAR_AROUND);
    }

    /**
     * Scans the box in betweenClosed order and returns the first match, or null if there is none;
     * immutable() is needed because the iterator reuses one mutable position.
     */
    private static @Nullable BlockPos find(ServerLevel level, BoundingBox box, Block block) {
        for (BlockPos p : BlockPos.betweenClosed(box.minX(), box.minY(), box.minZ(),
                box.maxX(), box.maxY(), box.maxZ())) {
            if (level.getBlockState(p).is(block)) return p.immutable();
        }
        return null;
    }

    public static @Nullable BlockPos campfire(ServerLevel level, StructureStart start) {
        return find(level, campBox(start), Blocks.CAMPFIRE);
    }


    /**
     * Template-local (x, z) cells of each 2 x 2 hut, turned into world centers by hutCenter.
     */
    private static final int[][] ENDRINA_HUT = {{11, 2}, {12, 2}, {11, 3}, {12, 3}};
    private static final int[][] THIRD_HUT = {{18, 2}, {19, 2}, {18, 3}, {19, 3}};
    private static final int[][] SMITH_HUT = {{4, 2}, {5, 2}, {4, 3}, {5, 3}};

    /**
     * clearTrees reaches 30 blocks above the camp box and 5 around it; loaded() checks the same
     * horizontal margin.
     */
    public static final int CLEAR_ABOVE = 30;
    public static final int CLEAR_AROUND = 5;

    /**
     * Uses the first piece's box, falling back to the start's own box when there are no pieces.
     */
    public static BoundingBox campBox(StructureStart start) {
        return start.getPieces().isEmpty()
                ? start.getBoundingBox()
                : start.getPieces().getFirst().getBoundingBox();
    }

    /**
     * Steps one block down because hutCenter puts y one above the piece's base.
     */
    public static @Nullable BlockPos endrinaSpot(ServerLevel level, StructureStart start) {
        Vec3 c = endrinaCenter(level, start);
        return c == null ? null : BlockPos.containing(c.x, c.y - 1, c.z);
    }


    public static @Nullable Vec3 endrinaCenter(ServerLevel level, StructureStart start) {
        return hutCenter(start, ENDRINA_HUT);
    }


    // Averages the template-local hut cells, transformed into world space by the first piece's rotation.
    public static @Nullable Vec3 hutCenter(StructureStart start, int[][] cells) {
        if (!start.getPieces().isEmpty()
                && start.getPieces().getFirst() instanceof PoolElementStructurePiece piece) {
            double x = 0, z = 0;
            for (int[] local : cells) {
                BlockPos p = StructureTemplate.transform(new BlockPos(local[0], 0, local[1]),
                        Mirror.NONE, piece.getRotation(), BlockPos.ZERO)
                        .offset(piece.getPosition());
                x += p.getX() + 0.5;
                z += p.getZ() + 0.5;
            }
            // Example: ENDRINA_HUT on an unrotated piece at P gives x values 11.5, 12.5, 11.5,
            // 12.5 averaging 12.0 and z values 2.5, 2.5, 3.5, 3.5 averaging 3.0, so the center is
            // (P.x+12.0, P.y+1, P.z+3.0). That point is the corner shared by the four cells.
            return new Vec3(x / cells.length, piece.getPosition().getY() + 1, z / cells.length);
        }
        return null;
    }

    /**
     * Clears trees, then re-places the structure chunk by chunk over the camp box.
     */
    private static void restore(ServerLevel level, StructureStart start) {
        BoundingBox box = campBox(start);
        clearTrees(level, box);
        ChunkGenerator gen = level.getChunkSource().getGenerator();
        // Seeding from world seed XOR camp key gives every restore of the same camp the same
        // random sequence.
        RandomSource random = RandomSource.create(level.getSeed() ^ key(start));
        for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++) {
            for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++) {
                ChunkPos chunk = new ChunkPos(cx, cz);
                // Each area is a full-height 16 x 16 column, so placeInChunk is limited to one
                // chunk at a time.
                BoundingBox area = new BoundingBox(cx << 4, level.getMinY(), cz << 4,
                        (cx << 4) + 15, level.getMaxY(), (cz << 4) + 15);
                start.placeInChunk(level, level.structureManager(), gen, random, area, chunk);
            }
        }
    }

    private static boolean treePart(BlockState st) {
        return st.is(BlockTags.LOGS) || st.is(BlockTags.LEAVES) || st.is(Blocks.VINE)
                || st.is(Blocks.BROWN_MUSHROOM_BLOCK) || st.is(Blocks.RED_MUSHROOM_BLOCK)
                || st.is(Blocks.MUSHROOM_STEM);
    }

    /**
     * Scans from 2 below the box up to 30 above its top, and 5 blocks outward on each side.
     */
    private static void clearTrees(ServerLevel level, BoundingBox box) {
        int top = box.maxY() + CLEAR_ABOVE;
        for (BlockPos p : BlockPos.betweenClosed(box.minX() - CLEAR_AROUND, box.minY() - 2, box.minZ() - CLEAR_AROUND,
                box.maxX() + CLEAR_AROUND, top, box.maxZ() + CLEAR_AROUND)) {
            BlockState st = level.getBlockState(p);
            if (!treePart(st)) continue;
            boolean inside = box.isInside(p);
            boolean log = st.is(BlockTags.LOGS);
            // Keep the camp's own logs and the bottom log of trees standing on solid ground nearby.
            boolean keep = (inside && log && p.getY() <= box.maxY())
                    || (!inside && log && !level.getBlockState(p.below()).is(BlockTags.LOGS)
                    && level.getBlockState(p.below()).isFaceSturdy(level, p.below(), Direction.UP)
                    && p.getY() <= box.minY() + 2);
            // Uses only the client-update flag, so no neighbour block updates are triggered.
            // Leaves, vines and mushroom blocks are always removed, and logs are removed unless
            // the rule above keeps them.
            if (!keep) level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Returns true when the camp was already set up or has just been set up; on false the key
     * stays unrecorded, so a later check tries again.
     */
    private static boolean ensurePopulated(ServerLevel level, StructureStart start) {
        Data d = data(level);
        long key = key(start);
        if (d.populated.contains(key)) return true;
        if (!populate(level, start)) return false;
        d.populated.add(key);
        d.setDirty();
        return true;
    }

    /**
     * Searches square rings of growing radius, from 0 to radius, checking dy -1, 0 and 1 at each
     * cell. It returns the first spot with air at the spot and the block above it and a collidable
     * block below, or null if no ring up to radius has one. Radius 0 tests near itself first.
     */
    private static @Nullable BlockPos standable(ServerLevel level, BlockPos near, int radius) {
        for (int r = 0; r <= radius; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    for (int dy = -1; dy <= 1; dy++) {
                        BlockPos p = near.offset(dx, dy, dz);
                        if (level.getBlockState(p).isAir() && level.getBlockState(p.above()).isAir()
                                && !level.getBlockState(p.below()).getCollisionShape(level, p.below()).isEmpty()) {
                            return p;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns false without changing anything when the chunks aren't loaded or no campfire is
     * found; only after both checks pass is the structure restored and populated.
     */
    private static boolean populate(ServerLevel level, StructureStart start) {
        if (!loaded(level, start)) return false;
        BlockPos fire = campfire(level, start);
        if (fire == null) return false;
        restore(level, start);

        boolean first = EndyManager.firstTime(level);
        boolean endrina = EndyManager.wantsCamp(level);
        BlockPos hutSpot = endrinaSpot(level, start);
        // Takes the hut spot and moves 3 blocks toward the fire on each axis and 1 up. Example:
        // hut spot (10,64,10) and fire (20,64,5) give signs +1 and -1, so front is (13,65,7).
        // Without a hut, front is the fire itself.
        BlockPos front = hutSpot == null ? fire
                : hutSpot.offset(Integer.signum(fire.getX() - hutSpot.getX()) * 3, 1,
                Integer.signum(fire.getZ() - hutSpot.getZ()) * 3);

        String huts;
        // The first camp gets a fixed cast: two named crossbow taunters flanking front, two axe
        // guards, Rusk holding the blade, and the smith near the grindstone.
        if (first) {
            guard(level, fire, front.offset(-1, 0, 0), "Grizzle", new ItemStack(Items.CROSSBOW), true);
            Pillager snitch = guard(level, fire, front.offset(1, 0, 0), "Snitch", new ItemStack(Items.CROSSBOW), true);
            if (snitch != null) {
                snitch.setItemSlot(EquipmentSlot.OFFHAND, journal());
                // A drop chance above 1 makes the item drop whenever the mob dies.
                snitch.setDropChance(EquipmentSlot.OFFHAND, 2.0F);
            }
            guard(level, fire, fire.offset(-3, 0, 2), "Mott", new ItemStack(Items.STONE_AXE), false);
            guard(level, fire, fire.offset(3, 0, -2), "Varrick", new ItemStack(Items.STONE_AXE), false);
            ItemStack blade = blade(level);
            Pillager rusk = guard(level, fire, fire.offset(2, 0, 2), "Rusk", blade, false);
            if (rusk != null) rusk.setDropChance(EquipmentSlot.MAINHAND, 2.0F);
            BlockPos grindstone = find(level, campBox(start), Blocks.GRINDSTONE);
            bram(level, grindstone != null ? grindstone : BlockPos.containing(hutCenter(start, SMITH_HUT)), fire);
            // Builds the hut summary used only in the log line below.
            huts = BRAM_NAME + ", Endrina, " + prisoner(level, start, fire, THIRD_HUT, true);
        } else {
            // Five candidate spots, but n is 3 to 5 because nextInt(3) yields 0 to 2.
            BlockPos[] spots = {front.offset(-2, 0, 0), front.offset(2, 0, 0),
                    fire.offset(-3, 0, 2), fire.offset(3, 0, -2), fire.offset(2, 0, 3)};
            int n = 3 + level.getRandom().nextInt(3);
            for (int i = 0; i < n; i++) {
                // Guard 0 always gets a crossbow and guard 1 always an axe, while the rest are a
                // coin flip; crossbow guards are taunters only when Endrina is wanted here.
                boolean crossbow = i == 0 || (i != 1 && level.getRandom().nextBoolean());
                guard(level, fire, spots[i], null, new ItemStack(crossbow ? Items.CROSSBOW : Items.STONE_AXE),
                        crossbow && endrina);
            }
            // The smith hut is filled with golemFits false, and the Endrina hut gets a random
            // prisoner only when Endrina is not placed.
            huts = prisoner(level, start, fire, SMITH_HUT, false) + ", "
                    + (endrina ? "Endrina" : prisoner(level, start, fire, ENDRINA_HUT, true)) + ", "
                    + prisoner(level, start, fire, THIRD_HUT, true);
        }
        if (endrina) {
            FEnderman endy = placeEndy(level, start);
            // Reports the capture with the camp box center once the captive enderman is in place.
            if (endy != null) EndyManager.caughtAt(level, endy, campBox(start).getCenter());
        }
        FriendlyEnderman.LOGGER.info("Pillager camp at {} set up ({}): huts: {}", fire,
                first ? "the first one" : "ordinary", huts);
        return true;
    }

    public static final String JOURNAL_TITLE = "Camp Log";
    public static final String JOURNAL_AUTHOR = "Snitch";

    /**
     * One string per book page, in order; journal() wraps each one in a literal component.
     */
    public static final List<String> JOURNAL = List.of(
            "Day 1.\nOrders fae the mansion: haud this camp, keep the road tae the outpost open."
                    + "\n\nBram the smith keeps oor blades sharp. He girns. He sharpens.",
            "Day 3.\nRusk took Bram's diamond sword. Cries it his noo."
                    + "\n\nBram says he'll get it back. Bram's in a hut. Rusk isnae.",
            "Day 4.\nThe patrol came back wi somethin tall in a net. An enderwumman."
                    + "\n\nTook six o us. Varrick lost a tooth.\n\nRusk says the mansion'll pay weel fer her.",
            "Day 5.\nShe screamed aw nicht. Mott tied her gob shut."
                    + "\n\nGrizzle says dinnae look her in the een. Ah looked. Ah'll no again.",
            "Day 6.\nPit her in a boat. Enderfolk cannae blink awa oot o a boat."
                    + "\n\nSmart, us. Snitch's idea.\n(Mine.)",
            "Day 10.\nShe blethers in her ain tongue. Sounds like she's laughin at us."
                    + "\n\nGrizzle pokes her tae shut her up. She growls."
                    + "\n\nThe mansion wagon comes in three days.",
            "Day 11.\nSomethin's been watchin the camp fae the trees."
                    + "\n\nProbably naethin.");

    public static ItemStack journal() {
        ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
        List<Filterable<Component>> pages = new ArrayList<>();
        for (String page : JOURNAL) pages.add(Filterable.passThrough(Component.literal(page)));
        // Unfiltered title and pages, generation 0, marked as resolved.
        book.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(
                Filterable.passThrough(JOURNAL_TITLE), JOURNAL_AUTHOR, 0, pages, true));
        return book;
    }

    /**
     * Returns null, spawning nothing, when no standable spot lies within 4 blocks of at or the
     * pillager can't be created. The weapon stack is equipped as passed.
     */
    private static @Nullable Pillager guard(ServerLevel level, BlockPos fire, BlockPos at,
                                      @Nullable String name, ItemStack weapon, boolean taunter) {
        BlockPos spot = standable(level, at, 4);
        Pillager p = EntityType.PILLAGER.create(level, EntitySpawnReason.STRUCTURE);
        if (spot == null || p == null) return null;
        p.snapTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, level.getRandom().nextFloat() * 360, 0);
        if (name != null) p.setCustomName(Component.literal(name));
        p.setItemSlot(EquipmentSlot.MAINHAND, weapon);
        // 0.085 is the vanilla default equipment drop chance; callers may raise it afterward, as
        // Rusk's blade does.
        p.setDropChance(EquipmentSlot.MAINHAND, 0.085F);
        // Keeps guards from despawning while players are away.
        p.setPersistenceRequired();
        p.addTag(GUARD);
        if (taunter) p.addTag(TAUNTER);
        // Ties each guard to the campfire within GUARD_HOME_RADIUS (14 blocks).
        p.setHomeTo(fire, GUARD_HOME_RADIUS);
        level.addFreshEntity(p);
        return p;
    }

    public static ItemStack blade(ServerLevel level) {
        ItemStack blade = new ItemStack(Items.DIAMOND_SWORD);
        blade.set(DataComponents.CUSTOM_NAME, Component.literal(BLADE_NAME));
        // Sharpness V is looked up from the registry; getOrThrow throws if the entry is missing.
        blade.enchant(level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(Enchantments.SHARPNESS), 5);
        return blade;
    }

    public static @Nullable Vec3 smithHut(StructureStart start) {
        return hutCenter(start, SMITH_HUT);
    }

    /**
     * Places the smith within 2 blocks of the given spot as a level-2 weaponsmith with 20 XP.
     * Example fire tag: fire (100,64,-20) gives "friendlyenderman.camp_fire:100,64,-20", which
     * campFireOf parses back.
     */
    public static @Nullable Villager bram(ServerLevel level, BlockPos grindstone, BlockPos fire) {
        BlockPos spot = standable(level, grindstone, 2);
        Villager v = EntityType.VILLAGER.create(level, EntitySpawnReason.STRUCTURE);
        if (spot == null || v == null) return null;
        v.snapTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, 0, 0);
        v.setVillagerData(v.getVillagerData().withProfession(level.registryAccess(), VillagerProfession.WEAPONSMITH)
                .withLevel(2));
        v.setVillagerXp(20);
        v.setCustomName(Component.literal(BRAM_NAME));
        v.setPersistenceRequired();
        v.addTag(BRAM);
        v.addTag(CAPTIVE);
        v.addTag("friendlyenderman.npc_driven");
        v.addTag(CAMP_FIRE + fire.getX() + "," + fire.getY() + "," + fire.getZ());
        level.addFreshEntity(v);
        return v;
    }

    /**
     * pick is 0 for an allay, 1 for an iron golem, 2 for a wandering trader and 3 for an empty
     * hut. When a golem doesn't fit, a 1 is rerolled to 0 or 2, giving 3/8 allay, 3/8 trader and
     * 1/4 empty. Returns the type's short name or "empty".
     */
    private static String prisoner(ServerLevel level, StructureStart start, BlockPos fire,
                                   int[][] hut, boolean golemFits) {
        Vec3 c = hutCenter(start, hut);
        int pick = level.getRandom().nextInt(4);
        if (!golemFits && pick == 1) pick = level.getRandom().nextBoolean() ? 0 : 2;
        if (c == null || pick == 3) return "empty";
        // The smith hut prisoner is centered on the single cell (5,3) rather than on the 2 x 2
        // average.
        if (hut == SMITH_HUT) c = hutCenter(start, new int[][]{{5, 3}});
        Mob spawned = switch (pick) {
            case 0 -> EntityType.ALLAY.create(level, EntitySpawnReason.STRUCTURE);
            case 1 -> EntityType.IRON_GOLEM.create(level, EntitySpawnReason.STRUCTURE);
            default -> EntityType.WANDERING_TRADER.create(level, EntitySpawnReason.STRUCTURE);
        };
        if (spawned == null) return "empty";
        spawned.snapTo(c.x, c.y, c.z, level.getRandom().nextFloat() * 360, 0);
        spawned.setPersistenceRequired();
        spawned.addTag(CAPTIVE);
        spawned.addTag(CAMP_FIRE + fire.getX() + "," + fire.getY() + "," + fire.getZ());
        // The allay has AI off so it stays put until freed; a despawn delay of 0 stops the
        // trader's despawn countdown while captive.
        if (spawned instanceof Allay allay) allay.setNoAi(true);
        if (spawned instanceof WanderingTrader trader) trader.setDespawnDelay(0);
        level.addFreshEntity(spawned);
        return spawned.getType().toShortString();
    }

    /**
     * Reads the first tag with the campfire prefix. A malformed value, such as a non-number or too
     * few parts, throws a RuntimeException and yields null, and later tags are not tried.
     */
    private static @Nullable BlockPos campFireOf(Entity v) {
        for (String t : v.entityTags()) {
            if (!t.startsWith(CAMP_FIRE)) continue;
            String[] xyz = t.substring(CAMP_FIRE.length()).split(",");
            try {
                return new BlockPos(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]));
            } catch (RuntimeException e) {
                return null;
            }
        }
        return null;
    }

    private static void maybeFree(ServerLevel level, Mob prisoner) {
        BlockPos fire = campFireOf(prisoner);
        if (fire == null) return;
        // Release is blocked by any living raider within 32 blocks that CampStory.blocksRelease
        // accepts, provided it is a camp guard or lies within 16 blocks of the prisoner.
        List<Raider> foes = level.getEntitiesOfClass(Raider.class, prisoner.getBoundingBox().inflate(32),
                r -> r.isAlive() && CampStory.blocksRelease(r)
                        && (r.entityTags().contains(GUARD) || r.distanceTo(prisoner) < 16));
        if (!foes.isEmpty()) return;
        boolean allay = prisoner instanceof Allay;
        if (!allay) {
            // Non-allays must have a complete path to within 3 blocks of the fire, so a captive
            // still walled in its hut stays tagged and is retried on the next check.
            Path path = prisoner.getNavigation().createPath(fire, 3);
            if (path == null || !path.canReach()) {
                if (prisoner.entityTags().contains(BRAM)) {
                    EndrinaSettings.debug("Bram can't leave yet: no way out of his hut to the campfire");
                }
                return;
            }
        }
        prisoner.removeTag(CAPTIVE);
        // The vector runs from the prisoner to the fire, scaled to 20, so the target lies 20
        // blocks past the fire on the far side. Example: prisoner 10 blocks west gives about
        // (20,0,0), so the target is fire+20 on x; the int casts truncate toward zero.
        Vec3 away = Vec3.atCenterOf(fire).subtract(prisoner.position()).normalize().scale(20);
        BlockPos target = fire.offset((int) away.x, 0, (int) away.z);
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, prisoner.getX(), prisoner.getEyeY() + 0.3,
                prisoner.getZ(), 10, 0.4, 0.4, 0.4, 0.0);
        if (prisoner instanceof Villager bram) {
            bram.removeTag("friendlyenderman.npc_driven");
            // The smith walks through his brain's walk target at speed 0.6, stopping within 2
            // blocks, and players within 24 blocks get his line.
            bram.getBrain().setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(target, 0.6F, 2));
            level.playSound(null, bram.getX(), bram.getEyeY(), bram.getZ(), SoundEvents.VILLAGER_CELEBRATE,
                    SoundSource.NEUTRAL, 1, 1);
            for (ServerPlayer p : level.players()) {
                if (p.distanceTo(bram) < 24) {
                    p.sendSystemMessage(Component.literal(
                            "<" + BRAM_NAME + "> Free at last! If you ever find my blade, bring it back to me."));
                }
            }
        } else if (prisoner instanceof WanderingTrader trader) {
            trader.getNavigation().moveTo(target.getX() + 0.5, target.getY(), target.getZ() + 0.5, 0.6);
            // The freed trader is given a despawn countdown of 24000 ticks.
            trader.setDespawnDelay(24000);
            level.playSound(null, trader.getX(), trader.getEyeY(), trader.getZ(), SoundEvents.WANDERING_TRADER_YES,
                    SoundSource.NEUTRAL, 1, 1);
        } else if (allay) {
            // The allay only gets its AI back; it is given no destination.
            prisoner.setNoAi(false);
            level.playSound(null, prisoner.getX(), prisoner.getEyeY(), prisoner.getZ(),
                    SoundEvents.ALLAY_AMBIENT_WITHOUT_ITEM, SoundSource.NEUTRAL, 1, 1.2F);
        }
    }

    private static void returnSword(ServerLevel level, Villager bram, @Nullable ServerPlayer player, ItemStack sword) {
        // Equips a one-item copy, so the caller's stack is left for the callback to shrink; a drop
        // chance of 0 keeps him from dropping it.
        bram.setItemSlot(EquipmentSlot.MAINHAND, sword.copyWithCount(1));
        bram.setDropChance(EquipmentSlot.MAINHAND, 0.0F);
        bram.addTag(BRAM_ARMED);
        level.playSound(null, bram.getX(), bram.getEyeY(), bram.getZ(), SoundEvents.VILLAGER_YES,
                SoundSource.NEUTRAL, 1, 1);
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, bram.getX(), bram.getEyeY() + 0.3, bram.getZ(),
                12, 0.4, 0.4, 0.4, 0.0);
        if (player != null) {
            player.sendSystemMessage(Component.literal("<" + BRAM_NAME + "> My blade! You found it. Thank you, friend."));
            // Only a server player gets the message and the "return_to_sender" award.
            FEnderman.award(level, player, "return_to_sender");
        }
    }


    /**
     * Reuses an empty boat within 1.5 blocks of the hut center, taking the last one found, or else
     * spawns a dark oak boat there. Returns null when the hut center is unknown or an entity can't
     * be created.
     */
    private static @Nullable FEnderman placeEndy(ServerLevel level, StructureStart start) {
        Vec3 c = endrinaCenter(level, start);
        BlockPos fire = campfire(level, start);
        if (c == null) return null;

        Boat boat = null;
        for (Boat b : level.getEntitiesOfClass(Boat.class,
                new AABB(c, c).inflate(1.5), b -> b.getPassengers().isEmpty())) {
            boat = b;
        }

        // Converts the direction to the fire into yaw by subtracting 90 from atan2(dz, dx).
        // Example: fire due east (+x) gives atan2 0 and yaw -90, which faces +x; with no fire the
        // yaw is 0.
        float yaw = fire == null ? 0 : (float) (Math.toDegrees(Math.atan2(
                fire.getZ() + 0.5 - c.z, fire.getX() + 0.5 - c.x)) - 90);
        double x = c.x, z = c.z, y = c.y;

        if (boat == null) {
            boat = EntityType.DARK_OAK_BOAT.create(level, EntitySpawnReason.EVENT);
            if (boat == null) return null;
            boat.snapTo(x, y, z, yaw, 0);
            level.addFreshEntity(boat);
        }

        FEnderman endy = ModEntities.FENDERMAN.create(level, EntitySpawnReason.EVENT);
        if (endy == null) return null;
        endy.snapTo(x, y, z, yaw, 0);
        // Made captive before being added to the level, then seated in the boat.
        endy.becomeCaptiveEndy();
        level.addFreshEntity(endy);
        endy.startRiding(boat, true, true);
        return endy;
    }
}
