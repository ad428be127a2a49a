/*
 * Exposes the mod's enderman poses, expressions, gestures and outfit to Entity Model Features as
 * named float animation variables, so EMF models can animate from them. register() checks for the
 * mod, finds the EMF API class by reflection and stores two of its methods in static fields. It
 * then registers each variable with a supplier. Every supplier asks EMF which entity is being
 * drawn and computes its value at that moment, so the fields must be set before EMF first calls
 * any supplier. Any reflection failure is logged as a warning, and the mod runs without the
 * variables.
 */
package net.quaneria.friendlyenderman.render.compat;

import java.lang.reflect.Method;
import java.util.function.Function;
import java.util.function.Supplier;

import net.quaneria.friendlyenderman.FriendlyEnderman;
import net.quaneria.friendlyenderman.client.BubbleClient;
import net.quaneria.friendlyenderman.client.PreviewFigure;
import net.quaneria.friendlyenderman.entity.Clothing;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.quaneria.friendlyenderman.entity.custom.Gesture;
import net.quaneria.friendlyenderman.render.entity.Lids;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.monster.EnderMan;

/**
 * Registers the friendlyenderman_* animation variables with Entity Model Features, so its models
 * can follow our poses. The API is looked up reflectively, so EMF stays optional.
 */
@Environment(EnvType.CLIENT)
public final class EmfCompat {

    /**
     * Mod id checked through FabricLoader; when it is absent, none of the reflective lookups below
     * ever run.
     */
    public static final String EMF_MOD_ID = "entity_model_features";
    /**
     * Fully qualified name handed to Class.forName, so there is no compile-time link to EMF.
     */
    private static final String API = "traben.entity_model_features.EMFAnimationApi";

    private EmfCompat() {}

    /** Degrees of lean that read as "full". */
    private static final float LEAN_FULL = 20f;

    /**
     * Both handles are static methods invoked with a null receiver; they stay null until
     * register() reaches them, and every supplier depends on them.
     */
    private static Method currentEntity;
    private static Method register;

