/*
 * Covers the pillager camp on a booted host. PlaceCamp registers the camp structure if needed,
 * builds a stone template with a campfire, grindstone and fences, records a StructureStart and
 * places the blocks; about 110 ticks then let the camp check populate it. The helpers find the
 * cast by custom name or tag within 30 blocks of FIRE, kill the four guards with player hits, and
 * drive the client's reply wheel by waiting for a reply text and pressing the key for a slot. The
 * tests follow the camp through population, the outpost map, guard behaviour, the spared and
 * fought endings of Rusk's talk, the protections, and the codec round trip of the saved data.
 */
package net.quaneria.friendlyenderman.entity.camp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.fabricmc.fabric.api.loot.v3.LootTableSource;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.StandInServerMain;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.quaneria.friendlyenderman.config.EndrinaSettings;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The pillager camp: the map, its population, the guards, Rusk's talk and fight, protections, saved data. */
class CampTest {
    /**
     * The template's corner sits here, so template coordinates add to it directly.
     */
    static final BlockPos PIECE = new BlockPos(20, 63, 20);
    /** The campfire in the world: template (12, 1, 9) from the piece. */
    static final BlockPos FIRE = PIECE.offset(12, 1, 9);

    /** The host's part: the camp structure registered, one camp start added and built by world generation. */
    static StructureStart placeCamp(ServerLevel level) {
        Registry<Structure> structures = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        Structure camp = structures.getValue(CampManager.CAMP);
        // The structure is registered only when the lookup finds none, so a second placeCamp does
        // not register it again.
        if (camp == null) camp = Registry.register(structures, CampManager.CAMP, new Structure());
        StructureTemplate template = new StructureTemplate();
        // A 24 by 13 stone floor on template y 0; the campfire, grindstone and fences stand one
        // block up on y 1.
        for (int x = 0; x < 24; x++) {
            for (int z = 0; z < 13; z++) template.addBlock(new BlockPos(x, 0, z), Blocks.STONE.defaultBlockState());
        }
        template.addBlock(new BlockPos(12, 1, 9), Blocks.CAMPFIRE.defaultBlockState());
        template.addBlock(new BlockPos(4, 1, 1), Blocks.GRINDSTONE.defaultBlockState());
        // Six fence posts; the one at (4, 1, 4) is the block the protection check in the spared
        // test tries to break.
        for (int[] f : new int[][]{{3, 2}, {3, 3}, {6, 2}, {6, 3}, {4, 4}, {5, 4}}) {
            template.addBlock(new BlockPos(f[0], 1, f[1]), Blocks.OAK_FENCE.defaultBlockState());
        }
        List<StructurePiece> pieces = new ArrayList<>();
        pieces.add(new PoolElementStructurePiece(template, PIECE, Rotation.NONE));
        // The start is keyed to the chunk holding PIECE, and that chunk's packed position is what
        // the populated set later records.
        StructureStart start = new StructureStart(camp, new ChunkPos(PIECE), pieces);
        level.structureManager().addStart(start);
        // The blocks are placed directly, so they exist as if world generation had built them.
        template.placeInWorld(level, PIECE, PIECE, new StructurePlaceSettings(), level.getRandom(), 2);
        return start;
    }

    static void ticks(StandInServerMain host, int n) {
        for (int i = 0; i < n; i++) host.tick();
    }

    static Pillager named(ServerLevel level, String name) {
        // The search covers 30 blocks around the fire and needs an exact custom name; it gives
        // null when no such pillager exists, so tests can assert absence.
        return level.getEntitiesOfClass(Pillager.class, new net.minecraft.world.phys.AABB(FIRE).inflate(30),
                p -> p.getCustomName() != null && p.getCustomName().getString().equals(name)).stream()
                .findFirst().orElse(null);
    }

    static Villager bram(ServerLevel level) {
        // Bram is found by tag, and getFirst throws if he is missing, failing the test at once.
        return level.getEntitiesOfClass(Villager.class, new net.minecraft.world.phys.AABB(FIRE).inflate(30),
                v -> v.entityTags().contains(CampManager.BRAM)).getFirst();
    }

