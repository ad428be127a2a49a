/*
 * Poses a customised enderman model every frame from the render state, and tells the renderer
 * where held items and the carried block go. The constructor looks up optional nested parts by
 * child-name path. setupAnim first runs the vanilla pose. It then layers sitting, riding or
 * sleeping, then at most one of eat, duck, lean, dance or hurt, then additive mood, talk, gesture
 * and face offsets. An active scene resets and overrides the parts it touches. Body tilts pivot
 * about hipY through turnAroundHip. The carry fields are cleared and refilled inside setupAnim, so
 * carryMoved and carryTransform must be read after it has run.
 */
package net.quaneria.friendlyenderman.entity.client.model;

import com.mojang.blaze3d.vertex.PoseStack;

import net.quaneria.friendlyenderman.entity.custom.Expression;
import net.quaneria.friendlyenderman.entity.custom.FirstWordsScene;
import net.quaneria.friendlyenderman.entity.custom.Gesture;
import net.quaneria.friendlyenderman.render.entity.state.FEndermanRenderState;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.monster.enderman.EndermanModel;
import net.minecraft.client.renderer.entity.state.EndermanRenderState;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

@Environment(EnvType.CLIENT)
public class FEndermanModel extends EndermanModel<EndermanRenderState> {
    /**
     * Already in radians: setupAnim assigns it straight to xRot without passing it through rad,
     * unlike the degree constants below.
     */
    private static final float HOLD_ARM_X = -0.8f;
    /**
     * Compared with the model's own mouthGap; when the two differ, setupAnim moves head and hat by
     * the difference while the creepy face is shown.
     */
    private static final float VANILLA_MOUTH_GAP = 5.0f;
    private static final float LEAN = 40.0f;
    public static final float PET_LEAN = 55.0f;
    private static final float LEAN_ARM = -8.0f;
    private static final float LEAN_ARM_Z = 5.0f;
    private static final float PET_TILT = 0.35f;
    private static final float SIT_LEG_X = -90.0f;
    private static final float TIED_ARM_Z = 4.0f;
    private static final float DUCK_LEAN = 60.0f;
    /**
     * Degrees, scaled by the lean fraction in applyTrustLook.
     */
    static final float TRUST_NOD = 10.0f;
    static final float TRUST_TILT = 12.0f;
    /**
     * Each part below is found by a child-name path in the constructor and is null when the model
     * lacks that path, so the pose methods check a part before changing it.
     */
    private final @Nullable ModelPart chest;
    private final @Nullable ModelPart hair;
    private final @Nullable ModelPart rightEye;
    private final ModelPart leftEye;
    private final ModelPart head2;
    private final ModelPart lidRight;
    private final ModelPart lidLeft;

    /**
     * Two arm layouts are looked up: a pose/upper-arm/forearm chain, and a hand/forearm chain (the
     * male fields). applyRide and applyGesture use the first layout's forearm when present and
     * fall back to the second.
     */
    private final @Nullable ModelPart rightArmPose;
    private final @Nullable ModelPart rightUpperArm;
    private final @Nullable ModelPart rightForearm;
    private final @Nullable ModelPart leftForearm;
    private final @Nullable ModelPart leftArmPose;
    private final @Nullable ModelPart leftUpperArm;
    private final @Nullable ModelPart maleRightForearm;
    private final @Nullable ModelPart maleLeftForearm;
    private final @Nullable ModelPart rightShin;
    private final @Nullable ModelPart leftShin;

    /**
     * In model pixels; translateToHand divides it by 16 to move the held item along the arm.
     */
    private final float extraHandLength;
    private final float mouthGap;
    /**
     * Height of the pivot that turnAroundHip rotates the torso, arms and head about.
     */
    private final float hipY;

    /**
     * The next values size the sitting pose: the leg pivot height when seated, how far the whole
     * root drops, and the arm pitch in degrees.
     */
    private final float sitLegPivotY;
    private final float sitDrop;
    /**
     * Shift in pixels that the carried block needs this frame. setupAnim zeroes these, applyDuck
     * and applyLean fill them, and carryTransform applies them.
     */
    public float carryDrop;
    public float carryDy;
    public float carryDz;
    private final float sitArmX;

    /**
     * Takes per-model measurements, so one class can pose bodies with different hand length, mouth
     * gap and hip or seat geometry.
     */
    public FEndermanModel(ModelPart root, float extraHandLength, float mouthGap,
                          float hipY, float sitLegPivotY, float sitDrop, float sitArmX) {
        super(root);
        // Paths through nested children; any link that is absent makes the field null instead of
        // failing construction.
        this.chest       = findChild(root, "body", "body_y", "body_y2", "boobs");
        this.hair        = findChild(root, "head", "head2", "head3", "fur");
        this.head2       = findChild(root, "head", "head2");
        this.lidRight    = findChild(root, "head", "head2", "head3", "pw_lid_r");
        this.lidLeft     = findChild(root, "head", "head2", "head3", "pw_lid_l");
        this.rightEye    = findChild(root, "head", "head2", "head3", "right_eye");
        this.leftEye     = findChild(root, "head", "head2", "head3", "left_eye");

        this.rightArmPose  = findChild(root, "right_arm", "right_arm_pose");
        this.rightUpperArm = findChild(root, "right_arm", "right_arm_pose", "ew_right_arm");
        this.rightForearm  = findChild(root, "right_arm", "right_arm_pose", "ew_right_arm", "ew_right_forearm");
        this.leftForearm   = findChild(root, "left_arm", "left_arm_pose", "ew_left_arm", "ew_left_forearm");
        this.leftArmPose   = findChild(root, "left_arm", "left_arm_pose");
        this.maleRightForearm = findChild(root, "right_arm", "right_hand", "right_forearm");
        this.maleLeftForearm  = findChild(root, "left_arm", "left_hand", "left_forearm");
        this.leftUpperArm  = findChild(root, "left_arm", "left_arm_pose", "ew_left_arm");
        this.rightShin     = findChild(root, "right_leg", "ew_right_leg", "ew_right_shin");
        this.leftShin      = findChild(root, "left_leg", "ew_left_leg", "ew_left_shin");
        this.extraHandLength = extraHandLength;
        this.mouthGap        = mouthGap;
        this.hipY            = hipY;
        this.sitLegPivotY    = sitLegPivotY;
        this.sitDrop         = sitDrop;
        this.sitArmX         = sitArmX;
    }

    /**
     * Turns the head by the face's yaw (sign flipped) and pitch, then shifts both pupils sideways
     * by dx = eyeX × 0.8 × eyeWeight, clamped per eye. With lids, dx = 1 moves the right eye +0.4
     * and the left +0.6; dx = −1 moves the right −0.6 and the left −0.4. Both pupils therefore
     * move the same way, with a smaller limit on one side.
     */
    private void applyFace(Expression.Face f) {
        head.yRot += rad(-f.headYaw());
        head.xRot += rad(f.headPitch());
        float w = f.eyeWeight();
        float dx = f.eyeX() * 0.8f * w;
        // Models with lids allow less inward pupil travel than outward
        float in = lidRight != null ? 0.4f : 0.5f;
        float out = lidRight != null ? 0.6f : 0.5f;
        if (rightEye != null) {
            rightEye.x += Math.max(-out, Math.min(in, dx));
        }
        if (leftEye != null) {
            leftEye.x += Math.max(-in, Math.min(out, dx));
        }
    }

