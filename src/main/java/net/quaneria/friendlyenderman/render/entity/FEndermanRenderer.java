/*
 * Draws the mod's endermen, and plain endermen that reach this renderer, with separate male and
 * female bodies and extra layers for eyes, blush, clothes, hair, held items and a carried block
 * that follows the model. extractRenderState copies everything a frame needs from the entity into
 * an FEndermanRenderState: poses, eased amounts, expression, eyelids, hair style and hand items.
 * Plain endermen get fixed defaults, plus speech from BubbleClient and sleep and sex from
 * NitwitData. submit then picks the body from the skin, stores it in the shared model field, and
 * lets the parent draw the body and layers. The layers read the state and model prepared by these
 * two steps.
 */
package net.quaneria.friendlyenderman.render.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.quaneria.friendlyenderman.client.BubbleClient;
import net.quaneria.friendlyenderman.entity.NitwitData;
import net.quaneria.friendlyenderman.entity.client.model.FEndermanHairModel;
import net.quaneria.friendlyenderman.entity.client.model.FEndermanModel;
import net.quaneria.friendlyenderman.entity.client.model.FEndermanModels;
import net.quaneria.friendlyenderman.entity.custom.Expression;
import net.quaneria.friendlyenderman.entity.custom.Eyes;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.quaneria.friendlyenderman.render.entity.layer.FEndermanBlushLayer;
import net.quaneria.friendlyenderman.render.entity.layer.FEndermanClothesLayer;
import net.quaneria.friendlyenderman.render.entity.layer.FEndermanEyesLayer;
import net.quaneria.friendlyenderman.render.entity.layer.FEndermanHairLayer;
import net.quaneria.friendlyenderman.render.entity.state.FEndermanRenderState;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.monster.enderman.EndermanModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EndermanRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.CarriedBlockLayer;
import net.minecraft.client.renderer.entity.layers.EnderEyesLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.EndermanRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

@Environment(EnvType.CLIENT)
public class FEndermanRenderer extends EndermanRenderer {

    /**
     * These constants are passed to FEndermanModel's constructor by position, together with a
     * literal third argument, which is −3 for the male body and 1 for the female.
     */
    private static final float MALE_EXTRA_HAND = 17.0F;
    private static final float FEMALE_EXTRA_HAND = 19.0F;
    private static final float MALE_MOUTH_GAP = 5.0F;
    private static final float FEMALE_MOUTH_GAP = 5.0F;

    /** Sit pose: pivots (and Male/Female drop/arm). */
    private static final float MALE_SIT_LEG_PIVOT = -4.0F;
    private static final float FEMALE_SIT_LEG_PIVOT = -1.8F;
    private static final float MALE_SIT_DROP = 27.0F;
    private static final float FEMALE_SIT_DROP = 23.79F;
    private static final float MALE_SIT_ARM = 73.0F;
    private static final float FEMALE_SIT_ARM = 67.0F;

    /** The two bodies; the skin picks which one is drawn. */
    private final EndermanModel<EndermanRenderState> maleModel;
    private final EndermanModel<EndermanRenderState> femaleModel;

