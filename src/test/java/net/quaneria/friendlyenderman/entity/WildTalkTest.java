/*
 * Checks wild talk end to end on a booted host. Each test builds the stone room, spawns endermen
 * with fe, and links them as mates or sets a mother. It then either waits for a talk to start by
 * itself or forces one with the /friendlyenderman wild talk command. A talker counts as frozen
 * only when it carries the FROZEN tag and also has NoAI set, and the tests check both halves
 * before, during and after a talk. Bubble text gathered by watch is matched against the WildTalk
 * and WildReactions templates, so the assertions hold whichever variant was rolled. Each test
 * switches wild talk on through EndrinaSettings before it boots its host.
 */
package net.quaneria.friendlyenderman.entity;

import static net.quaneria.friendlyenderman.entity.WildTestScene.fe;
import static net.quaneria.friendlyenderman.entity.WildTestScene.room;
import static net.quaneria.friendlyenderman.entity.WildTestScene.watch;
import static net.quaneria.friendlyenderman.entity.WildTestScene.tickUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.server.StandInServerMain;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.monster.EnderMan;
import net.quaneria.friendlyenderman.config.EndrinaSettings;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.quaneria.friendlyenderman.entity.speech.WildReactions;
import net.quaneria.friendlyenderman.entity.speech.WildTalk;
import org.junit.jupiter.api.Test;

/** Wild talk: pairs of wild endermen talk by themselves; their lines reach the player as bubbles. */
class WildTalkTest {
    /**
     * Read from WildTalkManager, so these checks follow the tag the manager really writes.
     */
    private static final String FROZEN = WildTalkManager.FROZEN_TAG;

    private static boolean matches(String template, String shown) {
        // The whole template is quoted literally; then each placeholder made of letters and
        // apostrophes closes the quote, allows any text with .*, and reopens it. For example "Hi
        // {name}!" becomes \QHi \E.*\Q!\E, which finds "Hi Endrina!" anywhere in the shown text.
        // DOTALL lets the gap span line breaks.
        String re = Pattern.quote(template).replaceAll("\\{[a-zA-Z']+\\}", "\\\\E.*\\\\Q");
        // overlapping bubbles may be drawn as one run of text, so a line is looked for inside it
        return Pattern.compile(re, Pattern.DOTALL).matcher(shown).find();
    }

    /** The conversations one of whose lines shows in the text (lines too short to tell apart left out). */
    private static List<WildTalk.Conversation> opened(String shown) {
        // A conversation is added once for every version with a matching line, so it can appear
        // several times; callers remove repeats with distinct().
        List<WildTalk.Conversation> out = new ArrayList<>();
        for (WildTalk.Conversation c : WildTalk.all().values()) {
            for (List<WildTalk.Line> v : c.versions()) {
                // The 12-character floor keeps out templates that are mostly placeholder. For
                // example "{name}?" would become .*\? and match any bubble holding a question
                // mark.
                if (v.stream().anyMatch(l -> l.text().length() >= 12 && matches(l.text(), shown))) out.add(c);
            }
        }
        return out;
    }

    /**
     * Stops at the first part of any variant of any reaction for the trigger that matches; with no
     * reactions for the trigger it returns false.
     */
    private static boolean reactionSays(String trigger, String shown) {
        for (WildReactions.Reaction r : WildReactions.forTrigger(trigger)) {
            for (List<WildReactions.Part> v : r.variants()) {
                for (WildReactions.Part p : v) if (matches(p.text(), shown)) return true;
            }
        }
        return false;
    }

    private static boolean frozen(EnderMan e) {
        // Both halves are needed: a mob can have NoAI without the tag, as the still enderman in
        // the second test shows, and that must not count as a talk's freeze.
        return e.entityTags().contains(FROZEN) && e.isNoAi();
    }

