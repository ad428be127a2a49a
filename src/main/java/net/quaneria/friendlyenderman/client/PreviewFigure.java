/*
 * Builds a fake friendly-enderman render state on each frame and draws it into a GUI box, so
 * settings can be previewed without spawning an entity. The caller runs tick() once per game tick
 * to advance counters and ease values toward the chosen action. It runs draw() on each frame to
 * interpolate those values with the partial tick, optionally replace them with a preview Entry,
 * pose the model and draw it turned toward the mouse. Female figures use one combined model whose
 * skin, hair, ropes and boat were re-baked by reflection into bands of one generated atlas, while
 * males use one generated skin. Generated textures are cached per look, and the baked models are
 * built once and shared by every instance.
 */
package net.quaneria.friendlyenderman.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;

import net.quaneria.friendlyenderman.FriendlyEnderman;
import net.quaneria.friendlyenderman.entity.ModEntities;
import net.quaneria.friendlyenderman.entity.client.model.FEndermanHairModel;
import net.quaneria.friendlyenderman.entity.client.model.FEndermanModel;
import net.quaneria.friendlyenderman.entity.client.model.FEndermanModels;
import net.quaneria.friendlyenderman.entity.custom.Expression;
import net.quaneria.friendlyenderman.entity.custom.Eyes;
import net.quaneria.friendlyenderman.entity.custom.FirstWordsScene;
import net.quaneria.friendlyenderman.entity.custom.Gesture;
import net.quaneria.friendlyenderman.render.entity.FEndermanTextures;
import net.quaneria.friendlyenderman.render.entity.Lids;
import net.quaneria.friendlyenderman.render.entity.layer.FEndermanHairLayer;
import net.quaneria.friendlyenderman.render.entity.state.FEndermanRenderState;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDefinition;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MaterialDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.model.object.boat.BoatModel;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.Pose;

/**
 * Little enderman drawn in the settings screen, for previewing what
 * the customizations do. Faked with a render state built right now instead of
 * a spawned entity.
 */
@Environment(EnvType.CLIENT)
public final class PreviewFigure {
	/**
	 * Display names of the actions; the index into this array is the action number that setAction
	 * takes, and tick() and draw() test several indexes directly (1 walk, 2 sit, 3 sleep, 15
	 * happy, 16 angry, 17 blush, 18 dance, 19 talking).
	 */
	public static final String[] ACTIONS = {"Stand", "Walk", "Sit", "Sleep", "Wave", "Nod",
		"Shake head", "Look away", "Tilt", "Point", "Cross arms", "Sigh", "Cover face",
		"Bounce", "Shrug", "Happy", "Angry", "Blush", "Dance", "Talking"};

	/**
	 * Parallel to ACTIONS, with 20 entries each: the gesture each action plays, or Gesture.NONE
	 * for actions that are driven by eased values or poses instead.
	 */
	private static final int[] GESTURES = {Gesture.NONE, Gesture.NONE, Gesture.NONE, Gesture.NONE,
		Gesture.WAVE, Gesture.NOD, Gesture.SHAKE, Gesture.LOOK_AWAY, Gesture.TILT, Gesture.POINT,
		Gesture.CROSS_ARMS, Gesture.SIGH, Gesture.COVER_FACE, Gesture.BOUNCE, Gesture.SHRUG,
		Gesture.NONE, Gesture.NONE, Gesture.NONE, Gesture.NONE, Gesture.NONE};
	/**
	 * Shared by every instance for pick(); only used to roll a random look.
	 */
	private static final Random RANDOM = new Random();

	public static volatile boolean active;

	/**
	 * Look settings read by draw() and name(); pick() sets them all together, and callers may also
	 * change them one by one.
	 */
	public boolean endy = true;
	public boolean female = true;
	public boolean nitwit;
	public boolean baby;
	/**
	 * 1 = hairless, 2 = plain hair, 3 and up = hair style (this value minus 2)
	 */
	public int hair = 1;

	/**
	 * Index into ACTIONS and GESTURES; it must stay within 0 to 19, or tick() and draw() throw
	 * when they index GESTURES.
	 */
	private int action;
	/**
	 * Counts calls to tick(); together with the partial tick it gives the render state's age and
	 * the gesture clock.
	 */
	private int ticks;
	/**
	 * Value of ticks when the current gesture began; draw() measures gesture time from here.
	 */
	private int gestureStart;

	/**
	 * Each value is paired with its previous-tick copy so draw() can lerp between them with the
	 * partial tick, giving smooth motion between ticks.
	 */
	private float talk;
	private float talkO;
	private float mood;
	private float moodO;
	private float dance;
	private float danceO;
	private float blush;
	private float blushO;
	private float walkPos;
	private float walkPosO;

