/*
 * Drives Endrina, the FEnderman whose isEndy is true, through typed commands, ticks, attacks,
 * block use and client payloads, then checks her trust, mode, queued and posted lines, subtitles,
 * HUD text, chat and advancements. Every test boots its own host. The static helpers find her,
 * read advancement progress and collect what she shows. lookUp keeps the client player's gaze off
 * her, because a stare makes her react and would disturb the other checks. Settings changed
 * through EndrinaSettings or the talk command are set before the scenario runs, and two tests put
 * them back in a finally block.
 */
package net.quaneria.friendlyenderman.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.StandInServerMain;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.quaneria.friendlyenderman.network.HeartTalkActionPayload;
import org.junit.jupiter.api.Test;

/** Endrina's jobs through the start: freed, tamed, trust, her lines, course, book, scenes, life cycle. */
class EndrinaTest {
    /**
     * Returns the first FEnderman with isEndy, or null when none is in the level; the death test
     * relies on that null while she waits to come back.
     */
    static FEnderman endy(StandInServerMain host) {
        for (Entity e : host.level.getAllEntities()) {
            if (e instanceof FEnderman f && f.isEndy()) return f;
        }
        return null;
    }

    /**
     * Looks the advancement up in the friendlyenderman namespace and reads the player's progress
     * on it; an advancement he has not earned reads as not done.
     */
    static boolean done(StandInServerMain host, String advancement) {
        var adv = host.server.getAdvancements().get(Identifier.fromNamespaceAndPath("friendlyenderman", advancement));
        return host.player.getAdvancements().getOrStartProgress(adv).isDone();
    }

    /** Ticks and returns each new subtitle she shows over her head. */
    static List<String> subtitles(StandInServerMain host, FEnderman endy, int ticks) {
        List<String> out = new ArrayList<>();
        // Starting from the empty string lets the first non-empty subtitle be recorded.
        String last = "";
        for (int i = 0; i < ticks; i++) {
            host.tick();
            var sub = endy.getSubtitle();
            String now = sub == null ? "" : sub.getString();
            // Only changes are recorded. A line shown on many ticks in a row counts once, but the
            // same text shown again after a blank counts again: "A","A","","A" gives [A, A].
            if (!now.isEmpty() && !now.equals(last)) out.add(now);
            last = now;
        }
        return out;
    }

    static List<String> queued(FEnderman endy) {
        // Keys of the events she has pending, in queue order.
        return endy.getEndyEvents().pending.stream().map(p -> p.key()).toList();
    }

    @Test
    void tiedInABoatFoundThenFreedByThePlayersHitsAndTamed() {
        StandInServerMain host = StandInServerMain.boot();
        host.type("/friendlyenderman endrina tied");
        assertEquals(List.of("Endrina is tied up in a boat in front of you"), host.newMessages());
        FEnderman endy = endy(host);
        assertTrue(endy.isCaptive() && endy.isPassenger());
        // close to her while she is tied up: found
        for (int i = 0; i < 100; i++) host.tick();
        assertTrue(done(host, "found_her"));
        assertFalse(endy.isTame());
        Entity boat = endy.getVehicle();
        // Up to five hits of 1.0, stopping once the boat is gone; the next assertion requires it
        // to break within those five.
        for (int i = 0; i < 5 && !boat.isRemoved(); i++) host.attack(boat, 1.0F);
        assertTrue(boat.isRemoved());
        // 200 ticks after the boat breaks, collecting what she says as she is freed.
        List<String> said = subtitles(host, endy, 200);
        assertTrue(endy.isTame() && endy.isOwnedBy(host.player) && !endy.isCaptive());
        assertEquals(FEnderman.Mode.FOLLOW, endy.getMode());
        assertTrue(done(host, "damsel_in_distress"));
        assertTrue(String.join(" ", said).contains("You came for me."), said.toString());
        assertEquals(2, host.level.getDataStorage().computeIfAbsent(EndyManager.Data.TYPE).state); // FREE
    }

