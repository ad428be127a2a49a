package net.quaneria.friendlyenderman.npc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.quaneria.friendlyenderman.FriendlyEnderman;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.npc.villager.VillagerType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.templatesystem.JigsawReplacementProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.saveddata.maps.MapDecorationTypes;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Oakhollow, a plains village built by hand about 500-800 blocks from the camp
 * fire. A site is searched for a few tries a tick and can be marked on a map;
 * once a player comes near, the village is built a little each tick from the
 * vanilla plains village templates, placed as {@code oakhollow_layout.json}
 * says, and then populated.
 */
public final class Oakhollow {
	private Oakhollow() {}

	// ------------------------------------------------------------------ state

	/**
	 * Where Oakhollow stands, the camp it was measured from, which way round it
	 * is laid, its ground height and whether it is built. Persisted.
	 */
	public static final class Data extends SavedData {
		/**
		 * Missing fields fall back to no site, rotation 0, ground unmeasured and not built.
		 */
		static final Codec<Data> CODEC = RecordCodecBuilder.create(i -> i.group(
				Codec.LONG.optionalFieldOf("Site", 0L).forGetter(d -> d.site),
				Codec.LONG.optionalFieldOf("Camp", 0L).forGetter(d -> d.camp),
				Codec.INT.optionalFieldOf("Rot", 0).forGetter(d -> d.rot),
				Codec.INT.optionalFieldOf("Ground", Integer.MIN_VALUE).forGetter(d -> d.ground),
				Codec.BOOL.optionalFieldOf("Built", false).forGetter(d -> d.built)
		).apply(i, (site, camp, rot, ground, built) -> new Data(site, camp, rot, ground, built)));
		static final SavedDataType<Data> TYPE = new SavedDataType<>(
				Identifier.fromNamespaceAndPath("friendlyenderman", "oakhollow"), Data::new, CODEC, null);

		/** Where the village stands, as a packed BlockPos; 0 when there is no site. */
		long site;
		/** The camp fire it was measured from, as a packed BlockPos. */
		long camp;
		/** 0..3, the ordinal of the village's Rotation. */
		int rot;
		/** The ground height all the houses stand on. */
		int ground;
		/** Laid out and populated; nothing more to do. */
		boolean built;

		Data() {
			// Integer.MIN_VALUE marks the ground as not yet measured; position helpers return null
			// until it is set.
			this(0L, 0L, 0, Integer.MIN_VALUE, false);
		}

		Data(long site, long camp, int rot, int ground, boolean built) {
			this.site = site;
			this.camp = camp;
			this.rot = rot;
			this.ground = ground;
			this.built = built;
		}
	}

	static Data data(ServerLevel level) {
		// Always kept in the overworld's storage, whichever level is passed, so a server has one
		// Oakhollow.
		return level.getServer().overworld().getDataStorage().computeIfAbsent(Data.TYPE);
	}

	/** Where Oakhollow stands, once a site is found. */
	public static @Nullable BlockPos site(ServerLevel level) {
		Data d = data(level);
		return d.site == 0L ? null : BlockPos.of(d.site);
	}

	/** Has the village been built and populated? */
	public static boolean built(ServerLevel level) {
		return data(level).built;
	}

	// ----------------------------------------------------------------- layout

	public static final String FILE = "/data/friendlyenderman/oakhollow_layout.json";
	private static @Nullable JsonObject layout;

	static JsonObject layout() {
		// The empty object is cached on failure too, so the file is read, and any error logged,
		// only once per run.
		if (layout == null) {
			try (InputStream in = Oakhollow.class.getResourceAsStream(FILE)) {
				layout = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
			} catch (Exception e) {
				FriendlyEnderman.LOGGER.error("Couldn't read Oakhollow's layout", e);
				layout = new JsonObject();
			}
		}
		return layout;
	}

	static int[] ints(JsonElement e) {
		JsonArray a = e.getAsJsonArray();
		int[] out = new int[a.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = a.get(i).getAsInt();
		}
		return out;
	}

	/** The village's local frame is its own; rotate() turns it onto the world's. */
	private static Rotation rot(Data d) {
		// floorMod keeps any stored value inside 0..3, e.g. -1 becomes 3. This depends on
		// Rotation's declared order matching the ordinal saved by setSite.
		return Rotation.values()[Math.floorMod(d.rot, 4)];
	}

	/** A layout column (x, z) as a world position at {@code y}. */
	public static BlockPos world(Data d, int fx, int y, int fz) {
		// Only x and z turn; y is passed through as given. With CLOCKWISE_90 a layout column (5,
		// 2) becomes (-2, 5), so at site (100, 64, 200) it lands on x 98, z 205.
		BlockPos r = new BlockPos(fx, 0, fz).rotate(rot(d));
		BlockPos s = BlockPos.of(d.site);
		return new BlockPos(s.getX() + r.getX(), y, s.getZ() + r.getZ());
	}

	/** The forge's door as a world position. */
	public static @Nullable BlockPos forgeDoor(ServerLevel level) {
		Data d = data(level);
		if (d.site == 0L || d.ground == Integer.MIN_VALUE) {
			return null;
		}
		int[] f = ints(layout().get("forge"));
		int[] door = ints(layout().get("forge_door"));
		// One block further along layout z than the door entry, standing on the lawn.
		return world(d, f[0] + door[0], d.ground + 1, f[1] + door[1] + 1);
	}

	/** A spot inside the forge, in layout terms (its armour stand, its bed). */
	public static @Nullable BlockPos forgeInside(ServerLevel level, int lx, int lz) {
		Data d = data(level);
		if (d.site == 0L || d.ground == Integer.MIN_VALUE) {
			return null;
		}
		int[] f = ints(layout().get("forge"));
		return world(d, f[0] + lx, d.ground + 1, f[1] + lz);
	}

	// ----------------------------------------------------------------- search

	// How far from the camp fire the village may stand, at least...
	public static final int MIN_DIST = 500;
	// ...and at most, before the search relaxes.
	public static final int MAX_DIST = 800;

	/** The site search in flight. */
	private static final class Search {
		BlockPos camp;
		int tries;
		@Nullable BlockPos best;
		int bestScore = Integer.MAX_VALUE;
	}

	private static @Nullable Search search;

	/** Begin looking for Oakhollow's site, unless it has one or a search is already running. */
	public static void ensureSite(ServerLevel level, BlockPos campFire) {
		// Search state is held only in memory; after a restart the search begins again only when
		// this is called.
		if (data(level).site != 0L || search != null) {
			return;
		}
		search = new Search();
		search.camp = campFire.immutable();
	}

