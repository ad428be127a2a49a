package net.quaneria.friendlyenderman.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.server.StandInServerMain;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.quaneria.friendlyenderman.item.ModItems;
import org.junit.jupiter.api.Test;

/** Player clicks, hits and chat on the mod's endermen, through the callbacks ModEvents registers. */
class ModEventsTest {
    static List<FEnderman> enderers(StandInServerMain host) {
        List<FEnderman> out = new ArrayList<>();
        for (Entity e : host.level.getAllEntities()) {
            if (e instanceof FEnderman f) out.add(f);
        }
        return out;
    }

    static FEnderman endrina(StandInServerMain host) {
        host.type("/friendlyenderman endrina spawn 30");
        Minecraft.getInstance().player.setXRot(-90.0F);
        return enderers(host).stream().filter(FEnderman::isEndy).findFirst().orElseThrow();
    }

    static InteractionResult useWith(StandInServerMain host, Entity target, ItemStack stack) {
        host.player.setItemSlot(EquipmentSlot.MAINHAND, stack);
        return host.use(target, InteractionHand.MAIN_HAND);
    }

    static List<String> subtitles(StandInServerMain host, FEnderman endy, int ticks) {
        List<String> out = new ArrayList<>();
        String last = "";
        for (int i = 0; i < ticks; i++) {
            host.tick();
            var sub = endy.getSubtitle();
            String now = sub == null ? "" : sub.getString();
            if (!now.isEmpty() && !now.equals(last)) out.add(now);
            last = now;
        }
        return out;
    }

    @Test
    void aBookMutesHerAndASecondUnmutes() {
        StandInServerMain host = StandInServerMain.boot();
        FEnderman endy = endrina(host);
        host.tick();
        assertEquals(InteractionResult.SUCCESS, useWith(host, endy, new ItemStack(Items.BOOK)));
        assertTrue(endy.getEndyEvents().isMuted());
        assertEquals(List.of("\u2026Fine.", "I'll be quiet."), subtitles(host, endy, 100));
        useWith(host, endy, new ItemStack(Items.BOOK));
        assertFalse(endy.getEndyEvents().isMuted());
        assertEquals(List.of("Hm.", "I can talk again?"), subtitles(host, endy, 100));
        // a book on an enderer that is not her passes on to the game
        host.type("/friendlyenderman spawn enderwoman tamed");
        FEnderman other = enderers(host).stream().filter(f -> !f.isEndy()).findFirst().orElseThrow();
        assertEquals(InteractionResult.PASS, useWith(host, other, new ItemStack(Items.BOOK)));
    }

    @Test
    void shearsAndAmethystOnHerHair() {
        StandInServerMain host = StandInServerMain.boot();
        FEnderman endy = endrina(host);
        host.tick();
        // freed with a shorn head: shears do nothing
        ItemStack shears = new ItemStack(Items.SHEARS);
        assertFalse(endy.hasEndyHair());
        assertEquals(InteractionResult.PASS, useWith(host, endy, shears));
        host.type("/friendlyenderman hair @e[type=friendlyenderman:enderman] grow");
        assertTrue(endy.hasEndyHair());
        // ears grow only from long hair
        ItemStack shard = new ItemStack(Items.AMETHYST_SHARD, 2);
        if (endy.getHairStyle() != 4) {
            host.newMessages();
            assertEquals(InteractionResult.SUCCESS, useWith(host, endy, shard));
            assertEquals(List.of("[action bar] Her ears only grow from long hair."), host.newMessages());
            assertEquals(2, shard.getCount());
            endy.setHairStyle(4);
        }
        useWith(host, endy, shard);
        assertEquals(10, endy.getHairStyle());
        assertEquals(1, shard.getCount());
        assertEquals(InteractionResult.SUCCESS, useWith(host, endy, shears));
        assertFalse(endy.hasEndyHair());
        assertEquals(1, shears.getDamageValue());
    }