    @Test
    void trustMovesWithWhatTheOwnerDoesAndShowsOnHisBar() {
        StandInServerMain host = StandInServerMain.boot();
        lookUp();
        // Spawns her already tamed at trust 40; the chat reply names the owner and the trust.
        host.type("/friendlyenderman endrina spawn 40");
        assertEquals(List.of("Endrina is here, with Steve, trust 40"), host.newMessages());
        FEnderman endy = endy(host);
        // 120 ticks pass before the first hit.
        for (int i = 0; i < 120; i++) host.tick();
        host.attack(endy, 1.0F);
        // The first hit costs one point: 40 becomes 39.
        assertEquals(39, endy.getTrust());
        for (int i = 0; i < 45; i++) host.tick();
        // 45 ticks later the client GUI must show the trust, written as a signed decimal.
        assertTrue(hudTexts().contains("+39.0"), hudTexts().toString());
        // a second hit while she is still the mob he last hurt counts as a fight accident
        host.attack(endy, 1.0F);
        assertEquals(39, endy.getTrust());
        // hits further apart cost one each; the fourth in a minute is a betrayal: double, and she hits back
        for (int i = 0; i < 101; i++) host.tick();
        host.attack(endy, 1.0F);
        for (int i = 0; i < 101; i++) host.tick();
        host.attack(endy, 1.0F);
        assertEquals(37, endy.getTrust());
        assertEquals(20.0F, host.player.getHealth());
        for (int i = 0; i < 101; i++) host.tick();
        // This is the fourth hit within about 350 ticks, well under a minute of 1200 ticks. It
        // costs two points (37 to 35), and her blow takes the player from 20 to 15 health.
        host.attack(endy, 1.0F);
        assertEquals(35, endy.getTrust());
        assertEquals(15.0F, host.player.getHealth());
    }

    /** The player looks up with the mouse (not at her: a stare at her makes her react). */
    static void lookUp() {
        // A pitch of -90 degrees points straight up.
        Minecraft.getInstance().player.setXRot(-90.0F);
    }

    static List<String> hudTexts() {
        // Reads the texts the client GUI last drew, which is where the trust bar and heart-talk
        // lines appear.
        return Minecraft.getInstance().lastGui.texts.stream().map(t -> t.text()).toList();
    }