	// Preview scripts

	public static final int K_GESTURE = 1;
	public static final int K_SCENE = 2;
	public static final int K_SCENE_ALL = 3;
	public static final int K_MOOD = 4;
	public static final int K_FACE = 5;
	public static final int K_BLUSH = 6;
	public static final int K_ANGRY = 7;
	public static final int K_TALK = 8;
	public static final int K_STAND = 9;
	public static final int K_WALK = 10;
	public static final int K_SIT = 11;
	public static final int K_SLEEP = 12;
	public static final int K_BED = 13;
	public static final int K_DANCE = 14;
	public static final int K_EAT = 15;
	public static final int K_DUCK = 16;
	public static final int K_TIED = 17;
	public static final int K_PETTED = 18;
	public static final int K_CARRY = 19;
	public static final int K_EYES = 20;

	/**
	 * One preview animation: its group and label in the list, its kind (K_*) and
	 * a value whose meaning depends on the kind.
	 */
	public record Entry(String group, String label, int kind, int value) {}

	public static final List<Entry> ENTRIES = new ArrayList<>();
	/**
	 * Pairs of {scene number, ticks shown}, played in this order by the whole-scene test; the
	 * durations add up to 845 ticks, which is the length that length() reports for it.
	 */
	private static final int[][] SCENE_ALL = {{1, 50}, {2, 30}, {3, 55}, {4, 30}, {5, 60}, {6, 40},
		{7, 60}, {8, 50}, {9, 60}, {10, 40}, {11, 40},
		{12, 30}, {13, 30}, {15, 60}, {16, 40}, {17, 80},
		{18, 60}, {14, 30}}; // every part in the show, and how many ticks it gets

	static {
		// Gesture values are 1-based here (i + 1), matching the numbers that applyTest passes to
		// the render state as the gesture id.
		String[] gestures = {"Nod", "Shake head", "Look away", "Tilt", "Wave", "Point", "Cross arms",
			"Cover face", "Shrug", "Bounce", "Sigh", "Squabble", "Separate"};
		for (int i = 0; i < gestures.length; i++) ENTRIES.add(new Entry("Gestures", gestures[i], K_GESTURE, i + 1));
		ENTRIES.add(new Entry("Scene poses", "Whole scene", K_SCENE_ALL, 0));
		String[] scenes = {"Arrive", "Hands to cheeks", "Kiss", "Pull back", "Clasp, look away", "Look down",
			"Clasp again", "Clasp, look down", "Arms down", "Listening", "Chuckle", "Hand to mouth", "After mouth",
			"End", "Hand on shoulder", "Hands behind head (away)", "Hands behind head (back)", "Hand on heart"};
		for (int i = 0; i < scenes.length; i++) ENTRIES.add(new Entry("Scene poses", scenes[i], K_SCENE, i + 1));
		// Moods are 0-based, while the gesture, scene, dance and eye entries start at 1.
		String[] moods = {"Mix", "Facts", "Personal", "Guard", "Playful", "Shy", "Curious", "Legend"};
		for (int i = 0; i < moods.length; i++)
			ENTRIES.add(new Entry("Moods and faces", "Mood: " + moods[i], K_MOOD, i));
		for (Expression e : Expression.values()) {
			if (e == Expression.NONE) continue;
			String n = e.name().toLowerCase(Locale.ROOT).replace('_', ' ');
			// The value stored is the ordinal, which applyTest turns back into the constant
			// through Expression.values().
			ENTRIES.add(new Entry("Moods and faces", "Face: " + n, K_FACE, e.ordinal()));
		}
		ENTRIES.add(new Entry("Moods and faces", "Blush", K_BLUSH, 0));
		ENTRIES.add(new Entry("Moods and faces", "Angry", K_ANGRY, 0));
		ENTRIES.add(new Entry("Moods and faces", "Talking", K_TALK, 0));
		ENTRIES.add(new Entry("Body", "Stand", K_STAND, 0));
		ENTRIES.add(new Entry("Body", "Walk", K_WALK, 0));
		ENTRIES.add(new Entry("Body", "Sit", K_SIT, 0));
		ENTRIES.add(new Entry("Body", "Sleep (standing)", K_SLEEP, 0));
		ENTRIES.add(new Entry("Body", "Sleep (in bed)", K_BED, 0));
		String[] dances = {"Slow sway", "Fast", "Hard beat", "Shy"};
		for (int i = 0; i < dances.length; i++) ENTRIES.add(new Entry("Body", "Dance: " + dances[i], K_DANCE, i + 1));
		ENTRIES.add(new Entry("Body", "Eat", K_EAT, 0));
		ENTRIES.add(new Entry("Body", "Duck", K_DUCK, 0));
		ENTRIES.add(new Entry("Body", "Tied up", K_TIED, 0));
		ENTRIES.add(new Entry("Body", "Petted", K_PETTED, 0));
		String[] eyes = {"Look around", "Blink", "Half-lidded", "Worried", "Angry"};
		for (int i = 0; i < eyes.length; i++) ENTRIES.add(new Entry("Eyes", eyes[i], K_EYES, i + 1));
	}

