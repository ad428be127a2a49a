/*
 * Drives the HUD through a booted host. Each test summons or spawns mod endermen, sends bubble or
 * trust payloads to the player and ticks the host. It then inspects the texts, fills, sprites and
 * vanilla elements recorded on Minecraft's last GuiGraphicsExtractor. Because gui() always returns
 * the latest frame, every check has to come after the host.tick() it is about. Settings changed
 * mid-test, such as bubble size and subtitles, are read first and restored afterwards so later
 * tests start from the same values.
 */
package net.quaneria.friendlyenderman.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.server.StandInServerMain;
import net.minecraft.world.entity.monster.EnderMan;
import net.quaneria.friendlyenderman.config.EndrinaSettings;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.quaneria.friendlyenderman.network.BubblePayload;
import net.quaneria.friendlyenderman.network.TrustBarPayload;
import org.junit.jupiter.api.Test;

/** What the HUD draws: speech bubbles, sleep Z's, captions and the trust meter. */
class HudTest {
    /**
     * Returns the frame recorded by the most recent tick; a frame kept from an earlier call goes
     * stale after more ticks, which is why tests call gui() again.
     */
    private static GuiGraphicsExtractor gui() {
        return Minecraft.getInstance().lastGui;
    }

    /**
     * Matches the whole text exactly, so a caption such as "Enderman: hello there" is not counted
     * as the bubble line "hello there".
     */
    private static List<GuiGraphicsExtractor.Text> drawn(String text) {
        return gui().texts.stream().filter(t -> t.text().equals(text)).toList();
    }

    /**
     * Takes the first entity of that class within 8 blocks of the player; get(0) throws if none
     * was summoned, so the test fails at once.
     */
    private static <T extends EnderMan> T summoned(StandInServerMain host, Class<T> type) {
        return host.level.getEntitiesOfClass(type, host.player.getBoundingBox().inflate(8), e -> true).get(0);
    }

    @Test
    void speechBubbleFromThePayloadSitsAboveTheSpeakerAndExpires() {
        StandInServerMain host = StandInServerMain.boot();
        host.type("/friendlyenderman summon male noai");
        FEnderman male = summoned(host, FEnderman.class);
        // Moves him 8 blocks along z so the bubble is expected on the screen's vertical centre
        // line.
        male.setPos(0.5, 64, 8.5);
        // the server sends a wild line: ender speech only, 40 ticks
        BubblePayload.send(host.player, male.getId(), "hello there", false, 0, 40);
        host.tick();
        List<GuiGraphicsExtractor.Text> line = drawn("hello there");
        assertEquals(1, line.size(), gui().texts.toString());
        GuiGraphicsExtractor.Text t = line.get(0);
        assertEquals(0xFFB48CDC, t.color());
        int w = gui().guiWidth();
        int h = gui().guiHeight();
        // centred on the speaker (straight ahead), above the middle of the screen
        float width = new Font().width("hello there") * BubbleClient.scale(Math.sqrt(8 * 8 + 1.73 * 1.73));
        assertEquals(w / 2f, t.x() + width / 2f, 2f);
        assertTrue(t.y() < h / 2f, "y " + t.y());
        // The bubble box is a fill whose vertical span straddles the text's y, meaning it is drawn
        // behind the line.
        assertTrue(gui().fills.stream().anyMatch(f -> f.y1() > t.y() && f.y0() < t.y()), "bubble box");
        // 40 ticks later it is still there, the tick after it is gone
        for (int i = 0; i < 39; i++) {
            host.tick();
        }
        // The first tick plus 39 more makes 40 ticks since the payload, the last count at which
        // the line is still drawn.
        assertEquals(1, drawn("hello there").size());
        host.tick();
        host.tick();
        assertEquals(0, drawn("hello there").size());

        // English lines come under the ender ones; a villager's (kind 6) line is plain, in its own colour
        BubblePayload.send(host.player, male.getId(), "good day", true, 0, 40);
        host.tick();
        List<GuiGraphicsExtractor.Text> two = drawn("good day");
        // With the English flag the same text is drawn twice, first in the ender colour and then
        // in the second colour, and the next assert checks that the second copy sits lower.
        assertEquals(List.of(0xFFB48CDC, 0xFFC8C8C8), two.stream().map(GuiGraphicsExtractor.Text::color).toList());
        assertTrue(two.get(1).y() > two.get(0).y());
        // Kind 6 with the English flag yields a single plain line, so drawn returns just one
        // entry.
        BubblePayload.send(host.player, male.getId(), "fine wares", true, 6, 40);
        host.tick();
        assertEquals(List.of(0xFFEDE6D6), drawn("fine wares").stream().map(GuiGraphicsExtractor.Text::color).toList());
        assertEquals(0, drawn("good day").size(), "a new bubble replaces the old one");
        // the bubble size setting scales it
        int size = EndrinaSettings.bubbleSize();
        EndrinaSettings.setBubbleSize(2);
        // Size 2 multiplies by 1.25: at distance 0 the factor is 0.95, giving 1.1875; at 30 blocks
        // it is 0.65, giving 0.8125.
        assertEquals(1.25f * 0.95f, BubbleClient.scale(0), 1e-5);
        assertEquals(1.25f * 0.65f, BubbleClient.scale(30), 1e-5);
        EndrinaSettings.setBubbleSize(size);
        // out of hearing range (24 blocks) an enderman's bubble is not drawn
        male.setPos(0.5, 64, 40.5);
        // About 40 blocks along z puts him beyond the 24-block range, so the payload arrives but
        // nothing is drawn.
        BubblePayload.send(host.player, male.getId(), "far away", false, 0, 40);
        host.tick();
        assertEquals(0, drawn("far away").size());
    }