    // Follows the child path from root; null if any step is missing
    private static @Nullable ModelPart findChild(ModelPart root, String... path) {
        ModelPart part = root;
        for (String name : path) {
            // Checking hasChild first makes a missing step return null, so getChild is only called
            // with names that exist.
            if (!part.hasChild(name)) return null;
            part = part.getChild(name);
        }
        return part;
    }

    /**
     * Order matters: each step below adds to or overwrites angles left by the steps before it,
     * starting from the vanilla pose set by super.
     */
    @Override
    public void setupAnim(EndermanRenderState state) {
        super.setupAnim(state);
        // The chest part is hidden for babies; plain vanilla states keep it visible.
        if (chest != null) {
            chest.visible = !(state instanceof FEndermanRenderState s && s.baby);
        }
        if (hair != null) {
            hair.visible = !(state instanceof FEndermanRenderState hs && hs.hairless);
        }
        // Moves head and hat in opposite directions by VANILLA_MOUTH_GAP − mouthGap. For example,
        // mouthGap 3 gives shift 2, so head.y += 2 and hat.y −= 2.
        if (state.isCreepy && this.mouthGap != VANILLA_MOUTH_GAP) {
            float shift = VANILLA_MOUTH_GAP - this.mouthGap;
            head.y += shift;
            hat.y  -= shift;
        }

        // A flower hand holds its arm at a fixed forward angle, replacing whatever yaw and roll
        // the vanilla walk swing gave it.
        if (state instanceof FEndermanRenderState fh && fh.flowerHand != null) {
            ModelPart arm = getArm(fh.flowerHand);
            arm.xRot = HOLD_ARM_X;
            arm.yRot = 0.0f;
            arm.zRot = 0.0f;
        }
        // Riding wins over plain sitting. The tied-up pose and struggle layer only on the
        // non-riding sit, because applyTiedSit overwrites the legs and arms that applySit placed.
        if (state instanceof FEndermanRenderState sl && sl.sitting && sl.riding) {
            applyRide();
        } else if (state instanceof FEndermanRenderState ss && ss.sitting) {
            applySit();
            if (ss.captive) {
                applyTiedSit();
                applyStruggle(ss);
            }
        }
        // Runs after sitting, so the sleep angles for head and arms replace the sit or ride angles
        // for those parts.
        if (state instanceof FEndermanRenderState sa && sa.asleep) {
            applySleep(sa);
        }

        // Cleared every frame so a block offset from an earlier duck or lean cannot linger once
        // that pose ends.
        carryDrop = 0.0f;
        carryDy = 0.0f;
        carryDz = 0.0f;
        // Only the first branch whose condition holds runs, so eating suppresses ducking, ducking
        // suppresses leaning, and so on. The 0.01 thresholds treat tiny blend values as off.
        if (state instanceof FEndermanRenderState ef && ef.eat > 0.01f) {
            applyEat(ef.eat, ef.chew, ef.ageInTicks);
        } else if (state instanceof FEndermanRenderState ku && ku.duck > 0.01f && !ku.sitting) {
            applyDuck(ku.duck, !ku.carriedBlock.isEmpty());
        } else if (state instanceof FEndermanRenderState kf && kf.lean > 0.01f) {
            // While holding a block, a lean only nods and tilts the head, leaving torso and arms
            // upright.
            if (kf.carriedBlock.isEmpty()) applyLean(kf.lean);
            else applyTrustLook(kf.lean);
        } else if (state instanceof FEndermanRenderState df && df.danceAmount > 0.01f
                && df.dance != 0 && df.flowerHand == null && df.carriedBlock.isEmpty()) {
            // The dance fades as walking speeds up. At walkAnimationSpeed 0.2 the factor is 1 −
            // 0.6 = 0.4. At one third or more it is 0 and the dance is skipped. Sitting ignores
            // walking.
            float sa = df.danceAmount * Math.max(0.0f, 1.0f - (df.sitting ? 0.0f : df.walkAnimationSpeed * 3.0f));
            if (sa > 0.01f) applyDance(df.dance, sa, df.ageInTicks, df.sitting);
        } else if (state instanceof FEndermanRenderState rh && rh.hurtStage > 0.01f
                && !rh.sitting && rh.flowerHand == null && rh.carriedBlock.isEmpty()) {
            applyHurt(rh.hurtStage);
        }
        // Mood, talk, gesture, look-away and face are additive layers applied on top of whichever
        // exclusive pose ran above.
        if (state instanceof FEndermanRenderState md && md.moodAmount > 0.01f) applyMood(md);
        // The talking mouth is skipped while chewing or showing the creepy face, since both of
        // those also move the head against the hat.
        if (state instanceof FEndermanRenderState ms && ms.talk > 0.01f && ms.eat < 0.01f && !state.isCreepy) {
            applyTalkMouth(ms.talk, ms.ageInTicks);
        }
        // Gestures are skipped during a scene, because applyScene resets the limbs anyway.
        if (state instanceof FEndermanRenderState ge && ge.gesture != 0 && ge.scene == 0) applyGesture(ge);
        if (state instanceof FEndermanRenderState lb && lb.lookAway > 0.01f) head.yRot += rad(BLUSH_LOOK_AWAY * lb.lookAway);

        if (state instanceof FEndermanRenderState fc && fc.face != Expression.Face.NEUTRAL) applyFace(fc.face);

        // applyScene calls resetPose on the parts it poses, discarding what was set above for
        // them. Returning here also skips the petting head tilt.
        if (state instanceof FEndermanRenderState scn && scn.scene != 0) {
            applyScene(scn);
            applyLids(scn);
            return;
        }
        if (state instanceof FEndermanRenderState fe && fe.petted) {
            // Eases 0 → PET_TILT → 0 radians over a 40-tick cycle. At ageInTicks 20, cos(π) = −1,
            // so the tilt is the full 0.35.
            float tilt = PET_TILT * 0.5f * (1.0f - (float) Math.cos(fe.ageInTicks * (float) Math.PI / 20.0f));
            head.zRot += tilt;
        }
        if (state instanceof FEndermanRenderState el) applyLids(el);
    }

    /**
     * Lid height follows s.lid, kept above zero for yScale. Lids are hidden below 0.02. The tilt
     * is mirrored between right and left lids.
     */
    private void applyLids(FEndermanRenderState s) {
        for (ModelPart lid : new ModelPart[] {lidRight, lidLeft}) {
            if (lid == null) continue;
            lid.yScale = Math.max(0.001f, s.lid);
            lid.visible = s.lid > 0.02f;
            lid.zRot = rad(lid == lidRight ? s.lidTilt : -s.lidTilt);
        }
    }

