/*
 * Checks the pose, gesture, mood, expression, eyes, photo, summon and hair subcommands by typing
 * them as the player. It then reads the targeted FEnderman's getters or, through reflection, the
 * synched entity data the client draws from. Timed effects are checked by calling host.tick() a
 * counted number of times, at Minecraft's 20 ticks a second: 60 ticks end a 3 s mood, 40 end 2 s
 * eyes. Selectors may match any entity, but only FEnderman ones are acted on and counted in the
 * reply.
 */
package net.quaneria.friendlyenderman.command;

import static net.quaneria.friendlyenderman.command.SpeechCommandTest.enderers;
import static net.quaneria.friendlyenderman.command.SpeechCommandTest.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.server.StandInServerMain;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.EnderMan;
import net.quaneria.friendlyenderman.entity.NitwitData;
import net.quaneria.friendlyenderman.entity.custom.Expression;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import org.junit.jupiter.api.Test;

/** TestPoseCommand's /friendlyenderman subcommands, typed as the player at the start. */
class TestPoseCommandTest {
    static final String FE = "@e[type=friendlyenderman:enderman]";

    /** A synched value the client reads to draw her (held in a private accessor of FEnderman). */
    @SuppressWarnings("unchecked")
    static <T> T synched(FEnderman e, String accessor) throws ReflectiveOperationException {
        Field f = FEnderman.class.getDeclaredField(accessor);
        f.setAccessible(true);
        return e.getEntityData().get((EntityDataAccessor<T>) f.get(null));
    }

    @Test
    void poseGestureMoodExpressionEyesAndPhoto() throws Exception {
        StandInServerMain host = StandInServerMain.boot();
        assertEquals(List.of("Summoned a female (no AI)"), type(host, "/friendlyenderman summon female noai"));
        FEnderman her = enderers(host).get(0);

        assertEquals(List.of("Pose kiss on 1 enderman(s)"), type(host, "/friendlyenderman pose " + FE + " kiss"));
        // The kiss pose is stored as 5 in the synched pose value.
        assertEquals(5, (int) synched(her, "DATA_TEST_POSE"));

        assertEquals(List.of("Gesture wave on 1 enderman(s)"), type(host, "/friendlyenderman gesture " + FE + " wave"));
        host.tick();
        host.tick();
        // After two ticks the wave shows as gesture 5, and the action bar names it.
        assertEquals(5, her.getGesture());
        assertEquals(List.of("[action bar] Gesture: wave"), host.newMessages());
        // all queues 13 gestures over 32 s; two ticks in, the first, nod, is shown as 1 of 13.
        assertEquals(List.of("Gesture all on 1 enderman(s), 13 in a row (32 s)"),
                type(host, "/friendlyenderman gesture " + FE + " all"));
        host.tick();
        host.tick();
        assertEquals(List.of("[action bar] Gesture: nod (1/13)"), host.newMessages());

        assertEquals(List.of("Talking shy for 3 s: 1 enderman(s)"), type(host, "/friendlyenderman mood " + FE + " shy 3"));
        // Mood shy is 5, and the talking flag is set for the 3 s the command asked for.
        assertEquals(5, her.getMood());
        assertTrue((boolean) synched(her, "DATA_TALKING"));
        for (int i = 0; i < 60; i++) {
            host.tick();
        }
        // 60 ticks are the 3 s, after which talking is off again.
        assertFalse((boolean) synched(her, "DATA_TALKING"));

        assertEquals(List.of("Expression averting on 1 enderman(s) for 5 s, then it fades"),
                type(host, "/friendlyenderman expression " + FE + " averting"));
        assertEquals(Expression.AVERTING, her.getExpression());
        // With the trailing number the reply gives no duration or fade.
        assertEquals(List.of("Expression bashful_flower on 1 enderman(s)"),
                type(host, "/friendlyenderman expression " + FE + " bashful_flower 9"));
        assertEquals(Expression.BASHFUL_FLOWER, her.getExpression());

        assertEquals(List.of("Eyes worried on 1 enderman(s) for 2 s (only enderwomen have eyelids)"),
                type(host, "/friendlyenderman eyes " + FE + " worried 2"));
        // Worried eyes are 4; after 40 ticks, the 2 s asked for, they are back to 0.
        assertEquals(4, her.getEyesLook());
        for (int i = 0; i < 40; i++) {
            host.tick();
        }
        assertEquals(0, her.getEyesLook());

        assertEquals(List.of("Photo mode on for 1 enderman(s)"), type(host, "/friendlyenderman photo " + FE + " on"));
        assertTrue(her.isPhotoMode());
        assertEquals(List.of("Photo mode off for 1 enderman(s)"), type(host, "/friendlyenderman photo " + FE + " off"));
        assertFalse(her.isPhotoMode());
    }

