/*
 * Integration tests that boot a host and drive it with chat commands, ticks, menu clicks and key
 * presses. They check what the player would see: Endrina's subtitles, the poses of rendered model
 * parts and how far endermen move. Each test boots its own host. Shared helpers spawn Endrina,
 * wait out her quiet time after joining and collect the subtitles she shows over a run of ticks.
 */
package net.quaneria.friendlyenderman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.StandInServerMain;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.quaneria.friendlyenderman.client.BramLook;
import net.quaneria.friendlyenderman.entity.BabyPlay;
import net.quaneria.friendlyenderman.entity.EndermanReplacer;
import net.quaneria.friendlyenderman.entity.WildTalkManager;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.quaneria.friendlyenderman.entity.custom.FirstWordsScene;
import net.quaneria.friendlyenderman.network.NpcAnimPayload;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Parts that only the start joins: her stat lines, the held enderman, the camp and Bram poses, the afterglow, a story line once; each job runs from the start. */
class JoinedPartsTest {

    /**
     * Endrina, with the player looking up at the sky so he doesn't stare at her; at trust 80 her
     * lines are always in plain words (below 50 one in ten becomes an Ender secret).
     */
    private static FEnderman endrina(StandInServerMain host) {
        // A pitch of -90 degrees points the player's view straight up.
        host.player.setXRot(-90.0F);
        host.type("/friendlyenderman endrina spawn 80");
        // get(0) throws if the spawn command put no Endrina within 32 blocks, so the test fails
        // right at the start.
        return host.level.getEntitiesOfClass(FEnderman.class, host.player.getBoundingBox().inflate(32.0),
                FEnderman::isEndy).get(0);
    }

    /** Ticks, gathering each new subtitle she shows (what the player reads above her). */
    private static String subtitles(StandInServerMain host, FEnderman endy, int ticks) {
        return String.join(" | ", subtitleList(host, endy, ticks));
    }

    /**
     * Records a subtitle only when it differs from the previous tick's, so a line held for many
     * ticks counts once. A null tick resets the comparison, so ticks showing A, A, null, A, B give
     * [A, A, B].
     */
    private static List<String> subtitleList(StandInServerMain host, FEnderman endy, int ticks) {
        List<String> seen = new ArrayList<>();
        String last = null;
        for (int i = 0; i < ticks; i++) {
            host.tick();
            Component sub = endy.getSubtitle();
            String now = sub == null ? null : sub.getString();
            if (now != null && !now.equals(last)) seen.add(now);
            last = now;
        }
        return seen;
    }

    /** Her quiet time after the player joined runs out. */
    private static void pastJoinQuiet(StandInServerMain host) {
        // 440 ticks is 22 seconds at 20 ticks per second.
        for (int i = 0; i < 440; i++) host.tick();
    }

    @Test
    void awardedStatGetsHerLine() {
        StandInServerMain host = StandInServerMain.boot();
        FEnderman endy = endrina(host);
        pastJoinQuiet(host);
        // Her hair has to be grown so the shears have something to cut and are really used.
        if (!endy.hasEndyHair()) endy.growEndyHairNow(host.level);
        ItemStack shears = new ItemStack(Items.SHEARS);
        // Leaving one point of durability makes this single use break the shears.
        shears.setDamageValue(shears.getMaxDamage() - 1);
        host.player.setItemSlot(EquipmentSlot.MAINHAND, shears);
        host.use(endy, InteractionHand.MAIN_HAND);
        assertTrue(shears.isEmpty(), "the shears broke cutting her hair");
        String said = subtitles(host, endy, 600);
        // The expected name comes from a fresh stack because the broken one is now empty.
        assertTrue(said.contains("Your " + new ItemStack(Items.SHEARS).getHoverName().getString() + " broke."), said);
    }