    @Test
    void clothesGoOnAndTheOwnersBareHand() {
        StandInServerMain host = StandInServerMain.boot();
        FEnderman endy = endrina(host);
        ItemStack sweater = new ItemStack(ModItems.TURTLENECK_SWEATER);
        assertEquals(InteractionResult.SUCCESS, useWith(host, endy, sweater));
        assertEquals(net.quaneria.friendlyenderman.entity.Clothing.outfitOf(new ItemStack(ModItems.TURTLENECK_SWEATER)),
                endy.getOutfit());
        assertTrue(sweater.isEmpty());
        // the owner's bare hand, not on her head: the next mode
        host.newMessages();
        assertEquals(FEnderman.Mode.FOLLOW, endy.getMode());
        assertEquals(InteractionResult.SUCCESS, useWith(host, endy, ItemStack.EMPTY));
        assertEquals(FEnderman.Mode.WANDER, endy.getMode());
        assertEquals(List.of("[action bar] Wandering"), host.newMessages());
        // sneaking, the bare hand takes the outfit off and gives it back
        host.player.setShiftKeyDown(true);
        assertEquals(InteractionResult.SUCCESS, useWith(host, endy, ItemStack.EMPTY));
        assertEquals(0, endy.getOutfit());
        assertTrue(host.player.getInventory().getNonEquipmentItems().get(0).is(ModItems.TURTLENECK_SWEATER));
    }