    /** The player picks a wheel slot with its key (numpad or arrows, as set), on the client. */
    static void pick(StandInServerMain host, int slot) {
        // Slots 0 to 3 map to up, down, left and right, or to numpad 8, 2, 4 and 6 when wheelKeys
        // is not 1.
        int[] keys = EndrinaSettings.wheelKeys() == 1
                ? new int[]{GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_RIGHT}
                : new int[]{GLFW.GLFW_KEY_KP_8, GLFW.GLFW_KEY_KP_2, GLFW.GLFW_KEY_KP_4, GLFW.GLFW_KEY_KP_6};
        Minecraft.getInstance().pressKey(keys[slot]);
        // One host tick runs while the key is held, so the client sees the press before the
        // release.
        host.tick();
        Minecraft.getInstance().releaseKey(keys[slot]);
    }

    /** Ticks until the wheel is open on the client (its four replies drawn), at most n ticks. */
    static void untilWheel(StandInServerMain host, String reply, int n) {
        // The texts are checked after each tick; after n ticks without the reply an AssertionError
        // names it.
        for (int i = 0; i < n; i++) {
            host.tick();
            // (the cross wheel may draw its replies in capitals)
            if (Minecraft.getInstance().lastGui.texts.stream().anyMatch(t -> t.text().equalsIgnoreCase(reply))) return;
        }
        throw new AssertionError("no wheel with \"" + reply + "\"");
    }

    /** Kills the four guards by the player's hand (the first hit raises the alarm). */
    static void killGuards(StandInServerMain host) {
        // A hit of 100 is far above a pillager's health, so each guard dies in one blow. Grizzle
        // comes first, so his hit is the one that raises the alarm.
        for (String n : List.of("Grizzle", "Snitch", "Mott", "Varrick")) {
            Pillager g = named(host.level, n);
            g.hurtServer(host.level, host.level.damageSources().playerAttack(host.player), 100.0F);
        }
    }

    /** Job: a player near a placed camp gets it set up once: the named guards, Bram and captive Endrina. */
    @Test
    void campIsPopulatedOnceWithItsStoryCast() {
        StandInServerMain host = StandInServerMain.boot();
        StructureStart start = placeCamp(host.level);
        // since generation a vine grew into the camp and a floor block went missing: setting it up
        // clears the vine and places the template again
        host.level.setBlockAndUpdate(FIRE.offset(-2, 1, -2), Blocks.VINE.defaultBlockState());
        host.level.setBlockAndUpdate(PIECE.offset(10, 0, 10), Blocks.AIR.defaultBlockState());
        // 110 ticks give the camp check time to run and populate the camp.
        ticks(host, 110);
        assertTrue(host.level.getBlockState(FIRE.offset(-2, 1, -2)).isAir(), "vine cleared");
        assertTrue(host.level.getBlockState(PIECE.offset(10, 0, 10)).is(Blocks.STONE), "template placed again");
        for (String n : List.of("Grizzle", "Snitch", "Mott", "Varrick", "Rusk")) {
            Pillager p = named(host.level, n);
            assertNotNull(p, n);
            assertTrue(p.entityTags().contains(CampManager.GUARD));
            // Every story pillager, Rusk included, carries the guard tag and has the campfire as
            // home.
            assertEquals(FIRE, p.getHomePosition());
        }
        assertTrue(named(host.level, "Grizzle").entityTags().contains(CampManager.TAUNTER));
        assertFalse(named(host.level, "Mott").entityTags().contains(CampManager.TAUNTER));
        ItemStack log = named(host.level, "Snitch").getItemBySlot(EquipmentSlot.OFFHAND);
        assertEquals("Camp Log", log.get(DataComponents.WRITTEN_BOOK_CONTENT).title().raw());
        ItemStack blade = named(host.level, "Rusk").getMainHandItem();
        assertTrue(blade.is(Items.DIAMOND_SWORD));
        assertEquals("Kynneskeper", blade.getHoverName().getString());

        Villager bram = bram(host.level);
        assertEquals(CampManager.BRAM_NAME, bram.getCustomName().getString());
        assertTrue(bram.entityTags().contains(CampManager.CAPTIVE));
        // The captive tag joins CAMP_FIRE to the fire's x, y and z, here 32,64,29, which ties Bram
        // to this camp.
        assertTrue(bram.entityTags().contains(CampManager.CAMP_FIRE + FIRE.getX() + "," + FIRE.getY() + "," + FIRE.getZ()));
        FEnderman endrina = host.level.getEntitiesOfClass(FEnderman.class,
                new net.minecraft.world.phys.AABB(FIRE).inflate(30), FEnderman::isCaptive).getFirst();
        assertTrue(endrina.isEndy());
        assertTrue(endrina.getVehicle() instanceof Boat);
        // Endrina must sit in the fire's column: PIECE x plus 12, which is 32, to within 1e-9.
        assertEquals(PIECE.getX() + 12.0, endrina.getX(), 1e-9, "in her hut");

        // the next checks leave a populated camp alone: no second cast
        ticks(host, 200);
        assertEquals(5, host.level.getEntitiesOfClass(Pillager.class,
                new net.minecraft.world.phys.AABB(FIRE).inflate(30), p -> true).size());
        assertTrue(CampManager.ruskOutcome(host.level) == 0);
        // The saved populated set holds the packed chunk position of this start.
        assertTrue(host.level.getDataStorage().get(CampManager.Data.TYPE).populated
                .contains(start.getChunkPos().pack()));

        // a camp with no campfire is not set up (and tried again later)
        StandInServerMain other = StandInServerMain.boot();
        StructureStart bare = new StructureStart(start.getStructure(), new ChunkPos(PIECE),
                List.of(new PoolElementStructurePiece(new StructureTemplate(), PIECE, Rotation.NONE)));
        other.level.structureManager().addStart(bare);
        ticks(other, 110);
        assertNull(named(other.level, "Rusk"));
        // ComputeIfAbsent is used because the data may never have been created on this host.
        assertFalse(other.level.getDataStorage().computeIfAbsent(CampManager.Data.TYPE).populated
                .contains(bare.getChunkPos().pack()));
    }