	/**
	 * Entry played instead of the chosen action, or null to show the action.
	 */
	public Entry test;
	/**
	 * When true, a finished test entry restarts from zero; otherwise tick() holds it on its last
	 * tick.
	 */
	public boolean loop = true;
	/**
	 * How many ticks the test animation moves forward for each real tick.
	 */
	public float speed = 1f;
	/**
	 * When on, viewYaw and viewPitch (degrees) replace the angles that follow the mouse.
	 */
	public boolean freeView;
	/**
	 * Only used while freeView is on; the yaw and pitch are handed on unchanged as the draw
	 * angles.
	 */
	public float viewYaw;
	public float viewPitch;
	/**
	 * Playback position of the test entry in ticks, which may be fractional because of speed; ttO
	 * holds the previous tick's position for interpolation.
	 */
	private float tt;
	private float ttO;

	/**
	 * Starting a new entry always rewinds both time values, so the interpolation never blends in
	 * the old entry's position.
	 */
	public void play(Entry e) {
		test = e;
		tt = 0;
		ttO = 0;
	}

	public void playAgain() {
		tt = 0;
		ttO = 0;
	}

	/**
	 * How many ticks an entry runs before it loops or stops.
	 */
	private static int length(Entry e) {
		// The gesture's own length in ticks plus 20 idle ticks before it loops; for example, a
		// gesture of 1.5 seconds runs 30 + 20 = 50 ticks.
		if (e.kind() == K_GESTURE) return Math.round(Gesture.seconds(e.value()) * 20) + 20;
		if (e.kind() == K_SCENE_ALL) {
			int n = 0;
			for (int[] p : SCENE_ALL) n += p[1];
			return n;
		}
		// Every other kind is a steady pose or loop, shown for a flat 80 ticks (four seconds at 20
		// ticks per second).
		return 80;
	}