    @Test
    void feedingTamesAWildOneAndAStrangersFoodIsRefused() {
        StandInServerMain host = StandInServerMain.boot();
        FEnderman wild = net.quaneria.friendlyenderman.entity.ModEntities.FENDERMAN.create(host.level,
                net.minecraft.world.entity.EntitySpawnReason.COMMAND);
        wild.snapTo(2.5, 64, 0.5, 0, 0);
        host.level.addFreshEntity(wild);
        host.tick();
        for (int apples = 0; !wild.isTame() && apples < 200; apples++) {
            ItemStack apple = new ItemStack(Items.APPLE);
            assertEquals(InteractionResult.SUCCESS, useWith(host, wild, apple));
            assertTrue(apple.isEmpty());
            for (int i = 0; i < 21; i++) host.tick();
        }
        assertTrue(wild.isTame() && wild.isOwnedBy(host.player));
        // another player's food for a tame Endrina: refused, and kept
        FEnderman endy = endrina(host);
        var alex = new net.minecraft.server.level.ServerPlayer(host.server, host.level,
                new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "Alex"));
        alex.setPos(1.5, 64, 1.5);
        host.server.getPlayerList().placeNewPlayer(alex);
        ItemStack bread = new ItemStack(Items.BREAD);
        alex.setItemSlot(EquipmentSlot.MAINHAND, bread);
        assertEquals(InteractionResult.SUCCESS, net.fabricmc.fabric.api.event.player.UseEntityCallback.EVENT.invoker()
                .interact(alex, host.level, InteractionHand.MAIN_HAND, endy, null));
        assertEquals(1, bread.getCount());
        assertTrue(endy.isOwnedBy(host.player));
    }

    @Test
    void aSpawnEggMakesHerABabyAndAGoldenDandelionLocksItsAge() {
        StandInServerMain host = StandInServerMain.boot();
        host.type("/friendlyenderman spawn enderwoman tamed");
        FEnderman mum = enderers(host).get(0);
        ItemStack egg = new ItemStack(Items.ENDERMAN_SPAWN_EGG);
        assertEquals(InteractionResult.SUCCESS, useWith(host, mum, egg));
        assertTrue(egg.isEmpty());
        FEnderman baby = enderers(host).stream().filter(FEnderman::isBabyEnderman).findFirst().orElseThrow();
        assertEquals(mum.getUUID(), baby.getMotherId());
        assertEquals(mum.position(), baby.position());
        ItemStack dandelion = new ItemStack(Items.GOLDEN_DANDELION, 2);
        assertEquals(InteractionResult.SUCCESS, useWith(host, baby, dandelion));
        assertTrue(baby.isAgeLocked());
        assertEquals(1, dandelion.getCount());
        assertTrue(host.level.sounds.get(host.level.sounds.size() - 1).startsWith("minecraft:item.golden_dandelion.use "));
        useWith(host, baby, dandelion);
        assertFalse(baby.isAgeLocked());
        assertTrue(host.level.sounds.get(host.level.sounds.size() - 1).startsWith("minecraft:item.golden_dandelion.unuse "));
        // not a baby: the dandelion is a flower for her head instead
        assertEquals(InteractionResult.SUCCESS, useWith(host, mum, new ItemStack(Items.GOLDEN_DANDELION)));
        assertFalse(mum.isAgeLocked());
        assertTrue(mum.getHeadFlower() != 0);
        // an egg on a plain enderman that is no nitwit is left to the game
        var plain = net.minecraft.world.entity.EntityType.ENDERMAN.create(host.level,
                net.minecraft.world.entity.EntitySpawnReason.COMMAND);
        host.level.addFreshEntity(plain);
        assertEquals(InteractionResult.PASS, useWith(host, plain, new ItemStack(Items.ENDERMAN_SPAWN_EGG)));
    }

    @Test
    void protectTamedKeepsTheOwnersHitsOff() {
        StandInServerMain host = StandInServerMain.boot();
        FEnderman endy = endrina(host);
        host.newMessages();
        host.type("/friendlyenderman settings protect_tamed true");
        try {
            assertEquals(List.of("Your hits won't hurt your tamed enderers now"), host.newMessages());
            host.attack(endy, 3.0F);
            assertEquals(50.0F, endy.getHealth());
            assertEquals(30, endy.getTrust());
        } finally {
            host.type("/friendlyenderman settings protect_tamed false");
        }
        host.attack(endy, 3.0F);
        assertEquals(47.0F, endy.getHealth());
        assertEquals(29, endy.getTrust());
    }

    @Test
    void chatAsksForACourseCallsByNameAndGivesHeyOrders() {
        StandInServerMain host = StandInServerMain.boot();
        FEnderman endy = endrina(host);
        for (int i = 0; i < 40; i++) host.tick();
        host.newMessages();
        host.type("hey, lesson #twenty-one please");
        for (int i = 0; i < 100; i++) host.tick();
        assertEquals(List.of("<Steve> hey, lesson #twenty-one please",
                "Endrina: We haven't got to course 21 yet. We're on the very first one."), host.newMessages());
        // an order with "hey" and no name: the nearest of his
        host.type("hey sit");
        assertEquals(FEnderman.Mode.SIT, endy.getMode());
        // a name calls only that one
        host.type("/friendlyenderman spawn enderwoman tamed");
        FEnderman luna = enderers(host).stream().filter(f -> !f.isEndy()).findFirst().orElseThrow();
        luna.setCustomName(net.minecraft.network.chat.Component.literal("Luna"));
        host.type("Lunatic, come");
        assertEquals(FEnderman.Mode.SIT, luna.getMode());
        host.type("Luna, come");
        assertEquals(FEnderman.Mode.FOLLOW, luna.getMode());
        assertEquals(FEnderman.Mode.SIT, endy.getMode());
        // her name from far away brings her to him
        endy.setCustomName(net.minecraft.network.chat.Component.literal("Endy"));
        endy.teleportTo(100.5, 64, 0.5);
        host.type("Endy!");
        assertTrue(endy.distanceTo(host.player) < 3.0F, endy.position().toString());
    }

    @Test
    void courseNumbersReadFromDigitsOrWords() {
        assertEquals(21, ModEvents.courseNumber("twenty-one please"));
        assertEquals(123, ModEvents.courseNumber("1234"));
        assertEquals(101, ModEvents.courseNumber("one hundred and one"));
        assertEquals(100, ModEvents.courseNumber("a hundred"));
        assertEquals(2, ModEvents.courseNumber("twos"));
        assertEquals(0, ModEvents.courseNumber("zero"));
        assertEquals(-1, ModEvents.courseNumber("please"));
    }
}