    @Test
    void gestureRunEndsWhenHerLineClearsTheGesture() {
        StandInServerMain host = StandInServerMain.boot();
        type(host, "/friendlyenderman endrina spawn 60");
        FEnderman her = enderers(host).get(0);
        type(host, "/friendlyenderman gesture " + FE + " nod");
        host.tick();
        host.tick();
        // Nod shows as gesture 1 two ticks after the command.
        assertEquals(1, her.getGesture());
        // her lesson line sets the shown gesture back to 0 mid-show
        type(host, "/friendlyenderman lesson " + FE + " 2");
        assertEquals(0, her.getGesture());
        // 100 ticks, 5 s, show the nod run does not start again once her line has cleared it.
        for (int i = 0; i < 100; i++) {
            host.tick();
        }
        assertEquals(0, her.getGesture());
    }

    @Test
    void summonEachKind() {
        StandInServerMain host = StandInServerMain.boot();
        for (String kind : List.of("male", "female", "boy noai", "girl", "nitwit", "nitwit_female noai")) {
            // Builds the expected reply from the kind: "boy noai" becomes "boy (no AI)" and
            // "nitwit_female noai" becomes "nitwit female (no AI)".
            String shown = kind.replace(" noai", " (no AI)").replace('_', ' ');
            assertEquals(List.of("Summoned a " + shown), type(host, "/friendlyenderman summon " + kind));
        }
        List<FEnderman> ours = enderers(host);
        // Six summons leave only four FEnderman, because both nitwits are plain EnderMan entities.
        assertEquals(4, ours.size());
        assertFalse(ours.get(0).isFemale() || ours.get(0).isBabyEnderman());
        assertTrue(ours.get(1).isFemale() && !ours.get(1).isBabyEnderman());
        // The summoned boy is age-locked, while the girl, summoned without noai, is not.
        assertTrue(!ours.get(2).isFemale() && ours.get(2).isBabyEnderman() && ours.get(2).isAgeLocked()
                && ours.get(2).isNoAi());
        assertTrue(ours.get(3).isFemale() && ours.get(3).isBabyEnderman() && !ours.get(3).isAgeLocked());
        List<EnderMan> nitwits = host.level.getAllEntities().stream()
                .filter(e -> e instanceof EnderMan && !(e instanceof FEnderman)).map(e -> (EnderMan) e).toList();
        assertEquals(2, nitwits.size());
        // A nitwit is marked by an entity tag, and its sex is read through NitwitData.
        assertTrue(nitwits.get(0).entityTags().contains("friendlyenderman.nitwit"));
        assertFalse(NitwitData.isFemale(nitwits.get(0)));
        assertTrue(NitwitData.isFemale(nitwits.get(1)) && nitwits.get(1).isNoAi());
        for (Entity e : host.level.getAllEntities()) {
            if (e instanceof EnderMan) {
                // two blocks ahead of a player looking along +Z, facing him
                assertEquals(2.5, e.getZ(), 1e-6);
                assertEquals(180.0F, e.getYRot(), 1e-4);
            }
        }
    }

