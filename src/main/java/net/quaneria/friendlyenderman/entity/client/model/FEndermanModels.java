/*
 * Builds the client-side part trees and texture sizes for a male enderman body, a female enderman
 * body and several accessory layers (hem, ropes, head flower, hair), and names the layer locations
 * that key them. Every builder starts from HumanoidModel.createMesh with a -14 vertical offset,
 * redeclares the standard humanoid root parts with empty cube lists, then hangs textured boxes
 * from nested child parts, so the roots themselves draw nothing. The accessory builders each
 * rebuild the same empty skeleton of head3, body_y2 and ew_ limb parts and attach their few boxes
 * to it. Each method builds and returns a fresh MeshDefinition wrapped with its texture width and
 * height, so calls share no state.
 */
package net.quaneria.friendlyenderman.entity.client.model;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.Identifier;

/**
 * Model layer locations and layer definitions for the enderman models.
 */
@Environment(EnvType.CLIENT)
public final class FEndermanModels {

    /**
     * Only static members live here; the private constructor keeps the holder from being
     * instantiated.
     */
    private FEndermanModels() {}

    // ── Layer locations ────────────────────────────────────────────────────────────────────

    public static final ModelLayerLocation MALE = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("friendlyenderman", "enderman_male"), "main");

    /**
     * The female body and every accessory location below share the enderman_female model id and
     * differ only in layer name, which is part of each location's identity, so they remain
     * distinct keys.
     */
    public static final ModelLayerLocation FEMALE = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("friendlyenderman", "enderman_female"), "main");

    /**
     * HEM_SHORT, HEM_MEDIUM, HEM_LONG and HEM_MAID are separate keys under one id; the length and
     * maidFlare arguments of createHemLayer are what can make the layers built for them differ.
     */
    public static final ModelLayerLocation HEM_SHORT = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("friendlyenderman", "enderman_female"), "hem_short");

    public static final ModelLayerLocation HEM_MEDIUM = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("friendlyenderman", "enderman_female"), "hem_medium");

    public static final ModelLayerLocation HEM_LONG = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("friendlyenderman", "enderman_female"), "hem_long");

    public static final ModelLayerLocation HEM_MAID = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("friendlyenderman", "enderman_female"), "hem_maid");

    public static final ModelLayerLocation ENDY_ROPES = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("friendlyenderman", "enderman_female"), "endy_ropes");

    public static final ModelLayerLocation HEAD_FLOWER = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("friendlyenderman", "enderman_female"), "head_flower");

    public static final ModelLayerLocation HAIR_STYLE = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("friendlyenderman", "enderman_female"), "hair_style");

    // ── Layer definitions ──────────────────────────────────────────────────────────────────

    /**
     * Male model layer.
     */
    public static LayerDefinition createMaleLayer() {
        // createMesh lays out the standard humanoid parts shifted by -14 on y. In model space y
        // grows downward, so negative offsets lift parts. The root parts are then redeclared with
        // empty cube lists, which keeps their standard names while leaving every visible box on
        // the children added below.
        MeshDefinition mesh = HumanoidModel.createMesh(CubeDeformation.NONE, -14f);
        PartDefinition root = mesh.getRoot();

        // head pivots at y -13. The head2 child offset (0, -2, 4), combined with the box's z start
        // of -8, centres the 8-unit head cube on this pivot: it spans z -4 to 4 and y -10 to -2
        // relative to head.
        PartDefinition head = root.addOrReplaceChild("head", CubeListBuilder.create(), PartPose.offset(0f, -13f, 0f));
        // hat carries the jaw. The jaw's pivot (0, -8, 4) and box y range -2 to 6 give y -10 to -2
        // and z -4 to 4 relative to head, the same span as head2's cube. Its -0.02 deformation
        // keeps its faces just inside that cube instead of on the same planes.
        PartDefinition hat = head.addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.ZERO);
        // body pivot y -14 plus body_y's -1 puts the 12-tall torso box at y -15 to -3. The foot
        // boxes start at -5 + 29 - 27 = -3, so torso and legs meet on the same line; moving either
        // pivot opens a gap.
        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create(), PartPose.offset(0f, -14f, 0f));
        // The arm pivots sit at x ±5, y -12; each hand and forearm child is placed back relative
        // to these, so a change here moves the whole arm.
        PartDefinition rightArm = root.addOrReplaceChild("right_arm", CubeListBuilder.create(), PartPose.offset(-5f, -12f, 0f));
        PartDefinition leftArm = root.addOrReplaceChild("left_arm", CubeListBuilder.create(), PartPose.offset(5f, -12f, 0f));
        // The leg pivots at y -5 plus each foot's 29 offset put the bottom of the feet at y 24,
        // the ground line of standard humanoid models.
        PartDefinition rightLeg = root.addOrReplaceChild("right_leg", CubeListBuilder.create(), PartPose.offset(-2f, -5f, 0f));
        PartDefinition leftLeg = root.addOrReplaceChild("left_leg", CubeListBuilder.create(), PartPose.offset(2f, -5f, 0f));

        // head → head2 → left_eye / right_eye (with pupil & eye-white children)
        PartDefinition head2 = head.addOrReplaceChild("head2", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-4f, -8f, -8f, 8f, 8f, 8f)
                .texOffs(8, 0).addBox(-4f, -2.9f, -8f, 8f, 0f, 8f),
                PartPose.offset(0f, -2f, 4f));

        // The right eye pivot (-3, -4, -8) relative to head2 lies on the front face of the head
        // cube, which ends at z -8 and faces toward negative z.
        PartDefinition rightEye = head2.addOrReplaceChild("right_eye", CubeListBuilder.create(), PartPose.offset(-3f, -4f, -8f));
        // A zero-depth box is a flat quad. Growing it by 0.005 on every axis gives it a sliver of
        // thickness and lifts it off the head face plane it would otherwise share. With the +1 x
        // offset, the 1-wide pupil spans x 0 to 1 from the eye pivot.
        rightEye.addOrReplaceChild("r_pupil", CubeListBuilder.create()
                        .texOffs(1, 6).addBox(-1f, -1f, 0f, 1f, 1f, 0f, new CubeDeformation(0.005f)),
                PartPose.offset(1f, 1f, 0f));
        // The eye white grows only on z and is centred 0.002 toward the front, so it does not lie
        // on the same plane as the pupil. Its x range -2 to 1 plus the offset of 1 gives -1 to 2
        // from the eye pivot.
        rightEye.addOrReplaceChild("r_eye_white", CubeListBuilder.create()
                        .texOffs(0, 7).addBox(-2f, -1f, -0.002f, 3f, 1f, 0f, new CubeDeformation(0f, 0f, 0.005f)),
                PartPose.offset(1f, 1f, 0f));

        // The left eye mirrors the right about x = 0: its pivot is at x 3 instead of -3.
        PartDefinition leftEye = head2.addOrReplaceChild("left_eye", CubeListBuilder.create(), PartPose.offset(3f, -4f, -8f));
        // The left pupil box starts at x 0 and is offset by -1, so it spans -1 to 0 from the eye
        // pivot, mirroring the right pupil's 0 to 1.
        leftEye.addOrReplaceChild("l_pupil", CubeListBuilder.create()
                        .texOffs(6, 6).addBox(0f, -1f, 0f, 1f, 1f, 0f, new CubeDeformation(0.005f)),
                PartPose.offset(-1f, 1f, 0f));
        // Turning by π about y maps x to -x and z to -z. The box's x range -2 to 1 becomes -1 to
        // 2, and the -1 offset places it at -2 to 1, mirroring the right white's -1 to 2. Its z
        // start of 0.002 becomes -0.002, matching the right white's side.
        leftEye.addOrReplaceChild("l_eye_white", CubeListBuilder.create()
                        .texOffs(2, 7).addBox(-2f, -1f, 0.002f, 3f, 1f, 0f, new CubeDeformation(0f, 0f, 0.005f)),
                PartPose.offsetAndRotation(-1f, 1f, 0f, 0f, (float) Math.PI, 0f));

        // head → hat → jaw
        hat.addOrReplaceChild("jaw", CubeListBuilder.create()
                        .texOffs(0, 16).addBox(-4f, -2f, -8f, 8f, 8f, 8f, new CubeDeformation(-0.02f))
                        .texOffs(16, 16).addBox(-4f, 5.1f, -8f, 8f, 1f, 8f, new CubeDeformation(-0.02f)),
                PartPose.offset(0f, -8f, 4f));

        // body → body_y
        body.addOrReplaceChild("body_y", CubeListBuilder.create()
                        .texOffs(32, 16).addBox(-4f, 0f, -2f, 8f, 12f, 4f),
                PartPose.offset(0f, -1f, 0f));

        // right_arm → right_hand (hand + forearm)
        PartDefinition rightHand = rightArm.addOrReplaceChild("right_hand", CubeListBuilder.create()
                        .texOffs(56, 0).addBox(-2f, -28f, -1f, 2f, 15f, 2f),
                PartPose.offset(1f, 25f, 0f));
        // right_hand pivots 25 below the arm pivot, and its box y range -28 to -13 covers -3 to 12
        // relative to the arm. The forearm pivots at 25 - 13 = 12 and spans 12 to 27, so the arm
        // is two 15-unit segments running from -3 to 27.
        rightHand.addOrReplaceChild("right_forearm", CubeListBuilder.create()
                        .texOffs(56, 15).addBox(-2f, 0f, -1f, 2f, 15f, 2f),
                PartPose.offset(0f, -13f, 0f));

        // left_arm → left_hand (mirror) + forearm
        PartDefinition leftHand = leftArm.addOrReplaceChild("left_hand", CubeListBuilder.create()
                        .texOffs(56, 0).mirror().addBox(0f, -28f, -1f, 2f, 15f, 2f),
                PartPose.offset(-1f, 25f, 0f));
        // The left boxes start at x 0 instead of -2, and the hand offset is -1 instead of 1, so
        // both arms span x -1 to 1 about their pivots. mirror() flips the texture so the same UV
        // columns from 56 serve both sides.
        leftHand.addOrReplaceChild("left_forearm", CubeListBuilder.create()
                        .texOffs(56, 15).mirror().addBox(0f, 0f, -1f, 2f, 15f, 2f),
                PartPose.offset(0f, -13f, 0f));

        // foot boxes attached to each leg
        rightLeg.addOrReplaceChild("right_foot", CubeListBuilder.create()
                        .texOffs(56, 3).addBox(-1f, -27f, -1f, 2f, 27f, 2f),
                PartPose.offset(0f, 29f, 0f));
        // A box of w×h×d needs 2(w+d) columns and d+h rows of texture. For this 2×27×2 foot that
        // is 8 columns and 29 rows, so texOffs (56, 3) ends exactly at the 64×32 edge, as the
        // forearm's (56, 15) with 17 rows does.
        leftLeg.addOrReplaceChild("left_foot", CubeListBuilder.create()
                        .texOffs(56, 3).addBox(-1f, -27f, -1f, 2f, 27f, 2f),
                PartPose.offset(0f, 29f, 0f));

        // 64×32 is the texture size against which every texOffs above is read. Enlarging a box's
        // UV footprint past column 64 or row 32 needs a larger size here.
        return LayerDefinition.create(mesh, 64, 32);
    }

    /**
     * Female model layer.
     */
    public static LayerDefinition createFemaleLayer() {
        // This uses the same -14 mesh as the male layer, but the skeleton is deeper: head → head2
        // → head3, body → body_y → body_y2, and every limb runs through ew_ parts. All of these
        // are empty, and the pw_ boxes added after them carry the geometry, so these pivots must
        // exist before the boxes are attached.
        MeshDefinition mesh = HumanoidModel.createMesh(CubeDeformation.NONE, -14f);
        PartDefinition root = mesh.getRoot();

        PartDefinition head = root.addOrReplaceChild("head", CubeListBuilder.create(), PartPose.offset(0f, -13f, 0f));
        PartDefinition hat = head.addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.ZERO);
        // head2 (0, -2, 4) followed by head3 (0, -0.8, -4) puts head3 at (0, -2.8, 0) relative to
        // head, back on the head's z centre. The pw_ head boxes below undo the 0.8 drop.
        PartDefinition head2 = head.addOrReplaceChild("head2", CubeListBuilder.create(), PartPose.offset(0f, -2f, 4f));
        PartDefinition head3 = head2.addOrReplaceChild("head3", CubeListBuilder.create(), PartPose.offset(0f, -0.8f, -4f));
        head3.addOrReplaceChild("fur", CubeListBuilder.create(), PartPose.offset(-0.3f, -7.5f, -4.4f));
        // The eye pivots sit at z -4.01, 0.01 in front of the head cube's front face at z -4
        // relative to head3. The pupils add another -0.01, and the lids sit at -4.04, so from
        // front to back the order is lids, pupils, face.
        PartDefinition leftEye = head3.addOrReplaceChild("left_eye", CubeListBuilder.create(), PartPose.offset(3f, -3.2f, -4.01f));
        PartDefinition rightEye = head3.addOrReplaceChild("right_eye", CubeListBuilder.create(), PartPose.offset(-3f, -2.2f, -4.01f));
        // The jaw hangs from hat, not head3, so head2 and head3 offsets do not move it; pw_jaw
        // compensates for that separately.
        PartDefinition jaw = hat.addOrReplaceChild("jaw", CubeListBuilder.create(), PartPose.offset(0f, -8f, 4f));

        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create(), PartPose.offset(0f, -14f, 0f));
        // body_y's 15 offset places body_y2 at y -14 + 15 = 1 from the root. The body boxes use
        // large compensating offsets to sit back on the torso from there.
        PartDefinition bodyY = body.addOrReplaceChild("body_y", CubeListBuilder.create(), PartPose.offset(0f, 15f, 0f));
        PartDefinition bodyY2 = bodyY.addOrReplaceChild("body_y2", CubeListBuilder.create(), PartPose.ZERO);
        // boobs pivots at (0, -11.99594, 0.08999) on body_y2; pw_mamas2's offset later cancels
        // most of this.
        PartDefinition boobs = bodyY2.addOrReplaceChild("boobs", CubeListBuilder.create(), PartPose.offset(0f, -11.99594f, 0.08999f));

        // The root arm tilts 0.04363 rad (2.5°) about z, and right_arm_pose adds 0.08727 rad (5°),
        // so the arm chain leans 7.5° in total. The left arm uses the same angles negated and
        // mirrored x offsets.
        PartDefinition rightArm = root.addOrReplaceChild("right_arm", CubeListBuilder.create(),
                PartPose.offsetAndRotation(-4f, -12f, 0f, 0f, 0f, 0.04363f));
        PartDefinition rightArmPose = rightArm.addOrReplaceChild("right_arm_pose", CubeListBuilder.create(),
                PartPose.offsetAndRotation(-1f, 0f, 0f, 0f, 0f, 0.08727f));
        // ew_right_arm drops 27 below the pose pivot; the arm boxes attached to it later start
        // about 27.4 back up, so it acts as a low pivot for the chain.
        PartDefinition ewRightArm = rightArmPose.addOrReplaceChild("ew_right_arm", CubeListBuilder.create(),
                PartPose.offset(1f, 27f, 0f));
        ewRightArm.addOrReplaceChild("ew_right_forearm", CubeListBuilder.create(),
                PartPose.offset(-2.02441f, -12.38887f, 0f));

        PartDefinition leftArm = root.addOrReplaceChild("left_arm", CubeListBuilder.create(),
                PartPose.offsetAndRotation(4f, -12f, 0f, 0f, 0f, -0.04363f));
        PartDefinition leftArmPose = leftArm.addOrReplaceChild("left_arm_pose", CubeListBuilder.create(),
                PartPose.offsetAndRotation(1f, 0f, 0f, 0f, 0f, -0.08727f));
        PartDefinition ewLeftArm = leftArmPose.addOrReplaceChild("ew_left_arm", CubeListBuilder.create(),
                PartPose.offset(-1f, 27f, 0f));
        ewLeftArm.addOrReplaceChild("ew_left_forearm", CubeListBuilder.create(),
                PartPose.offset(2.02821f, -12.47603f, 0f));

        // The legs pivot at y 0 here rather than the male -5, so the ew_ offsets below differ from
        // the male foot's 29.
        PartDefinition rightLeg = root.addOrReplaceChild("right_leg", CubeListBuilder.create(),
                PartPose.offset(-2f, 0f, 0f));
        // ew_right_leg reaches y 24, the ground line, and ew_right_shin sits 11.8 above it at y
        // 12.2.
        PartDefinition ewRightLeg = rightLeg.addOrReplaceChild("ew_right_leg", CubeListBuilder.create(),
                PartPose.offset(0f, 24f, 0f));
        ewRightLeg.addOrReplaceChild("ew_right_shin", CubeListBuilder.create(),
                PartPose.offset(0f, -11.8f, 0f));

        PartDefinition leftLeg = root.addOrReplaceChild("left_leg", CubeListBuilder.create(),
                PartPose.offset(2f, 0f, 0f));
        // The left chain reaches its shin by another route, -1.9 + 14.1 = 12.2, the same height as
        // the right shin. Changing one offset without the other makes the knees uneven.
        PartDefinition ewLeftLeg = leftLeg.addOrReplaceChild("ew_left_leg", CubeListBuilder.create(),
                PartPose.offset(0f, -1.9f, 0f));
        ewLeftLeg.addOrReplaceChild("ew_left_shin", CubeListBuilder.create(),
                PartPose.offset(0f, 14.1f, 0f));

        // Textured parts hung onto the skeleton above

        head3.addOrReplaceChild("pw_head", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-4f, -8f, -3.90631f, 8f, 8f, 8f)
                        .texOffs(32, 16).addBox(-4f, -2.9f, -3.90631f, 8f, 0f, 8f),
                PartPose.offset(0f, 0.8f, -0.09369f));

        // The lids are flat 3.2×1.8 quads at z -4.04, just in front of the face. They sit at x
        // ±2.5, close to the eye pivots at x ±3.
        head3.addOrReplaceChild("pw_lid_r", CubeListBuilder.create()
                        .texOffs(22, 67).addBox(-1.6f, 0f, 0f, 3.2f, 1.8f, 0f),
                PartPose.offset(-2.5f, -2.6f, -4.04f));

        head3.addOrReplaceChild("pw_lid_l", CubeListBuilder.create()
                        .texOffs(22, 67).addBox(-1.6f, 0f, 0f, 3.2f, 1.8f, 0f),
                PartPose.offset(2.5f, -2.6f, -4.04f));

        // The pupils are flat 2×1 quads 0.01 in front of their eye pivots, at z -4.02 from head3.
        // Their x offsets (-0.4 and -1.6) and y offsets (0 and 1) differ per eye.
        rightEye.addOrReplaceChild("pw_pupil_r", CubeListBuilder.create()
                        .texOffs(51, 67).addBox(0f, 0f, 0f, 2f, 1f, 0f),
                PartPose.offset(-0.4f, 0f, -0.01f));

        leftEye.addOrReplaceChild("pw_pupil_l", CubeListBuilder.create()
                        .texOffs(51, 67).addBox(0f, 0f, 0f, 2f, 1f, 0f),
                PartPose.offset(-1.6f, 1f, -0.01f));

        // The jaw pivot (0, -8, 4) plus (0, 6, -4.09369) gives (0, -2, -0.09369) relative to head.
        // With the box's y range of -8 to 0 and z start of -3.90631, the cube spans y -10 to -2
        // and z -4 to 4, the same span as pw_head, shrunk by 0.02 so their faces do not coincide.
        jaw.addOrReplaceChild("pw_jaw", CubeListBuilder.create()
                        .texOffs(32, 0).addBox(-4f, -8f, -3.90631f, 8f, 8f, 8f, new CubeDeformation(-0.02f))
                        .texOffs(0, 16).addBox(-4f, -0.9f, -3.90631f, 8f, 1f, 8f, new CubeDeformation(-0.02f)),
                PartPose.offset(0f, 6f, -4.09369f));

        // The +34 z offset and the -35 box start cancel to a 3-deep torso at z -1 to 2 from
        // body_y2. The 6-wide box at x -4 shifted by 1 spans -3 to 3. The two overlay boxes grown
        // by 0.2 and 0.199 use slightly different growths, so their faces do not coincide.
        bodyY2.addOrReplaceChild("pw_tronco2", CubeListBuilder.create()
                        .texOffs(32, 24).addBox(-4f, -12f, -35f, 6f, 9f, 3f)
                        .texOffs(10, 67).addBox(-2.5f, -13f, -35f, 3f, 1f, 3f)
                        .texOffs(0, 50).addBox(-4.5f, -2f, -34.9f, 7f, 5f, 3f, new CubeDeformation(0.2f))
                        .texOffs(28, 45).addBox(-4f, -11f, -35f, 6f, 6f, 3f, new CubeDeformation(0.199f)),
                PartPose.offset(1f, -3f, 34f));

        // Every body_y2 box takes an x offset of 1 against box starts near -4 or -4.5. This 7-wide
        // box at -4.5 ends up at x -3.5 to 3.5.
        bodyY2.addOrReplaceChild("pw_bientre2", CubeListBuilder.create()
                        .texOffs(28, 36).addBox(-4.5f, -5f, -3.3f, 7f, 6f, 3f, new CubeDeformation(-0.1f)),
                PartPose.offset(1f, -2f, 2f));

        // This single 3-wide box lands at x -4 to -1 after the offset and is mirror-textured.
        bodyY2.addOrReplaceChild("pw_gluteoder", CubeListBuilder.create()
                        .texOffs(48, 55).mirror().addBox(-5f, -4f, -2.59f, 3f, 4f, 3f, new CubeDeformation(0.4f)),
                PartPose.offset(1f, 0f, 2f));

        // The first box mirrors the one above, landing at x 1 to 4. The 2-wide second box covers x
        // -1 to 1 and fills the gap between the two.
        bodyY2.addOrReplaceChild("pw_gluteoisq", CubeListBuilder.create()
                        .texOffs(0, 58).addBox(0f, -4f, -2.6f, 3f, 4f, 3f, new CubeDeformation(0.4f))
                        .texOffs(0, 65).addBox(-2f, -4f, -2.6f, 2f, 4f, 3f, new CubeDeformation(0.2f)),
                PartPose.offset(1f, 0f, 2f));

        // The offset (1, 4.99594, -4.08999) added to the boobs pivot gives (1, -7, -4) relative to
        // body_y2. The box is then tilted -0.5236 rad (-30°) about x around that point.
        boobs.addOrReplaceChild("pw_mamas2", CubeListBuilder.create()
                        .texOffs(48, 62).addBox(-4f, -7f, -0.7f, 6f, 3f, 2f, new CubeDeformation(0.21f)),
                PartPose.offsetAndRotation(1f, 4.99594f, -4.08999f, -0.5236f, 0f, 0f));

        // Right arm
        ewRightArm.addOrReplaceChild("pw_right_arm2", CubeListBuilder.create()
                        .texOffs(12, 25).mirror()
                        .addBox(-1f, 0f, -1f, 2f, 12f, 2f)
                        .texOffs(32, 54).mirror()
                        .addBox(-1f, 8f, -1f, 2f, 4f, 2f, new CubeDeformation(0.33f)),
                new PartPose(-0.02441f, -27.38887f, 0f, 0f, 0f, 0f, 1f, 1.25f, 1f));

        // pw_right_arm2 is scaled 1.25 on y, so its 12-unit box covers 15: from -27.38887 to
        // -12.38887 relative to ew_right_arm, exactly the ew_right_forearm pivot. The x offset of
        // 2 here cancels that pivot's -2.02441 back to -0.02441, the upper arm's x, and 11 ×
        // 1.36364 ≈ 15 matches the lengths. getChild needs the forearm part declared earlier.
        ewRightArm.getChild("ew_right_forearm").addOrReplaceChild("pw_right_forearm", CubeListBuilder.create()
                        .texOffs(12, 37).mirror()
                        .addBox(-1f, 0f, -1f, 2f, 11f, 2f)
                        .texOffs(32, 58).mirror()
                        .addBox(-1f, 0f, -1f, 2f, 9f, 2f, new CubeDeformation(0.33f)),
                new PartPose(2f, 0f, 0f, 0f, 0f, 0f, 1f, 1.36364f, 1f));

        // Left arm
        ewLeftArm.addOrReplaceChild("pw_left_arm2", CubeListBuilder.create()
                        .texOffs(20, 25).mirror()
                        .addBox(-1f, 0f, -1f, 2f, 12f, 2f)
                        .texOffs(40, 54).mirror()
                        .addBox(-1f, 8f, -1f, 2f, 4f, 2f, new CubeDeformation(0.33f)),
                new PartPose(0.02821f, -27.47603f, 0f, 0f, 0f, 0f, 1f, 1.25f, 1f));

        // The left arm repeats the right: -27.47603 + 15 = -12.47603 reaches ew_left_forearm, and
        // 2.02821 - 2 = 0.02821 matches pw_left_arm2's x. The scale belongs to the part's pose, so
        // it stretches that part's boxes but not its sibling forearm.
        ewLeftArm.getChild("ew_left_forearm").addOrReplaceChild("pw_left_forearm", CubeListBuilder.create()
                        .texOffs(20, 37).mirror()
                        .addBox(-1f, 0f, -1f, 2f, 11f, 2f)
                        .texOffs(40, 58).mirror()
                        .addBox(-1f, 0f, -1f, 2f, 9f, 2f, new CubeDeformation(0.33f)),
                new PartPose(-2f, 0f, 0f, 0f, 0f, 0f, 1f, 1.36364f, 1f));

        // Right leg
        ewRightLeg.addOrReplaceChild("pw_muslo3", CubeListBuilder.create()
                        .texOffs(48, 42).addBox(-1.5f, 0f, -1.5f, 3f, 10f, 3f, new CubeDeformation(0.3f))
                        .texOffs(48, 43).addBox(-1.5f, 1f, -1.5f, 3f, 3f, 3f, new CubeDeformation(0.4f)),
                new PartPose(-0.57124f, -23.84789f, 0.49f, 0f, 0f, -0.04363f, 1f, 1.36167f, 1f));

        // The shin box's 15 units scaled by 0.78667 cover about 11.8, running from the shin pivot
        // at y 12.2 down to 24, where ew_right_leg pivots. The thigh above starts at 24 - 23.84789
        // ≈ 0.15 and, at 10 × 1.36167 ≈ 13.6 units long, overlaps the top of the shin.
        ewRightLeg.getChild("ew_right_shin").addOrReplaceChild("pw_pie3", CubeListBuilder.create()
                        .texOffs(50, 24).addBox(-1.5f, 0f, -1.5f, 3f, 15f, 3f, new CubeDeformation(0.1f))
                        .texOffs(50, 24).addBox(-1.5f, 14f, -1.5f, 3f, 1f, 3f, new CubeDeformation(0.2f)),
                new PartPose(0f, 0f, 0.5f, 0f, 0f, 0f, 1f, 0.78667f, 1f));

        // Left leg
        ewLeftLeg.addOrReplaceChild("pw_muslo4", CubeListBuilder.create()
                        .texOffs(20, 54).mirror().addBox(-1.5f, 0f, -1.5f, 3f, 10f, 3f, new CubeDeformation(0.3f))
                        .texOffs(20, 55).mirror().addBox(-1.5f, 1f, -1.5f, 3f, 3f, 3f, new CubeDeformation(0.4f)),
                new PartPose(0.57267f, 1.98668f, 0.5f, 0f, 0f, 0.04363f, 1f, 1.35901f, 1f));

        // The left thigh starts at -1.9 + 1.98668 ≈ 0.09 and spans 10 × 1.35901 ≈ 13.6. This shin
        // box repeats the right one's size and scale from the left shin, which also pivots at y
        // 12.2.
        ewLeftLeg.getChild("ew_left_shin").addOrReplaceChild("pw_pie4", CubeListBuilder.create()
                        .texOffs(0, 25).addBox(-1.5f, 0f, -1.5f, 3f, 15f, 3f, new CubeDeformation(0.1f))
                        .texOffs(0, 25).addBox(-1.5f, 14f, -1.5f, 3f, 1f, 3f, new CubeDeformation(0.2f)),
                new PartPose(0f, 0f, 0.5f, 0f, 0f, 0f, 1f, 0.78667f, 1f));

        // The female boxes use UV rows down to 67 (lids, pupils, mamas), so this layer's texture
        // is 64 wide and 80 tall, unlike the male 64×32.
        return LayerDefinition.create(mesh, 64, 80);
    }

    /**
     * Hem layer -- body under-skirt.
     *
     * @param length    height of the hem box
     * @param maidFlare whether to add the wider flare box
     */
    public static LayerDefinition createHemLayer(int length, boolean maidFlare) {
        // These parts use the female layer's names plus empty extras (bone, body3, body4, bone4,
        // boob_right, boob_left, bone2, bone6, bone3, body_sub_1). The root limbs take the male
        // offsets, yet the ew_ leg pivots land where the female ones do: -5 + 29 = 24 and -5 + 3.1
        // = -1.9.
        MeshDefinition mesh = HumanoidModel.createMesh(CubeDeformation.NONE, -14f);
        PartDefinition root = mesh.getRoot();

        PartDefinition head = root.addOrReplaceChild("head", CubeListBuilder.create(), PartPose.offset(0f, -13f, 0f));
        PartDefinition hat = head.addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.ZERO);
        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create(), PartPose.offset(0f, -14f, 0f));
        PartDefinition rightArm = root.addOrReplaceChild("right_arm", CubeListBuilder.create(), PartPose.offset(-5f, -12f, 0f));
        PartDefinition leftArm = root.addOrReplaceChild("left_arm", CubeListBuilder.create(), PartPose.offset(5f, -12f, 0f));
        PartDefinition rightLeg = root.addOrReplaceChild("right_leg", CubeListBuilder.create(), PartPose.offset(-2f, -5f, 0f));
        PartDefinition leftLeg = root.addOrReplaceChild("left_leg", CubeListBuilder.create(), PartPose.offset(2f, -5f, 0f));

        // head2/head3 placeholders (mirror female structure)
        PartDefinition head2 = head.addOrReplaceChild("head2", CubeListBuilder.create(), PartPose.offset(0f, -2f, 4f));
        PartDefinition head3 = head2.addOrReplaceChild("head3", CubeListBuilder.create(), PartPose.offset(0f, -0.8f, -4f));
        head3.addOrReplaceChild("fur", CubeListBuilder.create(), PartPose.offset(-0.3f, -7.5f, -4.4f));
        head3.addOrReplaceChild("left_eye", CubeListBuilder.create(), PartPose.offset(3f, -3.2f, -4.01f));
        head3.addOrReplaceChild("right_eye", CubeListBuilder.create(), PartPose.offset(-3f, -2.2f, -4.01f));
        hat.addOrReplaceChild("jaw", CubeListBuilder.create(), PartPose.offset(0f, -8f, 4f));

        PartDefinition bodyY = body.addOrReplaceChild("body_y", CubeListBuilder.create(), PartPose.offset(0f, 15f, 0f));
        // body_y2 again sits at y -14 + 15 = 1 from the root, the same origin as in the female
        // layer, so the hem boxes line up with the female torso coordinates.
        PartDefinition bodyY2 = bodyY.addOrReplaceChild("body_y2", CubeListBuilder.create(), PartPose.offset(0f, 0f, 0f));

        bodyY2.addOrReplaceChild("bone", CubeListBuilder.create(), PartPose.offset(0f, 23.00406f, 0.08999f));
        bodyY2.addOrReplaceChild("body3", CubeListBuilder.create(), PartPose.offsetAndRotation(2.9f, -13.89594f, 0.08999f, 0f, 0f, 0.34907f));
        bodyY2.addOrReplaceChild("body4", CubeListBuilder.create(), PartPose.offsetAndRotation(-2.9f, -13.89594f, 0.08999f, 0f, 0f, -0.34907f));
        bodyY2.addOrReplaceChild("bone4", CubeListBuilder.create(), PartPose.offset(0f, -15.99594f, 0.08999f));
        PartDefinition boobs = bodyY2.addOrReplaceChild("boobs", CubeListBuilder.create(), PartPose.offset(0f, -11.99594f, 0.08999f));
        boobs.addOrReplaceChild("boob_right", CubeListBuilder.create(), PartPose.offsetAndRotation(0f, 12f, -2f, 0.87266f, 0.06981f, 0f));
        boobs.addOrReplaceChild("boob_left", CubeListBuilder.create(), PartPose.offsetAndRotation(0f, 12f, -2f, 0.87266f, -0.06981f, 0f));

        PartDefinition ewRightLeg = rightLeg.addOrReplaceChild("ew_right_leg", CubeListBuilder.create(), PartPose.offset(0f, 29f, 0f));
        ewRightLeg.addOrReplaceChild("bone2", CubeListBuilder.create(), PartPose.offsetAndRotation(-1.6f, -27.2f, 0f, 0f, 0f, -0.1309f));
        ewRightLeg.addOrReplaceChild("bone6", CubeListBuilder.create(), PartPose.offset(2f, -41f, 0f));

        PartDefinition ewLeftLeg = leftLeg.addOrReplaceChild("ew_left_leg", CubeListBuilder.create(), PartPose.offset(0f, 3.1f, 0f));
        ewLeftLeg.addOrReplaceChild("bone3", CubeListBuilder.create(), PartPose.offsetAndRotation(1.6f, -2.3f, 0f, 0f, 0f, 0.1309f));
        ewLeftLeg.addOrReplaceChild("body_sub_1", CubeListBuilder.create(), PartPose.offset(-2f, -15.1f, 0f));

        // Unlike the female layer, right_arm_pose has no x offset here and right_arm has no root
        // tilt, so only the 5° pose rotation applies to these empty arm parts.
        PartDefinition rightArmPose = rightArm.addOrReplaceChild("right_arm_pose", CubeListBuilder.create(), PartPose.offsetAndRotation(0f, 0f, 0f, 0f, 0f, 0.08727f));
        rightArmPose.addOrReplaceChild("ew_right_arm", CubeListBuilder.create(), PartPose.offset(1f, 27f, 0f));

        PartDefinition leftArmPose = leftArm.addOrReplaceChild("left_arm_pose", CubeListBuilder.create(), PartPose.offsetAndRotation(0f, 0f, 0f, 0f, 0f, -0.08727f));
        leftArmPose.addOrReplaceChild("ew_left_arm", CubeListBuilder.create(), PartPose.offset(-1f, 27f, 0f));

        // hem -- box height follows the requested length
        bodyY2.addOrReplaceChild("hem", CubeListBuilder.create()
                        .texOffs(0, 18).addBox(-5f, -1.8f, -1.3f, 10f, length, 4f, new CubeDeformation(0.2f)),
                PartPose.ZERO);

        // The hem box above is 10 wide, grown by 0.2 to x -5.2 to 5.2, and its height is the int
        // length widened to float. A length of 0 gives a flat quad. Its UV footprint is 28 columns
        // and 4 + length rows from row 18, so lengths up to 42 stay inside the 64-row texture.
        if (maidFlare) {
            // The flare spans x -6 to 6, so it reaches 0.8 past each side of the hem, and covers y
            // 1.2 to 6.2 relative to body_y2. When maidFlare is false, the layer holds only the
            // hem box.
            bodyY2.addOrReplaceChild("hem_flare", CubeListBuilder.create()
                            .texOffs(0, 26).addBox(-6f, 1.2f, -2.3f, 12f, 5f, 6f),
                    PartPose.ZERO);
        }

        // 64×64 covers both the hem's rows and the flare's 36 columns and 11 rows from (0, 26).
        return LayerDefinition.create(mesh, 64, 64);
    }

    /**
     * Endy rope layer.
     */
    public static LayerDefinition createEndyRopesLayer() {
        // This empty skeleton matches createHemLayer's part for part, including the offsets; only
        // the three rope boxes at the end differ. Editing one pivot in one builder but not the
        // others moves this layer's ropes relative to those layers.
        MeshDefinition mesh = HumanoidModel.createMesh(CubeDeformation.NONE, -14f);
        PartDefinition root = mesh.getRoot();

        PartDefinition head = root.addOrReplaceChild("head", CubeListBuilder.create(), PartPose.offset(0f, -13f, 0f));
        PartDefinition hat = head.addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.ZERO);
        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create(), PartPose.offset(0f, -14f, 0f));
        PartDefinition rightArm = root.addOrReplaceChild("right_arm", CubeListBuilder.create(), PartPose.offset(-5f, -12f, 0f));
        PartDefinition leftArm = root.addOrReplaceChild("left_arm", CubeListBuilder.create(), PartPose.offset(5f, -12f, 0f));
        PartDefinition rightLeg = root.addOrReplaceChild("right_leg", CubeListBuilder.create(), PartPose.offset(-2f, -5f, 0f));
        PartDefinition leftLeg = root.addOrReplaceChild("left_leg", CubeListBuilder.create(), PartPose.offset(2f, -5f, 0f));

        PartDefinition head2 = head.addOrReplaceChild("head2", CubeListBuilder.create(), PartPose.offset(0f, -2f, 4f));
        PartDefinition head3 = head2.addOrReplaceChild("head3", CubeListBuilder.create(), PartPose.offset(0f, -0.8f, -4f));
        head3.addOrReplaceChild("fur", CubeListBuilder.create(), PartPose.offset(-0.3f, -7.5f, -4.4f));
        head3.addOrReplaceChild("left_eye", CubeListBuilder.create(), PartPose.offset(3f, -3.2f, -4.01f));
        head3.addOrReplaceChild("right_eye", CubeListBuilder.create(), PartPose.offset(-3f, -2.2f, -4.01f));
        hat.addOrReplaceChild("jaw", CubeListBuilder.create(), PartPose.offset(0f, -8f, 4f));

        PartDefinition bodyY = body.addOrReplaceChild("body_y", CubeListBuilder.create(), PartPose.offset(0f, 15f, 0f));
        PartDefinition bodyY2 = bodyY.addOrReplaceChild("body_y2", CubeListBuilder.create(), PartPose.offset(0f, 0f, 0f));

        bodyY2.addOrReplaceChild("bone", CubeListBuilder.create(), PartPose.offset(0f, 23.00406f, 0.08999f));
        bodyY2.addOrReplaceChild("body3", CubeListBuilder.create(), PartPose.offsetAndRotation(2.9f, -13.89594f, 0.08999f, 0f, 0f, 0.34907f));
        bodyY2.addOrReplaceChild("body4", CubeListBuilder.create(), PartPose.offsetAndRotation(-2.9f, -13.89594f, 0.08999f, 0f, 0f, -0.34907f));
        bodyY2.addOrReplaceChild("bone4", CubeListBuilder.create(), PartPose.offset(0f, -15.99594f, 0.08999f));
        PartDefinition boobs = bodyY2.addOrReplaceChild("boobs", CubeListBuilder.create(), PartPose.offset(0f, -11.99594f, 0.08999f));
        boobs.addOrReplaceChild("boob_right", CubeListBuilder.create(), PartPose.offsetAndRotation(0f, 12f, -2f, 0.87266f, 0.06981f, 0f));
        boobs.addOrReplaceChild("boob_left", CubeListBuilder.create(), PartPose.offsetAndRotation(0f, 12f, -2f, 0.87266f, -0.06981f, 0f));

        PartDefinition ewRightLeg = rightLeg.addOrReplaceChild("ew_right_leg", CubeListBuilder.create(), PartPose.offset(0f, 29f, 0f));
        ewRightLeg.addOrReplaceChild("bone2", CubeListBuilder.create(), PartPose.offsetAndRotation(-1.6f, -27.2f, 0f, 0f, 0f, -0.1309f));
        ewRightLeg.addOrReplaceChild("bone6", CubeListBuilder.create(), PartPose.offset(2f, -41f, 0f));

        PartDefinition ewLeftLeg = leftLeg.addOrReplaceChild("ew_left_leg", CubeListBuilder.create(), PartPose.offset(0f, 3.1f, 0f));
        ewLeftLeg.addOrReplaceChild("bone3", CubeListBuilder.create(), PartPose.offsetAndRotation(1.6f, -2.3f, 0f, 0f, 0f, 0.1309f));
        ewLeftLeg.addOrReplaceChild("body_sub_1", CubeListBuilder.create(), PartPose.offset(-2f, -15.1f, 0f));

        PartDefinition rightArmPose = rightArm.addOrReplaceChild("right_arm_pose", CubeListBuilder.create(), PartPose.offsetAndRotation(0f, 0f, 0f, 0f, 0f, 0.08727f));
        rightArmPose.addOrReplaceChild("ew_right_arm", CubeListBuilder.create(), PartPose.offset(1f, 27f, 0f));

        PartDefinition leftArmPose = leftArm.addOrReplaceChild("left_arm_pose", CubeListBuilder.create(), PartPose.offsetAndRotation(0f, 0f, 0f, 0f, 0f, -0.08727f));
        leftArmPose.addOrReplaceChild("ew_left_arm", CubeListBuilder.create(), PartPose.offset(-1f, 27f, 0f));

        // head3 sits at y -2.8 relative to head, so this 2-tall band spans y -3.6 to -1.6 across
        // the lower head cube (-10 to -2), with z -4 to 4 matching the head. Growing it by 0.25
        // keeps it just outside the head's faces.
        head3.addOrReplaceChild("rope_gag", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-4f, -0.8f, -4f, 8f, 2f, 8f, new CubeDeformation(0.25f)),
                PartPose.ZERO);

        // The band is 14 wide (x -7 to 7), wider than the torso, and grown by 0.3. With body_y2 at
        // y 1, it sits at y -7.3 from the root and the second band at -5, 2.3 lower.
        bodyY2.addOrReplaceChild("rope_waist_1", CubeListBuilder.create()
                        .texOffs(0, 10).addBox(-7f, -8.3f, -1.91001f, 14f, 1f, 4f, new CubeDeformation(0.3f)),
                PartPose.ZERO);

        // Both bands read the same UV strip at (0, 10), 2(14 + 4) = 36 columns by 5 rows, so they
        // look identical.
        bodyY2.addOrReplaceChild("rope_waist_2", CubeListBuilder.create()
                        .texOffs(0, 10).addBox(-7f, -6f, -1.91001f, 14f, 1f, 4f, new CubeDeformation(0.3f)),
                PartPose.ZERO);

        // 64×32 holds the gag's 32×10 UV block at (0, 0) and the band strip starting at row 10.
        return LayerDefinition.create(mesh, 64, 32);
    }

    /**
     * Head-flower accessory layer -- attached to head3.
     */
    public static LayerDefinition createHeadFlowerLayer() {
        // This is the same empty skeleton again; only head3 gets boxes here, the stem and the
        // bloom.
        MeshDefinition mesh = HumanoidModel.createMesh(CubeDeformation.NONE, -14f);
        PartDefinition root = mesh.getRoot();

        PartDefinition head = root.addOrReplaceChild("head", CubeListBuilder.create(), PartPose.offset(0f, -13f, 0f));
        PartDefinition hat = head.addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.ZERO);
        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create(), PartPose.offset(0f, -14f, 0f));
        PartDefinition rightArm = root.addOrReplaceChild("right_arm", CubeListBuilder.create(), PartPose.offset(-5f, -12f, 0f));
        PartDefinition leftArm = root.addOrReplaceChild("left_arm", CubeListBuilder.create(), PartPose.offset(5f, -12f, 0f));
        PartDefinition rightLeg = root.addOrReplaceChild("right_leg", CubeListBuilder.create(), PartPose.offset(-2f, -5f, 0f));
        PartDefinition leftLeg = root.addOrReplaceChild("left_leg", CubeListBuilder.create(), PartPose.offset(2f, -5f, 0f));

        PartDefinition head2 = head.addOrReplaceChild("head2", CubeListBuilder.create(), PartPose.offset(0f, -2f, 4f));
        PartDefinition head3 = head2.addOrReplaceChild("head3", CubeListBuilder.create(), PartPose.offset(0f, -0.8f, -4f));
        head3.addOrReplaceChild("fur", CubeListBuilder.create(), PartPose.offset(-0.3f, -7.5f, -4.4f));
        head3.addOrReplaceChild("left_eye", CubeListBuilder.create(), PartPose.offset(3f, -3.2f, -4.01f));
        head3.addOrReplaceChild("right_eye", CubeListBuilder.create(), PartPose.offset(-3f, -2.2f, -4.01f));
        hat.addOrReplaceChild("jaw", CubeListBuilder.create(), PartPose.offset(0f, -8f, 4f));

        PartDefinition bodyY = body.addOrReplaceChild("body_y", CubeListBuilder.create(), PartPose.offset(0f, 15f, 0f));
        PartDefinition bodyY2 = bodyY.addOrReplaceChild("body_y2", CubeListBuilder.create(), PartPose.offset(0f, 0f, 0f));

        bodyY2.addOrReplaceChild("bone", CubeListBuilder.create(), PartPose.offset(0f, 23.00406f, 0.08999f));
        bodyY2.addOrReplaceChild("body3", CubeListBuilder.create(), PartPose.offsetAndRotation(2.9f, -13.89594f, 0.08999f, 0f, 0f, 0.34907f));
        bodyY2.addOrReplaceChild("body4", CubeListBuilder.create(), PartPose.offsetAndRotation(-2.9f, -13.89594f, 0.08999f, 0f, 0f, -0.34907f));
        bodyY2.addOrReplaceChild("bone4", CubeListBuilder.create(), PartPose.offset(0f, -15.99594f, 0.08999f));
        PartDefinition boobs = bodyY2.addOrReplaceChild("boobs", CubeListBuilder.create(), PartPose.offset(0f, -11.99594f, 0.08999f));
        boobs.addOrReplaceChild("boob_right", CubeListBuilder.create(), PartPose.offsetAndRotation(0f, 12f, -2f, 0.87266f, 0.06981f, 0f));
        boobs.addOrReplaceChild("boob_left", CubeListBuilder.create(), PartPose.offsetAndRotation(0f, 12f, -2f, 0.87266f, -0.06981f, 0f));

        PartDefinition ewRightLeg = rightLeg.addOrReplaceChild("ew_right_leg", CubeListBuilder.create(), PartPose.offset(0f, 29f, 0f));
        ewRightLeg.addOrReplaceChild("bone2", CubeListBuilder.create(), PartPose.offsetAndRotation(-1.6f, -27.2f, 0f, 0f, 0f, -0.1309f));
        ewRightLeg.addOrReplaceChild("bone6", CubeListBuilder.create(), PartPose.offset(2f, -41f, 0f));

        PartDefinition ewLeftLeg = leftLeg.addOrReplaceChild("ew_left_leg", CubeListBuilder.create(), PartPose.offset(0f, 3.1f, 0f));
        ewLeftLeg.addOrReplaceChild("bone3", CubeListBuilder.create(), PartPose.offsetAndRotation(1.6f, -2.3f, 0f, 0f, 0f, 0.1309f));
        ewLeftLeg.addOrReplaceChild("body_sub_1", CubeListBuilder.create(), PartPose.offset(-2f, -15.1f, 0f));

        PartDefinition rightArmPose = rightArm.addOrReplaceChild("right_arm_pose", CubeListBuilder.create(), PartPose.offsetAndRotation(0f, 0f, 0f, 0f, 0f, 0.08727f));
        rightArmPose.addOrReplaceChild("ew_right_arm", CubeListBuilder.create(), PartPose.offset(1f, 27f, 0f));

        PartDefinition leftArmPose = leftArm.addOrReplaceChild("left_arm_pose", CubeListBuilder.create(), PartPose.offsetAndRotation(0f, 0f, 0f, 0f, 0f, -0.08727f));
        leftArmPose.addOrReplaceChild("ew_left_arm", CubeListBuilder.create(), PartPose.offset(-1f, 27f, 0f));

        // The stem spans x 3.5 to 4.5, y -7.5 to -5.5 and z -2.006 to -0.006 from head3, on the
        // upper right side of the head cube. It is shrunk by 0.1 on each side.
        head3.addOrReplaceChild("flower_stem", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(3.5f, -7.5f, -2.006f, 1f, 2f, 2f, new CubeDeformation(-0.1f)),
                PartPose.ZERO);

        // texOffs(0, 4): top face at u:2-4 v:4 — within 16×16 texture
        head3.addOrReplaceChild("flower_bloom", CubeListBuilder.create()
                        .texOffs(0, 4).addBox(-2.42262f, -1.2f, -2f, 2f, 2f, 2f)
                        .texOffs(8, 0).addBox(-2.42262f, -0.5f, -1.3f, 1f, 1f, 1f),
                PartPose.offsetAndRotation(5.42262f, -5f, -0.506f, -0.7854f, 0f, 0.7854f));

        // The bloom turns -45° about x and 45° about z around its pivot (5.42262, -5, -0.506). Its
        // boxes start at x -2.42262, so before turning their near side is at x 3 from head3,
        // beside the stem. In the 16×16 texture, the 2×2×2 bloom uses 8 columns and rows 4 to 8.
        return LayerDefinition.create(mesh, 16, 16);
    }

    /**
     * Hair-style layer -- 64×64 texture.
     */
    public static LayerDefinition createHairStyleLayer() {
        // Same empty skeleton once more; all hair boxes hang from head3, and hs_bone21 and
        // hs_bone22 hang through hs_bone20.
        MeshDefinition mesh = HumanoidModel.createMesh(CubeDeformation.NONE, -14f);
        PartDefinition root = mesh.getRoot();

        PartDefinition head = root.addOrReplaceChild("head", CubeListBuilder.create(), PartPose.offset(0f, -13f, 0f));
        PartDefinition hat = head.addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.ZERO);
        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create(), PartPose.offset(0f, -14f, 0f));
        PartDefinition rightArm = root.addOrReplaceChild("right_arm", CubeListBuilder.create(), PartPose.offset(-5f, -12f, 0f));
        PartDefinition leftArm = root.addOrReplaceChild("left_arm", CubeListBuilder.create(), PartPose.offset(5f, -12f, 0f));
        PartDefinition rightLeg = root.addOrReplaceChild("right_leg", CubeListBuilder.create(), PartPose.offset(-2f, -5f, 0f));
        PartDefinition leftLeg = root.addOrReplaceChild("left_leg", CubeListBuilder.create(), PartPose.offset(2f, -5f, 0f));

        PartDefinition head2 = head.addOrReplaceChild("head2", CubeListBuilder.create(), PartPose.offset(0f, -2f, 4f));
        PartDefinition head3 = head2.addOrReplaceChild("head3", CubeListBuilder.create(), PartPose.offset(0f, -0.8f, -4f));
        head3.addOrReplaceChild("fur", CubeListBuilder.create(), PartPose.offset(-0.3f, -7.5f, -4.4f));
        head3.addOrReplaceChild("left_eye", CubeListBuilder.create(), PartPose.offset(3f, -3.2f, -4.01f));
        head3.addOrReplaceChild("right_eye", CubeListBuilder.create(), PartPose.offset(-3f, -2.2f, -4.01f));
        hat.addOrReplaceChild("jaw", CubeListBuilder.create(), PartPose.offset(0f, -8f, 4f));

        PartDefinition bodyY = body.addOrReplaceChild("body_y", CubeListBuilder.create(), PartPose.offset(0f, 15f, 0f));
        PartDefinition bodyY2 = bodyY.addOrReplaceChild("body_y2", CubeListBuilder.create(), PartPose.offset(0f, 0f, 0f));

        bodyY2.addOrReplaceChild("bone", CubeListBuilder.create(), PartPose.offset(0f, 23.00406f, 0.08999f));
        bodyY2.addOrReplaceChild("body3", CubeListBuilder.create(), PartPose.offsetAndRotation(2.9f, -13.89594f, 0.08999f, 0f, 0f, 0.34907f));
        bodyY2.addOrReplaceChild("body4", CubeListBuilder.create(), PartPose.offsetAndRotation(-2.9f, -13.89594f, 0.08999f, 0f, 0f, -0.34907f));
        bodyY2.addOrReplaceChild("bone4", CubeListBuilder.create(), PartPose.offset(0f, -15.99594f, 0.08999f));
        PartDefinition boobs = bodyY2.addOrReplaceChild("boobs", CubeListBuilder.create(), PartPose.offset(0f, -11.99594f, 0.08999f));
        boobs.addOrReplaceChild("boob_right", CubeListBuilder.create(), PartPose.offsetAndRotation(0f, 12f, -2f, 0.87266f, 0.06981f, 0f));
        boobs.addOrReplaceChild("boob_left", CubeListBuilder.create(), PartPose.offsetAndRotation(0f, 12f, -2f, 0.87266f, -0.06981f, 0f));

        PartDefinition ewRightLeg = rightLeg.addOrReplaceChild("ew_right_leg", CubeListBuilder.create(), PartPose.offset(0f, 29f, 0f));
        ewRightLeg.addOrReplaceChild("bone2", CubeListBuilder.create(), PartPose.offsetAndRotation(-1.6f, -27.2f, 0f, 0f, 0f, -0.1309f));
        ewRightLeg.addOrReplaceChild("bone6", CubeListBuilder.create(), PartPose.offset(2f, -41f, 0f));

        PartDefinition ewLeftLeg = leftLeg.addOrReplaceChild("ew_left_leg", CubeListBuilder.create(), PartPose.offset(0f, 3.1f, 0f));
        ewLeftLeg.addOrReplaceChild("bone3", CubeListBuilder.create(), PartPose.offsetAndRotation(1.6f, -2.3f, 0f, 0f, 0f, 0.1309f));
        ewLeftLeg.addOrReplaceChild("body_sub_1", CubeListBuilder.create(), PartPose.offset(-2f, -15.1f, 0f));

        PartDefinition rightArmPose = rightArm.addOrReplaceChild("right_arm_pose", CubeListBuilder.create(), PartPose.offsetAndRotation(0f, 0f, 0f, 0f, 0f, 0.08727f));
        rightArmPose.addOrReplaceChild("ew_right_arm", CubeListBuilder.create(), PartPose.offset(1f, 27f, 0f));

        PartDefinition leftArmPose = leftArm.addOrReplaceChild("left_arm_pose", CubeListBuilder.create(), PartPose.offsetAndRotation(0f, 0f, 0f, 0f, 0f, -0.08727f));
        leftArmPose.addOrReplaceChild("ew_left_arm", CubeListBuilder.create(), PartPose.offset(-1f, 27f, 0f));

        // hs_cap -- big hair mass on top of head
        head3.addOrReplaceChild("hs_cap", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-4f, -8f, -4f, 8f, 9f, 8f, new CubeDeformation(0.5f, 0.5f, 0.5f)),
                PartPose.offset(0f, 0f, 0f));

        // hs_cap and hs_top share an origin. The cap spans y -8.5 to 1.5 and x -4.5 to 4.5 after
        // its 0.5 growth, while the top spans -8.06 to 0.06 and -4.06 to 4.06, so the top lies
        // inside the cap. The top's 8×8×8 UV needs 32 columns, filling columns 32 to 64.
        head3.addOrReplaceChild("hs_top", CubeListBuilder.create()
                        .texOffs(32, 0).addBox(-4f, -8f, -4f, 8f, 8f, 8f, new CubeDeformation(0.06f, 0.06f, 0.06f)),
                PartPose.offset(0f, 0f, 0f));

        // hs_bone30 and hs_bone31 are a mirror pair: x ±2.28571 and z rotations of ±0.34907 rad
        // (±20°) with the same 3×3×1 box, on neighbouring UV blocks at columns 0 and 8.
        head3.addOrReplaceChild("hs_bone30", CubeListBuilder.create()
                        .texOffs(0, 17).addBox(-1.5f, -2.5f, -0.5f, 3f, 3f, 1f),
                PartPose.offsetAndRotation(2.28571f, -8.57143f, -1.14286f, 0f, 0f, 0.34907f));

        head3.addOrReplaceChild("hs_bone31", CubeListBuilder.create()
                        .texOffs(8, 17).addBox(-1.5f, -2.5f, -0.5f, 3f, 3f, 1f),
                PartPose.offsetAndRotation(-2.28571f, -8.57143f, -1.14286f, 0f, 0f, -0.34907f));

        // The 3×14×1 box is drawn twice, once plain at column 20 and once grown by 0.25 at column
        // 28. Each needs 2(3 + 1) = 8 columns, so the two UV blocks sit side by side.
        PartDefinition hsBone20 = head3.addOrReplaceChild("hs_bone20", CubeListBuilder.create()
                        .texOffs(16, 17).addBox(-0.5f, -2f, 1f, 1f, 1f, 1f, new CubeDeformation(0.5f, 0.5f, 0f))
                        .texOffs(20, 17).addBox(-1.5f, -3f, 2f, 3f, 14f, 1f)
                        .texOffs(28, 17).addBox(-1.5f, -3f, 2f, 3f, 14f, 1f, new CubeDeformation(0.25f, 0.25f, 0.25f)),
                PartPose.offset(0f, -2.28571f, 3.42857f));

        // This pivot tilts 0.2618 rad (15°) about x, and that tilt carries into hs_bone22 because
        // rotations compose down the chain. The 1×1×1 box at (60, 17) needs 4 columns, ending
        // exactly at the 64 edge.
        PartDefinition hsBone21 = hsBone20.addOrReplaceChild("hs_bone21", CubeListBuilder.create()
                        .texOffs(36, 17).addBox(-1.5f, -1.5f, 0.5f, 3f, 3f, 3f)
                        .texOffs(48, 17).addBox(-1.5f, -1.5f, 0.5f, 3f, 3f, 3f, new CubeDeformation(0.5f, 0.5f, 0.5f))
                        .texOffs(60, 17).addBox(-0.5f, -0.5f, -0.5f, 1f, 1f, 1f, new CubeDeformation(0.5f, 0.5f, 0f)),
                PartPose.offsetAndRotation(0f, -2.5f, 1f, 0.2618f, 0f, 0f));

        // This cube pivots 2 along hs_bone21's tilted z and turns a further 0.7854 rad (45°) about
        // z. It draws two 3-unit cubes, one grown by 0.49 and one shrunk by 0.01, from
        // neighbouring UV blocks.
        hsBone21.addOrReplaceChild("hs_bone22", CubeListBuilder.create()
                        .texOffs(0, 32).addBox(-1.5f, -1.5f, -1.5f, 3f, 3f, 3f, new CubeDeformation(0.49f, 0.49f, 0.49f))
                        .texOffs(12, 32).addBox(-1.5f, -1.5f, -1.5f, 3f, 3f, 3f, new CubeDeformation(-0.01f, -0.01f, -0.01f)),
                PartPose.offsetAndRotation(0f, 0f, 2f, 0f, 0f, 0.7854f));

        // This flat 8×8 back panel spans z 3.57 to 4.57 from head3, just behind the head cube's
        // back face at 4. Its UV block runs from column 24 to 42.
        head3.addOrReplaceChild("hs_bone18", CubeListBuilder.create()
                        .texOffs(24, 32).addBox(-4f, 0f, -1f, 8f, 8f, 1f),
                PartPose.offset(0f, 0.57143f, 4.57143f));

        // This front panel mirrors the back one at z -4.57 to -3.57, and its UV block at column 42
        // runs to 60, directly after the back panel's.
        head3.addOrReplaceChild("hs_bone17", CubeListBuilder.create()
                        .texOffs(42, 32).addBox(-4f, 0f, 0f, 8f, 8f, 1f),
                PartPose.offset(0f, 0.57143f, -4.57143f));

        // hair_style textures are 64×64
        return LayerDefinition.create(mesh, 64, 64);
    }
}