	/**
	 * Overwrites the fields of the render state that the entry's kind controls, at test time t in
	 * ticks; draw() has already reset the action's fields, so only these remain.
	 */
	private void applyTest(FEndermanRenderState s, Entry e, float t) {
		switch (e.kind()) {
			case K_GESTURE -> {
				float gt = t / 20f;
				// After the gesture's length the id drops to 0 and gestureTime goes to -1, so the
				// idle padding that length() adds shows a still figure.
				s.gesture = gt <= Gesture.seconds(e.value()) ? e.value() : 0;
				s.gestureTime = s.gesture != 0 ? gt : -1;
			}
			case K_SCENE -> {
				s.scene = e.value();
				// Later scenes get scene 9 as the pose they blend from, and earlier scenes blend
				// from 0.
				s.scenePrev = e.value() >= 5 ? 9 : 0;
				s.sceneTime = t;
			}
			case K_SCENE_ALL -> {
				int at = 0, prev = 0;
				// Walks the timeline by adding durations until t falls inside one; for example, t
				// = 90 passes scene 1 (0 to 50) and scene 2 (50 to 80), so it lands in scene 3
				// with scenePrev 2 and sceneTime 10.
				for (int[] p : SCENE_ALL) {
					if (t < at + p[1]) {
						s.scene = p[0];
						s.scenePrev = prev;
						s.sceneTime = t - at;
						return;
					}
					at += p[1];
					prev = p[0];
				}
				s.scene = FirstWordsScene.END;
				s.scenePrev = FirstWordsScene.END; // linger in the last pose
				s.sceneTime = 100; // and stay there
			}
			case K_MOOD -> {
				s.talk = 1;
				s.mood = e.value();
				s.moodAmount = 1;
			}
			// Samples the face at t in seconds; the second argument is passed as -1.
			case K_FACE -> s.face = Expression.values()[e.value()].sample(t / 20f, -1f);
			case K_BLUSH -> {
				s.blush = 1;
				s.lookAway = 1;
			}
			case K_ANGRY -> s.isCreepy = true;
			case K_TALK -> s.talk = 1;
			case K_WALK -> {
				s.walkAnimationPos = t * 0.6f;
				s.walkAnimationSpeed = 0.6f;
			}
			case K_SIT -> {
				s.sitting = true;
				s.pose = Pose.SITTING;
			}
			case K_SLEEP -> s.asleep = true;
			case K_BED -> {
				s.asleep = true;
				s.inBed = true;
			}
			case K_DANCE -> {
				s.dance = e.value();
				s.danceAmount = 1;
			}
			case K_EAT -> {
				s.eat = 1;
				// The absolute value of a sine makes the chew value bounce from 0 to 1 and back,
				// with a period of about 6.3 ticks.
				s.chew = (float) Math.abs(Math.sin(t * 0.5f));
			}
			case K_DUCK -> s.duck = 1;
			case K_TIED -> {
				s.captive = true;
				s.sitting = true;
				s.pose = Pose.SITTING;
				// every 80 ticks a growl rises quickly, fades out, and narrows the eyes
				float g = t % 80 / 24f;
				// With g = (t mod 80) / 24, the growl climbs from 0 to 1 while g < 0.15 (the first
				// 3.6 ticks), falls back to 0 by g = 1 (tick 24), then stays 0 for the rest of the
				// 80; at t = 2, for example, g is about 0.083 and the growl is about 0.56.
				s.growl = g >= 1 ? 0 : g < 0.15f ? g / 0.15f : 1 - (g - 0.15f) / 0.85f;
				// The lids stay at least half shut, up to 0.8 at the growl's peak, but a blink can
				// still close them further.
				s.lid = Math.max(0.5f + s.growl * 0.3f, Lids.blink(s.ageInTicks, s.idPhase));
			}
			case K_PETTED -> s.petted = true;
			case K_EYES -> {
				int look = e.value();
				// Ramps from 0 to 1 over the first 5 ticks so the held eye shapes ease in rather
				// than snap.
				float in = Math.min(1, t / 5);
				if (look == Eyes.LOOK_AROUND) s.face = Eyes.look(t);
				s.isCreepy = look == Eyes.ANGRY;
				float lid = look == Eyes.BLINK ? Eyes.blinkNow(t) : Eyes.lid(look) * in;
				// the blink test drives the lid itself, the others still blink as usual
				s.lid = Math.max(lid, look == Eyes.BLINK ? 0 : Lids.blink(s.ageInTicks, s.idPhase));
				// keep it above zero so draw() doesn't replace it with the normal blink
				s.lid = Math.max(0.001f, s.lid);
				s.lidTilt = Eyes.tilt(look) * in;
			}
			default -> {}
		}
	}

	/** Endrina, or a random enderman. */
	public void pick(boolean endrina) {
		// Choosing the named figure always resets to a fixed look: female, adult, not a nitwit and
		// hairless.
		endy = endrina;
		if (endrina) {
			female = true;
			nitwit = false;
			baby = false;
			hair = 1;
		} else {
			// Odds: female 1 in 2, nitwit 1 in 3, baby 1 in 4.
			female = RANDOM.nextBoolean();
			nitwit = RANDOM.nextInt(3) == 0;
			baby = RANDOM.nextInt(4) == 0;
			int h = 2 + RANDOM.nextInt(9);
			// Only adult females get hair; h runs from 2 to 10 and a roll of 2 becomes hairless,
			// so this branch gives 1 or a style value from 3 to 10 (styles 1 to 8), never plain
			// hair 2.
			hair = female && !baby ? h == 2 ? 1 : h : 1;
		}
	}

	public String name() {
		if (endy) return "Endrina";
		return (nitwit ? "A nitwit " : "A wild ") + (baby ? "baby " : "")
			+ (female ? "enderwoman" : "enderman");
	}

	/**
	 * Changing the action also restarts its gesture clock, so a gesture always plays from its
	 * first frame.
	 */
	public void setAction(int action) {
		this.action = action;
		replay();
	}

	public void replay() {
		gestureStart = ticks;
	}

	/**
	 * Must run once per game tick before draw() is used; it advances the test clock, saves the
	 * previous values, then moves each eased value a bounded step.
	 */
	public void tick() {
		ticks++;
		if (test != null) {
			ttO = tt;
			tt += speed;
			int len = length(test);
			// With speed 1 and a length of 80, tt reaches 81 on the 81st tick and then wraps to 0
			// or is held at 80.
			if (tt > len) {
				if (loop) {
					tt = 0;
					ttO = 0;
				} else {
					tt = len;
					ttO = len;
				}
			}
		}
		talkO = talk;
		moodO = mood;
		danceO = dance;
		blushO = blush;
		walkPosO = walkPos;
		// ease each value toward what the action wants
		boolean talking = action == 19 || action == 15; // talking or happy
		// Talk moves at most 0.25 per tick, so it reaches full in 4 ticks; mood, dance and blush
		// move 0.05 per tick and take 20 ticks.
		talk += Math.max(-0.25f, Math.min(0.25f, (talking ? 1 : 0) - talk));
		mood += Math.max(-0.05f, Math.min(0.05f, (action == 15 ? 1 : 0) - mood));
		dance += Math.max(-0.05f, Math.min(0.05f, (action == 18 ? 1 : 0) - dance));
		blush += Math.max(-0.05f, Math.min(0.05f, (action == 17 ? 1 : 0) - blush));
		if (action == 1) walkPos += 0.6f;
		// Gesture actions repeat every 60 ticks by restarting their clock.
		if (GESTURES[action] != 0 && ticks - gestureStart >= 60) replay();
	}