    @Test
    void smeltedOutputIsNotCrafting() {
        StandInServerMain host = StandInServerMain.boot();
        FEnderman endy = endrina(host);
        pastJoinQuiet(host);
        BlockPos at = host.player.blockPosition().east().east();
        // The furnace block entity is created here rather than placed in the world; the menu works
        // on it directly.
        FurnaceBlockEntity furnace = new FurnaceBlockEntity(at, Blocks.FURNACE.defaultBlockState());
        furnace.setRecipeUsed(ResourceKey.create(Registries.RECIPE, Identifier.withDefaultNamespace("cooked_beef")));
        // Slot 2 is the result slot, filled with three cooked beef as if they had just been
        // smelted.
        furnace.setItem(2, new ItemStack(Items.COOKED_BEEF, 3));
        FurnaceMenu menu = new FurnaceMenu(1, furnace);
        // A left-click pickup on the result slot goes through FurnaceResultSlot.onTake, where
        // FurnaceResultTakeMixin fires before any crafted statistic.
        menu.clicked(2, 0, ClickType.PICKUP, host.player);
        assertEquals(3, menu.getCarried().getCount());
        String said = subtitles(host, endy, 900);
        assertTrue(said.contains("Smelting beef."), said);
        // A crafted line names the item ("You made {item}.").
        assertFalse(said.contains(new ItemStack(Items.COOKED_BEEF).getHoverName().getString()),
                "taken from a furnace, not crafted: " + said);
    }

