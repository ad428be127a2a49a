package net.quaneria.friendlyenderman.npc;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.IntConsumer;

import net.quaneria.friendlyenderman.entity.Pronouns;
import net.quaneria.friendlyenderman.network.HeartTalkActionPayload;
import net.quaneria.friendlyenderman.network.HeartTalkPayload;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Mob;

import org.jspecify.annotations.Nullable;

/**
 * Server-side director for scripted NPC talks, one per player.
 *
 * <p>A talk is a small script — say a line, wait a beat, run a side effect,
 * open the choice wheel — stepped forward once per server tick. It is
 * cancelled when the NPC dies or is removed, the player leaves, changes level
 * or walks more than {@link #LEAVE_RANGE} blocks away.
 */
public final class NpcTalk {


	/** Beyond this distance a running talk is cancelled. */
	public static final double LEAVE_RANGE = 40.0D;

	// ==================== The script DSL

	/** One authored beat. */
	private sealed interface Step permits Line, Pause, Run, Wheel {}

	/**
	 * A line, and how long the talk goes quiet after it.
	 *
	 * @param who the mob to show the line over, or {@code null} for the talk's
	 *             NPC
	 */
	private record Line(String speaker, String text, boolean you, int after, @Nullable Mob who) implements Step {}

	/**
	 * Quiet, with no line.
	 *
	 * @param ticks how long to wait before the next beat
	 */
	private record Pause(int ticks) implements Step {}


	/**
	 * Side effects in the middle of a talk.
	 *
	 * @param run the action to fire
	 */
	private record Run(Runnable run) implements Step {}

	/**
	 * Open the choice wheel and stop; the pick is delivered to the consumer,
	 * then the talk carries on.
	 *
	 * @param replies   the answers to draw on the wheel
	 * @param locked    a mask of slots to lock (bit <i>n</i> locks slot <i>n</i>)
	 * @param onPick    receives the slot the player picked
	 */
	private record Wheel(List<String> replies, int locked, IntConsumer onPick) implements Step {}

	// ==================== One live scene

	/**
	 * Everything one in-flight scene needs: identity and the remaining script.
	 */
	public static final class Talk {
		/**
		 * The player in the talk.
		 */
		public final ServerPlayer player;
		/**
		 * The mob the player is talking to.
		 */
		public final Mob npc;
		/**
		 * The name shown for the NPC's lines.
		 */
		public final String npcName;
		/**
		 * The beats still to play.
		 */
		private final ArrayDeque<Step> steps = new ArrayDeque<>();
		/**
		 * The tick at which the next beat may play.
		 */
		private long waitUntil;
		/**
		 * A choice wheel is open: the script stops until it is answered.
		 */
		private boolean wheelOpen;
		/**
		 * The open wheel's locked-slot mask.
		 */
		private int wheelMask;
		/**
		 * Where the open wheel's pick goes — or {@code null}.
		 */
		private @Nullable IntConsumer onPick;
		/**
		 * Run if the talk is cancelled.
		 */
		private @Nullable Runnable onCancel;
		/**
		 * It is finished — the driver drops it.
		 */
		private boolean over;

		private Talk(ServerPlayer player, Mob npc, String npcName) {
			this.player = player;
			this.npc = npc;
			this.npcName = npcName;
		}

		/**
		 * The NPC says a line, then the next beat waits {@code silenceAfter}
		 * ticks.
		 *
		 * @param text         the line (tokens filled from the player)
		 * @param silenceAfter ticks before the next beat
		 *
		 * @return this, for chaining
		 */
		public Talk say(String text, int silenceAfter) {
			// Tokens are filled when the beat is queued, not when it is spoken.
			steps.add(new Line(npcName, fill(text, player), false, silenceAfter, null));
			return this;
		}

		/**
		 * The player speaks: their own name over their own line.
		 *
		 * @param text         the line (tokens filled from the player)
		 * @param silenceAfter ticks before the next beat
		 *
		 * @return this, for chaining
		 */
		public Talk you(String text, int silenceAfter) {
			steps.add(new Line(Pronouns.name(player), fill(text, player), true, silenceAfter, null));
			return this;
		}

		/**
		 * A line spoken by another named mob.
		 *
		 * @param who the mob to show the line over
		 * @param name the speaker label
		 * @param text the line (tokens filled from the player)
		 * @param silenceAfter ticks before the next beat
		 *
		 * @return this, for chaining
		 */
		public Talk sayAs(Mob who, String name, String text, int silenceAfter) {
			steps.add(new Line(name, fill(text, player), false, silenceAfter, who));
			return this;
		}

		/**
		 * Stage pause with no line.
		 *
		 * @param ticks how long to wait before the next beat
		 *
		 * @return this, for chaining
		 */
		public Talk pause(int ticks) {
			steps.add(new Pause(ticks));
			return this;
		}

		/**
		 * Fire a side effect.
		 *
		 * @param run the action to fire
		 *
		 * @return this, for chaining
		 */
		public Talk run(Runnable run) {
			steps.add(new Run(run));
			return this;
		}