	private static float lerp(float a, float b, float t) {
		return a + (b - a) * t;
	}

	/**
	 * Draws the figure inside the box from (x0, y0) to (x1, y1) at the given size; the partial
	 * tick blends between the last two ticks' values, and the mouse position sets the facing
	 * angles unless freeView is on.
	 */
	public void draw(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int size,
					 float mouseX, float mouseY, float partial) {
		// A fresh state is built on every frame, so any field not set here keeps the new object's
		// default; the lid check below depends on that.
		FEndermanRenderState s = new FEndermanRenderState();
		s.entityType = ModEntities.FENDERMAN;
		s.ageInTicks = ticks + partial;
		s.scale = 1;
		s.ageScale = 1;
		// Packed light with block and sky light both at their maximum of 15, in bits 4 and 20.
		s.lightCoords = 15 << 20 | 15 << 4; // full bright
		s.boundingBoxWidth = 0.6f;
		s.boundingBoxHeight = 2.9f;
		s.eyeHeight = 2.55f;
		s.female = female;
		s.baby = baby;
		s.isBaby = baby;
		s.nitwit = nitwit;
		// Only value 2 counts as having plain hair; styled values 3 and above are still marked
		// hairless and carry their style separately as hair minus 2.
		s.hairless = this.hair != 2;
		s.hairStyle = this.hair >= 3 ? this.hair - 2 : 0;

		s.sitting = action == 2;
		s.pose = s.sitting ? Pose.SITTING : Pose.STANDING;
		s.asleep = action == 3;
		s.isCreepy = action == 16;

		int gesture = GESTURES[action];
		float gt = (ticks - gestureStart + partial) / 20f;
		// Once the gesture's length in seconds has passed, the id goes back to 0 until tick()
		// restarts the clock.
		s.gesture = gesture != 0 && gt <= Gesture.seconds(gesture) ? gesture : 0;
		s.gestureTime = s.gesture != 0 ? gt : -1;

		s.talk = lerp(talkO, talk, partial);
		s.mood = action == 15 ? 4 : 0;
		s.moodAmount = lerp(moodO, mood, partial);
		s.dance = action == 18 ? 1 : 0;
		s.danceAmount = lerp(danceO, dance, partial);
		s.lookAway = lerp(blushO, blush, partial);
		s.blush = s.lookAway;
		s.face = Expression.Face.NEUTRAL;

		s.walkAnimationPos = lerp(walkPosO, walkPos, partial);
		s.walkAnimationSpeed = action == 1 ? 0.6f : 0;
		// a fixed blink phase instead of one taken from an entity id
		s.idPhase = 1f;
		// Kept apart from s.sitting so that a test entry can replace it below and the vertical
		// shift still follows the final pose.
		boolean sit = action == 2;

		// A test entry first clears every field the action set, so the preview shows only what
		// applyTest adds on top of a standing figure.
		if (test != null) {
			s.sitting = false;
			s.pose = Pose.STANDING;
			s.asleep = false;
			s.isCreepy = false;
			s.gesture = 0;
			s.gestureTime = -1;
			s.talk = 0;
			s.mood = 0;
			s.moodAmount = 0;
			s.dance = 0;
			s.danceAmount = 0;
			s.lookAway = 0;
			s.blush = 0;
			s.walkAnimationPos = 0;
			s.walkAnimationSpeed = 0;
			applyTest(s, test, lerp(ttO, tt, partial));
			sit = s.sitting;
		}

		// no lid set: shut when asleep, otherwise the normal blink
		if (s.lid <= 0) s.lid = s.asleep ? 1 : Lids.blink(s.ageInTicks, s.idPhase);

		Models m = models();
		FEndermanModel model = female ? m.female : m.male;
		model.setupAnim(s);

		// turn a little toward the mouse
		float cx = (x0 + x1) / 2f, cy = (y0 + y1) / 2f;
		// atan keeps the turn bounded however far away the mouse is; a mouse 120 pixels right of
		// centre gives atan(1) = 45 degrees, times 0.35, which is a 15.75 degree yaw.
		float yaw = (float) Math.toDegrees(Math.atan((mouseX - cx) / 120)) * 0.35f;
		float pitch = (float) -Math.toDegrees(Math.atan((mouseY - cy) / 120)) * 0.2f;
		if (freeView) {
			yaw = viewYaw;
			pitch = viewPitch;
		}
		float scale = baby ? size * 0.55f : size;
		// a sitting figure would otherwise hang off the bottom of the box
		int shift = sit ? -Math.round((female ? 15.5f : 18f) / 16 * scale) : 0;
		if (female) {
			// Hair shows only for a style inside the hair layer's range and never on a baby;
			// hiding the root part removes it from the combined model.
			boolean hair = s.hairStyle >= 1 && s.hairStyle <= FEndermanHairLayer.STYLES && !s.baby;
			m.hair.root().visible = hair;
			if (hair) m.hair.setupAnim(s);
			boolean ropes = s.captive && !s.baby;
			m.ropes.root().visible = ropes;
			// the boat shows under her when she's tied up and sitting
			m.boat.visible = ropes && s.sitting;
			if (ropes) m.ropes.setupAnim(s);
			// The combined model's UVs were baked into the atlas bands, so it must be drawn with
			// femaleAtlas and not the plain skin; a hairStyle of 0 leaves the hair band blank.
			g.skin(PortSkinModel.of(m.combined), femaleAtlas(s, hair ? s.hairStyle : 0), scale, pitch, yaw,
				-1.0625f, x0, y0 + shift, x1, y1 + shift);
		} else
			g.skin(PortSkinModel.of(m.maleSimple), maleSkin(s), scale, pitch, yaw,
				-1.0625f, x0, y0 + shift, x1, y1 + shift);
	}