    /** The outpost chest's built-in table gets the camp map; rolled near a camp it marks the camp with a red X. */
    @Test
    void outpostChestGivesAMapToTheCamp() {
        StandInServerMain host = StandInServerMain.boot();
        placeCamp(host.level);
        // The modify event is fired twice for the outpost table, once with a vanilla source and
        // once with a data pack source, each into its own empty builder.
        LootTable.Builder outpost = LootTable.lootTable();
        LootTableEvents.MODIFY.invoker().modifyLootTable(BuiltInLootTables.PILLAGER_OUTPOST, outpost,
                LootTableSource.VANILLA, host.level.registryAccess());
        LootTable.Builder replaced = LootTable.lootTable();
        LootTableEvents.MODIFY.invoker().modifyLootTable(BuiltInLootTables.PILLAGER_OUTPOST, replaced,
                LootTableSource.DATA_PACK, host.level.registryAccess());
        // The data pack builder must stay without pools, while the vanilla one gains exactly one.
        assertTrue(replaced.build().getPools().isEmpty(), "a data pack's table is left alone");
        LootTable table = outpost.build();
        assertEquals(1, table.getPools().size());

        ItemStack map = ItemStack.EMPTY;
        int rolls = 0;
        // Up to 60 rolls from (-200, 64, 0) until a filled map drops. With the map in half the
        // chests, 60 misses in a row are very unlikely.
        for (; rolls < 60 && map.isEmpty(); rolls++) {
            LootContext context = new LootContext(host.level);
            context.setParameter(LootContextParams.ORIGIN, new Vec3(-200, 64, 0));
            map = table.getRandomItems(context).stream().filter(s -> s.is(Items.FILLED_MAP)).findFirst()
                    .orElse(ItemStack.EMPTY);
        }
        assertFalse(map.isEmpty(), "half the chests hold the map");
        assertEquals(CampManager.MAP_NAME, map.getHoverName().getString());
        assertNotNull(map.get(DataComponents.MAP_ID));
        // The decoration keyed "+" is the mark. Its x and z equal the world position of the camp
        // chunk's corner, 16 and 16 for PIECE at (20, 20).
        var marker = map.get(DataComponents.MAP_DECORATIONS).get("+");
        assertEquals(new ChunkPos(PIECE).getWorldPosition().getX(), (int) marker.x());
        assertEquals(new ChunkPos(PIECE).getWorldPosition().getZ(), (int) marker.z());

        // far from any camp (over 100 chunks) the map stays blank
        LootContext far = new LootContext(host.level);
        // (5000, 5000) is over 300 chunks from the camp, past the 100-chunk limit, so any map
        // rolled there has no decorations. The same context is reused for every roll.
        far.setParameter(LootContextParams.ORIGIN, new Vec3(5000, 64, 5000));
        ItemStack blank = ItemStack.EMPTY;
        for (int i = 0; i < 60 && blank.isEmpty(); i++) {
            blank = table.getRandomItems(far).stream().filter(s -> s.is(Items.FILLED_MAP)).findFirst()
                    .orElse(ItemStack.EMPTY);
        }
        assertNull(blank.get(DataComponents.MAP_DECORATIONS));
    }