		/**
		 * Opens the wheel; the script waits until a slot is picked.
		 *
		 * @param replies the slot texts (tokens filled from the player)
		 * @param locked  a mask of slots to lock (bit <i>n</i> locks slot <i>n</i>)
		 * @param onPick  receives the slot the player picked
		 *
		 * @return this, for chaining
		 */
		public Talk wheel(List<String> replies, int locked, IntConsumer onPick) {
			List<String> r = new ArrayList<>();
			for (String s : replies) {
				r.add(fill(s, player));
			}
			steps.add(new Wheel(r, locked, onPick));
			return this;
		}

		/**
		 * Sets what runs if the talk is cancelled.
		 *
		 * @param r the cancel callback
		 *
		 * @return this, for chaining
		 */
		public Talk onCancel(Runnable r) {
			onCancel = r;
			return this;
		}

		/**
		 * Has this talk ended?
		 *
		 * @return true once the talk has ended for any reason
		 */
		public boolean over() {
			return over;
		}
	}

	/**
	 * The live scenes, one per player.
	 */
	private static final Map<UUID, Talk> ACTIVE = new HashMap<>();

	/**
	 * The server tick the driver last ran at — every wait in the DSL reads
	 * this.
	 */
	private static long now;

	private NpcTalk() {}

	// ==================== Wiring