    @Test
    void sleepingEndermenGetRisingZs() {
        StandInServerMain host = StandInServerMain.boot();
        host.type("/friendlyenderman summon female noai");
        FEnderman her = summoned(host, FEnderman.class);
        // One tick while she is awake shows that no Z is drawn yet, so the Z's found later come
        // from setAsleep.
        host.tick();
        assertTrue(gui().texts.stream().noneMatch(t -> t.text().equalsIgnoreCase("z")));
        her.setAsleep(true);
        host.tick();
        // equalsIgnoreCase accepts both "z" and "Z" glyphs.
        List<GuiGraphicsExtractor.Text> zs = gui().texts.stream().filter(t -> t.text().equalsIgnoreCase("z")).toList();
        // three staggered glyphs; one may be skipped while nearly transparent
        assertTrue(zs.size() >= 2 && zs.size() <= 3, gui().texts.toString());
        // Masking off the alpha byte compares only the RGB part, so the glyphs' changing
        // transparency does not matter.
        assertTrue(zs.stream().allMatch(z -> (z.color() & 0xFFFFFF) == 0xEEF2FF));
        // above her head, near the middle of the screen
        assertTrue(zs.stream().allMatch(z -> z.y() < gui().guiHeight() / 2f));
    }

    @Test
    void captionsShowWhatEndrinaSaysAndBubblesOutOfViewWhileSubtitlesAreOn() {
        StandInServerMain host = StandInServerMain.boot();
        host.type("/friendlyenderman endrina spawn 40");
        FEnderman endy = summoned(host, FEnderman.class);
        // At this point Endrina is the only mod enderman nearby, so the selector makes only her
        // speak.
        host.type("/friendlyenderman say @e[type=friendlyenderman:enderman] afk");
        host.tick();
        // The expected caption is built from her current subtitle, so the check doesn't depend on
        // which afk line was picked.
        String said = endy.getSubtitle().getString();
        List<GuiGraphicsExtractor.Text> cap = drawn("Endrina: " + said);
        assertEquals(1, cap.size(), gui().texts.toString());
        assertEquals(0xFFAA55FF, cap.get(0).color());
        // its block sits above the 59 px caption bottom
        assertTrue(cap.get(0).y() < gui().guiHeight() - 59);
        // a wild enderman's bubble out of view (right above the player) turns into a caption
        host.type("/friendlyenderman summon male noai");
        // Two mod endermen now stand near the player, so the filter skips Endrina to get the new
        // male.
        FEnderman male = host.level.getEntitiesOfClass(FEnderman.class, host.player.getBoundingBox().inflate(8),
                e -> !e.isEndy()).get(0);
        BubblePayload.send(host.player, male.getId(), "hello there", false, 0, 40);
        host.tick();
        assertEquals(0, drawn("hello there").size());
        assertTrue(gui().texts.stream().anyMatch(t -> t.text().startsWith("Enderman: hello there")), gui().texts.toString());
        // Read first and restored at the end, because the subtitles setting is shared with later
        // tests.
        boolean subtitles = EndrinaSettings.subtitles();
        EndrinaSettings.setSubtitles(false);
        // One tick with subtitles off redraws the frame without Endrina's caption and without the
        // out-of-view one.
        host.tick();
        assertEquals(0, drawn("Endrina: " + said).size());
        assertTrue(gui().texts.stream().noneMatch(t -> t.text().startsWith("Enderman: hello there")));
        EndrinaSettings.setSubtitles(subtitles);
    }