	// textures

	private static Identifier tex(String path) {
		return Identifier.fromNamespaceAndPath("friendlyenderman", path);
	}

	// Joined atlas for her, from the top: skin, hair, ropes, boat.
	private static final int ATLAS_W = 128, SKIN_H = 160, HAIR_H = 128, ROPES_H = 64, BOAT_H = 64;
	private static final int ATLAS_H = SKIN_H + HAIR_H + ROPES_H + BOAT_H;

	private static Identifier maleSkin(FEndermanRenderState s) {
		// Cache key for the male skin; a texture is generated only the first time a key is seen.
		String key = "male|" + s.nitwit + "|" + s.asleep;
		return OWN.computeIfAbsent(key, k -> make(k, mc -> {
			NativeImage img = lowest(mc, FEndermanTextures.MALE);
			paintEyes(mc, img, FEndermanTextures.eyes(s), s.asleep);
			return img;
		}, FEndermanTextures.MALE));
	}

	/**
	 * Her skin with eyes and blush painted on, her hair, the ropes and the boat,
	 * pasted into one atlas and cached per look.
	 */
	private static Identifier femaleAtlas(FEndermanRenderState s, int hairStyle) {
		// The angry skin is used only for a creepy figure that is not a nitwit.
		Identifier skinId = s.isCreepy && !s.nitwit ? FEndermanTextures.FEMALE_ANGRY : FEndermanTextures.FEMALE;
		// Blush is a yes-or-no paint here, so the eased blush value switches the texture once it
		// passes the halfway mark.
		boolean blush = s.blush > 0.5f && !s.asleep;
		// Every input that changes the painted image is in the key, so each distinct look gets
		// exactly one generated texture.
		String key = "female|" + skinId + "|" + FEndermanTextures.eyes(s) + "|" + s.asleep
			+ "|" + hairStyle + "|" + blush;
		return OWN.computeIfAbsent(key, k -> make(k, mc -> {
			NativeImage skin = lowest(mc, skinId);
			paintEyes(mc, skin, FEndermanTextures.eyes(s), s.asleep);
			// the blush is painted on the same way as the eyes
			if (blush) paintEyes(mc, skin, tex("textures/entity/enderman/enderwoman_blush_4.png"), false);
			NativeImage atlas = new NativeImage(ATLAS_W, ATLAS_H, true);
			copy(skin, atlas, 0, SKIN_H);
			// Each source image is closed once it has been copied, since the atlas keeps its own
			// pixels.
			skin.close();
			if (hairStyle > 0) {
				NativeImage hair = lowest(mc, tex("textures/entity/enderman/hair/hair_" + hairStyle + ".png"));
				copy(hair, atlas, SKIN_H, HAIR_H);
				hair.close();
			}
			NativeImage ropes = lowest(mc, tex("textures/entity/enderman/endy_ropes.png"));
			copy(ropes, atlas, SKIN_H + HAIR_H, ROPES_H);
			ropes.close();
			NativeImage boat = lowest(mc, Identifier.withDefaultNamespace("textures/entity/boat/dark_oak.png"));
			copy(boat, atlas, SKIN_H + HAIR_H + ROPES_H, BOAT_H);
			boat.close();
			return atlas;
		}, skinId));
	}