    @Test
    void wildCoupleStartsAFittingTalkSeenAsBubblesAndIsReleasedAfter() {
        EndrinaSettings.setWildTalk(true);
        StandInServerMain host = StandInServerMain.boot();
        room(host);
        // A is a female adult and b a male adult; MateData.link makes them a couple, so a talk
        // they start must be written for "couple" or "any".
        FEnderman a = fe(host, 2, 5, true, false);
        FEnderman b = fe(host, 4, 5, false, false);
        MateData.link(a, b);

        // the first try comes 200 to 1399 ticks after the player is first seen (a second talk is
        // waited for should the first be muted)
        List<String> shown = new ArrayList<>();
        // At most two rounds. Each round waits up to 1500 ticks for both to freeze, which covers
        // the latest first try at 1399 ticks, then watches up to 600 ticks until a is thawed. A
        // second round runs only when the first left no bubble text.
        for (int talk = 0; talk < 2 && shown.isEmpty(); talk++) {
            // TickUntil gives -1 on timeout, so any value from 0 up means both froze in time.
            assertTrue(tickUntil(host, 1500, () -> frozen(a) && frozen(b)) >= 0, "no talk started");
            watch(host, 600, shown, () -> !a.entityTags().contains(FROZEN), a, b);
        }
        // Each bubble is mapped to every conversation it could come from; distinct() drops the
        // repeats caused by several versions or several bubbles of one talk.
        List<WildTalk.Conversation> talks = shown.stream().flatMap(s -> opened(s).stream()).distinct().toList();
        assertFalse(talks.isEmpty(), shown.toString());
        for (WildTalk.Conversation c : talks) {
            // Every matched conversation must be meant for a couple or for anyone, so a bubble
            // that matched another pair's talk fails here.
            assertTrue(Set.of("couple", "any").contains(c.who()), c.id() + " for a couple");
        }
        // The host logs each sound as a string; one must start with the ambient enderman sound id
        // followed by neutral and must contain volume 0.35.
        assertTrue(host.level.sounds.stream()
                .anyMatch(s -> s.startsWith("minecraft:entity.enderman.ambient neutral") && s.contains("volume 0.35")));
        // the talk over, both walk again
        assertFalse(a.isNoAi() || b.isNoAi() || b.entityTags().contains(FROZEN));
    }

    @Test
    void pairsAreMatchedByRelationAndLeftoverFreezesThawOnLoad() {
        EndrinaSettings.setWildTalk(true);
        StandInServerMain host = StandInServerMain.boot();
        room(host);
        // Mother and kid are related; otherKid is a baby with no mother set, and stranger an
        // unrelated male adult. Each forced talk kind below must therefore pick a different pair.
        FEnderman mother = fe(host, 3, 3, true, false);
        FEnderman kid = fe(host, 4, 3, false, true);
        kid.setMother(mother.getUUID());
        FEnderman otherKid = fe(host, 5, 4, true, true);
        FEnderman stranger = fe(host, 6, 6, false, false);

        // No mates are linked, so the couple talk finds no pair, and the first new chat line
        // reports it.
        host.type("/friendlyenderman wild talk couple_idle");
        assertTrue(host.newMessages().get(0).startsWith("No wild pair for couple_idle (couple)"));
        host.type("/friendlyenderman wild talk parent_child_idle");
        // Parent_child_idle finds the pair through the mother UUID set on the kid and leaves the
        // other two free.
        assertTrue(frozen(mother) && frozen(kid) && !frozen(otherKid) && !frozen(stranger));
        host.type("/friendlyenderman wild talk kids_idle");
        // No tick runs between the commands, yet the mother must already be free while the kid is
        // frozen again for kids_idle.
        assertTrue(frozen(kid) && frozen(otherKid) && !frozen(mother));
        host.type("/friendlyenderman wild talk strangers_idle");
        // Mother and stranger are the only two adults, so they are the pair expected for
        // strangers_idle.
        assertTrue(frozen(mother) && frozen(stranger));

        // an enderman of a running talk that loads again stays frozen
        host.level.getAllEntities().remove(mother);
        host.level.addFreshEntity(mother);
        assertTrue(frozen(mother));
        // a leftover freeze from a talk no longer running thaws as it loads
        FEnderman left = WildTestScene.fe(host, -6, -6, false, false);
        host.level.getAllEntities().remove(left);
        left.addTag(FROZEN);
        left.setNoAi(true);
        host.level.addFreshEntity(left);
        assertFalse(left.isNoAi() || left.entityTags().contains(FROZEN));
        // a mob switched off elsewhere keeps its NoAI
        FEnderman still = WildTestScene.fe(host, -8, -6, false, false);
        host.level.getAllEntities().remove(still);
        still.setNoAi(true);
        host.level.addFreshEntity(still);
        assertTrue(still.isNoAi());
    }

    @Test
    void hurtingATalkerEndsItAndAParentAsksAfterItsHurtKid() {
        EndrinaSettings.setWildTalk(true);
        StandInServerMain host = StandInServerMain.boot();
        room(host);
        FEnderman mother = fe(host, 3, 3, true, false);
        FEnderman kid = fe(host, 4, 3, false, true);
        kid.setMother(mother.getUUID());
        // X and y are unlinked adults well away from the mother and kid, so the selector alone
        // decides the pair.
        FEnderman x = fe(host, -4, 3, true, false);
        FEnderman y = fe(host, -5, 3, false, false);

        x.addTag("pair");
        y.addTag("pair");
        host.type("/friendlyenderman wild talk strangers_idle 1 @e[tag=pair]");
        // The command's replies are printed if the freeze failed.
        assertTrue(frozen(x) && frozen(y), host.newMessages().toString());
        // drowning does not stop a talk
        x.hurtServer(host.level, new DamageSource(DamageTypes.DROWN), 1);
        host.tick();
        assertTrue(frozen(x) && frozen(y));
        // a real hit does: both are free on the next tick
        x.hurtServer(host.level, host.level.damageSources().playerAttack(host.player), 1);
        host.tick();
        assertFalse(x.isNoAi() || y.isNoAi() || y.entityTags().contains(FROZEN));

        // a hurt kid: its mother starts a "hurt" talk with it
        kid.hurtServer(host.level, host.level.damageSources().playerAttack(host.player), 1);
        assertTrue(frozen(mother) && frozen(kid));
        List<String> shown = new ArrayList<>();
        // Up to 400 ticks with the view on whichever of the two speaks, until the kid is thawed.
        watch(host, 400, shown, () -> !kid.entityTags().contains(FROZEN), mother, kid);
        assertTrue(shown.stream().flatMap(s -> opened(s).stream())
                .anyMatch(c -> c.when().equals("hurt") && c.who().equals("parent_child")), shown.toString());
    }

