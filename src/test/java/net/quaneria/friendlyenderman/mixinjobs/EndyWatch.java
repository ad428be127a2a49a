/*
 * Spawns an Endrina owned by the test player through the mod's command and records her subtitles
 * tick by tick. The constructor switches stories off, spawns and finds her, then burns 600 ticks.
 * After that, each heard call returns only what she showed during its own ticks.
 */
package net.quaneria.friendlyenderman.mixinjobs;

import net.minecraft.network.chat.Component;
import net.minecraft.server.StandInServerMain;
import net.quaneria.friendlyenderman.config.EndrinaSettings;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;

/** The player's Endy beside him, past the quiet time after a join, and what she says next. */
final class EndyWatch {
    final FEnderman endy;
    private final StandInServerMain host;

    EndyWatch(StandInServerMain host) {
        this.host = host;
        // he stands still beside her: no story for a resting owner (not what these tests watch)
        EndrinaSettings.setStories(0);
        // high enough trust that she speaks English
        host.type("/friendlyenderman endrina spawn 80");
        // getFirst throws if the command left no Endrina owned by the player within sixteen blocks
        // of him.
        endy = host.level.getEntitiesOfClass(FEnderman.class, host.player.getBoundingBox().inflate(16),
                e -> e.isOwnedBy(host.player)).getFirst();
        // the welcome back after the join and its quiet time pass first
        heard(600);
    }

    /** Her subtitles over the next ticks, in order, joined by spaces (a line's parts come one by one). */
    String heard(int ticks) {
        StringBuilder out = new StringBuilder();
        // A subtitle is appended only when it differs from the previous tick's, so a line held for
        // many ticks counts once. A line cleared and then shown again counts twice, so null, A, A,
        // B, null, B gives "A B B".
        String last = null;
        for (int i = 0; i < ticks; i++) {
            host.tick();
            Component c = endy.getSubtitle();
            String now = c == null ? null : c.getString();
            if (now != null && !now.equals(last)) out.append(out.isEmpty() ? "" : " ").append(now);
            last = now;
        }
        return out.toString();
    }
}
