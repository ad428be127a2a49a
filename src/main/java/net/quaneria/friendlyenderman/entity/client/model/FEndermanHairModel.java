/*
 * Client-side model that animates hair and ears after the base pose from `FEndermanModel`. The
 * constructor looks up five parts nested under the head, and any part that is missing is skipped
 * in `setupAnim`. The braids follow the head's pitch within limits set per braid, turn against the
 * head's roll, sway with `hairSwing` and flail while `hairHurt` is non-zero. The ears drift on
 * slow sine waves, shifted per entity by `idPhase`.
 */
package net.quaneria.friendlyenderman.entity.client.model;

import net.quaneria.friendlyenderman.render.entity.state.FEndermanRenderState;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.EndermanRenderState;

import org.jspecify.annotations.Nullable;

@Environment(EnvType.CLIENT)
public class FEndermanHairModel extends FEndermanModel {

	private final @Nullable ModelPart front;
	private final @Nullable ModelPart back;
	private final @Nullable ModelPart ponytail;
	private final @Nullable ModelPart rightEar;
	private final @Nullable ModelPart leftEar;

	public FEndermanHairModel(ModelPart root, float extraHandLength, float mouthGap, float hipY, float sitLegPivotY, float sitDrop, float sitArmX) {
		super(root, extraHandLength, mouthGap, hipY, sitLegPivotY, sitDrop, sitArmX);
		this.kneeDuck = true;
		this.front = hairPart(root, "hs_bone17");
		this.back = hairPart(root, "hs_bone18");
		this.ponytail = hairPart(root, "hs_bone20");
		this.rightEar = hairPart(root, "hs_bone30");
		this.leftEar = hairPart(root, "hs_bone31");
	}

	/**
	 * Walks the fixed chain head, head2, head3 and then the named part, and returns null at the
	 * first missing link, so the constructor still works for a model without hair.
	 */
	private static @Nullable ModelPart hairPart(ModelPart root, String name) {
		ModelPart p = root;
		for (String n : new String[] { "head", "head2", "head3", name })
			if (p.hasChild(n))
				p = p.getChild(n);
			else
				return null;
		return p;
	}

	private static float rad(double degrees) {
		return (float) Math.toRadians(degrees);
	}

	private static float clamp(float v, float lo, float hi) {
		return Math.max(lo, Math.min(hi, v));
	}

	@Override
	public void setupAnim(EndermanRenderState state) {
		super.setupAnim(state);
		// A plain `EndermanRenderState` has no hair fields, so swing and hurt fall back to zero
		// and the braids only follow the head.
		FEndermanRenderState fs = state instanceof FEndermanRenderState s ? s : null;
		float swing = fs != null ? fs.hairSwing : 0;
		float look = rad(state.xRot); // full look: separate, looser response
		float roll = this.head.zRot; // the head's own twist does the whip
		float sx = rad(swing * 0.18F);
		float sz = rad(-swing * 0.45F);
		float hurt = fs != null ? fs.hairHurt : 0;
		float limb = state.walkAnimationPos;
		// At full walk speed with `hurt` 1 this gives 0.6 radians, standing still gives 0.1, and
		// `hurt` 0 stops the flail.
		float amp = (0.5F * Math.min(1, state.walkAnimationSpeed) + 0.1F) * hurt;
		float age = state.ageInTicks;
		// the flail: ticks and limb swing fight out of phase, so every stride throws the braids to a fresh tune.
		float flailA = amp * (float) (Math.cos(limb / 2) * Math.cos(age / 5));
		float flailB = amp * (float) (Math.sin(limb / 2) * Math.sin(age / 5));
		if (this.ponytail != null) {
			// Each braid has its own pitch limits: a look of -120° is clamped to -90°, so the
			// ponytail gets +90° plus flail and sway.
			this.ponytail.xRot = -clamp(look, rad(-90), rad(40)) + flailA + sx;
			this.ponytail.zRot = -roll + sz;
		}
		if (this.back != null) {
			this.back.xRot = -clamp(look, rad(-90), rad(60)) + flailB + sx;
			this.back.zRot = -roll / 1.2F + sz;
		}
		if (this.front != null) {
			this.front.xRot = -clamp(look, rad(-40), rad(90)) + flailA + sx;
			this.front.zRot = -roll / 1.2F + sz;
		}
		// ears: occasional bell curves from min to max instead of mid-range tuning-fork wobble.
		float r = state instanceof FEndermanRenderState s ? s.idPhase : 0;
		if (this.rightEar != null) {
			// Negative halves of the sine are cut to zero and the rest is cubed, so each term
			// gives a brief peak: 0.5 cubes to 0.125, about 2° of the 18° swing.
			double t1 = Math.max(0, Math.sin((age / 47.0F) + r * 8.3 + 1.2));
			double t2 = Math.max(0, Math.sin((age / 38.0F) + r * 4.2));
			double t3 = Math.max(0, Math.sin((age / 61.0F) + r * 9.7 + 2.1));
			double base = 20 + Math.sin((age / 18.0F) + r * 1.7) * 7 + Math.sin(age / 5.5 + r * 3.1) * 1.5;
			this.rightEar.zRot = rad(base + t1 * t1 * t1 * 18);
			this.rightEar.xRot = rad(base - t2 * t2 * t2 * 10 + t3 * t3 * t3 * 8);
		}
		if (this.leftEar != null) {
			double t1 = Math.max(0, Math.sin((age / 53.0F) + r * 7.1 + 3.4));
			double t2 = Math.max(0, Math.sin((age / 43.0F) + r * 3.7 + 2.5));
			double t3 = Math.max(0, Math.sin((age / 67.0F) + r * 8.1 + 4.8));
			double wave = Math.sin((age / 21.0F) + r * 2.3 + 1.8) * 7 + Math.sin(age / 6.2 + r * 4.7 + 0.9) * 1.5;
			// Mirrors the right ear: it starts from -20° on z and the peaks tilt it the other way.
			this.leftEar.zRot = rad(-20 + wave - t1 * t1 * t1 * 18);
			this.leftEar.xRot = rad(20 + wave - t2 * t2 * t2 * 10 - t3 * t3 * t3 * 8);
		}
	}
}
