package net.quaneria.friendlyenderman.npc;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.npc.villager.Villager;

/**
 * Gives speaking pillagers and villagers a voice: while a spoken line lasts,
 * the speaker lets out its ambient sound every few ticks.
 */
public final class Voice {

	/**
	 * How long a line keeps its speaker murmuring, by its length, clamped to
	 * 20–160 ticks.
	 *
	 * @param text the line being spoken
	 * @return ticks of murmuring
	 */
	public static int speakTicks(String text) {
		// Worked example: a 50-character line murmurs for 10 + 50 × 1.1 = 65 ticks. An empty line
		// gets the 20 floor, and 137 characters or more hit the 160 cap.
		return (int) Math.max(20, Math.min(160, 10 + (float) text.length() * 1.1f));
	}

	/**
	 * Murmuring state of one speaker: when it stops and when the next sound plays.
	 */
	private static final class Speaking {
		long until;
		long next;
	}
	/** The speakers, in a WeakHashMap: gone with their entity, not pinned by it. */
	private static final Map<Entity, Speaking> SPEAKING = new WeakHashMap<>();
	/**
	 * The last server tick seen, which talk() reads between ticks.
	 */
	private static long now;

	private Voice() {}

	/** Starts or extends the murmuring for a line; only pillagers and villagers are voiced. */
	public static void talk(Entity e, String text) {
		if (!(e instanceof Pillager) && !(e instanceof Villager)) {
			return;
		}
		Speaking s = SPEAKING.computeIfAbsent(e, k -> new Speaking());
		// The max keeps a short line from cutting an ongoing longer murmur short.
		s.until = Math.max(s.until, now + speakTicks(text));
		// Only a stale schedule is pulled up to now; a murmur already scheduled keeps its time.
		if (s.next < now) {
			s.next = now; // the first murmur lands with the first word
		}
	}

	/** The entity's murmuring voice — pillagers and villagers each their own. */
	private static SoundEvent sound(Entity e) {
		return e instanceof Pillager ? SoundEvents.PILLAGER_AMBIENT : SoundEvents.VILLAGER_AMBIENT;
	}

	/** Tagged speakers get a lower voice. */
	private static boolean old(Entity e) {
		return e.entityTags().contains("friendlyenderman.bram");
	}

	/**
	 * Registers the tick that plays the murmuring.
	 */
	public static void register() {
		ServerTickEvents.END_SERVER_TICK.register(Voice::tick);
	}

	private static void tick(MinecraftServer server) {
		now = server.getTickCount();
		if (SPEAKING.isEmpty()) {
			return;
		}
		Iterator<Map.Entry<Entity, Speaking>> it = SPEAKING.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Entity, Speaking> en = it.next();
			Entity e = en.getKey();
			Speaking s = en.getValue();
			// An entry ends once its speaker is gone or dead, or the line's time has run out.
			if (e.isRemoved() || !e.isAlive() || now > s.until) {
				it.remove();
				continue;
			}
			if (now >= s.next) {
				RandomSource r = e.level().getRandom();
				// Tagged speakers murmur lower and with less variation.
				float pitch = old(e) ? 0.72f + r.nextFloat() * 0.12f : 0.9f + r.nextFloat() * 0.25f;
				e.level().playSound(null, e.getX(), e.getEyeY(), e.getZ(), sound(e),
						SoundSource.NEUTRAL, 0.9f, pitch);
				// nextInt(7) gives 0–6, so the gap between murmurs is 9–15 ticks.
				s.next = now + 9 + r.nextInt(7); // a murmur, then rest
			}
		}
	}
}
