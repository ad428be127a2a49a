package net.quaneria.friendlyenderman.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.StandInServerMain;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.Potion;
import net.quaneria.friendlyenderman.effect.ModPotions;
import net.quaneria.friendlyenderman.network.BubblePayload;
import org.junit.jupiter.api.Test;

/** The clothing items, the ender_tongue effect and its potions, and understanding ender speech. */
class ItemsAndPotionsTest {
    private static final List<String> CLOTHES = List.of("turtleneck_sweater", "keyhole_sweater", "midnight_sweater",
            "maid_dress", "long_sleeve_top", "gym_outfit", "off_shoulder_sweater");

    @Test
    void theSevenClothesAreInTheToolsAndUtilitiesTabInOrder() {
        StandInServerMain.boot();
        // the game builds the tab's contents and lets the mods add theirs
        List<Item> shown = new ArrayList<>();
        CreativeModeTabEvents.modifyOutputEvent(ResourceKey.create(Registries.CREATIVE_MODE_TAB,
                Identifier.withDefaultNamespace("tools_and_utilities"))).invoker()
                .modifyOutput(stack -> shown.add(stack.getItem()));
        List<Item> clothes = CLOTHES.stream()
                .map(n -> BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("friendlyenderman", n))).toList();
        assertEquals(clothes, shown);
        for (Item item : clothes) assertEquals(1, item.getDefaultMaxStackSize(), item.toString());
        // no other tab gets them
        List<Item> combat = new ArrayList<>();
        CreativeModeTabEvents.modifyOutputEvent(ResourceKey.create(Registries.CREATIVE_MODE_TAB,
                Identifier.withDefaultNamespace("combat"))).invoker().modifyOutput(stack -> combat.add(stack.getItem()));
        assertEquals(List.of(), combat);
    }

    @Test
    void theTongueEffectAndItsPotions() {
        StandInServerMain.boot();
        assertEquals(ModPotions.ENDER_TONGUE.value(), BuiltInRegistries.MOB_EFFECT.getValue(
                Identifier.fromNamespaceAndPath("friendlyenderman", "ender_tongue")));
        assertEquals(0x258474, ModPotions.ENDER_TONGUE.value().getColor());
        Potion whispers = BuiltInRegistries.POTION.getValue(Identifier.fromNamespaceAndPath("friendlyenderman", "ender_whispers"));
        Potion tongue = BuiltInRegistries.POTION.getValue(Identifier.fromNamespaceAndPath("friendlyenderman", "ender_tongue"));
        Potion longer = BuiltInRegistries.POTION.getValue(Identifier.fromNamespaceAndPath("friendlyenderman", "long_ender_tongue"));
        assertEquals(List.of(), whispers.getEffects());
        assertEquals("ender_tongue", tongue.name());
        assertEquals("ender_tongue", longer.name());
        assertTrue(tongue.getEffects().get(0).is(ModPotions.ENDER_TONGUE));
        assertTrue(longer.getEffects().get(0).is(ModPotions.ENDER_TONGUE));
        assertFalse(ModPotions.understands(null));
    }

    /** The bubble lines drawn over a wild enderman's head that read {@code text}. */
    private static long bubbleLines(String text) {
        return Minecraft.getInstance().lastGui.texts.stream().filter(t -> t.text().equals(text)).count();
    }

    @Test
    void enderSpeechIsUnderstoodWhileTheTongueLasts() {
        StandInServerMain host = StandInServerMain.boot();
        var wild = net.quaneria.friendlyenderman.entity.ModEntities.FENDERMAN.create(host.level, EntitySpawnReason.COMMAND);
        wild.setNoAi(true);
        wild.snapTo(0.5, 64, 4.5, 180, 0);
        host.level.addFreshEntity(wild);
        BubblePayload.send(host.player, wild.getId(), "where is my block", false, BubblePayload.MALE, 6000);
        host.tick();
        assertEquals(1, bubbleLines("where is my block"));
        // drinking the potion: its effect on the player
        Potion tongue = BuiltInRegistries.POTION.getValue(Identifier.fromNamespaceAndPath("friendlyenderman", "ender_tongue"));
        MobEffectInstance effect = tongue.getEffects().get(0);
        host.player.addEffect(new MobEffectInstance(effect.getEffect(), ModPotions.SHORT_TICKS));
        host.tick();
        assertTrue(ModPotions.understands(host.player));
        assertEquals(2, bubbleLines("where is my block"));
        for (int i = 0; i < ModPotions.SHORT_TICKS; i++) host.tick();
        assertFalse(ModPotions.understands(host.player));
        assertEquals(1, bubbleLines("where is my block"));
    }
}