	/**
	 * Nearest-neighbour resample of the whole source into rows y0 to y0 + h of the destination at
	 * the atlas width; for example, a 64-wide source read into 128 columns takes source column x /
	 * 2 for each column x.
	 */
	private static void copy(NativeImage src, NativeImage dst, int y0, int h) {
		for (int y = 0; y < h; y++)
			for (int x = 0; x < ATLAS_W; x++)
				dst.setPixel(x, y0 + y, src.getPixel(x * src.getWidth() / ATLAS_W, y * src.getHeight() / h));
	}

	/**
	 * Paints the visible pixels of an eye texture onto the skin, scaled to fit,
	 * all in one dark colour when the eyes are shut.
	 */
	private static final int SHUT = 0xFF060406;

	/**
	 * Each eye pixel is mapped to the matching spot on the skin by proportion, so an eye texture
	 * of another size still lands in place.
	 */
	private static void paintEyes(Minecraft mc, NativeImage img, Identifier eyesId, boolean shut) throws IOException {
		NativeImage eye = lowest(mc, eyesId);
		for (int y = 0; y < eye.getHeight(); y++)
			for (int x = 0; x < eye.getWidth(); x++) {
				int e = eye.getPixel(x, y);
				// Only pixels with alpha above 16 are painted, so nearly transparent eye pixels
				// leave the skin as it is; painted pixels are made fully opaque.
				if (e >>> 24 > 16) {
					int tx = x * img.getWidth() / eye.getWidth();
					int ty = y * img.getHeight() / eye.getHeight();
					img.setPixel(tx, ty, shut ? SHUT : e | 0xFF000000);
				}
			}
		eye.close();
	}

	// Generated textures, one id per key.
	private static final Map<String, Identifier> OWN = new HashMap<>();

	/**
	 * Runs inside computeIfAbsent, so OWN.size() is the number of textures made before this one
	 * and gives each new key the next numbered id; on any failure the fallback texture is returned
	 * and stored under the key, so that key is not tried again.
	 */
	private static Identifier make(String key, Maker maker, Identifier fallback) {
		try {
			Minecraft mc = Minecraft.getInstance();
			NativeImage img = maker.make(mc);
			Identifier id = tex("generated/preview/" + OWN.size());
			mc.getTextureManager().register(id, new DynamicTexture(() -> "friendlyenderman preview " + key, img));
			return id;
		} catch (Exception e) {
			FriendlyEnderman.LOGGER.warn("Settings preview: couldn't make {}", key, e);
			return fallback;
		}
	}

	/**
	 * Lets the texture-building lambdas throw IOException, which make() then catches.
	 */
	@FunctionalInterface
	private interface Maker {
		NativeImage make(Minecraft mc) throws IOException;
	}

	/**
	 * Reads only the first resource in the stack the manager returns for the id; an id with no
	 * resources throws FileNotFoundException, which make() turns into the fallback.
	 */
	private static NativeImage lowest(Minecraft mc, Identifier id) throws IOException {
		List<Resource> stack = mc.getResourceManager().getResourceStack(id);
		if (stack.isEmpty()) throw new FileNotFoundException(id.toString());
		try (InputStream in = stack.get(0).open()) {
			return NativeImage.read(in);
		}
	}

	// Bakes a layer with its texture coordinates moved into its own band of the joined atlas.

	private static ModelPart bakeInto(LayerDefinition layer, int y0, int h) {
		try {
			// Finds the layer's mesh and material by field type through reflection, since
			// LayerDefinition does not expose them.
			MeshDefinition mesh = (MeshDefinition) field(layer.getClass(), MeshDefinition.class).get(layer);
			Object material = field(layer.getClass(), MaterialDefinition.class).get(layer);
			int texW = 0, texH = 0;
			// The first non-static int field of the material is taken as the texture width and any
			// later one as the height.
			for (Field f : material.getClass().getDeclaredFields()) {
				if (f.getType() != int.class || Modifier.isStatic(f.getModifiers())) continue;
				f.setAccessible(true);
				if (texW == 0) texW = f.getInt(material);
				else texH = f.getInt(material);
			}
			moveInto(mesh.getRoot(), (float) ATLAS_W / texW, (float) h / texH, y0);
			// Baked against the whole atlas size, so the shifted UVs address the right band.
			return mesh.getRoot().bake(ATLAS_W, ATLAS_H);
		} catch (Exception e) {
			FriendlyEnderman.LOGGER.warn("Settings preview: couldn't place a model on its texture", e);
			// If reflection fails, the layer is baked with its own UVs, which still draws but does
			// not line up with the atlas.
			return layer.bakeRoot();
		}
	}