    /** Registers the variables; does nothing if EMF is absent. */
    public static void register() {
        // Returning here keeps Class.forName from running when EMF is not installed.
        if (!FabricLoader.getInstance().isModLoaded(EMF_MOD_ID)) {
            return;
        }
        // One try covers every lookup and registration, so the first failure stops all later
        // variables; those already registered are not undone here.
        try {
            Class<?> api = Class.forName(API);
            currentEntity = api.getMethod("getCurrentEntity");
            // Looked up by exact signature: namespace, variable name, explanation, and a Supplier
            // that EMF polls for the value.
            register = api.getMethod("registerSingletonAnimationVariable",
                    String.class, String.class, String.class, Supplier.class);

            // One float per variable. Flags are 0 or 1.
            add("pose", "0..1: in one of the mod's own poses",
                    e -> pose(e));
            // Riding is not part of this flag; it has its own variable, though pose() counts both
            // as a fixed pose.
            add("sitting", "1 = sitting",
                    e -> flag(e.isSittingPose()));
            add("shelter", "1 = sitting out the rain", e -> flag(e.isShelterPose()));
            add("angry", "1 = the mod's angry look",
                    e -> flag(e.isAngryLook()));
            add("kiss", "1 = leaning in for a kiss", e -> flag(e.isKissPose()));
            add("flower", "a baby holding a flower: 1 = right hand, 2 = left hand",
                    EmfCompat::flowerHand);
            add("baby", "1 = a baby", e -> flag(e.isBabyEnderman()));
            add("captive", "1 = Endrina tied up", e -> flag(e.isCaptive()));
            add("riding", "1 = riding behind her owner (horse, camel, happy ghast)",
                    e -> flag(e.isRidingWithOwner()));
            // Reads 0 unless captive, so a leftover growl value on a freed Endrina never shows.
            add("growl", "0..1: tied up Endrina growling at a guard (eased)",
                    e -> e.isCaptive() ? e.getGrowl(partialTicks()) : 0f);
            add("duck", "0..1: ducking under a low ceiling", e -> e.getDuckAmount(partialTicks()));
            add("dance", "dancing to a jukebox: 0 no, 1 slow, 2 fast, 3 hard beat, 4 shy",
                    e -> (float) e.getDance());
            add("dance_amount", "0..1: how much it is dancing (eased)",
                    e -> e.getDanceAmount(partialTicks()));
            add("eat", "0..1: Endrina's slow meal, both hands at her mouth (eased)",
                    e -> e.getEatAmount(partialTicks()));
            add("blush", "0..1: Endrina blushing, looking to the side (eased)",
                    e -> e.getBlushAmount(partialTicks()));
            add("eye_x", "-1..1: Endrina's expression, where her pupils look (right as you see her)",
                    e -> e.getExpressionFace(partialTicks()).eyeX());
            add("eye_y", "-1..1: Endrina's expression, pupils up (-) / down (+)",
                    e -> e.getExpressionFace(partialTicks()).eyeY());
            add("eye_weight", "0..1: how much eye_x/eye_y replace her normal glances",
                    e -> e.getExpressionFace(partialTicks()).eyeWeight());
            add("head_yaw", "degrees: Endrina's expression turns her head (+: to your right as you see her)",
                    e -> e.getExpressionFace(partialTicks()).headYaw());
            add("head_pitch", "degrees: Endrina's expression tilts her head down (+)",
                    e -> e.getExpressionFace(partialTicks()).headPitch());
            // Unlike the others, this value is looked up by entity id in Lids rather than read
            // from the entity.
            add("lid", "0..1: her eyelids, eased (asleep, the kiss, an expression, blushing, a squint; no blinks)",
                    e -> Lids.eased(e.getId()));
            // pose() returns 1 whenever this scene number is non-zero.
            add("scene",
                    "Endrina's first-words scene phase (0 none, 1-18; counted in _pose)",
                    e -> (float) e.getSceneShown());
            add("hem", "her outfit's hem: 0 none, 1 short, 2 medium, 3 long, 4 maid",
                    EmfCompat::hem);
            // Registered by hand: _talk also answers for vanilla endermen, whose lines come
            // from BubbleClient.
            register.invoke(null, "friendlyenderman", "friendlyenderman_talk",
                    "Friendly Enderman: 0..1: saying a line",
                    (Supplier<Float>) () -> {
                        Object target;
                        try {
                            // A failing lookup gives 0 rather than throwing from inside EMF's
                            // model evaluation.
                            target = currentEntity.invoke(null);
                        } catch (Throwable ignored) {
                            return 0f;
                        }
                        if (target instanceof FEnderman e) {
                            return e.getTalkAmount(partialTicks());
                        }
                        return target instanceof EnderMan m
                                ? BubbleClient.talkAmount(m.getId(), partialTicks()) : 0f;
                    });
            add("carrying", "1 = holding a block (her arms keep still: no gestures or mood moves)",
                    e -> flag(e.getCarriedBlock() != null));
            // Zero unless a block is carried; otherwise the lean amount is capped at 1, so a
            // larger lean still reads as full.
            add("trust_look",
                    "0..1: leaning in to her owner while holding a block: her head only",
                    e -> e.getCarriedBlock() == null ? 0f
                            : Math.min(1f, e.getLeanAmount(partialTicks())));
            add("mood", "the voice of her last line (0 mix ... 7 legend)",
                    e -> (float) e.getMood());
            add("mood_amount", "0..1: how much that mood shows",
                    e -> e.getMoodAmount(partialTicks()));
            add("gesture",
                    "the gesture of the line (0 none, 1 nod, 2 shake, 3 look_away, 4 tilt, 5 wave,"
                            + " 6 point, 7 cross_arms, 8 cover_face, 9 shrug, 10 bounce, 11 sigh,"
                            + " 12 squabble, 13 separate), while it plays",
                    e -> (float) e.getGestureShown());
            add("gesture_t",
                    "seconds into the gesture (it lasts 2 s; -1 when none)",
                    e -> e.getGestureTime(partialTicks()));
            // Derived from the shown gesture and its time together, so it tracks the same clock as
            // gesture_t.
            add("gesture_k", "0..1: how much the gesture shows (eases in and out)",
                    e -> Gesture.amount(e.getGestureShown(), e.getGestureTime(partialTicks())));
            // Keep EMF off the settings preview figure; versions without this method only get a warning.
            try {
                // Answers true only when EMF passes no entity and the settings preview is
                // currently drawing.
                java.util.function.Function<Object, Boolean> noMob =
                        e -> e == null && PreviewFigure.active;
                // This call has its own try, so an EMF build without this method only loses this
                // condition and keeps all the variables above.
                api.getMethod("registerVanillaModelCondition", java.util.function.Function.class)
                        .invoke(null, noMob);
            } catch (Throwable t) {
                FriendlyEnderman.LOGGER.warn(
                        "Couldn't ask Entity Model Features to leave the settings preview alone", t);
            }
            FriendlyEnderman.LOGGER.info(
                    "Entity Model Features found: registered the friendlyenderman_* animation variables");
        } catch (Throwable t) {
            // Catches Throwable so that linkage errors from a changed API are also logged instead
            // of crashing the client.
            FriendlyEnderman.LOGGER.warn(
                    "Couldn't register Entity Model Features variables (EMF changed?)", t);
        }
    }