	/**
	 * Registers the tick driver and the disconnect handler.
	 */
	public static void register() {
		ServerTickEvents.END_SERVER_TICK.register(NpcTalk::tick);
		// a player who disconnects has their talk cancelled
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			// Removed from ACTIVE first, so the tick driver never steps or cancels this talk a
			// second time.
			Talk t = ACTIVE.remove(handler.getPlayer().getUUID());
			if (t != null) {
				cancelled(t);
			}
		});
	}

	// ==================== Script fill

	/**
	 * Fill the tokens "{hand}"/"{Hand}" (the player's main hand) and "{name}"
	 * (the player's name).
	 *
	 * @param text   the authored line
	 * @param player the player whose hand and name fill it
	 *
	 * @return the line, tokens filled
	 */
	public static String fill(String text, ServerPlayer player) {
		// Any main arm other than LEFT reads as "right".
		String hand = player.getMainArm() == HumanoidArm.LEFT ? "left" : "right";
		return text.replace("{hand}", hand)
				.replace("{Hand}", Character.toUpperCase(hand.charAt(0)) + hand.substring(1))
				.replace("{name}", Pronouns.name(player));
	}

	// ==================== Starting and leaving

	/**
	 * Open an empty scene with this mob. The script is built right after by the
	 * caller.
	 *
	 * @param player  the player in the talk
	 * @param npc     the mob they're talking to
	 * @param npcName the name shown for the NPC
	 *
	 * @return the fresh, empty scene
	 */
	public static Talk start(ServerPlayer player, Mob npc, String npcName) {
		// A player has at most one talk. The old one is only flagged over: it gets no cancel
		// callback and no close message.
		Talk old = ACTIVE.remove(player.getUUID());
		if (old != null) {
			old.over = true; // the previous talk is dropped without a goodbye
		}
		Talk t = new Talk(player, npc, npcName);
		// The tick counter holds the last driver tick, so the first beat can play on the very next
		// tick.
		t.waitUntil = now;
		ACTIVE.put(player.getUUID(), t);
		// Tell the client which mob the talk is with.
		HeartTalkPayload.send(player, HeartTalkPayload.START, npc.getId(),
				npcName, "", List.of(), 0, 0);
		return t;
	}

	/**
	 * This player's live scene, or none.
	 *
	 * @param player whose scene to look up
	 *
	 * @return the scene, or {@code null}
	 */
	public static @Nullable Talk of(ServerPlayer player) {
		return ACTIVE.get(player.getUUID());
	}

	/**
	 * Is anyone talking with this mob right now?
	 *
	 * @param npc the mob to check
	 *
	 * @return true while someone is talking to it
	 */
	public static boolean talkingWith(Mob npc) {
		// Compares by identity; a linear scan over all live talks.
		for (Talk t : ACTIVE.values()) {
			if (t.npc == npc) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Ends a scene cleanly and tells the client to close the talk. Safe to
	 * call twice.
	 *
	 * @param t the scene to end
	 */
	public static void end(Talk t) {
		if (t.over) {
			return;
		}
		t.over = true;
		// Removes only if the player's entry is still this talk. Ending a superseded talk must not
		// evict the one that replaced it.
		ACTIVE.remove(t.player.getUUID(), t);
		HeartTalkPayload.send(t.player, HeartTalkPayload.END,
				t.npc.getId(), "", "", List.of(), 0, 0);
	}

	/**
	 * Aborts a scene: closes it on the client and runs its cancel callback.
	 *
	 * @param t the scene to abort
	 */
	private static void cancelled(Talk t) {
		t.over = true;
		HeartTalkPayload.send(t.player, HeartTalkPayload.END,
				t.npc.getId(), "", "", List.of(), 0, 0);
		if (t.onCancel != null) {
			t.onCancel.run();
		}
	}

	/**
	 * How long a line holds the stage, by its length, clamped to 40–220 ticks.
	 *
	 * @param text the line being spoken
	 *
	 * @return ticks it should hold the stage
	 */
	public static int readTicks(String text) {
		// Worked example: a 50-character line holds 25 + 50 × 1.4 = 95 ticks. An empty or
		// 10-character line gets the 40 floor, and 140 characters or more hit the 220 cap.
		return (int) Math.max(40, Math.min(220, 25 + (float) text.length() * 1.4f));
	}

	// ==================== The wheel comes back

	/**
	 * A player action on their talk: action 2 picks a wheel slot, action 3
	 * skips the current wait. A pick on a locked slot, or with no wheel open,
	 * is ignored.
	 *
	 * @param player the player whose scene it is
	 * @param action the action code
	 * @param slot   the chosen slot
	 *
	 * @return true if the player has a live scene
	 */
	public static boolean action(ServerPlayer player, int action, int slot) {
		Talk t = ACTIVE.get(player.getUUID());
		if (t == null) {
			return false;
		}
		if (action == HeartTalkActionPayload.CHOOSE) {
			// Only slots 0–3 exist. A slot whose bit is set in the mask, for example mask 0b0100
			// for slot 2, is ignored.
			if (t.wheelOpen && slot >= 0 && slot < 4
					&& (t.wheelMask & (1 << slot)) == 0 && t.onPick != null) {
				// Clear the wheel before calling the consumer, so it can queue more beats and a
				// repeated pick is ignored. waitUntil = now lets the script resume on the next
				// tick.
				t.wheelOpen = false;
				var pick = t.onPick;
				t.onPick = null;
				t.waitUntil = now;
				pick.accept(slot);
			}
		} else if (action == HeartTalkActionPayload.SKIP && !t.wheelOpen) {
			// Skipping ends a wait but cannot answer an open wheel.
			t.waitUntil = Math.min(t.waitUntil, now);
		}
		// True for any action code once the player has a live talk, including codes that do
		// nothing.
		return true;
	}

	// ==================== The driver

	/**
	 * Server tick: steps every live scene and cancels any that can no longer
	 * go on.
	 *
	 * @param server the server being ticked
	 */
	private static void tick(MinecraftServer server) {
		// Updated even with no live talks, because start() stamps new talks with this value.
		now = server.getTickCount();
		if (ACTIVE.isEmpty()) {
			return;
		}
		// ending a scene removes it from ACTIVE, so walk a copy
		for (Talk t : new ArrayList<>(ACTIVE.values())) {
			if (t.over) {
				// ended normally; nothing left to do but forget it
				ACTIVE.remove(t.player.getUUID(), t);
				continue;
			}
			// Remove before calling cancelled, so the cancel callback already sees the player with
			// no live talk.
			if (!t.npc.isAlive() || t.npc.isRemoved()
					|| t.player.isRemoved()
					|| t.player.level() != t.npc.level()
					|| t.player.distanceTo(t.npc) > LEAVE_RANGE) {
				ACTIVE.remove(t.player.getUUID(), t);
				cancelled(t);
				continue;
			}
			step(t);
		}
	}

	/**
	 * Play the scene forward until it has to wait, halting on a wheel until it
	 * is answered.
	 *
	 * @param t the scene to step
	 */
	private static void step(Talk t) {
		// Run beats do not return, so consecutive Runs all fire in the same tick. A Line, Pause or
		// Wheel ends stepping for this tick, and so does an emptied script.
		while (!t.over && !t.wheelOpen && now >= t.waitUntil) {
			Step s = t.steps.poll();
			if (s == null) {
				// Running out of beats ends the talk normally, without the cancel callback. A talk
				// started with no beats ends on its first stepped tick.
				end(t);
				return;
			}
			switch (s) {
				case Line l -> {
					int ticks = readTicks(l.text());
					// A line for a mob that's no longer alive falls back to
					// the talk's NPC.
					Mob who = l.who() != null && l.who().isAlive() ? l.who() : t.npc;
					HeartTalkPayload.send(t.player, HeartTalkPayload.LINE,
							who.getId(), l.speaker(), l.text(), List.of(),
							l.you() ? 1 : 3, ticks);
					// The player's own lines are not voiced.
					if (!l.you()) {
						Voice.talk(who, l.text());
					}
					// The hold is the read time plus the authored silence, and a negative silence
					// counts as 0. A 50-character line with silenceAfter 20 waits 115 ticks.
					t.waitUntil = now + ticks + Math.max(0, l.after());
					return;
				}
				case Pause p -> {
					t.waitUntil = now + p.ticks();
					return;
				}
				// No return here, so the loop goes on to the next beat in the same tick.
				case Run r -> r.run().run();
				case Wheel w -> {
					// Stepping halts until action 2 delivers a valid pick.
					t.wheelOpen = true;
					t.wheelMask = w.locked();
					t.onPick = w.onPick();
					HeartTalkPayload.send(t.player, HeartTalkPayload.WHEEL,
							t.npc.getId(), "", "", w.replies(), w.locked(), 0);
					return;
				}
			}
		}
	}
}