    public FEndermanRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.maleModel = new FEndermanModel(context.bakeLayer(FEndermanModels.MALE),
                MALE_EXTRA_HAND, MALE_MOUTH_GAP, -3.0F,
                MALE_SIT_LEG_PIVOT, MALE_SIT_DROP, MALE_SIT_ARM);
        this.femaleModel = new FEndermanModel(context.bakeLayer(FEndermanModels.FEMALE),
                FEMALE_EXTRA_HAND, FEMALE_MOUTH_GAP, 1.0F,
                FEMALE_SIT_LEG_PIVOT, FEMALE_SIT_DROP, FEMALE_SIT_ARM);
        // Only a starting value; submit replaces it before every draw.
        this.model = this.maleModel;
        // Swap the parent's carried block layer for ours, which follows the head while she ducks.
        this.layers.removeIf(layer -> layer instanceof CarriedBlockLayer);
        this.addLayer(new DuckCarriedBlockLayer(this));
        // Our eyes replace the vanilla ones.
        this.layers.removeIf(layer -> layer instanceof EnderEyesLayer);
        this.addLayer(new FEndermanEyesLayer(this));
        this.addLayer(new FEndermanBlushLayer(this));
        // Hems, head flower and ropes, all on the female body.
        this.addLayer(new FEndermanClothesLayer(this,
                femaleShaped(context, FEndermanModels.HEM_SHORT),
                femaleShaped(context, FEndermanModels.HEM_MEDIUM),
                femaleShaped(context, FEndermanModels.HEM_LONG),
                femaleShaped(context, FEndermanModels.HEM_MAID),
                femaleShaped(context, FEndermanModels.HEAD_FLOWER),
                femaleShaped(context, FEndermanModels.ENDY_ROPES)));
        // The hair model gets the same fitting arguments as femaleShaped, but as an
        // FEndermanHairModel.
        this.addLayer(new FEndermanHairLayer(this, new FEndermanHairModel(
                context.bakeLayer(FEndermanModels.HAIR_STYLE),
                FEMALE_EXTRA_HAND, MALE_MOUTH_GAP, 1.0F,
                FEMALE_SIT_LEG_PIVOT, FEMALE_SIT_DROP, FEMALE_SIT_ARM)));
        // Held items: the baby's flower and the meal.
        this.addLayer((RenderLayer) new ItemInHandLayer(this));
    }

    /** A model baked from the given layer, fitted like the female body. */
    private static FEndermanModel femaleShaped(EntityRendererProvider.Context context,
                                                    ModelLayerLocation part) {
        return new FEndermanModel(context.bakeLayer(part),
                FEMALE_EXTRA_HAND, MALE_MOUTH_GAP, 1.0F,
                FEMALE_SIT_LEG_PIVOT, FEMALE_SIT_DROP, FEMALE_SIT_ARM);
    }

    @Override
    public EndermanRenderState createRenderState() {
        // Returning the subclass makes the instanceof check in extractRenderState pass; a plain
        // EndermanRenderState would skip all the mod's fields.
        return new FEndermanRenderState();
    }

    @Override
    public void extractRenderState(EnderMan entity, EndermanRenderState state, float partialTicks) {
        // The parent fills the vanilla fields first; later steps read some of them (ageInTicks,
        // yRot, xRot) and override others (carriedBlock, isCreepy, isCrouching).
        super.extractRenderState(entity, state, partialTicks);

        if (state instanceof FEndermanRenderState fState) {
            fState.hairless = entity instanceof FEnderman fEndy && fEndy.isEndy()
                    ? !fEndy.hasEndyHair() : hairless(entity);
            fState.captive = entity instanceof FEnderman captive && captive.isCaptive();
            // The cast cannot fail because captive is true only for an FEnderman.
            fState.growl = fState.captive
                    ? ((FEnderman) entity).getGrowl(partialTicks) : 0f;
            // A per-entity phase from the id, so blinks don't line up across endermen.
            fState.idPhase = (float) ( 4 * Math.PI * ((entity.getId() * 0x9E3779B9L >>> 8) & 0xFFFFL) / 65536.0);

            if (entity instanceof FEnderman fEnderman) {
                fState.nitwit = fEnderman.isNitwit();
                fState.female = fEnderman.isFemale();
                fState.baby = fEnderman.isBabyEnderman();
                fState.outfit = fEnderman.getOutfit();
                fState.headFlower = fEnderman.getHeadFlower();
                fState.riding = fEnderman.isRidingWithOwner();
                // Riding uses the sitting pose.
                fState.sitting = fEnderman.isSittingPose() || fState.riding;
                // Degrees of lean.
                fState.lean = fEnderman.getLeanAmount(partialTicks) * FEnderman.PET_LEAN_DEGREES;
                fState.petted = fEnderman.isPettedPose();
                fState.hurtStage = fEnderman.getHurtStage(partialTicks);
                fState.duck = fEnderman.getDuckAmount(partialTicks);
                fState.dance = fEnderman.getDanceShown();
                fState.eat = fEnderman.getEatAmount(partialTicks);
                fState.chew = fEnderman.getChewAmount(partialTicks);
                fState.lookAway = fEnderman.getBlushAmount(partialTicks);
                fState.face = fEnderman.getExpressionFace(partialTicks);
                // The stronger of looking away and the expression's own blush drives the blush
                // layer.
                fState.blush = Math.max(fState.lookAway, fState.face.blush());
                fState.danceAmount = fEnderman.getDanceAmount(partialTicks);
                fState.talk = fEnderman.getTalkAmount(partialTicks);
                // No gesture while the gesture time is negative.
                fState.gestureTime = fEnderman.getGestureTime(partialTicks);
                // A negative time forces gesture 0 even if a gesture id is still stored.
                fState.gesture = fState.gestureTime < 0 ? 0 : fEnderman.getGestureShown();
                fState.asleep = fEnderman.isAsleep();
                fState.inBed = fEnderman.isSleeping();
                fState.mood = fEnderman.getMood();
                fState.moodAmount = fEnderman.getMoodAmount(partialTicks);
                fState.scene = fEnderman.getSceneShown();
                fState.scenePrev = fEnderman.getScenePrevShown();
                fState.sceneTime = fEnderman.getSceneTime(partialTicks);
                // Crouching is always cleared for the mod's endermen, whatever the parent
                // extracted.
                fState.isCrouching = false;
                // Only ever set to true here, so when there is no angry look the parent's value
                // stays.
                if (fEnderman.isAngryLook()) {
                    fState.isCreepy = true;
                }
            } else {
                // Plain endermen are marked as nitwits, with every pose and amount at rest.
                fState.nitwit = true;
                fState.sitting = false;
                fState.lean = 0f;
                fState.petted = false;
                fState.hurtStage = 0f;
                fState.duck = 0f;
                fState.dance = 0;
                fState.danceAmount = 0f;
                fState.eat = 0f;
                fState.chew = 0f;
                fState.blush = 0f;
                fState.lookAway = 0f;
                fState.face = Expression.Face.NEUTRAL;
                fState.scene = 0;
                // Vanilla endermen can still say lines through BubbleClient.
                fState.talk = BubbleClient.talkAmount(entity.getId(), partialTicks);
                fState.gesture = 0;
                fState.gestureTime = -1f;
                fState.asleep = NitwitData.isAsleep(entity);
                fState.inBed = false;
                fState.moodAmount = 0f;
                fState.female = NitwitData.isFemale(entity);
                fState.baby = false;
                fState.outfit = 0;
                fState.headFlower = 0;
            }

            // The eyelid target is the strongest of all the sources that close her eyes.
            float lidTarget = fState.asleep ? 1f : 0f;
            float glanceTilt = 0f;
            float blinkNow = 0f;
            if (entity instanceof FEnderman fEnderman) {
                lidTarget = Math.max(lidTarget, Math.max(FEndermanModel.sceneEyesClosed(fState) ? 1f : 0f, fState.face.lid()));
                // Looking away closes the lids to 0.45 at most. A captive squints at 0.5 plus 0.3
                // of the growl, so a full growl gives 0.8.
                lidTarget = Math.max(lidTarget, Math.max(fState.lookAway * 0.45f,
                        fEnderman.isCaptive() ? 0.5f + fEnderman.getGrowl(partialTicks) * 0.3f : 0f));
                int look = fEnderman.getEyesLook();
                // With no eye look of her own, the angry look and worry pick one.
                if (look == Eyes.NONE && fState.isCreepy) {
                    look = Eyes.ANGRY;
                } else if (look == Eyes.NONE && fEnderman.isWorried() && !fState.asleep) {
                    look = Eyes.WORRIED;
                }
                float lt = fEnderman.getEyesTime(partialTicks);
                // Glancing around only takes over a neutral face, so any active expression keeps
                // its eyes.
                if (look == Eyes.LOOK_AROUND
                        && fState.face == Expression.Face.NEUTRAL) {
                    fState.face = Eyes.look(lt);
                }
                if (look == Eyes.BLINK) {
                    blinkNow = Eyes.blinkNow(lt);
                }
                lidTarget = Math.max(lidTarget, Eyes.lid(look));
                glanceTilt = Eyes.tilt(look);
            }
            // Eased target, plus blinks while awake.
            fState.lid = Math.max(Lids.ease(entity.getId(), lidTarget),
                    fState.asleep ? 0f
                            : Math.max(blinkNow, Lids.blink(fState.ageInTicks, fState.idPhase)));
            // The glance tilt is eased per id as well, so switching looks does not snap the lids.
            fState.lidTilt = Lids.easeTilt(entity.getId(), glanceTilt);
            // Flower extraction clears both hands, so it must run before the meal, or the dish
            // would be wiped.
            extractHair(entity, fState, partialTicks);
            // The flower a baby holds.
            extractFlower(entity, fState);
            // The slow eating animation
            extractMeal(entity, fState);
        }
    }

    /**
     * Picks the hair style: Endy's own choice, otherwise the set style, otherwise one rolled from
     * the UUID. Styles 1 and 2 draw no hair layer; 3 and up are the layer's rows 1 and up.
     */
    private void extractHair(EnderMan entity, FEndermanRenderState s, float partialTicks) {
        int hair;
        if (entity instanceof FEnderman fEnderman && fEnderman.isEndy()) {
            // Endy without hair is bald; Endy with hair but no set style (0) gets the side lock.
            hair = !fEnderman.hasEndyHair() ? FEnderman.HAIR_BALD
                    : (fEnderman.getHairStyle() == 0 ? FEnderman.HAIR_SIDE_LOCK : fEnderman.getHairStyle());
        } else if (entity instanceof FEnderman fEnderman) {
            // A set style wins; otherwise the style is rolled from the UUID, with the baby flag
            // passed along.
            hair = fEnderman.getHairStyle() != 0 ? fEnderman.getHairStyle()
                    : FEnderman.naturalHair(entity.getUUID(), fEnderman.isBabyEnderman());
        } else {
            hair = FEnderman.naturalHair(entity.getUUID(), false);
        }

        // A side lock is turned into bald, so it draws no hair layer either.
        if (hair == FEnderman.HAIR_SIDE_LOCK) {
            hair = FEnderman.HAIR_BALD;
        }
        s.hairless = true;
        // For example, style 5 becomes layer row 3, while styles below 3 give 0 and draw nothing.
        s.hairStyle = hair >= 3 ? hair - 2 : 0;
        s.hairSwing = 0f;
        s.hairHurt = 0f;

        // Swing and hurt sway are only worked out when a hair row will be drawn; otherwise both
        // stay 0.
        if (s.hairStyle > 0) {
            s.hairSwing = entity instanceof FEnderman fenderman
                    ? fenderman.hairSpring(s.yRot, s.xRot) : 0f;
            // Counts down with the hurt animation: a hurtTime of 10 at 0.25 partial ticks gives
            // 9.75, and it is clamped at 0 once the hurt animation has ended.
            s.hairHurt = Math.max(0f, entity.hurtTime - partialTicks);
        }
    }

    /** Hairless by the parity of the UUID's low bits. */
    public static boolean hairless(EnderMan entity) {
        // A UUID whose lowest bit is 0 (even) is hairless; one whose lowest bit is 1 is not.
        return (entity.getUUID().getLeastSignificantBits() & 1L) == 0;
    }

    /** While eating, the food is drawn as the right-hand item instead of the carried block. */
    private void extractMeal(EnderMan entity, FEndermanRenderState s) {
        // An empty dish leaves the state as extractFlower left it.
        if (entity instanceof FEnderman fEnderman && fEnderman.isEating()) {
            ItemStack dish = fEnderman.getEatItem();
            if (dish.isEmpty()) {
                return;
            }
            // Clearing the carried block keeps the block from being drawn beside the dish; the
            // dish also replaces any right-hand flower.
            s.carriedBlock.clear();
            s.rightHandItemStack = dish;
            this.itemModelResolver.updateForLiving(s.rightHandItemState, dish,
                    ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, fEnderman);
            return;
        }
    }

    /**
     * A baby's carried block is drawn as a hand item (the flower) instead of the carried block,
     * in whichever hand she holds it.
     */
    private void extractFlower(EnderMan entity, FEndermanRenderState s) {
        // Both hands are cleared up front, so only the flower or the meal set afterwards can fill
        // them.
        s.rightHandItemState.clear();
        s.leftHandItemState.clear();
        s.rightHandItemStack = ItemStack.EMPTY;
        s.leftHandItemStack = ItemStack.EMPTY;
        s.flowerHand = null;

        if (!(entity instanceof FEnderman fEnderman) || !fEnderman.isBabyEnderman()) {
            return;
        }

        BlockState flowerState = fEnderman.getCarriedBlock();
        if (flowerState == null) {
            return;
        }
        // The carried block is cleared before the item check, so a block with no item is not drawn
        // at all.
        s.carriedBlock.clear();
        ItemStack stack = new ItemStack(flowerState.getBlock().asItem());
        // A block with no item form gives an empty stack here.
        if (stack.isEmpty()) {
            return; // the block has no item
        }
        // flowerHand records the arm holding the flower; it stays null when there is no flower.
        if (fEnderman.isFlowerInLeftHand()) {
            s.flowerHand = HumanoidArm.LEFT;
            s.leftHandItemStack = stack;
            this.itemModelResolver.updateForLiving(s.leftHandItemState, stack,
                    ItemDisplayContext.THIRD_PERSON_LEFT_HAND, fEnderman);
        } else {
            s.flowerHand = HumanoidArm.RIGHT;
            s.rightHandItemStack = stack;
            this.itemModelResolver.updateForLiving(s.rightHandItemState, stack,
                    ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, fEnderman);
        }
    }

    /** Visible, opaque, non-female skins render as cutout; everything else as the parent does. */
    @Override
    protected RenderType getRenderType(EndermanRenderState state,
            boolean bodyVisible, boolean translucent, boolean glowing) {
        // Hidden, translucent or female skins keep the parent's choice; only the remaining case
        // switches to cutout.
        if (!bodyVisible || translucent || FEndermanTextures.female(state)) {
            return super.getRenderType(state, bodyVisible, translucent, glowing);
        }
        return RenderTypes.entityCutout(this.getTextureLocation(state));
    }

    /** No name tag during a scene. */
    @Override
    protected Component getNameTag(EnderMan entity) {
        // Returning null hides the name tag while the entity is in a scene.
        if (entity instanceof FEnderman enderman && enderman.inScene()) {
            return null;
        }
        return super.getNameTag(entity);
    }

    @Override
    public Identifier getTextureLocation(EndermanRenderState state) {
        return FEndermanTextures.skin(state);
    }

    /** Picks the body that fits the skin before drawing. */
    @Override
    public void submit(EndermanRenderState state, PoseStack poseStack,
                       SubmitNodeCollector collector, CameraRenderState camera) {
        // Must happen before super.submit, because the parent and its layers, including
        // DuckCarriedBlockLayer's getParentModel check, use this field for the draw.
        this.model = FEndermanTextures.female(state) ? femaleModel : maleModel;
        super.submit(state, poseStack, collector, camera);
    }

    /** The carried block layer, moved with the model when the carry pose has moved. */
    private static final class DuckCarriedBlockLayer extends CarriedBlockLayer {
        DuckCarriedBlockLayer(
                RenderLayerParent<EndermanRenderState, EndermanModel<EndermanRenderState>> renderer) {
            super(renderer);
        }

        @Override
        public void submit(PoseStack poseStack, SubmitNodeCollector collector,
                           int packedLight, EndermanRenderState state, float yRot, float xRot) {
            // The moved placement is used only when a block is carried and the current body
            // reports that its carry pose has moved.
            if (!state.carriedBlock.isEmpty()
                    && this.getParentModel() instanceof FEndermanModel model
                    && model.carryMoved()) {
                // pushPose and popPose bracket the model's carry transform, so it does not leak
                // into later layers.
                poseStack.pushPose();
                model.carryTransform(poseStack);
                super.submit(poseStack, collector, packedLight, state, yRot, xRot);
                poseStack.popPose();
                return;
            }
            // In every other case the block is placed as the parent layer places it.
            super.submit(poseStack, collector, packedLight, state, yRot, xRot);
        }
    }
}