    @Test
    void heldEndermanDoesNotTeleport() {
        StandInServerMain host = StandInServerMain.boot();
        List<EnderMan> pair = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            EnderMan e = EntityType.ENDERMAN.create(host.level, EntitySpawnReason.COMMAND);
            e.setPos(3.5 + i * 2, 64, 3.5);
            e.addTag(EndermanReplacer.NITWIT_TAG); // stays a plain enderman
            host.level.addFreshEntity(e);
            pair.add(e);
        }
        // Starts a wild talk among the selected endermen; one tick later the first one carries
        // FROZEN_TAG for as long as the talk runs.
        host.type("/friendlyenderman wild talk any_idle 1 @e[type=minecraft:enderman]");
        EnderMan a = pair.get(0);
        host.tick();
        assertTrue(a.entityTags().contains(WildTalkManager.FROZEN_TAG), host.newMessages().toString());
        // The talk runs to its end; the hold lasts TELEPORT_HOLD ticks after it, in full daylight
        // under open sky, where an enderman teleports about once in 25 ticks.
        int guard = 0;
        while (a.entityTags().contains(WildTalkManager.FROZEN_TAG) && guard++ < 2000) host.tick();
        // The guard caps the wait at 2000 ticks, so a talk still running by then fails here.
        assertFalse(a.entityTags().contains(WildTalkManager.FROZEN_TAG), "the talk ended");
        // The window is 20 ticks shorter than TELEPORT_HOLD, which leaves room for the ticks
        // between the hold starting and the loop noticing the tag is gone.
        assertEquals(0, jumps(host, a, WildTalkManager.TELEPORT_HOLD - 20), "held right after the talk");
        // Forty more ticks carry past the hold's end: TELEPORT_HOLD - 20 + 40 lands 20 ticks
        // beyond it.
        for (int i = 0; i < 40; i++) host.tick();
        // At about one teleport per 25 ticks, 400 ticks should give around sixteen, so zero would
        // mean the hold never lifted.
        assertTrue(jumps(host, a, 400) > 0, "teleports again once the hold is over");
    }

    /**
     * Counts the ticks in which the entity moved more than 2 blocks (squared distance over 4.0); a
     * single walking step does not cover that much, so each counted tick is a teleport.
     */
    private static int jumps(StandInServerMain host, Entity e, int ticks) {
        int n = 0;
        for (int i = 0; i < ticks; i++) {
            double x = e.getX(), y = e.getY(), z = e.getZ();
            host.tick();
            if (e.distanceToSqr(x, y, z) > 4.0) n++;
        }
        return n;
    }

    @Test
    void campAnimationPosesThePillager() {
        StandInServerMain host = StandInServerMain.boot();
        Pillager rusk = EntityType.PILLAGER.create(host.level, EntitySpawnReason.COMMAND);
        rusk.setPos(0.5, 64, 4.5);
        host.level.addFreshEntity(rusk);
        host.tick();
        // The renderer keeps one model for every pillager, so its parts show the pose from the
        // last frame drawn; each tick below renders a frame before the asserts read it.
        ModelPart root = ((LivingEntityRenderer<?, ?, ?>) Minecraft.getInstance().getEntityRenderDispatcher()
                .getRenderer(rusk)).getModel().root();
        // CLAP is sent for this pillager's id. After a tick, the right arm should be raised to
        // -1.35 radians and the folded arms part hidden; 1e-4 absorbs float rounding.
        NpcAnimPayload.send(host.player, rusk.getId(), NpcAnimPayload.CLAP, 60);
        host.tick();
        assertEquals(-1.35F, root.getChild("right_arm").xRot, 1e-4);
        assertFalse(root.getChild("arms").visible);
        NpcAnimPayload.send(host.player, rusk.getId(), NpcAnimPayload.BOWED, 12000);
        host.tick();
        // BOWED tips the head to 0.75 radians, replacing the rotation vanilla set.
        assertEquals(0.75F, root.getChild("head").xRot, 1e-4);
        NpcAnimPayload.send(host.player, rusk.getId(), NpcAnimPayload.NONE, 0); // cleared: the head looks ahead again
        host.tick();
        assertEquals(0.0F, root.getChild("head").xRot, 1e-4);
    }

    @Test
    void villagerNamedBramWearsTheBeardWithoutHat() {
        StandInServerMain host = StandInServerMain.boot();
        Villager bram = EntityType.VILLAGER.create(host.level, EntitySpawnReason.COMMAND);
        bram.setPos(0.5, 64, 4.5);
        bram.setCustomName(Component.literal("Bram"));
        host.level.addFreshEntity(bram);
        host.tick();
        ModelPart head = ((LivingEntityRenderer<?, ?, ?>) Minecraft.getInstance().getEntityRenderDispatcher()
                .getRenderer(bram)).getModel().root().getChild("head");
        // The beard is a head child added by the mod; while the name is Bram it shows and the
        // vanilla hat part is hidden.
        assertTrue(head.getChild("friendlyenderman_beard").visible);
        assertFalse(head.getChild("hat").visible);
        // The last frame's submitted render nodes must include one drawn with BramLook.TEXTURE,
        // which BramRenderMixin returns for his state.
        assertTrue(Minecraft.getInstance().lastSubmits.nodes().stream()
                .anyMatch(n -> n.renderType() != null && BramLook.TEXTURE.equals(n.renderType().texture())), "his own skin");
        // One tick after the rename, both parts flip back, so his look is worked out again every
        // frame from the current name.
        bram.setCustomName(Component.literal("Bob"));
        host.tick();
        assertFalse(head.getChild("friendlyenderman_beard").visible);
        assertTrue(head.getChild("hat").visible);
    }

    @Test
    void completedFirstWordsSceneStartsTheAfterglow() {
        StandInServerMain host = StandInServerMain.boot();
        // Lays a 13 by 13 stone floor at y 63, from -6 to 6 on both axes, before Endrina is
        // spawned.
        for (int x = -6; x <= 6; x++) {
            for (int z = -6; z <= 6; z++) host.level.setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), 3);
        }
        FEnderman endy = endrina(host);
        pastJoinQuiet(host);
        host.type("/friendlyenderman firstwords @e[type=friendlyenderman:enderman,limit=1,sort=nearest]");
        host.tick();
        assertTrue(endy.firstWords.active(), host.newMessages().toString());
        // Each reply wheel gets its last answer (Right on the numpad), which moves the scene on.
        int guard = 0;
        // Every 20 ticks, numpad 6 is held for exactly one tick and then released; the guard ends
        // the loop after 6000 ticks if the scene never closes.
        while (endy.firstWords.active() && guard++ < 6000) {
            host.tick();
            if (guard % 20 == 0) {
                Minecraft.getInstance().pressKey(GLFW.GLFW_KEY_KP_6);
                host.tick();
                Minecraft.getInstance().releaseKey(GLFW.GLFW_KEY_KP_6);
            }
        }
        assertFalse(endy.firstWords.active(), "the scene completed");
        String said = subtitles(host, endy, FirstWordsScene.AFTER_TICKS);
        assertTrue(said.contains("I can talk to you now."), said);
    }

    @Test
    void storyLineIsSaidOnce() {
        StandInServerMain host = StandInServerMain.boot();
        FEnderman endy = endrina(host);
        pastJoinQuiet(host);
        host.type("/endrinastory start the_lost_pearl");
        // Forty ticks let the story offer show before the yes; the subtitles seen during them are
        // thrown away.
        subtitles(host, endy, 40);
        host.type("/endrinastory yes");
        List<String> said = subtitleList(host, endy, 2400);
        BabyPlay.Story story = BabyPlay.story("the_lost_pearl");
        List<String> told = new ArrayList<>(List.of(story.title() + "."));
        told.addAll(story.lines());
        // The comparison starts where the title first appears, so earlier lines such as the offer
        // are ignored. A repeated or skipped line changes the sublist, and a run too short for the
        // story makes subList throw, which also fails the test.
        int from = said.indexOf(told.get(0));
        assertTrue(from >= 0, said.toString());
        assertEquals(told, said.subList(from, from + told.size()), "each line once, in order");
    }
}