    /** Guards: taunters poke the captive, calm guards drop targets, Rusk watches; alarms and spotting. */
    @Test
    void guardGoalsTauntWatchAndAlarm() {
        StandInServerMain host = StandInServerMain.boot();
        placeCamp(host.level);
        ticks(host, 110);
        Pillager grizzle = named(host.level, "Grizzle");
        Pillager mott = named(host.level, "Mott");
        Pillager rusk = named(host.level, "Rusk");
        FEnderman endrina = host.level.getEntitiesOfClass(FEnderman.class,
                new net.minecraft.world.phys.AABB(FIRE).inflate(30), FEnderman::isCaptive).getFirst();

        // calm guards drop any target
        mott.setTarget(host.player);
        host.tick();
        assertNull(mott.getTarget());
        // Rusk stands and watches the nearest player within 32 (move the player in)
        host.player.setPos(FIRE.getX() + 8.5, 64, FIRE.getZ() - 20.5);
        Vec3 ruskAt = rusk.position();
        ticks(host, 3);
        assertEquals(ruskAt, rusk.position());
        // The expected head yaw uses the same atan2-minus-90 conversion; the wrapped difference
        // must be within 1 degree.
        float toPlayer = (float) (Math.toDegrees(Math.atan2(host.player.getZ() - rusk.getZ(),
                host.player.getX() - rusk.getX())) - 90.0);
        assertEquals(0.0F, net.minecraft.util.Mth.wrapDegrees(rusk.getYHeadRot() - toPlayer), 1.0F);

        // a taunter goes to the captive and pokes her within the first 1400 ticks
        boolean poked = false;
        for (int i = 0; i < 1400 && !poked; i++) {
            // Sounds are cleared before each tick, so when the loop ends the log holds only the
            // sounds of the tick with the poke, and the ambient check below reads that same tick.
            host.level.sounds.clear();
            host.tick();
            // the bonk: the taunter's cheer as he pokes her
            poked = host.level.sounds.stream().anyMatch(snd -> snd.contains("pillager.celebrate"));
        }
        assertTrue(poked, "a taunter poked her");
        assertTrue(host.level.sounds.stream().anyMatch(snd -> snd.contains("pillager.ambient neutral")),
                "and starts saying something about her");
        // Either taunter may have done the poking, so Grizzle or Snitch within 3 blocks of her
        // passes.
        assertTrue(grizzle.distanceTo(endrina) < 3.0 || named(host.level, "Snitch").distanceTo(endrina) < 3.0);

        // a player within 6 of a guard in sight: the alarm goes off, every story pillager tagged, guards target him
        host.player.setPos(mott.getX() + 3, mott.getY(), mott.getZ());
        ticks(host, 12);
        assertTrue(CampStory.alarmed(rusk));
        assertSame(host.player, mott.getTarget());
        assertTrue(host.level.sounds.stream().anyMatch(s -> s.contains("goat_horn")), "the horn");
        // Mott has an axe: he fights in melee and walks at the player; Grizzle keeps his crossbow
        Vec3 was = mott.position();
        // The player stands 5 blocks off in +x, so closing in means Mott's x grows within 10
        // ticks.
        host.player.setPos(mott.getX() + 5, mott.getY(), mott.getZ());
        ticks(host, 10);
        assertTrue(mott.position().x > was.x, "Mott closes in");
    }