	@SuppressWarnings("unchecked")
	private static void moveInto(PartDefinition part, float sx, float sy, int y0) throws Exception {
		List<CubeDefinition> cubes = (List<CubeDefinition>) field(PartDefinition.class, List.class).get(part);
		Field coord = CubeDefinition.class.getDeclaredField("texCoord");
		Field scale = CubeDefinition.class.getDeclaredField("texScale");
		coord.setAccessible(true);
		scale.setAccessible(true);
		for (CubeDefinition cube : cubes) {
			UVPair c = (UVPair) coord.get(cube), k = (UVPair) scale.get(cube);
			coord.set(cube, new UVPair(Math.round(c.u() * sx), Math.round(c.v() * sy) + y0));
			scale.set(cube, new UVPair(k.u() * sx, k.v() * sy));
		}
		for (Map.Entry<String, PartDefinition> child : part.getChildren()) moveInto(child.getValue(), sx, sy, y0);
	}

	/**
	 * Returns the first non-static field declared directly on the owner whose type is exactly the
	 * given class, made accessible; inherited fields are not searched.
	 */
	private static Field field(Class<?> owner, Class<?> type) throws NoSuchFieldException {
		for (Field f : owner.getDeclaredFields())
			if (f.getType() == type && !Modifier.isStatic(f.getModifiers())) {
				f.setAccessible(true);
				return f;
			}
		throw new NoSuchFieldException(owner.getSimpleName() + " has no " + type.getSimpleName());
	}

	// Models

	private record Models(FEndermanModel male, FEndermanModel female, FEndermanHairModel hair,
						  FEndermanModel ropes, ModelPart boat,
						  Model.Simple maleSimple, Model.Simple combined) {
	}

	/**
	 * Built on the first call to models() and then shared by every preview for the rest of the
	 * session.
	 */
	private static Models models;

	private static Models models() {
		if (models == null) {
			FEndermanModel male = new FEndermanModel(FEndermanModels.createMaleLayer().bakeRoot(),
				17f, 5f, -3f, -4f, 27f, 73f);
			FEndermanModel female = new FEndermanModel(
				bakeInto(FEndermanModels.createFemaleLayer(), 0, SKIN_H),
				19f, 5f, 1f, -1.8f, 23.79f, 67f);
			FEndermanHairModel hair = new FEndermanHairModel(
				bakeInto(FEndermanModels.createHairStyleLayer(), SKIN_H, HAIR_H),
				19f, 5f, 1f, -1.8f, 23.79f, 67f);
			FEndermanModel ropes = new FEndermanModel(
				bakeInto(FEndermanModels.createEndyRopesLayer(), SKIN_H + HAIR_H, ROPES_H),
				19f, 5f, 1f, -1.8f, 23.79f, 67f);
			// Both drawable models use entity cutout, so transparent pixels in the atlas stay
			// see-through.
			Function<Identifier, RenderType> cutout = RenderTypes::entityCutout;
			// a vanilla boat, lowered and turned to sit under her
			ModelPart boatModel = bakeInto(BoatModel.createBoatModel(), SKIN_H + HAIR_H + ROPES_H, BOAT_H);
			// Wrapping the boat in its own parent gives it a pose separate from the baked boat
			// part: 21 pixels down and a quarter turn around the vertical axis.
			ModelPart boat = new ModelPart(List.of(), Map.of("boat", boatModel));
			PartPose inBoat = PartPose.offsetAndRotation(0, 21f, 0, 0, (float) Math.PI / 2, 0);
			boat.setInitialPose(inBoat);
			boat.loadPose(inBoat);
			// Hidden by default; draw() shows it only for a tied and sitting female.
			boat.visible = false;
			// Parenting the body, hair, ropes and boat under one root lets a single skin call draw
			// them all with the one atlas.
			ModelPart combined = new ModelPart(List.of(),
				Map.of("body", female.root(), "hair", hair.root(), "ropes", ropes.root(), "boat", boat));
			models = new Models(male, female, hair, ropes, boat,
				new Model.Simple(male.root(), cutout), new Model.Simple(combined, cutout));
		}
		return models;
	}
}