    @Test
    void trustMeterReplacesTheInfoBarWhileTrustChanges() {
        StandInServerMain host = StandInServerMain.boot();
        // past any earlier change's 110 ticks
        for (int i = 0; i < 111; i++) {
            host.tick();
        }
        // The info bar has to be visible before the payload, so its disappearance can only be
        // caused by the trust meter.
        assertTrue(gui().vanillaElements.contains(VanillaHudElements.INFO_BAR));
        // her trust rises from 10 to 35 (FEnderman sends this when trust changes)
        TrustBarPayload.send(host.player, 10f, 35f, true);
        host.tick();
        GuiGraphicsExtractor g = gui();
        assertFalse(g.vanillaElements.contains(VanillaHudElements.INFO_BAR));
        assertFalse(g.vanillaElements.contains(VanillaHudElements.EXPERIENCE_LEVEL));
        // for 40 ticks the old value: "+10.0", a dark green, an empty heart
        GuiGraphicsExtractor.Text number = drawn("+10.0").getLast();
        int w = g.guiWidth();
        int h = g.guiHeight();
        // The 182 px experience bar is centred, so its middle is (w - 182) / 2 + 91; with a 427 px
        // wide GUI that is 122 + 91 = 213.
        int mid = (w - 182) / 2 + 91;
        // The number sits 24 + 9 + 4 = 37 px above the bottom, which is 203 on a 240 px high GUI.
        assertEquals(h - 24 - 9 - 4, number.y());
        // Centred on mid at 6 px per glyph for the five characters of "+10.0", minus the last 1 px
        // gap: 29 / 2 = 14 by integer division.
        assertEquals(mid - (6 * 5 - 1) / 2, number.x());
        assertTrue(g.sprites.stream().anyMatch(s -> s.sprite().equals(Identifier.withDefaultNamespace("hud/experience_bar_background"))));
        assertTrue(g.sprites.stream().noneMatch(s -> s.sprite().getPath().endsWith("_full")));
        // the fill grows right of the middle: 91 px = 100
        assertTrue(g.fills.stream().anyMatch(f -> f.x0() == mid && f.x1() == mid + Math.round(91 * 10 / 100f)));
        // The first tick plus these 50 is past the 40-tick hold on the old value, so the slide to
        // 35 has finished.
        for (int i = 0; i < 50; i++) {
            host.tick();
        }
        // after the slide: "+35.0" and a full red heart
        g = gui();
        // Several copies of "+35.0" are drawn; this counts only the one whose colour is not
        // 0xFF000000.
        assertEquals(1, drawn("+35.0").stream().filter(t -> t.color() != 0xFF000000).count());
        assertTrue(g.sprites.stream().anyMatch(s -> s.sprite().equals(Identifier.withDefaultNamespace("hud/heart/hardcore_full"))));
        // 35 trust fills round(91 * 0.35) = round(31.85) = 32 px right of mid.
        assertTrue(g.fills.stream().anyMatch(f -> f.x0() == mid && f.x1() == mid + 32));
        // With 1 + 50 + 60 = 111 ticks since the payload, the 110-tick display is over and the
        // info bar returns.
        for (int i = 0; i < 60; i++) {
            host.tick();
        }
        assertTrue(gui().vanillaElements.contains(VanillaHudElements.INFO_BAR));
        assertEquals(0, drawn("+35.0").size());

        // a look payload shows the resting value for 8 ticks: 0 is grey "0.0", a negative red and left of the middle
        TrustBarPayload.send(host.player, -50f, -50f, false);
        host.tick();
        // getLast takes the final drawn copy of the text, since more than one copy can be drawn.
        GuiGraphicsExtractor.Text neg = drawn("-50.0").getLast();
        // red darkening toward -100: halfway there
        assertEquals(0xFFA81E1E, neg.color());
        // Recomputed from the latest frame's width instead of reusing mid from an older frame.
        int midNow = (gui().guiWidth() - 182) / 2 + 91;
        // -50 is half of 91 px, 45.5, which Math.round makes 46 px, so the fill runs from mid - 46
        // to mid.
        assertTrue(gui().fills.stream().anyMatch(f -> f.x1() == midNow && f.x0() == midNow - 46));
        assertTrue(gui().sprites.stream().anyMatch(s -> s.sprite().getPath().equals("hud/heart/poisoned_hardcore_full")));
        // -0.04 reads "0.0" (not "-0.0") but still red; exactly 0 is grey
        TrustBarPayload.send(host.player, 0f, -0.04f, false);
        host.tick();
        // The colour follows the sign of the value, not of the rounded text.
        assertEquals(0xFFE03C3C, drawn("0.0").getLast().color());
        TrustBarPayload.send(host.player, 0f, 0f, false);
        host.tick();
        assertEquals(0xFF969696, drawn("0.0").getLast().color());
        // With 1 + 9 = 10 ticks since the last look payload, the 8-tick display is over and no
        // "0.0" remains.
        for (int i = 0; i < 9; i++) {
            host.tick();
        }
        assertEquals(0, drawn("0.0").size());
    }
}