    /** Registers one float read off the FEnderman being drawn; 0 for any other entity. */
    private static void add(String name, String explanation,
            java.util.function.Function<FEnderman, Float> value) throws Exception {
        // Built once but run every time EMF reads the variable, so the entity is fetched fresh on
        // each read.
        Supplier<Float> supplier = () -> {
            FEnderman e = current();
            return e == null ? 0f : value.apply(e);
        };
        // Every variable gets the namespace "friendlyenderman", the "friendlyenderman_" name
        // prefix and a "Friendly Enderman: " prefix on its explanation.
        register.invoke(null, "friendlyenderman", "friendlyenderman_" + name,
                "Friendly Enderman: " + explanation, supplier);
    }

    /**
     * Returns null when EMF's lookup throws or the current entity is not an FEnderman; add() turns
     * that null into 0.
     */
    private static FEnderman current() {
        try {
            return currentEntity.invoke(null) instanceof FEnderman e ? e : null;
        } catch (Throwable t) {
            return null;
        }
    }

    private static float flag(boolean b) {
        return b ? 1f : 0f;
    }

    private static float partialTicks() {
        return Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
    }

    /** Her outfit's hem, as a number: 0 none | 1 short | 2 medium | 3 long | 4 maid. */
    private static float hem(FEnderman e) {
        // Males, babies and nitwits get 0 whatever outfit is stored.
        if (!e.isFemale() || e.isBabyEnderman() || e.isNitwit()) {
            return 0f;
        }
        Clothing.Outfit o = Clothing.outfit(e.getOutfit());
        // The hem enum's ordinal is the value, so reordering its constants changes the numbers
        // that EMF models see; an unknown outfit id gives 0.
        return o == null ? 0f : o.hem().ordinal();
    }

    /** A baby carrying a block holds it as a flower. */
    private static boolean holdingFlower(FEnderman e) {
        return e.isBabyEnderman() && e.getCarriedBlock() != null;
    }

    /** 0 no flower | 1 right hand | 2 left hand. */
    private static float flowerHand(FEnderman e) {
        // A flower needs a baby carrying a block; the left-hand flag is ignored otherwise.
        return !holdingFlower(e) ? 0f : (e.isFlowerInLeftHand() ? 2f : 1f);
    }

    /**
     * 0..1: how much she is in one of the mod's own poses. The fixed poses (sitting, riding,
     * captive, petted, angry, a scene, asleep) count as 1; otherwise the strongest of lean,
     * hurt, duck, dance and eat.
     */
    private static Float pose(FEnderman e) {
        // Any fixed pose short-circuits to 1 before partial ticks are read.
        if (e.isSittingPose() || e.isRidingWithOwner() || e.isCaptive() || e.isPettedPose()
                || e.isAngryLook() || e.getSceneShown() != 0 || e.isAsleep() || e.isSleeping()) {
            return 1f;
        }
        float pt = partialTicks();
        // Lean degrees are scaled so that LEAN_FULL degrees read as 1: a lean of 10 degrees gives
        // 0.5. Lean is ignored while a block is carried, where trust_look covers it.
        float lean = e.getCarriedBlock() != null ? 0f : e.getLeanAmount(pt) * FEnderman.PET_LEAN_DEGREES / LEAN_FULL;
        // Babies and block carriers contribute no hurt stage.
        float hurt = e.isBabyEnderman() || e.getCarriedBlock() != null ? 0f : e.getHurtStage(pt);
        // Walking fades the dance out unless she sits.
        float dance = e.getDanceAmount(pt)
                * (e.isSittingPose()
                        ? 1f
                        : Math.max(0f, 1f - e.walkAnimation.speed(pt) * 3.0f));
        // The strongest single source wins; they are not added together.
        float pose = Math.max(Math.max(lean, hurt),
                Math.max(e.getDuckAmount(pt), Math.max(dance, e.getEatAmount(pt))));
        // Clamped because the lean term passes 1 beyond LEAN_FULL degrees.
        return Math.max(0f, Math.min(1f, pose));
    }

}