    @Test
    void playerEventsQueueHerLines() {
        StandInServerMain host = StandInServerMain.boot();
        lookUp();
        host.type("/friendlyenderman endrina spawn 30");
        FEnderman endy = endy(host);
        host.tick();
        // hurt: a long fall; a scratch of under 1 says nothing
        host.player.hurtServer(host.level, new DamageSource(DamageTypes.FALL), 0.5F);
        assertEquals(List.of(), queued(endy));
        host.player.hurtServer(host.level, new DamageSource(DamageTypes.FALL), 5.0F);
        assertEquals(List.of("fall_far"), queued(endy));
        // mining diamonds, with its first-time memory
        BlockPos ore = new BlockPos(3, 63, 3);
        // Flag 3 places the ore with a block update and a client notify, so breaking it goes
        // through the normal path.
        host.level.setBlock(ore, Blocks.DIAMOND_ORE.defaultBlockState(), 3);
        host.breakBlock(ore);
        assertTrue(queued(endy).contains("diamonds"));
        // The first diamonds also store a memory, besides queuing the line.
        assertTrue(endy.getEndyEvents().memories.containsKey("mem_first_diamonds"));
        // a chest whose loot is not rolled yet
        BlockPos chest = new BlockPos(2, 64, 0);
        host.level.setBlock(chest, Blocks.CHEST.defaultBlockState(), 3);
        ((net.minecraft.world.RandomizableContainer) host.level.getBlockEntity(chest)).setLootTable(
                net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.LOOT_TABLE,
                        Identifier.withDefaultNamespace("chests/simple_dungeon")));
        host.useBlock(chest);
        assertTrue(queued(endy).contains("structure_chest"));
        host.player.startSleeping(new BlockPos(0, 64, 0));
        assertTrue(queued(endy).contains("sleep"));
        // He gets up again so the rest of the scenario runs with him awake.
        host.player.stopSleeping();
        // into the Nether
        var nether = new net.minecraft.server.level.ServerLevel(host.server, net.minecraft.world.level.Level.NETHER, 0L);
        host.server.addLevel(nether);
        host.player.teleport(new net.minecraft.world.level.portal.TeleportTransition(nether,
                host.player.position(), net.minecraft.world.level.portal.TeleportTransition.DO_NOTHING));
        assertTrue(queued(endy).contains("enter_nether"));
        // a vanilla advancement that is announced in chat
        var adv = new net.minecraft.advancements.AdvancementHolder(Identifier.withDefaultNamespace("story/mine_diamond"),
                new net.minecraft.advancements.Advancement(java.util.Optional.empty(), java.util.Optional.of(
                        new net.minecraft.advancements.DisplayInfo(net.minecraft.network.chat.Component.literal("Diamonds!"),
                                net.minecraft.network.chat.Component.literal("Acquire diamonds"), true)),
                        java.util.Map.of("diamond", Identifier.withDefaultNamespace("inventory_changed")),
                        net.minecraft.advancements.AdvancementRequirements.allOf(List.of("diamond"))));
        // Completing the only criterion, "diamond", meets the allOf requirement and grants the
        // advancement, which queues adv_diamonds.
        host.player.getAdvancements().award(adv, "diamond");
        assertTrue(queued(endy).contains("adv_diamonds"));
        // back home, then logging out and in again: what she had queued is dropped, and she welcomes him back
        host.player.teleport(new net.minecraft.world.level.portal.TeleportTransition(host.level,
                host.player.position(), net.minecraft.world.level.portal.TeleportTransition.DO_NOTHING));
        host.server.getPlayerList().remove(host.player);
        // A new ServerPlayer with the same profile stands in for the login. It is connected to
        // Fabric networking, placed and joined on the client, then looks up again, because the
        // client player is new.
        var again = new net.minecraft.server.level.ServerPlayer(host.server, host.level, host.player.getGameProfile());
        again.setPos(0.5, 64, 0.5);
        net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.connect(again);
        host.server.getPlayerList().placeNewPlayer(again);
        Minecraft.getInstance().join(again);
        lookUp();
        for (int i = 0; i < 21; i++) host.tick();
        // The fall_far line queued before the logout no longer appears in the queue.
        assertFalse(queued(endy).contains("fall_far"));
        assertTrue(endy.getEndyEvents().lastPosted.containsKey("welcome_back"));
        // the day's calendar line waits for the quiet after the login instead of being lost in it
        for (int i = 0; i < 400; i++) host.tick();
        assertTrue(endy.getEndyEvents().lastPosted.keySet().stream().anyMatch(k -> k.startsWith("date_")),
                endy.getEndyEvents().lastPosted.keySet().toString());
    }

    @Test
    void rainedOnSheSheltersAndCalmsWhenTheRainStops() {
        StandInServerMain host = StandInServerMain.boot();
        host.type("/friendlyenderman endrina spawn");
        FEnderman endy = endy(host);
        // a floor and roof more than 4 blocks from him, so he isn't there to calm her
        for (BlockPos p : BlockPos.betweenClosed(8, 63, -2, 12, 63, 2)) {
            host.level.setBlockAndUpdate(p, Blocks.STONE.defaultBlockState());
            host.level.setBlockAndUpdate(p.above(5), Blocks.STONE.defaultBlockState());
        }
        host.level.setRaining(true);
        // Ticks until she takes the shelter pose, for at most 100 ticks.
        for (int i = 0; i < 100 && !endy.isShelterPose(); i++) host.tick();
        assertTrue(endy.isShelterPose() && endy.isAngryLook() && endy.distanceTo(host.player) > 4);
        // he logs out, so he never comes to calm her
        host.server.getPlayerList().remove(host.player);
        host.level.setRaining(false);
        // 20 ticks after the rain ends are enough for both the pose and the angry look to clear.
        for (int i = 0; i < 20; i++) host.tick();
        assertFalse(endy.isShelterPose() || endy.isAngryLook());
    }

    @Test
    void worldWatchersQueueHerLines() {
        StandInServerMain host = StandInServerMain.boot();
        lookUp();
        host.type("/friendlyenderman endrina spawn 30");
        FEnderman endy = endy(host);
        for (int i = 0; i < 100; i++) host.tick();
        // A map's keySet is a live view, so the assertions after more ticks see keys posted later
        // without reading it again.
        var posted = endy.getEndyEvents().lastPosted.keySet();
        assertTrue(posted.contains("biome_plains"), posted.toString());
        assertFalse(posted.contains("rain_start"));
        host.level.setRaining(true);
        // Jumping the day time forward by 12000 ticks, together with the rain, must post both
        // rain_start and time_jump_night within 40 ticks.
        host.level.setDayTime(host.level.getDayTime() + 12000);
        for (int i = 0; i < 40; i++) host.tick();
        assertTrue(posted.contains("rain_start") && posted.contains("time_jump_night"), posted.toString());
    }

    @Test
    void secretBookAtFullTrustOnceAndOnlyWithSecrets() {
        StandInServerMain host = StandInServerMain.boot();
        lookUp();
        host.type("/friendlyenderman endrina spawn 100");
        // At full trust and 41 ticks in, the inventory must still be empty, because she has said
        // nothing secret yet.
        for (int i = 0; i < 41; i++) host.tick();
        // nothing secret said yet: no book
        assertTrue(host.player.getInventory().getNonEquipmentItems().stream().allMatch(s -> s.isEmpty()));
        // Makes every friendlyenderman:enderman say the ender_secret line, which gives the book
        // something to hold.
        host.type("/friendlyenderman say @e[type=friendlyenderman:enderman] ender_secret");
        for (int i = 0; i < 200; i++) host.tick();
        var books = host.player.getInventory().getNonEquipmentItems().stream()
                .filter(s -> s.is(net.minecraft.world.item.Items.WRITTEN_BOOK)).toList();
        // Exactly one written book after 200 ticks shows that it is given only once.
        assertEquals(1, books.size());
        assertEquals("Things I Said", books.get(0).get(net.minecraft.core.component.DataComponents.WRITTEN_BOOK_CONTENT).title().raw());
    }

    @Test
    void firstWordsSceneAtTrust25HoldsThePlayerAndEndsWithTheAdvancement() {
        StandInServerMain host = StandInServerMain.boot();
        // A 13 by 13 stone floor at y 63 around the origin gives him ground to stand on while the
        // scene holds him.
        for (int x = -6; x <= 6; x++) {
            for (int z = -6; z <= 6; z++) host.level.setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), 3);
        }
        host.player.setOnGround(true);
        lookUp();
        host.type("/friendlyenderman endrina spawn 24");
        FEnderman endy = endy(host);
        host.tick();
        // a meal from his hand brings her to 25: the scene is owed
        host.player.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.GOLDEN_APPLE));
        // Feeding the golden apple from his main hand raises trust from 24 to at least 25 and
        // marks the scene as owed.
        host.use(endy, net.minecraft.world.InteractionHand.MAIN_HAND);
        assertTrue(endy.getTrust() >= 25);
        assertTrue(endy.firstWords.pending);
        int guard = 0;
        while (!endy.firstWords.active() && guard++ < 1000) host.tick();
        assertTrue(endy.firstWords.active());
        // he is held: nothing can be used
        assertEquals(net.minecraft.world.InteractionResult.FAIL, host.useBlock(new BlockPos(2, 63, 2)));
        List<String> said = new ArrayList<>();
        List<String> hud = new ArrayList<>();
        int round = 0;
        // Up to 200 rounds. Each round collects 60 ticks of subtitles and the current HUD texts,
        // then sends CHOOSE for choices 0 to 3.
        for (; round < 200 && endy.firstWords.active(); round++) {
            said.addAll(subtitles(host, endy, 60));
            hud.addAll(hudTexts());
            // answer the open wheel (a choice taken before is skipped)
            for (int choice = 0; choice < 4; choice++) {
                ClientPlayNetworking.send(new HeartTalkActionPayload(HeartTalkActionPayload.CHOOSE, choice));
            }
        }
        assertFalse(endy.firstWords.active());
        assertTrue(endy.firstWords.done);
        assertTrue(done(host, "lost_in_translation"));
        assertTrue(said.contains("H-Hey."), said.toString());
        assertTrue(hud.contains("WHAT DID YOU JUST DO?"), hud.toString());
    }

    @Test
    void heartTalkAskedStartedByTheTalkKeyAnsweredAndRemembered() {
        StandInServerMain host = StandInServerMain.boot();
        // Talks are switched on for this test; the finally block switches them off again.
        host.type("/friendlyenderman talk on");
        try {
            // a level gaze, on her chest for the whole talk: the talk holds his view, so no slap
            Minecraft.getInstance().player.setXRot(0.0F);
            host.player.setOnGround(true);
            host.type("/friendlyenderman endrina spawn 30");
            FEnderman endy = endy(host);
            host.newMessages();
            // After 41 ticks her request arrives in chat, addressed to the player by name.
            for (int i = 0; i < 41; i++) host.tick();
            assertEquals(List.of("Endrina: Steve, can we talk for a moment?"), host.newMessages());
            // the talk key with someone else's id does nothing
            ClientPlayNetworking.send(new HeartTalkActionPayload(HeartTalkActionPayload.START, endy.getId() + 1));
            for (int i = 0; i < 100; i++) host.tick();
            // After 100 ticks with no valid key press, the status still reports that she is
            // asking.
            assertTrue(HeartTalks.status(host.player).stream().anyMatch(l -> l.startsWith("She's asking to talk")));
            ClientPlayNetworking.send(new HeartTalkActionPayload(HeartTalkActionPayload.START, endy.getId()));
            host.tick();
            // One tick after START with her own id, the player is busy in the talk.
            assertTrue(HeartTalks.busy(host.player));
            List<String> hud = new ArrayList<>();
            // Up to 10 wheels, each given 100 ticks to show before CHOOSE 1 is sent.
            for (int k = 0; k < 10 && HeartTalks.busy(host.player); k++) {
                for (int i = 0; i < 100; i++) {
                    host.tick();
                    hud.addAll(hudTexts());
                }
                // the kind answer on each wheel
                ClientPlayNetworking.send(new HeartTalkActionPayload(HeartTalkActionPayload.CHOOSE, 1));
            }
            for (int i = 0; i < 5; i++) host.tick();
            hud.addAll(hudTexts());
            assertTrue(hud.contains("I'M GLAD I FOUND YOU."), hud.toString());
            assertTrue(hud.contains("Endrina's trust +5"), hud.toString());
            // The talk's +5 takes trust from 30 to 35.
            assertEquals(35, endy.getTrust());
            // The first entry of the talk list records the talk as done, with the kind answer.
            assertEquals("test1 - The camp (the past, trust 25): done, kind", HeartTalks.list(host.player).get(0));
            // one talk a day: she won't ask again today
            assertTrue(HeartTalks.whyNot(host.player, endy).startsWith("waiting"));
            // out of the talk, the same gaze is a stare again: she warns, then slaps him
            assertEquals(20.0F, host.player.getHealth());
            // 200 ticks of the level gaze cost exactly one health, 20 to 19.
            for (int i = 0; i < 200; i++) host.tick();
            assertEquals(19.0F, host.player.getHealth());
        } finally {
            host.type("/friendlyenderman talk off");
        }
    }

    @Test
    void killedSheIsRebuiltNearHerOwnerWhenHeIsOnline() {
        StandInServerMain host = StandInServerMain.boot();
        lookUp();
        host.type("/friendlyenderman endrina spawn 40");
        FEnderman endy = endy(host);
        // Removing the player first means her owner is offline when she dies.
        host.server.getPlayerList().remove(host.player);
        endy.hurtServer(host.level, new DamageSource(DamageTypes.GENERIC_KILL), 1000.0F);
        for (int i = 0; i < 200; i++) host.tick();
        assertTrue(endy.isRemoved());
        // her owner is away: she waits
        assertEquals(null, endy(host));
        assertEquals(4, host.level.getDataStorage().computeIfAbsent(EndyManager.Data.TYPE).state); // RETURNING
        // A new ServerPlayer with the same profile counts as her owner coming back; no client join
        // is needed here.
        var again = new net.minecraft.server.level.ServerPlayer(host.server, host.level, host.player.getGameProfile());
        again.setPos(0.5, 64, 0.5);
        host.server.getPlayerList().placeNewPlayer(again);
        for (int i = 0; i < 100; i++) host.tick();
        FEnderman back = endy(host);
        assertNotNull(back);
        // She returns as a new entity, not the old one brought back.
        assertNotSame(endy, back);
        assertTrue(back.isOwnedBy(again) && back.isTame());
        // She comes back with trust 35, down from the 40 she had.
        assertEquals(35, back.getTrust());
        // no bed: she comes back at the world spawn
        assertEquals(host.level.getRespawnData().pos().getX() + 0.5, back.getX());
    }

    @Test
    void sheRemarksOnWhatSheSees() {
        StandInServerMain host = StandInServerMain.boot();
        lookUp();
        // he stands still beside her: no story for a resting owner in the way
        net.quaneria.friendlyenderman.config.EndrinaSettings.setStories(0);
        // at trust 75+ she waits least between lines (idle 480 ticks) and speaks plain words
        host.type("/friendlyenderman endrina spawn 80");
        FEnderman endy = endy(host);
        // The cow is placed 3 blocks east of her, at her height.
        var cow = net.minecraft.world.entity.EntityType.COW.create(host.level, net.minecraft.world.entity.EntitySpawnReason.COMMAND);
        cow.setPos(endy.getX() + 3, endy.getY(), endy.getZ());
        host.level.addFreshEntity(cow);
        // 3000 ticks, at least six of her 480-tick idle gaps, so the line would show again if it
        // were not locked.
        List<String> said = subtitles(host, endy, 3000);
        // once, and not again while the line is locked
        assertEquals(1, said.stream().filter("Look, a cow."::equals).count(), said.toString());
    }

    @Test
    void courseLessonsFollowTheIntroInChat() {
        // The current lesson interval is saved here and restored in the finally block.
        int minutes = net.quaneria.friendlyenderman.config.EndrinaSettings.courseMinutes();
        // the shortest lesson interval the settings offer: one minute
        net.quaneria.friendlyenderman.config.EndrinaSettings.setCourseMinutes(1);
        net.quaneria.friendlyenderman.config.EndrinaSettings.setStories(0);
        try {
            StandInServerMain host = StandInServerMain.boot();
            lookUp();
            host.type("/friendlyenderman endrina spawn 30");
            FEnderman endy = endy(host);
            host.newMessages();
            // 600 ticks carry the intro and the first lesson to chat.
            for (int i = 0; i < 600; i++) host.tick();
            assertEquals(List.of("Endrina: Do you want to learn my words? I know 67 of them. One lesson at a time.",
                    "Endrina: Course 1: Hello is vamiren."), host.newMessages());
            // twenty lessons learned: lesson 21 needs trust 50, so it waits
            endy.courseProgress = 20;
            // 1500 ticks, more than one interval, bring no lesson while trust is below 50.
            for (int i = 0; i < 1500; i++) host.tick();
            assertEquals(List.of(), host.newMessages());
            host.type("/friendlyenderman trust 50");
            // Clears the command's own reply, so only the lesson is checked next.
            host.newMessages();
            for (int i = 0; i < 600; i++) host.tick();
            assertEquals(List.of("Endrina: Course 21: Danger is kafen."), host.newMessages());
            assertEquals(21, endy.courseProgress);
        } finally {
            net.quaneria.friendlyenderman.config.EndrinaSettings.setCourseMinutes(minutes);
        }
    }
}