    @Test
    void aParentStepsInToStopASquabble() {
        EndrinaSettings.setWildTalk(true);
        StandInServerMain host = StandInServerMain.boot();
        room(host);
        // The mother starts at (8, 8), away from the kids at (3, 3) and (5, 3), so she has to walk
        // over before she reacts.
        FEnderman mother = fe(host, 8, 8, true, false);
        FEnderman kid1 = fe(host, 3, 3, false, true);
        FEnderman kid2 = fe(host, 5, 3, true, true);
        kid1.setMother(mother.getUUID());
        kid2.setMother(mother.getUUID());

        // With no selector, the two kids of one mother are the pair expected for squabble.
        host.type("/friendlyenderman wild talk squabble");
        assertTrue(frozen(kid1) && frozen(kid2), host.newMessages().toString());
        // the mother walks over and scolds with the "separate" gesture
        List<String> said = new ArrayList<>();
        // A one-element array, so the lambda can write to it. It keeps the last nonzero gesture
        // seen, because the gesture may have ended before the watch stops.
        int[] gesture = {0};
        watch(host, 600, said, () -> {
            if (mother.getGesture() != 0) gesture[0] = mother.getGesture();
            return said.stream().anyMatch(s -> reactionSays("parent_squabble", s));
        }, mother, kid1, kid2);
        assertTrue(said.stream().anyMatch(s -> reactionSays("parent_squabble", s)), said.toString());
        assertEquals(13, gesture[0]);
        // then one of the endings: the kids make up, are sent apart, or sit out a time-out
        said.clear();
        // Second watch, up to 200 ticks, until the kids are thawed or the apart or timeout line is
        // heard.
        watch(host, 200, said, () -> !frozen(kid1) || said.stream().anyMatch(
                s -> reactionSays("parent_squabble_apart", s) || reactionSays("parent_squabble_timeout", s)),
                mother, kid1, kid2);
        // A time-out may keep the kids frozen past the watch, so hearing its line passes as well
        // as a thaw. Hearing only the apart line while kid1 stays frozen fails.
        assertTrue(!frozen(kid1) || said.stream().anyMatch(s -> reactionSays("parent_squabble_timeout", s)), said.toString());
    }

    @Test
    void aToldOffTalkGetsThePartnersFollowUp() {
        EndrinaSettings.setWildTalk(true);
        StandInServerMain host = StandInServerMain.boot();
        room(host);
        FEnderman mother = fe(host, 3, 6, true, false);
        FEnderman kid = fe(host, 4, 6, false, true);
        kid.setMother(mother.getUUID());
        // Both tags let the command's selector pick exactly the mother and the kid.
        mother.addTag("told");
        kid.addTag("told");
        // half the time the partner who overheard says something 40 ticks after the talk; asides
        // are switched off until then, and a new partner comes each time, so nothing else keeps
        // him busy
        boolean followedUp = false;
        // Up to ten tries, because the follow-up comes only some of the time. At even odds, ten
        // misses in a row happen about once in 1024 runs.
        for (int i = 0; i < 10 && !followedUp; i++) {
            // A new father every round, linked to the mother as her mate; fathers from earlier
            // rounds stay in the room.
            FEnderman father = fe(host, 6, 7, false, false);
            MateData.link(mother, father);
            // Reactions are off during the talk, so the father speaks no aside of his own before
            // the follow-up is due.
            EndrinaSettings.setWildReactions(false);
            host.type("/friendlyenderman wild talk told_off 1 @e[tag=told]");
            assertTrue(frozen(kid));
            List<String> heard = new ArrayList<>();
            // The talk is watched until the kid thaws, then for 39 more ticks, one short of the
            // 40-tick delay, with reactions still off.
            watch(host, 400, heard, () -> !frozen(kid), mother, kid);
            watch(host, 39, heard, () -> false, mother, kid);
            // Reactions come back on just before the follow-up is due, and 60 ticks with the view
            // on the father leave room for it.
            EndrinaSettings.setWildReactions(true);
            watch(host, 60, heard, () -> false, father);
            followedUp = heard.stream().anyMatch(s -> reactionSays("parent_told_off_partner", s));
        }
        assertTrue(followedUp);
    }
}