	/** Searcher tick: a few attempts a tick until one site passes. */
	private static void searchTick(ServerLevel level) {
		Search s = search;
		if (s == null) {
			return;
		}
		ChunkGenerator gen = level.getChunkSource().getGenerator();
		RandomState rs = level.getChunkSource().randomState();
		// search != null ends the loop as soon as a site is set within this tick.
		for (int k = 0; k < 3 && search != null; k++) {
			s.tries++;
			// After 300 tries, accept open land 400-1200 blocks out with a looser
			// bump limit; after 1500, take the best-scoring spot seen so far.
			boolean relaxed = s.tries > 300;
			double ang = level.getRandom().nextDouble() * Math.PI * 2.0;
			int min = relaxed ? 400 : MIN_DIST;
			int max = relaxed ? 1200 : MAX_DIST;
			// The radius is uniform, e.g. 500 to 800 blocks out; the (int) casts below truncate
			// toward zero.
			double dist = min + level.getRandom().nextDouble() * (max - min);
			int x = s.camp.getX() + (int) (Math.cos(ang) * dist);
			int z = s.camp.getZ() + (int) (Math.sin(ang) * dist);
			int bump = bumpiness(level, gen, rs, x, z, relaxed ? 5 : 3, relaxed);
			// The score covers the whole area and its rim, not one centre column.
			int score = score(level, gen, rs, x, z);
			if (score < s.bestScore) {
				s.bestScore = score;
				s.best = new BlockPos(x, 0, z);
			}
			// bumpiness returns the spread, 0 up to maxBump, for a pass, and -1 for a fail.
			if (bump >= 0) {
				setSite(level, new BlockPos(x, 0, z), s.camp);
				search = null;
			} else if (s.tries > 1500 && s.best != null) {
				FriendlyEnderman.LOGGER.info("Oakhollow: no flat plains found; using the flattest spot (score {})", s.bestScore);
				setSite(level, s.best, s.camp);
				search = null;
			}
		}
	}

	private static boolean plains(Holder<Biome> b) {
		return b.is(Biomes.PLAINS) || b.is(Biomes.SUNFLOWER_PLAINS);
	}

	// The wider set of biomes accepted once the search relaxes.
	private static boolean openLand(Holder<Biome> b) {
		return plains(b) || b.is(Biomes.MEADOW) || b.is(Biomes.SAVANNA)
				|| b.is(Biomes.FOREST) || b.is(Biomes.BIRCH_FOREST);
	}