    /**
     * Degree layouts: [0] torso pitch, [1] torso roll, [2..4] right arm x/y/z, [5..7] left arm
     * x/y/z, [8] extra head pitch.
     */
    private static final float[] HURT_SLOUCH =
            { 12, 0, -12, 0, 2, -12, 0, -2, 20 };
    private static final float[] HURT_CLUTCH =
            { 15, -5, -12, 0, 3, -16, 0, 22, 25 };
    /**
     * Stage 0..1 scales the slouch from nothing to full, stage 1..2 blends slouch into clutch, and
     * anything above 2 stays at clutch. At stage 1.5, c = 0.5, so p[0] = 12 + (15 − 12) × 0.5 =
     * 13.5.
     */
    private void applyHurt(float stage) {
        float[] p = new float[HURT_SLOUCH.length];
        if (stage <= 1f) {
            for (int i = 0; i < p.length; i++) p[i] = HURT_SLOUCH[i] * stage;
        } else {
            float c = Math.min(1f, stage - 1f);
            for (int i = 0; i < p.length; i++) {
                p[i] = HURT_SLOUCH[i] + (HURT_CLUTCH[i] - HURT_SLOUCH[i]) * c;
            }
        }
        // Arms reach their hurt targets by stage 1 and only change target after that.
        float armBlend = Math.min(1f, stage);
        blendArm(rightArm, p[2], p[3], p[4], armBlend);
        blendArm(leftArm,  p[5], p[6], p[7], armBlend);
        // The head's own angles get the torso pitch added here, because turnAroundHip below only
        // moves the head's pivot (orient false).
        head.xRot += rad(p[8] + p[0]);
        head.zRot += rad(p[1]);
        // Roll is applied after pitch, matching Z·X order: the quaternion rotates about X first,
        // then Z.
        Quaternionf torso = new Quaternionf().rotationZ(rad(p[1]))
                .mul(new Quaternionf().rotationX(rad(p[0])));
        // The torso and both arms are turned about the hip together so the shoulders stay attached
        // to the body.
        turnAroundHip(body, torso, true);
        turnAroundHip(rightArm, torso, true);
        turnAroundHip(leftArm, torso, true);
        turnAroundHip(head, torso, false);
    }

    /**
     * Moves each angle a fraction k of the way from its current value toward the target in
     * degrees. k = 0 leaves it unchanged and k = 1 sets it exactly. For example, from 0 toward 40°
     * with k = 0.5 gives 20°.
     */
    private void blendArm(ModelPart arm, float x, float y, float z, float k) {
        arm.xRot += (rad(x) - arm.xRot) * k;
        arm.yRot += (rad(y) - arm.yRot) * k;
        arm.zRot += (rad(z) - arm.zRot) * k;
    }

    /**
     * Rotates the part's pivot about the point (0, hipY, 0). With orient, it also puts q in front
     * of the part's existing ZYX rotation and writes back the combined Euler angles, so the part
     * turns with the body instead of keeping its own facing.
     */
    private void turnAroundHip(ModelPart part, Quaternionf q, boolean orient) {
        Vector3f rel = new Vector3f(part.x, part.y - hipY, part.z);
        q.transform(rel);
        part.x = rel.x;
        part.y = hipY + rel.y;
        part.z = rel.z;
        if (orient) {
            Quaternionf next = new Quaternionf(q).mul(
                    new Quaternionf().rotationZYX(part.zRot, part.yRot, part.xRot));
            Vector3f e = next.getEulerAnglesZYX(new Vector3f());
            part.xRot = e.x;
            part.yRot = e.y;
            part.zRot = e.z;
        }
    }

    private static float rad(float deg) {
        return deg * (float) (Math.PI / 180.0);
    }

