/*
 * Checks that a PronounsPayload sent from the client ends up on the server player and is read back
 * through Pronouns. Each test boots a host, sends the payload with ClientPlayNetworking, and ticks
 * once so the server handles it before any check. The first test turns talk on to hear Endrina use
 * the nickname, and turns it off in a finally block so later tests start quiet. The second takes
 * the values through save and load and through copyAttachmentsFrom, and the third feeds in empty,
 * blank and out-of-range values to reach the fallbacks.
 */
package net.quaneria.friendlyenderman.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.server.StandInServerMain;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.quaneria.friendlyenderman.network.PronounsPayload;
import org.junit.jupiter.api.Test;

/** The pronouns, name and nickname the client sends: kept on the player, saved, and used in her lines. */
class PronounsTest {
    @Test
    void thePayloadFromTheClientSetsThemAndHerLinesUseThem() {
        StandInServerMain host = StandInServerMain.boot();
        host.type("/friendlyenderman talk on");
        try {
            Minecraft.getInstance().player.setXRot(-90.0F);
            host.player.setOnGround(true);
            // The name is trimmed, its run of inner spaces becomes one and the trailing '!' is
            // dropped, giving "Samantha Lee"; the two form fields stay empty because SHE is a
            // built-in set.
            ClientPlayNetworking.send(new PronounsPayload(Pronouns.SHE, "", "", "  Samantha   Lee! ", "Sam"));
            host.tick();
            assertEquals("Samantha Lee", Pronouns.name(host.player));
            assertEquals("Sam", Pronouns.nick(host.player));
            assertEquals("She/Her", Pronouns.of(host.player).label());
            // fill replaces each placeholder with the player's form and keeps its capital: {They}
            // gives She, {their} her, {themself} herself.
            assertEquals("She said her piece herself.", Pronouns.fill("{They} said {their} piece {themself}.", host.player));
            host.type("/friendlyenderman endrina spawn 30");
            // Drains earlier chat, so the next newMessages returns only what came during the 41
            // ticks, and exactly one line is expected.
            host.newMessages();
            for (int i = 0; i < 41; i++) host.tick();
            // she asks for a talk by the nickname
            assertEquals(List.of("Endrina: Sam, can we talk for a moment?"), host.newMessages());
        } finally {
            // Runs even when an assertion fails, so talk never stays on for the next test.
            host.type("/friendlyenderman talk off");
        }
    }

    @Test
    void theyAreSavedWithThePlayerAndKeptThroughDeath() {
        StandInServerMain host = StandInServerMain.boot();
        // Custom forms Xe and Xem, with the nickname left empty.
        ClientPlayNetworking.send(new PronounsPayload(Pronouns.CUSTOM, "Xe", "Xem", "Rowan", ""));
        host.tick();
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, host.level.registryAccess());
        // Saved to a tag and loaded into a new player object, so the values must live in the
        // player's save data and not only on the object.
        host.player.saveWithoutId(out);
        ServerPlayer loaded = new ServerPlayer(host.server, host.level, host.player.getGameProfile());
        loaded.load(TagValueInput.create(ProblemReporter.DISCARDING, host.level.registryAccess(), out.buildResult()));
        assertEquals("Rowan", Pronouns.name(loaded));
        // no nickname: the name stands for it
        assertEquals("Rowan", Pronouns.nick(loaded));
        assertEquals("Xe/Xem", Pronouns.of(loaded).label());
        // Lower-case placeholders give lower-case forms: {they're} becomes xe's, {them} xem and
        // {themself} xemself.
        assertEquals("xe's sure xem did it xemself", Pronouns.fill("{they're} sure {them} did it {themself}", loaded));
        ServerPlayer respawned = new ServerPlayer(host.server, host.level, host.player.getGameProfile());
        // Copying attachments to a fresh player object stands for the respawn after death named in
        // the test, and the values must come along.
        respawned.copyAttachmentsFrom(host.player, true);
        assertEquals("Rowan", Pronouns.name(respawned));
        assertEquals("Xe/Xem", Pronouns.of(respawned).label());
    }

    @Test
    void emptyOrBrokenChoicesFallBack() {
        StandInServerMain host = StandInServerMain.boot();
        // an empty name is the profile name; custom pronouns missing a form are clamped to a built-in set
        ClientPlayNetworking.send(new PronounsPayload(Pronouns.CUSTOM, "xe", " ", "!!!", "  "));
        host.tick();
        assertEquals("Steve", Pronouns.name(host.player));
        assertEquals("Steve", Pronouns.nick(host.player));
        assertEquals("He/Him", Pronouns.of(host.player).label());
        // A negative pronoun index gives They/Them, and the 41-character name is cut to its first
        // 32 characters.
        ClientPlayNetworking.send(new PronounsPayload(-5, "", "", "A name far longer than thirty-two letters", "x"));
        host.tick();
        assertEquals("They/Them", Pronouns.of(host.player).label());
        assertEquals("A name far longer than thirty-tw", Pronouns.name(host.player));
        // {isn't} follows the set, so They takes "aren't".
        assertEquals("they aren't", Pronouns.fill("{they} {isn't}", host.player));
        // Spec.parse of "she" is expected to equal Spec.DEFAULT.
        assertEquals(Pronouns.Spec.DEFAULT, Pronouns.Spec.parse("she"));
    }
}