    /** The guards fall, Rusk talks; sparing him frees the prisoners, lifts the locks and is saved. */
    @Test
    void ruskTalkSparedFreesTheCampAndIsSaved() {
        StandInServerMain host = StandInServerMain.boot();
        placeCamp(host.level);
        ticks(host, 110);
        Pillager rusk = named(host.level, "Rusk");
        Villager bram = bram(host.level);
        FEnderman endrina = host.level.getEntitiesOfClass(FEnderman.class,
                new net.minecraft.world.phys.AABB(FIRE).inflate(30), FEnderman::isCaptive).getFirst();
        Boat boat = (Boat) endrina.getVehicle();
        // The player is put 10.5 blocks west and 8.5 north of the fire for the talk; the fight
        // test uses the same spot.
        host.player.setPos(FIRE.getX() - 10.5, 64, FIRE.getZ() - 8.5);

        // protections while Rusk holds the camp: no damage to him, the boat and Bram's fences are refused
        float hp = rusk.getHealth();
        // While Rusk holds the camp a player hit is refused: hurtServer returns false and his
        // health is unchanged.
        assertFalse(rusk.hurtServer(host.level, host.level.damageSources().playerAttack(host.player), 5.0F));
        assertEquals(hp, rusk.getHealth());
        // Attacking the boat through the Fabric callback fails; the hit-result argument is null.
        assertEquals(InteractionResult.FAIL, AttackEntityCallback.EVENT.invoker()
                .interact(host.player, host.level, InteractionHand.MAIN_HAND, boat, null));
        BlockPos fence = PIECE.offset(4, 1, 4);
        // Breaking the fence at template (4, 1, 4) is refused, and the action-bar note is sent to
        // the player.
        assertFalse(PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(host.level, host.player, fence,
                host.level.getBlockState(fence), null));
        assertTrue(host.newMessages().contains("[action bar] Not yet. Rusk is still watching."));

        killGuards(host);
        // 300 ticks after the guards are gone he opens the talk: his opening lines, then the wheel
        untilWheel(host, "I don't want to fight.", 900);
        assertEquals(CampStory.TALK, CampStory.state(rusk));
        // Slot 1 presses the down arrow or numpad 2; within 600 ticks he must be LEAVING.
        pick(host, 1);
        for (int i = 0; i < 600 && CampStory.state(rusk) != CampStory.LEAVING; i++) host.tick();
        assertEquals(CampStory.LEAVING, CampStory.state(rusk));
        // The spared outcome is already stored, and he has dropped his sword somewhere within 3
        // blocks.
        assertEquals(CampStory.SPARED_BEFORE, CampManager.ruskOutcome(host.level));
        assertTrue(rusk.getMainHandItem().isEmpty());
        ItemEntity dropped = host.level.getEntitiesOfClass(ItemEntity.class,
                rusk.getBoundingBox().inflate(3), e -> e.getItem().is(Items.DIAMOND_SWORD)).getFirst();

        // the next camp check frees Bram (he walks out and thanks the player); the locks are off
        host.player.setPos(bram.getX() + 5, 64, bram.getZ());
        host.newMessages();
        ticks(host, 100);
        assertFalse(bram.entityTags().contains(CampManager.CAPTIVE));
        assertTrue(host.newMessages().contains("<Bram the Smith> Free at last! If you ever find my blade, bring it back to me."));
        // With Rusk spared, the same boat attack that failed before now passes.
        assertEquals(InteractionResult.PASS, AttackEntityCallback.EVENT.invoker()
                .interact(host.player, host.level, InteractionHand.MAIN_HAND, boat, null));

        // bringing Bram his blade arms him (once); the player's sword is used up
        host.player.setItemSlot(EquipmentSlot.MAINHAND, dropped.getItem().copy());
        assertEquals(InteractionResult.SUCCESS, UseEntityCallback.EVENT.invoker()
                .interact(host.player, host.level, InteractionHand.MAIN_HAND, bram, null));
        assertTrue(bram.getMainHandItem().is(Items.DIAMOND_SWORD));
        assertTrue(host.player.getMainHandItem().isEmpty());
        assertTrue(host.newMessages().contains("<Bram the Smith> My blade! You found it. Thank you, friend."));
        // A second, plain diamond sword gets PASS, since Bram already holds his blade.
        host.player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.DIAMOND_SWORD));
        assertEquals(InteractionResult.PASS, UseEntityCallback.EVENT.invoker()
                .interact(host.player, host.level, InteractionHand.MAIN_HAND, bram, null));

        // Rusk walks off and is gone after 32 blocks or 1200 ticks
        ticks(host, 1250);
        assertTrue(rusk.isRemoved());

        // saved data: written through its codec and read back by a fresh world
        CampManager.Data data = host.level.getDataStorage().get(CampManager.Data.TYPE);
        // The data is encoded to NBT and parsed back into a freshly booted host's storage; the
        // outcome and the populated set must come through unchanged.
        Tag saved = CampManager.Data.CODEC.encodeStart(NbtOps.INSTANCE, data).getOrThrow();
        StandInServerMain reloaded = StandInServerMain.boot();
        reloaded.level.getDataStorage().set(CampManager.Data.TYPE,
                CampManager.Data.CODEC.parse(NbtOps.INSTANCE, saved).getOrThrow());
        assertEquals(CampStory.SPARED_BEFORE, CampManager.ruskOutcome(reloaded.level));
        assertEquals(data.populated, reloaded.level.getDataStorage().get(CampManager.Data.TYPE).populated);
    }

    /** Told "Your head." Rusk fights as a boss; brought low he kneels; finishing him kills him and is recorded. */
    @Test
    void ruskFightKneelAndFinish() {
        StandInServerMain host = StandInServerMain.boot();
        placeCamp(host.level);
        ticks(host, 110);
        Pillager rusk = named(host.level, "Rusk");
        host.player.setPos(FIRE.getX() - 10.5, 64, FIRE.getZ() - 8.5);
        killGuards(host);
        // After the guards fall, the wheel is waited for on "Your head.", and slot 3 (right arrow
        // or numpad 6) picks it; within 400 ticks he must be in FIGHT.
        untilWheel(host, "Your head.", 900);
        pick(host, 3);
        for (int i = 0; i < 400 && CampStory.state(rusk) != CampStory.FIGHT; i++) host.tick();
        assertEquals(CampStory.FIGHT, CampStory.state(rusk));
        // As a boss he has 72 max health, starts full, has 0 attack damage and targets the player.
        assertEquals(72.0, rusk.getAttributeValue(Attributes.MAX_HEALTH), 1e-9);
        assertEquals(72.0F, rusk.getHealth());
        assertEquals(0.0, rusk.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-9);
        assertSame(host.player, rusk.getTarget());

        // in the fight he takes damage; at half health he is enraged (damage 1)
        assertTrue(rusk.hurtServer(host.level, host.level.damageSources().playerAttack(host.player), 40.0F));
        ticks(host, 2);
        assertEquals(1.0, rusk.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-9);
        // a blow that would leave him under 2 HP: he kneels at 2 HP (FINAL) and the final wheel opens
        assertFalse(rusk.hurtServer(host.level, host.level.damageSources().playerAttack(host.player), 100.0F));
        assertEquals(2.0F, rusk.getHealth());
        assertEquals(CampStory.FINAL, CampStory.state(rusk));
        assertNull(rusk.getTarget());
        // The final wheel is waited for on "Go. Don't come back.", then slot 3 is pressed again
        // and the state must reach KILLABLE within 400 ticks.
        untilWheel(host, "Go. Don't come back.", 600);
        pick(host, 3);
        for (int i = 0; i < 400 && CampStory.state(rusk) != CampStory.KILLABLE; i++) host.tick();
        assertEquals(CampStory.KILLABLE, CampStory.state(rusk));
        // No further hit is dealt: within 205 ticks he is no longer alive, and KILLED is stored as
        // the camp's outcome.
        ticks(host, 205);
        assertFalse(rusk.isAlive());
        assertEquals(CampStory.KILLED, CampManager.ruskOutcome(host.level));
    }
}