    /**
     * Pitch-only form about the hip's X axis. The pivot's x stays put. Example: dy = −10, dz = 0
     * at 90° gives y = hipY and z = −10.
     */
    private void turnAroundHip(ModelPart part, float angle, boolean rotateOwn) {
        float dy = part.y - hipY;
        float dz = part.z;
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);
        part.y = hipY + dy * c - dz * s;
        part.z =        dy * s + dz * c;
        if (rotateOwn) {
            Quaternionf q = new Quaternionf().rotationX(angle)
                    .mul(new Quaternionf().rotationZYX(part.zRot, part.yRot, part.xRot));
            Vector3f e = q.getEulerAnglesZYX(new Vector3f());
            part.xRot = e.x;
            part.yRot = e.y;
            part.zRot = e.z;
        }
    }
    /**
     * Each leg is pitched −90° and its pivot moved to sitLegPivotY, while z shifts by the same
     * distance so the thigh lies forward. A leg at y 12 with sitLegPivotY 9 gets z −= 3.
     */
    private void applySit() {
        ModelPart[] legs = { rightLeg, leftLeg };
        for (ModelPart leg : legs) {
            float fold = sitLegPivotY - leg.y;
            leg.xRot = rad(SIT_LEG_X);
            leg.yRot = 0f;
            leg.zRot = 0f;
            leg.y    = sitLegPivotY;
            leg.z   += fold;
        }
        for (ModelPart arm : new ModelPart[] { rightArm, leftArm }) {
            arm.xRot = rad(-sitArmX);
            arm.yRot = 0f;
            arm.zRot = 0f;
        }
        // Lowers the whole model by sitDrop so the folded legs meet the seat height.
        root().y += sitDrop;
    }

    /**
     * Degrees for head and arm angles; BED_LIFT and BED_ARM_DROP are pixel offsets.
     */
    private static final float SLEEP_HEAD = 35.0f;
    private static final float SLEEP_SWAY = 3.0f;
    private static final float CURL_HEAD  = 45.0f;
    private static final float CURL_ARM_X = -55.0f;
    private static final float CURL_ARM_IN = 25.0f;
    private static final float BED_HEAD   = -10.0f;
    private static final float BED_KNEE   = 80.0f;
    private static final float BED_LIFT   = 3.0f;
    private static final float BED_ARM_DROP = 2.0f;
    /**
     * sway follows sin(age·π/40), an 80-tick cycle. The in-bed branch and the sitting branch
     * return early. The standing branch nods and rolls the head and swings the arms against each
     * other.
     */
    private void applySleep(FEndermanRenderState s) {
        float sway = (float) Math.sin(s.ageInTicks * Math.PI / 40.0);
        if (s.inBed) {
            head.xRot = rad(BED_HEAD);
            head.yRot = 0f;
            // Knees bend only on models that have shin parts; the rest keep straight legs in bed.
            for (ModelPart sh : new ModelPart[] { rightShin, leftShin }) {
                if (sh != null) sh.xRot = rad(BED_KNEE);
            }
            rightArm.xRot = rad(LEAN_ARM);
            leftArm.xRot  = rad(LEAN_ARM);
            root().z    -= BED_LIFT;
            rightArm.z  += BED_ARM_DROP;
            leftArm.z   += BED_ARM_DROP;
            return;
        }
        if (s.sitting) {
            head.xRot = rad(CURL_HEAD + 2.0f * sway);
            head.yRot = 0f;
            rightArm.xRot = rad(CURL_ARM_X);
            leftArm.xRot  = rad(CURL_ARM_X);
            rightArm.zRot = rad(-CURL_ARM_IN);
            leftArm.zRot  = rad(CURL_ARM_IN);
            return;
        }
        head.xRot = rad(SLEEP_HEAD + 2.0f * sway);
        head.yRot = 0f;
        head.zRot = rad(SLEEP_SWAY * sway);
        rightArm.xRot = rad(1.5f * sway);
        leftArm.xRot  = rad(-1.5f * sway);
        rightArm.zRot = rad(2.0f);
        leftArm.zRot  = rad(-2.0f);
    }

    private static final float RIDE_THIGH_X = -62.0f;
    private static final float RIDE_THIGH_OUT = 18.0f;
    private static final float RIDE_KNEE = 55.0f;
    private static final float RIDE_SINK = 2.0f;
    private static final float RIDE_LEG_DOWN = 1.0f;
    private static final float RIDE_LEG_BACK = 1.0f;
    private static final float RIDE_ARM_X = -70.0f;
    private static final float RIDE_ARM_Z = -5.0f;
    private static final float RIDE_FOREARM_IN = 75.0f;
    private static final float RIDE_LEAN = 6.0f;
    /**
     * Thighs spread forward and outward, knees bend when both shins exist, and arms reach forward
     * with forearms turned inward. The upper body then leans 6° about the hip. Last, legs and root
     * shift so the rider sinks RIDE_SINK below the normal sit height.
     */
    private void applyRide() {
        rightLeg.xRot = rad(RIDE_THIGH_X);
        rightLeg.yRot = 0f;
        rightLeg.zRot = rad(RIDE_THIGH_OUT);
        leftLeg.xRot  = rad(RIDE_THIGH_X);
        leftLeg.yRot  = 0f;
        leftLeg.zRot  = rad(-RIDE_THIGH_OUT);
        if (rightShin != null && leftShin != null) {
            rightShin.xRot = rad(RIDE_KNEE);
            leftShin.xRot  = rad(RIDE_KNEE);
        }
        rightArm.xRot = rad(RIDE_ARM_X);
        rightArm.yRot = 0f;
        rightArm.zRot = rad(RIDE_ARM_Z);
        leftArm.xRot  = rad(RIDE_ARM_X);
        leftArm.yRot  = 0f;
        leftArm.zRot  = rad(-RIDE_ARM_Z);
        // Uses whichever forearm layout the model has; forearms stay untouched unless both sides
        // resolve.
        ModelPart rf = rightForearm != null ? rightForearm : maleRightForearm;
        ModelPart lf = leftForearm != null ? leftForearm : maleLeftForearm;
        if (rf != null && lf != null) {
            rf.xRot = 0f;
            rf.zRot = rad(-RIDE_FOREARM_IN);
            lf.xRot = 0f;
            lf.zRot = rad(RIDE_FOREARM_IN);
        }
        float q = rad(RIDE_LEAN);
        turnAroundHip(body, q, true);
        turnAroundHip(rightArm, q, true);
        turnAroundHip(leftArm, q, true);
        turnAroundHip(head, q, false);
        rightLeg.y += RIDE_LEG_DOWN;
        leftLeg.y += RIDE_LEG_DOWN;
        rightLeg.z += RIDE_LEG_BACK;
        leftLeg.z += RIDE_LEG_BACK;
        root().y += sitDrop + RIDE_SINK;
    }

    /**
     * Lets a subclass request the knee-bend duck on models without shin parts; in this class it is
     * never set, so it stays false.
     */
    protected boolean kneeDuck;
    private static final float KNEE_DUCK_LEAN   = 52.0f;
    private static final float KNEE_DUCK_THIGH  = -38.0f;
    private static final float KNEE_DUCK_KNEE   = 70.0f;
    private static final float KNEE_DUCK_FOREARM = -40.0f;
    private static final float KNEE_DUCK_HEAD   = 12.0f;
    /**
     * Pixel lengths for the leg-height calculation. LEG_REACH equals legReach(0, 0): 17.2 + 12 +
     * 0.
     */
    private static final float THIGH_LENGTH   = 17.2f;
    private static final float SHIN_LENGTH    = 12.0f;
    private static final float FOOT_HALF_DEPTH = 2.0f;
    private static final float LEG_REACH = 29.2f;

    /**
     * Without shins, and with kneeDuck false, the duck is just a 60°·t lean. Otherwise the thighs
     * swing forward, the knees bend, the body leans 52°·t and the head tips. The root then drops
     * by the height the bent legs lost. From zero thighs at t = 1, legReach is about 24.8, so the
     * root moves by about 4.4 pixels.
     */
    private void applyDuck(float t, boolean carrying) {
        boolean legs = rightShin != null && leftShin != null;
        if (!legs && !kneeDuck) { applyLean(DUCK_LEAN * t, carrying); return; }
        rightLeg.xRot += rad(KNEE_DUCK_THIGH * t);
        leftLeg.xRot  += rad(KNEE_DUCK_THIGH * t);
        float knee = rad(KNEE_DUCK_KNEE * t);
        if (legs) {
            rightShin.xRot = knee;
            leftShin.xRot  = knee;
        }
        applyLean(KNEE_DUCK_LEAN * t, carrying);
        if (rightForearm != null && leftForearm != null && !carrying) {
            rightForearm.xRot = rad(KNEE_DUCK_FOREARM * t);
            leftForearm.xRot  = rad(KNEE_DUCK_FOREARM * t);
        }
        head.xRot += rad(KNEE_DUCK_HEAD * t);
        // Uses the longer of the two legs so walk-swung legs do not both lift the body.
        float reach = Math.max(
                legReach(rightLeg.xRot, knee),
                legReach(leftLeg.xRot,  knee));
        float lift = LEG_REACH - reach;
        root().y += lift;
        // The held block must follow the dropped root, so the same lift is recorded for
        // carryTransform.
        if (carrying) carryDrop = lift;
    }

    /**
     * Lets the renderer skip carryTransform when no pose moved the block this frame.
     */
    public boolean carryMoved() {
        return carryDrop != 0.0f || carryDy != 0.0f || carryDz != 0.0f;
    }

    /**
     * Converts pixel offsets to blocks by dividing by 16. The vertical shift combines the duck
     * drop with the lean's arm movement.
     */
    public void carryTransform(PoseStack pose) {
        pose.translate(0.0f, (carryDrop + carryDy) / 16.0f, carryDz / 16.0f);
    }

    /**
     * Vertical extent of a leg from thigh and knee angles in radians: thigh projection, plus shin
     * projection at the summed angle, plus half the foot's depth when the shin tilts.
     */
    private static float legReach(float thigh, float knee) {
        float shin = thigh + knee;
        return THIGH_LENGTH * (float) Math.cos(thigh)
                + SHIN_LENGTH * (float) Math.cos(shin)
                + FOOT_HALF_DEPTH * Math.abs((float) Math.sin(shin));
    }

    private static final float EAT_UPPER_X      = -40.1f;
    private static final float EAT_UPPER_Z      = 12.6f;
    private static final float EAT_FOREARM_X    = -152.8f;
    private static final float EAT_FOREARM_Z    = 18.9f;
    private static final float EAT_HEAD_DOWN    = 10.0f;
    private static final float EAT_CHEW         = 4.0f;
    private static final float EAT_CHEW_TICKS   = 8.0f;
    private static final float BLUSH_LOOK_AWAY  = -35.0f;
    private static final float EAT_MOUTH_OPEN   = 1.5f;

    /**
     * c pulses as |sin(π·age/8)| × chew, from 0 to chew. It opens the mouth by moving head and hat
     * apart, adds a bob to forearm pitch and dips the head. Upper arms blend toward the eating
     * pose by t, while forearms are set outright, scaled by t.
     */
    private void applyEat(float t, float chew, float ageInTicks) {
        float c = Math.abs((float) Math.sin(ageInTicks * (float) Math.PI / EAT_CHEW_TICKS)) * chew;
        float gape = EAT_MOUTH_OPEN * c;
        head.y -= gape;
        hat.y += gape;
        blendArm(rightArm,  EAT_UPPER_X, 0f, -EAT_UPPER_Z, t);
        blendArm(leftArm,   EAT_UPPER_X, 0f,  EAT_UPPER_Z, t);
        if (rightForearm != null) {
            rightForearm.xRot = rad((EAT_FOREARM_X + EAT_CHEW * c) * t);
            rightForearm.zRot = rad(EAT_FOREARM_Z * t);
        }
        if (leftForearm != null) {
            leftForearm.xRot  = rad((EAT_FOREARM_X + EAT_CHEW * c) * t);
            leftForearm.zRot  = rad(-EAT_FOREARM_Z * t);
        }
        head.xRot += rad((EAT_HEAD_DOWN + 3.0f * c) * t);
    }

    private static final float DANCE_SLOW_TICKS  = 40.0f;
    private static final float DANCE_FAST_TICKS  = 28.0f;
    private static final float DANCE_HARD_TICKS  = 14.0f;
    private static final float DANCE_FAST_SIZE   = 0.5f;
    private static final float DANCE_HARD_SIZE   = 0.8f;

    /**
     * Dance 2 uses a 28-tick cycle, dance 3 uses 14, and any other value uses 40. hit = |sin 2φ|
     * peaks four times per cycle and drives the bob. Example: dance 2 at age 7 gives φ = π/2 and s
     * = 1, so rArmX = −7.5 − 47.5 = −55 and lArmX = −7.5.
     */
    private void applyDance(int dance, float t, float age, boolean sitting) {
        float period = dance == 2 ? DANCE_FAST_TICKS : dance == 3 ? DANCE_HARD_TICKS : DANCE_SLOW_TICKS;
        float phase = age / period * 2.0f * (float) Math.PI;
        float s = (float) Math.sin(phase);
        float hit = Math.abs((float) Math.sin(2.0f * phase));

        float yaw = 0f, roll = 0f, bob = 0f, rollHead = 0f, pitchHead = 0f;
        float rArmX, lArmX, rArmZ, lArmZ, rLegX = 0f, lLegX = 0f, rLegZ = 0f, lLegZ = 0f;

        // Seated dancing only sways the torso and rolls the head; legs and arms keep the sit pose.
        if (sitting) {
            roll = 6.0f * s;
            rollHead = -9.0f * s + 4.0f * (float) Math.sin(2.0f * phase);
            bob = 0.4f * hit;
            danceTorso(0f, roll, bob, t);
            head.zRot += rad(rollHead * t);
            return;
        }

        if (dance == 2 || dance == 3) {
            float k = dance == 3 ? DANCE_HARD_SIZE : DANCE_FAST_SIZE;
            bob = 1.6f * k * hit;
            yaw = 14.0f * k * s;
            roll = 5.0f * k * s;
            rollHead = 8.0f * (float) Math.sin(2.0f * phase);
            pitchHead = -4.0f * k + 6.0f * k * hit;
            rArmX = -15.0f * k - 95.0f * k * Math.max(0f, s);
            lArmX = -15.0f * k - 95.0f * k * Math.max(0f, -s);
            rArmZ = 5.0f + 17.0f * k + 10.0f * k * Math.max(0f, s);
            lArmZ = 5.0f + 17.0f * k + 10.0f * k * Math.max(0f, -s);
            rLegX = -14.0f * k * Math.max(0f, s);
            lLegX = -14.0f * k * Math.max(0f, -s);
        } else if (dance == 4) {
            roll = 2.0f * s;
            rollHead = 5.0f * (float) Math.sin(2.0f * phase);
            pitchHead = 10.0f;
            bob = 0.4f * hit;
            rArmX = -18f;
            lArmX = -18f;
            rArmZ = -14f;
            lArmZ = -14f;
        } else {
            roll = 6.0f * s;
            rollHead = -9.0f * s;
            bob = 0.6f * hit;
            float swing = 4.0f * (float) Math.sin(phase + 1.0f);
            rArmX = -6.0f + swing;
            lArmX = -6.0f - swing;
            rArmZ = 5.0f + 10.0f * Math.max(0f, s);
            lArmZ = 5.0f + 10.0f * Math.max(0f, -s);
            rLegZ = 3.0f * Math.max(0f, -s);
            lLegZ = 3.0f * Math.max(0f, s);
        }

        blendArm(rightArm, rArmX, 0f, rArmZ, t);
        // Left arm roll is negated, so the positive lArmZ values mirror the right arm.
        blendArm(leftArm, lArmX, 0f, -lArmZ, t);
        rightLeg.xRot += rad(rLegX * t);
        leftLeg.xRot += rad(lLegX * t);
        rightLeg.zRot += rad(rLegZ * t);
        leftLeg.zRot -= rad(lLegZ * t);

        danceTorso(yaw, roll, bob, t);
        head.zRot += rad(rollHead * t);
        head.xRot += rad(pitchHead * t);
    }

    /**
     * Yaw is applied before roll. The bob then raises torso, head and arms together by subtracting
     * from y, leaving the legs in place.
     */
    private void danceTorso(float yaw, float roll, float bob, float t) {
        Quaternionf q = new Quaternionf()
                .rotationY(rad(yaw * t))
                .mul(new Quaternionf().rotationZ(rad(roll * t)));
        turnAroundHip(body, q, true);
        turnAroundHip(rightArm, q, true);
        turnAroundHip(leftArm, q, true);
        turnAroundHip(head, q, false);
        float lift = bob * t;
        body.y -= lift;
        head.y -= lift;
        rightArm.y -= lift;
        leftArm.y -= lift;
    }

    /**
     * Sets both arms to hang straight, angled a few degrees apart in roll.
     */
    private void applyTiedArms() {
        rightArm.xRot = 0f;
        rightArm.yRot = 0f;
        rightArm.zRot = rad(TIED_ARM_Z);
        leftArm.xRot = 0f;
        leftArm.yRot = 0f;
        leftArm.zRot = rad(-TIED_ARM_Z);
    }

    /**
     * Each triple is x, y, z rotation in degrees for rotate; the single values are knee or forearm
     * pitch in degrees and pixel offsets.
     */
    private static final float[] TIED_RIGHT_LEG = { -125.9f, -12.2f, 8.7f };
    private static final float[] TIED_LEFT_LEG  = { -125.4f, -8.2f, 5.8f };
    private static final float   TIED_KNEE_X    = 142.5f;
    private static final float[] TIED_RIGHT_ARM = { -0.9f, -6.5f, -4.1f };
    private static final float[] TIED_LEFT_ARM  = { -0.9f, -11.2f, 4.8f };
    private static final float   TIED_FOREARM_X = -120.0f;
    private static final float   TIED_ARMS_UP   = 3.0f;
    private static final float   TIED_LEGS_DOWN = 1.0f;
    private static final float   TIED_LEGS_FORWARD = 2.0f;
    private static final float   TIED_HEAD_X    = 12.0f;
    private static final float   TIED_HEAD_TURN = 30.0f;
    private static final float   TIED_BACK      = 5.0f;
    /**
     * Sets all three angles outright, discarding any earlier pose on that part.
     */
    private static void rotate(ModelPart p, float[] deg) {
        p.xRot = rad(deg[0]);
        p.yRot = rad(deg[1]);
        p.zRot = rad(deg[2]);
    }

    private static final float GROWL_HEAD_Y = -25.0f;
    private static final float GROWL_HEAD_X = -6.0f;

    /**
     * Replaces the sit legs with tucked thighs and sharply bent knees, and pulls the arms up and
     * back. The head keeps the player-driven turn but clamped to ±30° yaw, and its pitch is
     * clamped to ±15° and then offset by 12°. The root moves back by TIED_BACK.
     */
    private void applyTiedSit() {
        rotate(rightLeg, TIED_RIGHT_LEG);
        rotate(leftLeg, TIED_LEFT_LEG);
        for (ModelPart leg : new ModelPart[] { rightLeg, leftLeg }) {
            leg.y += TIED_LEGS_DOWN;
            leg.z -= TIED_LEGS_FORWARD;
        }
        if (rightShin != null && leftShin != null) {
            rightShin.xRot = rad(TIED_KNEE_X);
            leftShin.xRot = rad(TIED_KNEE_X);
        }
        rotate(rightArm, TIED_RIGHT_ARM);
        rotate(leftArm, TIED_LEFT_ARM);
        rightArm.y -= TIED_ARMS_UP;
        leftArm.y -= TIED_ARMS_UP;
        if (rightForearm != null && leftForearm != null) {
            rightForearm.xRot = rad(TIED_FOREARM_X);
            leftForearm.xRot = rad(TIED_FOREARM_X);
        }
        head.yRot = Math.clamp(head.yRot, -rad(TIED_HEAD_TURN), rad(TIED_HEAD_TURN));
        head.xRot = rad(TIED_HEAD_X) + Math.clamp(head.xRot, -rad(15f), rad(15f));
        root().z += TIED_BACK;
    }

    /**
     * jerk = sin(t/13 + idPhase)·3 − 2, clamped to 0..1, is positive only when the sine is above
     * 2/3. That gives short bursts about every 82 ticks, offset per entity by idPhase. A growl
     * raises jerk to at least the growl amount and also turns the head aside.
     */
    private void applyStruggle(FEndermanRenderState s) {
        float t = s.ageInTicks;
        float jerk = Math.clamp((float) Math.sin(t / 13.0f + s.idPhase) * 3.0f - 2.0f, 0f, 1f);
        jerk = Math.max(jerk, s.growl);
        if (jerk > 0f) {
            rightArm.zRot += jerk * rad(4f) * (float) Math.sin(t * 1.3f);
            leftArm.zRot -= jerk * rad(4f) * (float) Math.sin(t * 1.3f + 1f);
            body.zRot += jerk * rad(5f) * (float) Math.sin(t * 1.1f);
            body.xRot += jerk * rad(2f) * (float) Math.sin(t * 0.7f);
            head.yRot += jerk * rad(12f) * (float) Math.sin(t * 0.9f);
        }
        if (s.growl > 0f) {
            head.yRot += rad(GROWL_HEAD_Y) * s.growl;
            head.xRot += rad(GROWL_HEAD_X) * s.growl;
        }
    }
    /**
     * Delegates with no held props.
     */
    private void applyLean(float deg) { applyLean(deg, false); }

    /**
     * t = deg/40 capped at 1 blends the arms toward the lean pose, so at 20° they are halfway.
     * With props held, t is 0: arm angles stay, and the arms are only carried around the hip
     * without reorienting. The right arm's pivot shift is stored as the block's offset.
     */
    private void applyLean(float deg, boolean propsHeld) {
        float t = propsHeld ? 0f : Math.min(1f, deg / LEAN);
        rightArm.xRot += (rad(LEAN_ARM - deg) - rightArm.xRot) * t;
        rightArm.yRot += (0f - rightArm.yRot) * t;
        rightArm.zRot += (rad(LEAN_ARM_Z) - rightArm.zRot) * t;
        leftArm.xRot  += (rad(LEAN_ARM - deg) - leftArm.xRot) * t;
        leftArm.yRot  += (0f - leftArm.yRot) * t;
        leftArm.zRot  += (rad(-LEAN_ARM_Z) - leftArm.zRot) * t;
        float pitch = rad(deg);
        turnAroundHip(body, pitch, true);
        float dy = rightArm.y, dz = rightArm.z;
        turnAroundHip(rightArm, pitch, !propsHeld);
        turnAroundHip(leftArm, pitch, !propsHeld);
        if (propsHeld) {
            carryDy = rightArm.y - dy;
            carryDz = rightArm.z - dz;
        }
        turnAroundHip(head, pitch, false);
    }

    /**
     * Only nods and tilts the head, scaled by how far the lean has progressed toward LEAN.
     */
    private void applyTrustLook(float deg) {
        float f = Math.min(1f, deg / LEAN);
        head.xRot += rad(TRUST_NOD * f);
        head.zRot += rad(TRUST_TILT * f);
    }

    /**
     * The factor 2 − cos(2π·age/5) swings between 1 and 3 every 5 ticks, scaled by talk. It is
     * applied to head2 alone, so the upper part of the head opens away from the jaw.
     */
    private void applyTalkMouth(float talk, float age) {
        if (head2 == null) return;
        head2.y -= talk * (2.0f - (float) Math.cos(age * Math.PI * 2.0 / 5.0));
    }

    /**
     * Puts moodAmount into one slot of an eight-slot weight array, with mood clamped to 0..7, so
     * every other slot is zero. Head terms always apply. Body and arm terms apply only when no
     * other pose owns them. Mood 5 at amount 1 pitches the head 14°, turns it 12°, lowers the arms
     * 0.5 and rolls them 5° inward.
     */
    private void applyMood(FEndermanRenderState s) {
        float[] m = new float[8];
        m[Math.max(0, Math.min(7, s.mood))] = s.moodAmount;
        float a = s.ageInTicks;
        boolean free = s.eat < 0.01f && s.lean < 0.01f && s.duck < 0.01f
                && s.danceAmount < 0.01f && s.hurtStage < 0.01f
                && !s.sitting && !s.captive && !s.petted && s.carriedBlock.isEmpty();
        head.xRot += rad(-4f * m[1] + 4f * m[2] - 6f * m[3]
                + 14f * m[5] - 8f * m[7]);
        head.zRot += rad(2f * m[0] * (float) Math.sin(a / 10f)
                + 8f * m[2] + 8f * m[4] * (float) Math.sin(a / 4f) - 12f * m[6]
                + 3f * m[7] * (float) Math.sin(a / 20f));
        head.yRot += rad(12f * m[5]);
        if (!free) return;
        float nod = m[4] * Math.abs((float) Math.sin(a / 4f)) * 0.8f;
        body.y -= nod;
        head.y -= nod;
        rightArm.y -= nod + m[5] * 0.5f;
        leftArm.y -= nod + m[5] * 0.5f;
        head.z -= m[6];
        rightArm.zRot += rad(-4f * m[2] + 7f * m[3] - 5f * m[5]);
        leftArm.zRot  += rad(4f * m[2] - 7f * m[3] + 5f * m[5]);
        body.xRot += rad(-4f * m[3] + 4f * m[6]);
    }

    /**
     * The male forearms are zeroed first so their vanilla angles do not add to the gesture. If
     * Gesture.pose returns null, only that reset happens.
     */
    private void applyGesture(FEndermanRenderState s) {
        ModelPart rf = rightForearm != null ? rightForearm : maleRightForearm;
        ModelPart lf = leftForearm != null ? leftForearm : maleLeftForearm;
        if (maleRightForearm != null && maleLeftForearm != null) {
            maleRightForearm.xRot = 0f;
            maleRightForearm.zRot = 0f;
            maleLeftForearm.xRot = 0f;
            maleLeftForearm.zRot = 0f;
        }
        boolean elbows = rf != null && lf != null;
        Gesture.Pose p = Gesture.pose(s.gesture, s.gestureTime, elbows);
        if (p == null) return;
        // When another pose owns the limbs, only the head follows the gesture.
        boolean free = s.eat < 0.01f && s.lean < 0.01f && s.duck < 0.01f
                && s.danceAmount < 0.01f && s.hurtStage < 0.01f
                && !s.sitting && !s.captive && !s.petted
                && s.flowerHand == null && s.carriedBlock.isEmpty();
        head.xRot += rad(p.head);
        head.yRot += rad(p.headY);
        head.zRot += rad(p.headZ);
        if (free) {
        rightArm.xRot += rad(p.rx); rightArm.yRot += rad(p.ry); rightArm.zRot += rad(p.rz);
        // Left yaw and roll are subtracted so one set of pose values mirrors onto the left side.
        leftArm.xRot  += rad(p.lx); leftArm.yRot  -= rad(p.ly); leftArm.zRot  -= rad(p.lz);
        if (elbows) {
            rf.xRot += rad(p.rex); rf.zRot -= rad(p.rez);
            lf.xRot += rad(p.lex); lf.zRot += rad(p.lez);
        }
        // Shifts every major part together by dy pixels, so the whole figure bobs without changing
        // its shape.
        if (p.dy > 0.01f) {
            for (ModelPart part : new ModelPart[] { body, head, rightArm, leftArm, rightLeg, leftLeg }) {
                part.y -= p.dy;
            }
        }
        if (p.lean > 0.01f) {
            float ang = rad(p.lean);
            turnAroundHip(body, ang, true);
            turnAroundHip(rightArm, ang, true);
            turnAroundHip(leftArm, ang, true);
            turnAroundHip(head, ang, false);
        }
        }
    }

    /**
     * Arm layout: upper arm x, y, z, then forearm x, all in degrees, matching slots 4..7 or 8..11
     * of a scene pose.
     */
    private static final float[] REST_R    = { 0f,    0f,   5f,  0f };
    private static final float[] REST_L    = { 0f,    0f,  -5f,  0f };
    private static final float[] CHEEK_R   = { -5f, -10f,  50f, -110f };
    private static final float[] CHEEK_L   = { -5f,  10f, -50f, -110f };
    private static final float[] KISS_R    = { 0f,   30f,  35f, -145f };
    private static final float[] KISS_L    = { 0f,  -30f, -35f, -145f };
    private static final float[] CLASP_R   = { 0f,  -90f,  10f, -110f };
    private static final float[] CLASP_L   = { -8f,   0f,  -2f,  -15f };
    private static final float[] MOUTH_R   = { -60f, -40f, 40f, -150f };
    private static final float[] SHOULDER_R = { -55f, 0f,   5f,   0f };
    private static final float[] HEAD_R    = { -138.1f,  83f, -7.8f, -146.8f };
    private static final float   HEAD_FORE_Z = 27.1f;
    private static final float[] HEAD_L    = { -138.1f, -83f,  7.8f, -146.8f };
    private static final float[] HEART_L   = { 15f,    0f,  -1f,  -150f };
    private static final float   HEART_FORE_Z = -18f;

    /**
     * Indexed by scene id, each pose holds 12 values: lean, head x/y/z, then the right and left
     * arm quads. SCENE_BLEND gives, per target scene, how many ticks the blend into it takes.
     */
    private static final float[][] SCENE_POSES = new float[19][];
    private static final int[] SCENE_BLEND = {
            1, 10, 30, 30, 25, 20, 10, 10, 12, 15,
            1, 8, 10, 10, 10, 20, 20, 15, 15
    };
    private static float[] scenePose(float lean, float hx, float hy, float hz,
                                     float[] ra, float[] la) {
        return new float[] { lean, hx, hy, hz,
                ra[0], ra[1], ra[2], ra[3], la[0], la[1], la[2], la[3] };
    }

    static {
        SCENE_POSES[0] = scenePose(0f, 0f, 0f, 0f, REST_R, REST_L);
        SCENE_POSES[1] = scenePose(0f, 30f, 0f, 0f, REST_R, REST_L);
        SCENE_POSES[2] = scenePose(30f, 25f, 0f, 0f, CHEEK_R, CHEEK_L);
        SCENE_POSES[3] = scenePose(78f, 25f, 0f, 0f, KISS_R, KISS_L);
        SCENE_POSES[4] = scenePose(20f, 10f, -30f, 0f, CHEEK_R, CHEEK_L);
        SCENE_POSES[5] = scenePose(0f, 10f, -35f, 0f, CLASP_R, CLASP_L);
        SCENE_POSES[6] = scenePose(0f, 25f, 0f, 0f, CLASP_R, CLASP_L);
        // Some scene ids reuse the same array as another id, so they hold identical poses.
        SCENE_POSES[7] = SCENE_POSES[5];
        SCENE_POSES[8] = scenePose(0f, 30f, -5f, 0f, CLASP_R, CLASP_L);
        SCENE_POSES[9] = scenePose(0f, 25f, 0f, 0f, REST_R, REST_L);
        SCENE_POSES[10] = SCENE_POSES[9];
        SCENE_POSES[11] = scenePose(0f, 25f, 0f, 15f, REST_R, REST_L);
        SCENE_POSES[12] = scenePose(0f, 22f, 0f, 5f, MOUTH_R, REST_L);
        SCENE_POSES[13] = scenePose(0f, 25f, 0f, 5f, REST_R, REST_L);
        SCENE_POSES[14] = scenePose(0f, 20f, 0f, 0f, REST_R, REST_L);
        SCENE_POSES[15] = scenePose(10f, 25f, 0f, 0f, SHOULDER_R, REST_L);
        SCENE_POSES[16] = scenePose(0f, 0f, -35f, 0f, HEAD_R, HEAD_L);
        SCENE_POSES[17] = scenePose(0f, 25f, 0f, 0f, HEAD_R, HEAD_L);
        SCENE_POSES[18] = scenePose(0f, 15f, 0f, -8f, REST_R, HEART_L);
    }

    private static final float EAT_HAND_TIP = 14;
    private static final float EAT_ITEM_TILT = (float) Math.toRadians(18);

    /**
     * Eyes are closed from EYES_CLOSE_AT onward during the kiss, and until EYES_OPEN_AT during the
     * pull-back.
     */
    public static boolean sceneEyesClosed(FEndermanRenderState s) {
        return s.scene == FirstWordsScene.KISS && s.sceneTime >= FirstWordsScene.EYES_CLOSE_AT
                || s.scene == FirstWordsScene.PULL_BACK && s.sceneTime < FirstWordsScene.EYES_OPEN_AT;
    }
    /**
     * Blends from the previous pose to the current one with a cosine ease k over SCENE_BLEND
     * ticks; out-of-range ids are clamped. Entering HEAD_AWAY from anything but HEAD_BACK delays
     * the arm yaw and roll slots, which start only after 45% of the blend. With 20 blend ticks at
     * time 10, k = 0.5 while those slots are near 0.02.
     */
    public static float[] scenePoseNow(int scene, int prevScene, float time) {
        int cur = Math.max(0, Math.min(SCENE_POSES.length - 1, scene));
        int prev = Math.max(0, Math.min(SCENE_POSES.length - 1, prevScene));
        float t = Math.min(1f, time / SCENE_BLEND[cur]);
        float k = 0.5f * (1f - (float) Math.cos(Math.PI * t));
        float fh = Math.max(0f, Math.min(1f, (t - 0.45f) / 0.55f));
        float kh = (cur == FirstWordsScene.HEAD_AWAY && prev != FirstWordsScene.HEAD_BACK)
                ? 0.5f * (1f - (float) Math.cos(Math.PI * fh)) : k;
        float[] from = SCENE_POSES[prev], to = SCENE_POSES[cur];
        float[] out = new float[from.length];
        for (int i = 0; i < out.length; i++) {
            float w = (i == 5 || i == 6 || i == 9 || i == 10) ? kh : k;
            out[i] = from[i] + (to[i] - from[i]) * w;
        }
        return out;
    }
    /**
     * Returns how much of a given pose is showing: the ease k if it is the current scene, 1 − k if
     * it is the scene being left, otherwise 0.
     */
    private static float sceneWeight(FEndermanRenderState s, int pose) {
        int cur = Math.max(0, Math.min(SCENE_POSES.length - 1, s.scene));
        float t = Math.min(1f, s.sceneTime / SCENE_BLEND[cur]);
        float k = 0.5f * (1f - (float) Math.cos(Math.PI * t));
        return (s.scene == pose ? k : 0f)
                + (s.scenePrev == pose && s.scene != pose ? 1f - k : 0f);
    }
    /**
     * From lean p[0] and head pitch p[1], places a point 14 pixels from the hip along the leaned
     * body plus a (−4, −2) offset turned by the head pitch. It returns {−z/16, 1.501 − y/16} in
     * blocks. At zero angles this gives {0.125, 2.5635}.
     */
    public static float[] sceneFace(float[] p) {
        float l = rad(p[0]), hx = rad(p[1]);
        float pcy = 1f - 14f * (float) Math.cos(l);
        float pcz = -14f * (float) Math.sin(l);
        float oy = -4f * (float) Math.cos(hx) + 2f * (float) Math.sin(hx);
        float oz = -4f * (float) Math.sin(hx) - 2f * (float) Math.cos(hx);
        return new float[] { -(pcz + oz) / 16f, 1.501f - (pcy + oy) / 16f };
    }

    private void applyScene(FEndermanRenderState s) {
        // Resetting every posed part makes the scene pose absolute, independent of walk swing or
        // earlier layers this frame.
        for (ModelPart part : new ModelPart[] { body, head, hat, head2,
                rightArm, leftArm, rightLeg, leftLeg, rightForearm,
                leftForearm, rightShin, leftShin }) {
            if (part != null) part.resetPose();
        }
        root().resetPose();
        float[] p = scenePoseNow(s.scene, s.scenePrev, s.sceneTime);
        float lean = p[0];
        head.xRot = rad(p[1]);
        head.yRot = rad(p[2]);
        head.zRot = rad(p[3]);
        // Lean is subtracted here because turnAroundHip below adds it back, so with zero yaw and
        // roll the arm ends at the table's pitch.
        rightArm.xRot = rad(p[4] - lean);
        rightArm.yRot = rad(p[5]);
        rightArm.zRot = rad(p[6]);
        leftArm.xRot  = rad(p[8] - lean);
        leftArm.yRot  = rad(p[9]);
        leftArm.zRot  = rad(p[10]);
        if (rightForearm != null && leftForearm != null) {
            rightForearm.xRot = rad(p[7]);
            leftForearm.xRot = rad(p[11]);
            // Forearm roll follows how much of the head-away/head-back poses is showing, with the
            // same delayed ease as scenePoseNow for a fresh HEAD_AWAY.
            float hand = sceneWeight(s, FirstWordsScene.HEAD_AWAY) + sceneWeight(s, FirstWordsScene.HEAD_BACK);
            if (s.scene == FirstWordsScene.HEAD_AWAY && s.scenePrev != FirstWordsScene.HEAD_BACK) {
                float t = Math.min(1f, s.sceneTime / SCENE_BLEND[FirstWordsScene.HEAD_AWAY]);
                float fhk = Math.max(0f, Math.min(1f, (t - 0.45f) / 0.55f));
                hand = 0.5f * (1f - (float) Math.cos(Math.PI * fhk));
            }
            rightForearm.zRot = rad(-HEAD_FORE_Z * hand);
            leftForearm.zRot  = rad(HEAD_FORE_Z * hand
                    + HEART_FORE_Z * sceneWeight(s, FirstWordsScene.HEART));
        }
        if (lean > 0.01f) {
            float l = rad(lean);
            turnAroundHip(body, l, true);
            turnAroundHip(rightArm, l, true);
            turnAroundHip(leftArm, l, true);
            turnAroundHip(head, l, false);
        }
        if (s.talk > 0.01f) applyTalkMouth(s.talk, s.ageInTicks);
        // A short hop during the first 20 ticks of these scenes, repeating every 5 ticks. The head
        // moves twice as far as the torso and arms.
        if ((s.scene == FirstWordsScene.CHUCKLE || s.scene == FirstWordsScene.HAND_TO_MOUTH) && s.sceneTime < 20f) {
            float hop = 0.6f * Math.abs((float) Math.sin(s.sceneTime * Math.PI / 5.0));
            head.y -= hop;
            body.y -= hop * 0.5f;
            rightArm.y -= hop * 0.5f;
            leftArm.y -= hop * 0.5f;
        }
    }

    /**
     * While eating past halfway, the right-hand item goes to the midpoint of both hand tips,
     * shifted and tilted 18° forward. This needs the full arm chain on both sides. Every other
     * case uses the vanilla hand position, moved down the arm by extraHandLength.
     */
    @Override
    public void translateToHand(EndermanRenderState state, HumanoidArm arm, PoseStack pose) {
        if (state instanceof FEndermanRenderState ef && ef.eat > 0.5f
                && arm == HumanoidArm.RIGHT
                && rightForearm != null && rightArmPose != null && rightUpperArm != null
                && leftForearm != null && leftArmPose != null && leftUpperArm != null) {
            Vector3f r = handTip(rightArm, rightArmPose, rightUpperArm, rightForearm, -1.02f);
            Vector3f l = handTip(leftArm, leftArmPose, leftUpperArm, leftForearm, 1.03f);
            Vector3f mid = r.add(l).mul(0.5f);
            pose.translate(mid.x + 0.5f / 8.0f, mid.y - 2.5f / 4.0f, mid.z + 2.0f / 8.0f);
            pose.mulPose(new Matrix4f().rotation(new Quaternionf().rotationX(EAT_ITEM_TILT)));
            return;
        }
        super.translateToHand(state, arm, pose);
        pose.translate(0.0f, extraHandLength / 16.0f, 0.0f);
    }

    /**
     * Replays the transforms of arm, pose, upper arm and forearm into a fresh stack. It returns
     * where the point (tipX/16, 0.875, 0) lands, which is 14 pixels along the forearm's local y.
     */
    private static Vector3f handTip(ModelPart arm, ModelPart pose, ModelPart upper,
                                    ModelPart fore, float tipX) {
        PoseStack ps = new PoseStack();
        arm.translateAndRotate(ps);
        pose.translateAndRotate(ps);
        upper.translateAndRotate(ps);
        fore.translateAndRotate(ps);
        return ps.last().pose().transformPosition(tipX / 16.0f, 0.875f, 0.0f, new Vector3f());
    }

}