    @Test
    void endrinasHairGrowsAndIsCut() {
        StandInServerMain host = StandInServerMain.boot();
        type(host, "/friendlyenderman endrina spawn");
        FEnderman endy = enderers(host).get(0);
        type(host, "/friendlyenderman summon female noai");
        // Tags the other enderwoman so a selector can aim at her alone.
        enderers(host).stream().filter(e -> e != endy).findFirst().orElseThrow().addTag("not_her");
        // a world that has run for a second (growing waits for a deadline after the clock's tick 0)
        for (int i = 0; i < 20; i++) {
            host.tick();
        }
        String cut = "Nothing to cut: only Endrina's hair can be cut, and she has none right now";
        String grow = "Nothing to grow: only Endrina has growing hair, and hers is already grown";
        // freed Endrina has no hair yet
        assertFalse(endy.hasEndyHair());
        // She starts with no hair, so cut is refused before any grow.
        assertEquals(List.of(cut), type(host, "/friendlyenderman hair " + FE + " cut"));
        assertEquals(List.of("Endrina's hair grew"), type(host, "/friendlyenderman hair " + FE + " grow"));
        assertTrue(endy.hasEndyHair());
        // A second grow is refused while her hair is grown.
        assertEquals(List.of(grow), type(host, "/friendlyenderman hair " + FE + " grow"));
        assertEquals(List.of("Endrina's hair was cut"), type(host, "/friendlyenderman hair " + FE + " cut"));
        assertFalse(endy.hasEndyHair());
        assertEquals(List.of(cut), type(host, "/friendlyenderman hair " + FE + " cut"));
        // the other enderwoman is not her: nothing grows there
        assertEquals(List.of(grow), type(host, "/friendlyenderman hair @e[tag=not_her] grow"));
        assertFalse(endy.hasEndyHair());
        assertEquals(List.of("Endrina's hair grew"), type(host, "/friendlyenderman hair " + FE + " grow"));
        assertTrue(endy.hasEndyHair());
    }

    @Test
    void unknownNamesAndTargetsThatAreNotOurs() throws Exception {
        StandInServerMain host = StandInServerMain.boot();
        // Before anything is summoned, the selector fails before the pose name is checked.
        assertEquals(List.of("No entity was found"), type(host, "/friendlyenderman pose " + FE + " sit"));
        type(host, "/friendlyenderman summon male");
        type(host, "/friendlyenderman summon nitwit");
        FEnderman him = enderers(host).get(0);
        // Each unknown name is refused with the list of valid names, and nothing changes.
        assertEquals(List.of("Unknown pose: sitting. Use one of " + FEnderman.TEST_POSES),
                type(host, "/friendlyenderman pose " + FE + " sitting"));
        assertEquals(List.of("Unknown gesture: none. Use all, or one of [nod, shake, look_away, tilt, wave, point,"
                + " cross_arms, cover_face, shrug, bounce, sigh, squabble, separate]"),
                type(host, "/friendlyenderman gesture " + FE + " none"));
        assertEquals(List.of("Unknown mood: grumpy. Use one of [mix, facts, personal, guard, playful, shy, curious,"
                + " legend]"), type(host, "/friendlyenderman mood " + FE + " grumpy"));
        assertEquals(List.of("Unknown expression: happy. Use one of " + Expression.NAMES),
                type(host, "/friendlyenderman expression " + FE + " happy"));
        assertEquals(List.of("Unknown eye look: wink. Use one of [none, look_around, blink, half, worried, angry]"),
                type(host, "/friendlyenderman eyes " + FE + " wink"));
        assertEquals(List.of("Unknown kind: baby. Use one of [male, female, boy, girl, nitwit, nitwit_female]"),
                type(host, "/friendlyenderman summon baby"));
        // The refused commands left the male's pose at 0.
        assertEquals(0, (int) synched(him, "DATA_TEST_POSE"));

        // the nitwit (a vanilla enderman) and the player are dropped silently
        assertEquals(List.of("Pose sit on 0 enderman(s)"), type(host, "/friendlyenderman pose @e[type=minecraft:enderman] sit"));
        assertEquals(List.of("Photo mode on for 0 enderman(s)"), type(host, "/friendlyenderman photo @s on"));
        // type=!minecraft:player matches both the male and the nitwit, but only the male is posed
        // and counted; sit is stored as 1.
        assertEquals(List.of("Pose sit on 1 enderman(s)"), type(host, "/friendlyenderman pose @e[type=!minecraft:player] sit"));
        assertEquals(1, (int) synched(him, "DATA_TEST_POSE"));
    }
}