	// Flatness with the dry-land gates off: how bumpy the world is around a
	// candidate, scored hard against standing in water or on a hillside.
	private static int score(ServerLevel level, ChunkGenerator gen, RandomState rs, int cx, int cz) {
		int sea = gen.getSeaLevel();
		int h0 = gen.getBaseHeight(cx, cz, Heightmap.Types.WORLD_SURFACE_WG, level, rs);
		int lo = h0;
		int hi = h0;
		int wet = 0;
		for (int i = -3; i <= 3; i++) {
			for (int j = -3; j <= 3; j++) {
				int x = cx + i * 24;
				int z = cz + j * 24;
				int h = gen.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, level, rs);
				// Floating cover or water counts against the spot.
				if (h != gen.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, rs) || h <= sea) {
					wet++;
				}
				lo = Math.min(lo, h);
				hi = Math.max(hi, h);
			}
		}
		// The rim at 90 and 120 blocks: ground rising around the spot counts
		// against it.
		int rise = 0;
		for (int r : new int[]{90, 120}) {
			for (int a = 0; a < 16; a++) {
				double ang = a * Math.PI / 8;
				int h = gen.getBaseHeight(cx + (int) (Math.cos(ang) * r), cz + (int) (Math.sin(ang) * r),
						Heightmap.Types.WORLD_SURFACE_WG, level, rs);
				// Only rim ground above the centre counts; lower ground adds nothing, unlike the
				// absolute check in bumpiness.
				rise = Math.max(rise, h - h0);
			}
		}
		// E.g. a spread of 4, a rim rise of 3 and 2 wet samples score 12 + 6 + 40 = 58.
		return (hi - lo) * 3 + Math.max(0, rise) * 2 + wet * 20;
	}

	/**
	 * Whether the land around (cx, cz) can carry the village: every biome sample
	 * fitting, every height sample dry and within {@code maxBump} of the others,
	 * and the rim at 90 and 120 blocks within 6 of the centre. Returns the height
	 * spread, or -1 if the spot fails.
	 */
	private static int bumpiness(ServerLevel level, ChunkGenerator gen, RandomState rs,
			int cx, int cz, int maxBump, boolean relaxed) {
		int sea = gen.getSeaLevel();
		int h0 = gen.getBaseHeight(cx, cz, Heightmap.Types.WORLD_SURFACE_WG, level, rs);
		// The centre must stand at least two blocks above sea level.
		if (h0 <= sea + 1) {
			return -1;
		}
		// Every value below reads the generator's base height, not loaded
		// terrain, so the answer does not depend on which chunks are loaded.
		// The biome is sampled across the whole area, not just the centre.
		int[][] pts = {{0, 0}, {-75, -75}, {75, -75}, {-75, 75}, {75, 75},
			{0, -75}, {0, 75}, {-75, 0}, {75, 0}};
		for (int[] p : pts) {
			// QuartPos.fromBlock turns block coordinates into 4-block biome cells.
			Holder<Biome> bio = level.getUncachedNoiseBiome(
					QuartPos.fromBlock(cx + p[0]), QuartPos.fromBlock(h0), QuartPos.fromBlock(cz + p[1]));
			if (relaxed ? !openLand(bio) : !plains(bio)) {
				return -1;
			}
		}
		int lo = h0;
		int hi = h0;
		for (int i = -3; i <= 3; i++) {
			for (int j = -3; j <= 3; j++) {
				int x = cx + i * 24;
				int z = cz + j * 24;
				int h = gen.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, level, rs);
				// A surface over water, or at or below sea level, rules the spot out.
				int floor = gen.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, rs);
				if (h != floor || h <= sea) {
					return -1;
				}
				lo = Math.min(lo, h);
				hi = Math.max(hi, h);
				// Bail early once the spread is too large.
				if (hi - lo > maxBump) {
					return -1;
				}
			}
		}
		// The rim at 90 and 120 blocks must stay within 6 of the centre.
		for (int r : new int[]{90, 120}) {
			for (int a = 0; a < 16; a++) {
				double ang = a * Math.PI / 8;
				int x = cx + (int) (Math.cos(ang) * r);
				int z = cz + (int) (Math.sin(ang) * r);
				int h = gen.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, level, rs);
				// Absolute: rim ground too low fails as well as too high.
				if (Math.abs(h - h0) > 6) {
					return -1;
				}
			}
		}
		return hi - lo;
	}

	private static void setSite(ServerLevel level, BlockPos at, BlockPos camp) {
		Data d = data(level);
		d.site = at.asLong();
		d.camp = camp.asLong();
		// Turn the village toward the camp along the dominant axis. Ground is set
		// at build time, when the chunks are loaded.
		int dx = camp.getX() - at.getX();
		int dz = camp.getZ() - at.getZ();
		Rotation r;
		if (Math.abs(dx) >= Math.abs(dz)) {
			r = dx >= 0 ? Rotation.NONE : Rotation.CLOCKWISE_180;
		} else {
			r = dz >= 0 ? Rotation.CLOCKWISE_90 : Rotation.COUNTERCLOCKWISE_90;
		}
		d.rot = r.ordinal();
		d.setDirty();
		// The camp's y is dropped and the site's is 0, so this is the horizontal distance.
		FriendlyEnderman.LOGGER.info("Oakhollow will stand at {} ({} blocks from the camp)", at,
				(int) Math.sqrt(at.distSqr(new BlockPos(camp.getX(), 0, camp.getZ()))));
	}

	// ---------------------------------------------------------------- the map

	public static final String MAP_NAME = "Map to Oakhollow";

	/** The map to Oakhollow: a biome preview map marked with the village. */
	public static @Nullable ItemStack map(ServerLevel level) {
		Data d = data(level);
		if (d.site == 0L) {
			return null;
		}
		BlockPos s = BlockPos.of(d.site);
		BlockPos c = BlockPos.of(d.camp);
		// Scale 3 spans 1024 blocks across. Centred on the midpoint, site and camp both lie within
		// its half-width while they are no more than 1024 apart.
		ItemStack map = MapItem.create(level, (s.getX() + c.getX()) / 2, (s.getZ() + c.getZ()) / 2, (byte) 3, true, true);
		MapItem.renderBiomePreviewMap(level, map);
		MapItemSavedData.addTargetDecoration(map, s, "oakhollow", MapDecorationTypes.PLAINS_VILLAGE);
		map.set(DataComponents.CUSTOM_NAME, Component.literal(MAP_NAME));
		return map;
	}

	/** Is this an Oakhollow map? */
	public static boolean isMap(ItemStack stack) {
		return stack.is(Items.FILLED_MAP)
				&& stack.get(DataComponents.CUSTOM_NAME) != null
				&& MAP_NAME.equals(stack.get(DataComponents.CUSTOM_NAME).getString());
	}

	// ----------------------------------------------------------- build tasks

	// Build only once a player comes this close.
	public static final double BUILD_NEAR = 160.0;

	/** Build state carried across ticks. */
	private static final class Build {
		int stage; // 0 ground, 1 road, 2 houses, 3 forge, lamps and signs, 4 pause, 5 people
		int row;   // cursor within a stage
		int piece; // next house to paste
		int x0;
		int z0;
		int x1;
		int z1;
	}

	private static @Nullable Build build;

	/**
	 * Build tick: once a player is near and the chunks are loaded, works through
	 * the stages a little each tick - ground, road, houses, the forge with its
	 * lamps and signs, a short pause, then people.
	 */
	private static void buildTick(ServerLevel level) {
		Data d = data(level);
		if (d.site == 0L || d.built) {
			return;
		}
		if (build == null) {
			// Until the build starts, the player check runs once a second; after that every stage
			// runs each tick.
			if (level.getGameTime() % 20 != 0) {
				return;
			}
			BlockPos s = BlockPos.of(d.site);
			boolean near = level.players().stream().anyMatch(p ->
					!p.isSpectator() && Math.hypot(p.getX() - s.getX(), p.getZ() - s.getZ()) < BUILD_NEAR);
			if (!near) {
				return;
			}
			// Wait until every chunk the build touches is loaded.
			int[] gb = ints(layout().get("ground_box"));
			BlockPos a = world(d, gb[0], 0, gb[1]);
			BlockPos b = world(d, gb[2], 0, gb[3]);
			Build bd = new Build();
			bd.x0 = Math.min(a.getX(), b.getX()) - 3;
			bd.z0 = Math.min(a.getZ(), b.getZ()) - 3;
			bd.x1 = Math.max(a.getX(), b.getX()) + 3;
			bd.z1 = Math.max(a.getZ(), b.getZ()) + 3;
			// The chunk check covers the sloped margin as well; >> 4 floors negative coordinates
			// too.
			int margin = SLOPE;
			for (int cx = (bd.x0 - margin) >> 4; cx <= (bd.x1 + margin) >> 4; cx++) {
				for (int cz = (bd.z0 - margin) >> 4; cz <= (bd.z1 + margin) >> 4; cz++) {
					// getChunkNow loads nothing, so the build waits and checks again a second
					// later.
					if (level.getChunkSource().getChunkNow(cx, cz) == null) {
						return;
					}
				}
			}
			// The ground height is the median of a 7x7 grid of surface heights
			// over the footprint.
			List<Integer> hs = new ArrayList<>();
			for (int i = 0; i <= 6; i++) {
				for (int j = 0; j <= 6; j++) {
					int x = bd.x0 + (bd.x1 - bd.x0) * i / 6;
					int z = bd.z0 + (bd.z1 - bd.z0) * j / 6;
					hs.add(level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1);
				}
			}
			hs.sort(Integer::compare);
			d.ground = hs.get(hs.size() / 2);
			// Build progress is held only in memory; after a restart the ground is measured again
			// and the stages start over.
			d.setDirty();
			build = bd;
			FriendlyEnderman.LOGGER.info("Building Oakhollow at {} (ground y {})", s, d.ground);
		}
		Build bd = build;
		int g = d.ground;
		switch (bd.stage) {
			case 0 -> {
				// Four rows a tick: the footprint levelled, the margin around it
				// sloped down to it.
				int span = bd.x1 - bd.x0 + 2 * SLOPE;
				// span + 1 rows, four a tick; a 100-block-wide footprint gives 149 rows, about 38
				// ticks.
				for (int n = 0; n < 4 && bd.row <= span; n++, bd.row++) {
					int x = bd.x0 - SLOPE + bd.row;
					for (int z = bd.z0 - SLOPE; z <= bd.z1 + SLOPE; z++) {
						// out is how far the column lies outside the footprint on either axis. The
						// cap rises one block per block outward, so the outermost sloped columns
						// are cut no lower than g + 24 plus the 3-block padding.
						int out = Math.max(Math.max(bd.x0 - x, x - bd.x1), Math.max(bd.z0 - z, z - bd.z1));
						if (out <= 0) {
							level(level, x, z, g);
						} else {
							slope(level, x, z, g + out);
						}
					}
				}
				if (bd.row > span) {
					bd.stage = 1;
				}
			}
			case 1 -> {
				// The road: dirt-pathed in one flat sweep.
				for (JsonElement e : layout().getAsJsonArray("road")) {
					int[] c = ints(e);
					BlockPos p = world(d, c[0], g, c[1]);
					// Flag 18 is 2 | 16: clients are sent the change, but neighbours are not
					// notified and shapes are not re-checked.
					level.setBlock(p, Blocks.DIRT_PATH.defaultBlockState(), 18);
				}
				bd.stage = 2;
			}
			case 2 -> {
				// Houses: two pastes a tick.
				JsonArray ps = layout().getAsJsonArray("placements");
				for (int n = 0; n < 2 && bd.piece < ps.size(); n++, bd.piece++) {
					place(level, d, ps.get(bd.piece).getAsJsonObject());
				}
				if (bd.piece >= ps.size()) {
					bd.stage = 3;
				}
			}
			case 3 -> {
				forge(level, d);
				// Lantern posts: two fences and a lantern.
				for (JsonElement e : layout().getAsJsonArray("lamps")) {
					int[] c = ints(e);
					level.setBlock(world(d, c[0], g + 1, c[1]), Blocks.OAK_FENCE.defaultBlockState(), 18);
					level.setBlock(world(d, c[0], g + 2, c[1]), Blocks.OAK_FENCE.defaultBlockState(), 18);
					level.setBlock(world(d, c[0], g + 3, c[1]), Blocks.LANTERN.defaultBlockState(), 18);
				}
				// The signs, raised once the village around them stands.
				signs(level, d);
				bd.stage = 4;
				bd.row = 0;
			}
			// 40 ticks, two seconds; row is reused as the counter and was reset to 0 by stage 3.
			case 4 -> { if (++bd.row >= 40) bd.stage = 5; } // a short pause before the people arrive
			default -> {
				people(level, d);
				d.built = true;
				d.setDirty();
				build = null;
				FriendlyEnderman.LOGGER.info("Oakhollow is built");
			}
		}
	}

	/** Natural ground and growth. */
	private static boolean natural(BlockState s) {
		return s.isAir() || !s.getFluidState().isEmpty() || s.canBeReplaced()
				|| s.is(Blocks.GRASS_BLOCK) || s.is(Blocks.DIRT) || s.is(Blocks.STONE)
				|| s.is(Blocks.GRAVEL) || s.is(Blocks.SAND) || s.is(Blocks.CLAY) || s.is(Blocks.COARSE_DIRT)
				|| s.is(BlockTags.LOGS) || s.is(BlockTags.LEAVES) || s.is(BlockTags.FLOWERS)
				|| s.is(Blocks.BEE_NEST) || s.is(Blocks.PUMPKIN) || s.is(Blocks.MELON)
				|| s.is(Blocks.SUGAR_CANE);
	}

	/** How far below the lawn holes, caves and water are filled. */
	public static final int CAVE_FILL = 24;

	/** How far beyond the footprint the ground is sloped down to it. */
	public static final int SLOPE = 24;

	/**
	 * One footprint column: everything above g cleared, grass at g, and holes
	 * below filled with dirt near the top and stone further down.
	 */
	private static void level(ServerLevel level, int x, int z, int g) {
		int ws = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
		BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
		// Clear everything above the lawn.
		for (int y = g + 1; y <= Math.max(ws, g + 1) + 1; y++) {
			p.set(x, y, z);
			BlockState s = level.getBlockState(p);
			if (!s.isAir() && !s.is(Blocks.BEDROCK)) {
				level.setBlock(p, Blocks.AIR.defaultBlockState(), 18);
			}
		}
		// The lawn, then air, fluids and replaceable blocks below it filled.
		p.set(x, g, z);
		level.setBlock(p, Blocks.GRASS_BLOCK.defaultBlockState(), 18);
		// Filling stops 24 below or above the world's floor. With g 70, y 65 to 69 get dirt and 46
		// to 64 stone.
		for (int y = g - 1; y >= g - CAVE_FILL && y > level.getMinY(); y--) {
			p.set(x, y, z);
			BlockState s = level.getBlockState(p);
			if (s.isAir() || !s.getFluidState().isEmpty() || s.canBeReplaced()) {
				level.setBlock(p, (y >= g - 5 ? Blocks.DIRT : Blocks.STONE).defaultBlockState(), 18);
			}
		}
	}

	/** One column of the margin: anything above cap cut away, grass on top. */
	private static void slope(ServerLevel level, int x, int z, int cap) {
		int ws = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
		// Slopes only cut, never fill: a column whose top is at or under cap is left alone.
		if (ws <= cap + 1) {
			return;
		}
		BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
		for (int y = cap + 1; y <= ws + 1; y++) {
			p.set(x, y, z);
			BlockState s = level.getBlockState(p);
			if (!s.isAir() && !s.is(Blocks.BEDROCK)) {
				level.setBlock(p, Blocks.AIR.defaultBlockState(), 18);
			}
		}
		// A solid, dry top becomes grass.
		p.set(x, cap, z);
		BlockState top = level.getBlockState(p);
		// An air or wet top at cap is left as it is.
		if (!top.isAir() && top.getFluidState().isEmpty()) {
			level.setBlock(p, Blocks.GRASS_BLOCK.defaultBlockState(), 18);
		}
	}

	// ---------------------------------------------------------- house pasting

	// A placement's 'face' names; anything else counts as west.
	private static final Map<String, Direction> FACES = Map.of(
			"west", Direction.WEST, "east", Direction.EAST,
			"north", Direction.NORTH, "south", Direction.SOUTH);

	/** The template rotation for a house whose door faces {@code door}. */
	private static Rotation templateRotation(Direction door) {
		// West is the unrotated case; each other facing takes the turn that carries west onto it,
		// e.g. north takes CLOCKWISE_90.
		return switch (door) {
			case NORTH -> Rotation.CLOCKWISE_90;
			case EAST -> Rotation.CLOCKWISE_180;
			case SOUTH -> Rotation.COUNTERCLOCKWISE_90;
			default -> Rotation.NONE;
		};
	}

	private record Placed(BlockPos origin, StructurePlaceSettings settings, Rotation rotation) {
		/** A template coordinate of this house, as a world position. */
		BlockPos at(int lx, int ly, int lz) {
			return origin.offset(StructureTemplate.calculateRelativePosition(settings, new BlockPos(lx, ly, lz)));
		}
	}

	private static Placed placed(Data d, JsonObject p) {
		int[] size = ints(p.get("size"));
		int w = size[0];
		int dd = size[2];
		// 'face' is the door's facing in the layout frame.
		Direction frameFace = FACES.getOrDefault(p.get("face").getAsString(), Direction.WEST);
		// The template rotation must follow the world facing, so the village's rotation is applied
		// first.
		Direction face = rot(d).rotate(frameFace);
		Rotation r = templateRotation(face);
		// The footprint is measured in the layout frame, so the unrotated facing decides the swap.
		boolean side = frameFace == Direction.NORTH || frameFace == Direction.SOUTH;
		// Footprint in the layout frame: width and depth swap for north/south doors.
		int fw = side ? dd : w;
		int fd = side ? w : dd;
		// Anchor the rotated template so its footprint starts at the minimum
		// world corner of the frame's footprint.
		int fx = p.get("x").getAsInt();
		int fz = p.get("z").getAsInt();
		BlockPos a = world(d, fx, 0, fz);
		BlockPos b = world(d, fx + fw - 1, 0, fz + fd - 1);
		int minX = Math.min(a.getX(), b.getX());
		int minZ = Math.min(a.getZ(), b.getZ());
		int ox;
		int oz;
		// The template rotates about its own corner, which throws its extent into negative x or z;
		// shifting the origin puts the footprint back at minX, minZ. E.g. CLOCKWISE_90 with w 9
		// and depth 7 spans x from -6 to 0, so ox is minX + 6.
		switch (r) {
			case CLOCKWISE_90 -> { ox = minX + dd - 1; oz = minZ; }
			case CLOCKWISE_180 -> { ox = minX + w - 1; oz = minZ + dd - 1; }
			case COUNTERCLOCKWISE_90 -> { ox = minX; oz = minZ + w - 1; }
			default -> { ox = minX; oz = minZ; }
		}
		// Template layer ey is set on ground + 1, the first block above the lawn.
		BlockPos origin = new BlockPos(ox, d.ground + 1 - p.get("ey").getAsInt(), oz);
		StructurePlaceSettings settings = new StructurePlaceSettings()
				.setRotation(r)
				.setIgnoreEntities(true)
				.addProcessor(JigsawReplacementProcessor.INSTANCE);
		return new Placed(origin, settings, r);
	}

	private static void place(ServerLevel level, Data d, JsonObject p) {
		Identifier id = Identifier.withDefaultNamespace("village/plains/" + p.get("template").getAsString());
		StructureTemplate t = level.getServer().getStructureManager().get(id).orElse(null);
		if (t == null) {
			FriendlyEnderman.LOGGER.warn("Oakhollow: no template {}", id);
			return;
		}
		Placed pl = placed(d, p);
		t.placeInWorld(level, pl.origin(), pl.origin(), pl.settings(), level.getRandom(), 2);
		// Extra blocks go on after the template; bed heads last, after their feet.
		List<JsonArray> later = new ArrayList<>();
		for (JsonElement e : p.getAsJsonArray("extras")) {
			JsonArray x = e.getAsJsonArray();
			// Entries are x, y, z and a state string in template coordinates; bed heads wait so
			// their feet are already down.
			if (x.get(3).getAsString().contains("part=head")) {
				later.add(x);
				continue;
			}
			extra(level, pl, x);
		}
		for (JsonArray x : later) {
			extra(level, pl, x);
		}
	}

	// One extra block, rotated with its house.
	private static void extra(ServerLevel level, Placed pl, JsonArray x) {
		BlockState st = parse(level, x.get(3).getAsString());
		if (st != null) {
			// Rotated with the template, so facings turn with the house.
			level.setBlock(pl.at(x.get(0).getAsInt(), x.get(1).getAsInt(), x.get(2).getAsInt()), st.rotate(pl.rotation()), 18);
		}
	}

	/** A 'bed_heads' entry, rotated like any other template coordinate. */
	private static @Nullable BlockPos bed(Data d, JsonObject p, int n) {
		JsonArray heads = p.getAsJsonArray("bed_heads");
		// A missing list, a -1 index or one past the end all mean no bed.
		if (heads == null || n < 0 || n >= heads.size()) {
			return null;
		}
		int[] h = ints(heads.get(n));
		return placed(d, p).at(h[0], h[1], h[2]);
	}

	private static void signs(ServerLevel level, Data d) {
		Rotation r = rot(d);
		for (JsonElement e : layout().getAsJsonArray("signs")) {
			JsonObject o = e.getAsJsonObject();
			BlockPos pos = world(d, o.get("x").getAsInt(), d.ground + 1, o.get("z").getAsInt());
			// Standing sign rotation 0..15, then turned with the village.
			BlockState st = parse(level, "minecraft:spruce_sign[rotation=" + o.get("rot").getAsInt() + "]");
			if (st == null) {
				continue;
			}
			st = st.rotate(r);
			// Flag 3 notifies neighbours and clients; the block entity is checked before text goes
			// in.
			level.setBlock(pos, st, 3);
			if (!(level.getBlockEntity(pos) instanceof SignBlockEntity sign)) {
				continue;
			}
			List<Component> text = new ArrayList<>();
			for (JsonElement l : o.getAsJsonArray("text")) {
				text.add(Component.literal(l.getAsString()));
			}
			// Fewer than four lines are padded with empty ones.
			while (text.size() < 4) {
				text.add(Component.empty());
			}
			SignText front = new SignText(text.toArray(new Component[0]), text.toArray(new Component[0]),
					DyeColor.BLACK, false);
			sign.setText(front, true);
			if (o.has("both") && o.get("both").getAsBoolean()) {
				sign.setText(front, false);
			}
			// Waxed so players cannot edit the text.
			sign.setWaxed(true);
			sign.setChanged();
			level.sendBlockUpdated(pos, st, st, 3);
		}
	}

	/** Parsed block states, by their string. */
	private static final Map<String, BlockState> PARSED = new HashMap<>();

	private static @Nullable BlockState parse(ServerLevel level, String s) {
		// HashMap.computeIfAbsent stores nothing when the function returns null, so a bad string
		// is parsed again, and warned about again, on every use.
		return PARSED.computeIfAbsent(s, k -> {
			try {
				return BlockStateParser.parseForBlock(level.registryAccess().lookupOrThrow(Registries.BLOCK), k, false).blockState();
			} catch (Exception ex) {
				FriendlyEnderman.LOGGER.warn("Oakhollow: bad block {}", k);
				return null;
			}
		});
	}

	// The forge, from its block list; bed heads and upper halves go on last.
	private static void forge(ServerLevel level, Data d) {
		int[] f = ints(layout().get("forge"));
		Rotation r = rot(d);
		List<JsonArray> later = new ArrayList<>();
		for (JsonElement e : layout().getAsJsonArray("forge_blocks")) {
			JsonArray x = e.getAsJsonArray();
			String s = x.get(3).getAsString();
			// Bed heads and upper door halves go after the halves they stand on.
			if (s.contains("part=head") || s.contains("half=upper")) {
				later.add(x);
			} else {
				put(level, d, f, x, r);
			}
		}
		for (JsonArray x : later) {
			put(level, d, f, x, r);
		}
	}

	private static void put(ServerLevel level, Data d, int[] f, JsonArray x, Rotation r) {
		BlockState st = parse(level, x.get(3).getAsString());
		if (st != null) {
			// Forge rows use ground + y, not ground + 1 + y, so forge y 0 is the lawn layer
			// itself.
			level.setBlock(world(d, f[0] + x.get(0).getAsInt(), d.ground + x.get(1).getAsInt(), f[1] + x.get(2).getAsInt()), st.rotate(r), 18);
		}
	}

	// ----------------------------------------------------------------- people

	private static final Map<String, ResourceKey<VillagerProfession>> JOBS = new HashMap<>();
	static {
		JOBS.put("farmer", VillagerProfession.FARMER);
		JOBS.put("shepherd", VillagerProfession.SHEPHERD);
		JOBS.put("fisherman", VillagerProfession.FISHERMAN);
		JOBS.put("butcher", VillagerProfession.BUTCHER);
		JOBS.put("leatherworker", VillagerProfession.LEATHERWORKER);
		JOBS.put("fletcher", VillagerProfession.FLETCHER);
		JOBS.put("cartographer", VillagerProfession.CARTOGRAPHER);
		JOBS.put("cleric", VillagerProfession.CLERIC);
		JOBS.put("librarian", VillagerProfession.LIBRARIAN);
		JOBS.put("mason", VillagerProfession.MASON);
		JOBS.put("toolsmith", VillagerProfession.TOOLSMITH);
		JOBS.put("armorer", VillagerProfession.ARMORER);
		JOBS.put("weaponsmith", VillagerProfession.WEAPONSMITH);
		JOBS.put("nitwit", VillagerProfession.NITWIT);
		JOBS.put("none", VillagerProfession.NONE);
	}

	public static final String OAK = "friendlyenderman.oakhollow";
	public static final String JOB = "friendlyenderman.oak_job:";
	public static final String BED = "friendlyenderman.oak_bed:";
	public static final String CHILD = "friendlyenderman.oak_child";
	public static final String NUMBER = "friendlyenderman.oak_n:";
	public static final String TOBIN = "friendlyenderman.tobin";
	public static final String GOLEM = "friendlyenderman.oak_golem:";

	/**
	 * The first placement whose label starts so wins; null if none does.
	 */
	private static @Nullable JsonObject placement(String labelStart) {
		for (JsonElement e : layout().getAsJsonArray("placements")) {
			if (e.getAsJsonObject().get("label").getAsString().startsWith(labelStart)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	/** A placement's door, at ground. */
	private static BlockPos doorOf(Data d, JsonObject p) {
		int[] door = ints(p.get("door"));
		return world(d, door[0], d.ground + 1, door[1]);
	}

	/** The middle of a placement's footprint, at ground. */
	private static BlockPos middleOf(Data d, JsonObject p) {
		int[] size = ints(p.get("size"));
		Direction face = FACES.getOrDefault(p.get("face").getAsString(), Direction.WEST);
		boolean side = face == Direction.NORTH || face == Direction.SOUTH;
		int fw = side ? size[2] : size[0];
		int fd = side ? size[0] : size[2];
		// Integer halves in the layout frame; size 9 by 7 facing north offsets (3, 4).
		return world(d, p.get("x").getAsInt() + fw / 2, d.ground + 1, p.get("z").getAsInt() + fd / 2);
	}

	// Villagers, golems, animals and the armour stand, once the village stands.
	private static void people(ServerLevel level, Data d) {
		JsonArray ps = layout().getAsJsonArray("placements");
		// Villagers start at their home's door.
		for (JsonElement e : layout().getAsJsonArray("villagers")) {
			JsonObject v = e.getAsJsonObject();
			int home = v.get("home").getAsInt();
			BlockPos at;
			BlockPos bed;
			if (home >= 0) {
				// home indexes the placements array; a negative home means the forge.
				JsonObject hp = ps.get(home).getAsJsonObject();
				at = doorOf(d, hp);
				bed = bed(d, hp, v.has("bed") ? v.get("bed").getAsInt() : -1);
			} else {
				// No home: start in the forge, with the forge's bed.
				int[] t = ints(layout().get("tobin_spot"));
				// tobin_spot's x and z are entries 0 and 2; entry 1 is not read.
				at = forgeInside(level, t[0], t[2]);
				bed = forgeInside(level, 5, 1);
				bed = bed == null ? null : bed.atY(d.ground + 1);
			}
			if (at == null) {
				continue;
			}
			Villager vil = villager(level, at, v);
			// Tag the bed so it can be claimed again later, and claim it now.
			if (vil != null && bed != null) {
				// The tag reads oak_bed:x,y,z and is parsed back by bedTag.
				vil.addTag(BED + bed.getX() + "," + bed.getY() + "," + bed.getZ());
				claimBed(level, vil, bed);
			}
		}
		JsonArray golems = layout().getAsJsonArray("golems");
		// The layout origin, the site column.
		BlockPos centre = world(d, 0, d.ground + 1, 0);
		for (int i = 0; i < golems.size(); i++) {
			JsonObject g = golems.get(i).getAsJsonObject();
			BlockPos at = golemPost(level, i);
			IronGolem golem = EntityType.IRON_GOLEM.create(level, EntitySpawnReason.STRUCTURE);
			if (golem == null || at == null) {
				continue;
			}
			golem.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
			golem.setPersistenceRequired();
			// 'centre' golems keep near their post; the rest range the village.
			String mode = g.has("mode") ? g.get("mode").getAsString() : "edge";
			if (mode.equals("centre")) {
				golem.setHomeTo(at, g.get("range").getAsInt());
			} else {
				golem.setHomeTo(centre, 100);
			}
			AttributeInstance range = golem.getAttribute(Attributes.FOLLOW_RANGE);
			if (range != null) {
				range.setBaseValue(32.0);
			}
			golem.setCustomName(Component.literal(g.get("name").getAsString()));
			golem.addTag(OAK);
			// The index ties the golem to its layout entry; golemIndex reads it back.
			golem.addTag(GOLEM + i);
			level.addFreshEntity(golem);
		}
		JsonObject pen = placement("Cattle pen");
		if (pen != null) {
			for (int i = 0; i < 4; i++) {
				animal(level, EntityType.COW.create(level, EntitySpawnReason.STRUCTURE), middleOf(d, pen), i == 0 ? "Daisy" : null);
			}
		}
		JsonObject pasture = placement("Sheep pasture");
		if (pasture != null) {
			for (int i = 0; i < 5; i++) {
				Sheep sheep = EntityType.SHEEP.create(level, EntitySpawnReason.STRUCTURE);
				if (sheep != null && i == 0) {
					sheep.setColor(DyeColor.BLACK);
				}
				animal(level, sheep, middleOf(d, pasture), i == 0 ? "Hamlet" : null);
			}
		}
		JsonObject bake = placement("Bake-house");
		if (bake != null) {
			animal(level, EntityType.CHICKEN.create(level, EntitySpawnReason.STRUCTURE), doorOf(d, bake), "Pip");
		}
		// The cat at the forge door.
		BlockPos fd = forgeDoor(level);
		if (fd != null) {
			animal(level, EntityType.CAT.create(level, EntitySpawnReason.STRUCTURE), fd, "Captain");
		}
		// An armour stand in the forge, in an iron helmet and chestplate.
		int[] as = ints(layout().get("armor_stand"));
		BlockPos asPos = forgeInside(level, as[0], as[2]);
		ArmorStand stand = EntityType.ARMOR_STAND.create(level, EntitySpawnReason.STRUCTURE);
		if (stand != null && asPos != null) {
			stand.snapTo(asPos.getX() + 0.5, asPos.getY(), asPos.getZ() + 0.5, 0f, 0f);
			stand.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
			stand.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.IRON_CHESTPLATE));
			level.addFreshEntity(stand);
		}
	}

	/** Finish a placed animal: at the spot, named if given a name, kept. */
	private static void animal(ServerLevel level, @Nullable Mob m, BlockPos at, @Nullable String name) {
		if (m == null) {
			return;
		}
		m.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, level.getRandom().nextFloat() * 360f, 0f);
		if (name != null) {
			m.setCustomName(Component.literal(name));
		}
		m.setPersistenceRequired();
		m.addTag(OAK);
		level.addFreshEntity(m);
	}

	private static @Nullable Villager villager(ServerLevel level, BlockPos at, JsonObject v) {
		Villager vil = EntityType.VILLAGER.create(level, EntitySpawnReason.STRUCTURE);
		if (vil == null) {
			return null;
		}
		String job = v.get("job").getAsString();
		boolean worker = !job.equals("none") && !job.equals("nitwit");
		vil.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, level.getRandom().nextFloat() * 360f, 0f);
		// Plains type, the layout's job, and level 2 for anyone with a trade.
		vil.setVillagerData(vil.getVillagerData()
				.withType(level.registryAccess(), VillagerType.PLAINS)
				.withProfession(level.registryAccess(), JOBS.getOrDefault(job, VillagerProfession.NONE))
				.withLevel(worker ? 2 : 1));
		if (worker) {
			// The xp that goes with level 2.
			vil.setVillagerXp(10);
		}
		vil.setCustomName(Component.literal(v.get("name").getAsString()));
		vil.setPersistenceRequired();
		vil.addTag(OAK);
		vil.addTag(JOB + job);
		vil.addTag(NUMBER + v.get("n").getAsInt());
		if (v.get("child").getAsBoolean()) {
			// guardTick pushes the age back to -24000 whenever it climbs past -2400, so a tagged
			// child never grows up. Checks come every 100 ticks, well inside that margin.
			vil.setAge(-24000);
			vil.addTag(CHILD);
		}
		if (v.get("n").getAsInt() == 2) {
			vil.addTag(TOBIN);
		}
		level.addFreshEntity(vil);
		return vil;
	}

	private static @Nullable BlockPos bedTag(Villager v) {
		for (String t : v.entityTags()) {
			if (t.startsWith(BED)) {
				// Only the first bed tag is read; a malformed one gives null.
				String[] c = t.substring(BED.length()).split(",");
				try {
					return new BlockPos(Integer.parseInt(c[0]), Integer.parseInt(c[1]), Integer.parseInt(c[2]));
				} catch (Exception e) {
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Point a villager's HOME memory at their bed, taking the bed's POI and
	 * releasing whatever home they held before. Returns whether the claim holds.
	 */
	private static boolean claimBed(ServerLevel level, Villager v, BlockPos bed) {
		GlobalPos want = GlobalPos.of(level.dimension(), bed);
		// Already pointing at this bed: nothing to take or release.
		if (v.getBrain().getMemory(MemoryModuleType.HOME).filter(want::equals).isPresent()) {
			return true;
		}
		PoiManager poi = level.getPoiManager();
		// Without a HOME point at the position, the current home is kept and the claim fails.
		if (!poi.exists(bed, h -> h.is(PoiTypes.HOME))) {
			return false;
		}
		v.releasePoi(MemoryModuleType.HOME);
		// take succeeds only if this exact bed's HOME ticket is still free within a radius of 1.
		if (poi.take(h -> h.is(PoiTypes.HOME), (h, pos) -> pos.equals(bed), bed, 1).isPresent()) {
			v.getBrain().setMemory(MemoryModuleType.HOME, want);
			return true;
		}
		return false;
	}

	/** Clock-time night in the overworld. */
	public static boolean night(Level level) {
		// Night runs from 12500 to 23499 of each 24000-tick day.
		long t = level.getOverworldClockTime() % 24000;
		return t >= 12500 && t < 23500;
	}

	/** A golem's post as a world position. */
	public static @Nullable BlockPos golemPost(ServerLevel level, int i) {
		Data d = data(level);
		JsonArray gs = layout().getAsJsonArray("golems");
		if (d.site == 0L || d.ground == Integer.MIN_VALUE || i < 0 || i >= gs.size()) {
			return null;
		}
		int[] c = ints(gs.get(i).getAsJsonObject().get("post"));
		return world(d, c[0], d.ground + 1, c[1]);
	}

	public static int golemRange(ServerLevel level, int i) {
		JsonArray gs = layout().getAsJsonArray("golems");
		JsonObject g = i >= 0 && i < gs.size() ? gs.get(i).getAsJsonObject() : null;
		// Range 10 when the entry or its range is missing.
		return g != null && g.has("range") ? g.get("range").getAsInt() : 10;
	}

	// ----------------------------------------------------- the golems' patrol

	public static int golemIndex(Entity e) {
		for (String t : e.entityTags()) {
			if (t.startsWith(GOLEM)) {
				try {
					return Integer.parseInt(t.substring(GOLEM.length()));
				} catch (NumberFormatException ex) {
					return -1;
				}
			}
		}
		return -1;
	}

	public static String golemMode(ServerLevel level, int i) {
		JsonArray gs = layout().getAsJsonArray("golems");
		if (i < 0 || i >= gs.size()) {
			return "edge";
		}
		JsonObject g = gs.get(i).getAsJsonObject();
		return g.has("mode") ? g.get("mode").getAsString() : "edge";
	}

	/** A golem's patrol route, as world positions. */
	public static List<BlockPos> golemRoute(ServerLevel level, int i) {
		Data d = data(level);
		JsonArray gs = layout().getAsJsonArray("golems");
		List<BlockPos> out = new ArrayList<>();
		if (d.site == 0L || d.ground == Integer.MIN_VALUE || i < 0 || i >= gs.size()) {
			return out;
		}
		for (JsonElement e : gs.get(i).getAsJsonObject().getAsJsonArray("route")) {
			int[] c = ints(e);
			out.add(world(d, c[0], d.ground + 1, c[1]));
		}
		return out;
	}

	// How often, in ticks, hurt golems are healed, and by how much.
	public static final int HEAL_EVERY = 600;
	public static final float HEAL = 10f;

	public static final String REUNITED = "friendlyenderman.tobin_reunited";

	/** Heal every hurt Oakhollow golem near the site, with a puff of green. */
	private static void healGolems(ServerLevel level) {
		BlockPos s = site(level);
		if (s == null) {
			return;
		}
		// 120 across, 64 up or down; only golems carrying a GOLEM tag.
		AABB box = new AABB(s).inflate(120, 64, 120);
		for (IronGolem g : level.getEntitiesOfClass(IronGolem.class, box, g1 -> golemIndex(g1) >= 0)) {
			if (g.isAlive() && g.getHealth() < g.getMaxHealth()) {
				g.heal(HEAL);
				level.sendParticles(ParticleTypes.HAPPY_VILLAGER, g.getX(), g.getY() + 2.2, g.getZ(), 6, 0.5, 0.4, 0.5, 0.0);
			}
		}
	}

	private static void guardTick(ServerLevel level) {
		if (!data(level).built) {
			return;
		}
		// Both jobs wait for the village to be built. The offsets 17 and 13 keep the 30-second
		// heal and the 5-second upkeep off the same ticks as other multiples of 20.
		if (level.getGameTime() % HEAL_EVERY == 17) {
			healGolems(level);
		}
		// Every five seconds: Tobin kept at the forge, children kept young, beds
		// and jobs kept as laid out.
		if (level.getGameTime() % 100 != 13) {
			return;
		}
		BlockPos s = site(level);
		if (s == null) {
			return;
		}
		AABB box = new AABB(s).inflate(110, 64, 110);
		for (Villager v : level.getEntitiesOfClass(Villager.class, box, v1 -> v1.entityTags().contains(OAK))) {
			if (v.entityTags().contains(TOBIN)) {
				tobinWaits(level, v);
			}
			if (v.entityTags().contains(CHILD) && v.getAge() > -2400) {
				v.setAge(-24000);
			}
			BlockPos bed = bedTag(v);
			if (bed != null) {
				claimBed(level, v, bed);
			}
			String job = null;
			for (String t : v.entityTags()) {
				// The last JOB tag wins; without one, or with an unknown name, the job is left
				// alone.
				if (t.startsWith(JOB)) {
					job = t.substring(JOB.length());
				}
			}
			ResourceKey<VillagerProfession> want = job == null ? null : JOBS.get(job);
			// Put a villager whose job drifted back on the one laid out.
			if (want != null && !v.isBaby() && !v.getVillagerData().profession().is(want)) {
				// Jobless or nitwit villagers give up any workstation claims.
				if (want == VillagerProfession.NONE || want == VillagerProfession.NITWIT) {
					v.releasePoi(MemoryModuleType.JOB_SITE);
					v.releasePoi(MemoryModuleType.POTENTIAL_JOB_SITE);
				}
				v.setVillagerData(v.getVillagerData().withProfession(level.registryAccess(), want)
						.withLevel(Math.max(2, v.getVillagerData().level())));
				v.setVillagerXp(Math.max(10, v.getVillagerXp()));
			}
		}
	}

	/**
	 * Keep Tobin at his spot in the forge: walk him back when he is more than 6
	 * blocks off, and teleport him if he can't path there and is over 48 away.
	 */
	private static void tobinWaits(ServerLevel level, Villager v) {
		// Added once so every Tobin carries it.
		if (!v.entityTags().contains("friendlyenderman.npc_driven")) {
			v.addTag("friendlyenderman.npc_driven");
		}
		// During a scene his position is left alone.
		if (ForgeScene.inScene(v)) {
			return;
		}
		int[] t = ints(layout().get("tobin_spot"));
		BlockPos spot = forgeInside(level, t[0], t[2]);
		// moveTo runs inside the condition, and only when he is more than 6 away; the teleport
		// needs that call to fail and him to be more than 48 away.
		if (spot != null
				&& v.distanceToSqr(Vec3.atBottomCenterOf(spot)) > 6.0 * 6.0
				&& !v.getNavigation().moveTo(spot.getX() + 0.5, (double) spot.getY(), spot.getZ() + 0.5, 0.6)
				&& v.distanceToSqr(Vec3.atBottomCenterOf(spot)) > 48.0 * 48.0) {
			v.teleportTo(spot.getX() + 0.5, (double) spot.getY(), spot.getZ() + 0.5);
		}
	}

	/** Overworld ticks for search, build and guard; zombies can't hurt Oakhollow's villagers. */
	public static void register() {
		ServerTickEvents.END_LEVEL_TICK.register(level -> {
			// Overworld only; search, build and guard run in that order each tick.
			if (level.dimension() != Level.OVERWORLD) {
				return;
			}
			searchTick(level);
			buildTick(level);
			guardTick(level);
		});
		// Returning false cancels the damage. Only zombie-caused hits on tagged villagers are
		// stopped; all other damage goes through.
		ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) ->
				!(entity instanceof Villager v
						&& v.entityTags().contains(OAK) && source.getEntity() instanceof Zombie));
	}

	/** Forget the site so a new one can be searched for; the houses stay standing. */
	public static void reset(ServerLevel level) {
		// Camp and rotation stay; the blocks and entities already placed are untouched.
		Data d = data(level);
		d.site = 0L;
		d.built = false;
		d.ground = Integer.MIN_VALUE;
		d.setDirty();
		search = null;
		build = null;
	}
}
