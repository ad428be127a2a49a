package net.quaneria.friendlyenderman.entity;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.quaneria.friendlyenderman.entity.speech.Situations;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.animal.equine.Llama;
import net.minecraft.world.entity.animal.feline.Cat;
import net.minecraft.world.entity.animal.happyghast.HappyGhast;
import net.minecraft.world.entity.animal.parrot.Parrot;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.inventory.AbstractFurnaceMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FlowerBedBlock;
import net.minecraft.world.level.block.FlowerBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.TallFlowerBlock;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/// Endy's observations: what she sees the player do, world happenings she witnesses, and the
/// player's plight (hurt / dying). Each produces a situation key fed to [#post].
public final class EndyEvents {

    /// The situation key for a mined ore, treating the deepslate variant like the plain one.
    public static @Nullable String mineKey(String block) {
        // Only the "deepslate_" prefix is stripped, so "deepslate_iron_ore" gives "mine_iron".
        // Ores not listed, and any other block, give null.
        String ore = block.startsWith("deepslate_") ? block.substring("deepslate_".length()) : block;
        return switch (ore) {
            case "coal_ore" -> "mine_coal";
            case "iron_ore" -> "mine_iron";
            case "copper_ore" -> "mine_copper";
            case "gold_ore" -> "mine_gold";
            case "redstone_ore" -> "mine_redstone";
            case "lapis_ore" -> "mine_lapis";
            case "nether_gold_ore" -> "mine_nether_gold";
            case "nether_quartz_ore" -> "mine_quartz";
            default -> null;
        };
    }

    /// Endy got hurt: a cause-specific line when one exists, the generic `endy_hurt` otherwise.
    public static void onEndyHurt(FEnderman endy, DamageSource source) {
        Player v = endy.getOwnerPlayer();
        if (v == null) return;
        String cause = endyHurtCause(source);
        // The cause-specific key is used only when Situations defines it. For example,
        // "endy_hurt_fall" is used if it exists; otherwise the line falls back to "endy_hurt".
        String key = cause != null && Situations.has("endy_hurt_" + cause) ? "endy_hurt_" + cause : "endy_hurt";
        post(v, key, 200L);
    }

    /// What hurt Endy, when she can tell. Null defers to the generic `endy_hurt` line in
    /// [#onEndyHurt].
    static @Nullable String endyHurtCause(DamageSource source) {
        // getEntity is the one responsible (for example, whoever shot), and getDirectEntity is
        // what actually touched her (for example, the arrow).
        Entity attacker = source.getEntity();
        Entity direct = source.getDirectEntity();
        // Order matters: players, creepers and skeletons are checked before the arrow test, so a
        // skeleton's arrow reads as "skeleton", not "arrow".
        if (attacker instanceof net.minecraft.world.entity.player.Player) return "player";
        if (attacker instanceof net.minecraft.world.entity.monster.Creeper) return "creeper";
        if (attacker instanceof AbstractSkeleton) return "skeleton";
        // An arrow from a Raider, such as a pillager, reads as "illager". Any other arrow, or
        // arrow damage type, reads as "arrow".
        if (direct instanceof AbstractArrow || source.is(DamageTypes.ARROW))
            return attacker instanceof Raider ? "illager" : "arrow";
        if (attacker instanceof Raider) return "illager";
        if (attacker instanceof Zombie) return "zombie";
        if (attacker instanceof Spider) return "spider";
        return damageCause(source, true);
    }

    /**
     * Maps environmental damage to a cause word, or null when none matches. The her flag only
     * changes drowning: "water" for Endy, "drowning" for the player.
     */
    static @Nullable String damageCause(DamageSource src, boolean her) {
        if (src.is(DamageTypes.FALL) || src.is(DamageTypes.FLY_INTO_WALL)) return "fall";
        if (src.is(DamageTypes.LAVA)) return "lava";
        if (src.is(DamageTypes.IN_FIRE) || src.is(DamageTypes.ON_FIRE)
                || src.is(DamageTypes.HOT_FLOOR) || src.is(DamageTypes.CAMPFIRE)) return "fire";
        if (src.is(DamageTypes.DROWN)) return her ? "water" : "drowning";
        if (src.is(DamageTypes.EXPLOSION) || src.is(DamageTypes.PLAYER_EXPLOSION)) return "explosion";
        if (src.is(DamageTypes.LIGHTNING_BOLT)) return "lightning";
        if (src.is(DamageTypes.STARVE)) return "starving";
        if (src.is(DamageTypes.FELL_OUT_OF_WORLD)) return "void";
        if (src.is(DamageTypes.IN_WALL) || src.is(DamageTypes.CRAMMING)) return "suffocating";
        if (src.is(DamageTypes.FREEZE)) return "freezing";
        if (src.is(DamageTypes.MAGIC) || src.is(DamageTypes.INDIRECT_MAGIC)
                || src.is(DamageTypes.WITHER) || src.is(DamageTypes.DRAGON_BREATH)) return "magic";
        return null;
    }

    public static void onEndyKill(FEnderman endy, LivingEntity victim) {
        Player v = endy.getOwnerPlayer();
        // Nothing is said without an owner, or when the victim is the owner.
        if (v == null || victim == v) return;
        String entityId = BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType()).getPath();
        String kind;
        // The first match wins. Bosses come first. Then come kills the owner had last hurt, which
        // read as stolen. A pet counts only when it has an owner.
        if (BOSSES.contains(entityId)) kind = "her_kill_boss";
        else if (victim.getLastHurtByPlayer() == v) kind = "her_kill_stolen";
        else if (victim instanceof EnderMan) kind = "her_kill_enderer";
        else if (victim instanceof Raider) kind = "her_kill_raider";
        else if (victim instanceof OwnableEntity owned && owned.getOwner() != null) kind = "her_kill_pet";
        else if (victim instanceof Enemy) kind = "her_kill_monster";
        else kind = "her_kill_animal";
        // The line is anchored at half the victim's bounding-box height. For example, a 1.95-tall
        // mob gets 0.975 above its feet.
        postAt(v, kind, null, victim.position().add(0, victim.getBbHeight() * 0.5, 0), 0L);
    }

    public static void onPetDied(ServerPlayer owner, LivingEntity pet, DamageSource source) {
        // Wild reactions fire for every non-enderman pet, even when the owner has no Endy nearby.
        if (!(pet instanceof EnderMan)) WildReactManager.petDied(owner, pet);

        FEnderman endy = endyOf(owner);
        // Nothing is said when there is no Endy, when the dead pet is Endy herself, or when it is
        // any enderman.
        if (endy == null || pet == endy || pet instanceof EnderMan) return;
        // Only pets that died within 32 blocks of Endy get a line.
        if (endy.distanceTo(pet) > 32) return;
        // Llama and Camel are tested before AbstractHorse because both are AbstractHorse
        // subclasses and would otherwise read as "horse".
        String species = pet instanceof Wolf ? "wolf" : pet instanceof Cat ? "cat"
                : pet instanceof Parrot ? "parrot" : pet instanceof Llama ? "llama"
                : pet instanceof net.minecraft.world.entity.animal.camel.Camel ? "camel"
                : pet instanceof net.minecraft.world.entity.animal.happyghast.HappyGhast ? "happy_ghast"
                : pet instanceof AbstractHorse ? "horse" : "other";
        // A custom name is used as it is. Otherwise the lowercased type name is used with "the",
        // for example "the wolf".
        String who = pet.hasCustomName() && pet.getCustomName() != null
                ? pet.getCustomName().getString()
                : "the " + pet.getType().getDescription().getString().toLowerCase(Locale.ROOT);
        // Did *you* do it, or did something else?
        boolean byYou = source.getEntity() == owner;
        // A death caused by the owner takes precedence over any species line. Species without a
        // defined key use "pet_death_other".
        String key = byYou ? "pet_death_by_you"
                : Situations.has("pet_death_" + species) ? "pet_death_" + species : "pet_death_other";
        // The name is passed both as the spoken argument and in the "mem_pet_lost|" memory tag.
        post(owner, key, 0, who, "mem_pet_lost|" + who, 0L);
    }

    public static void onOwnerHit(FEnderman endy, Player owner) {
        State s = endy.getEndyEvents();
        // The hit is counted against the game time with a 6000 span. The level passed is n - 1
        // capped at 4, so the first hit gives 0 and the fifth and later hits give 4.
        int n = count(s, "hit_by_you", endy.level().getGameTime(), 6000L);
        post(owner, "hit_by_you", Math.min(n - 1, 4), null, null, 0L);
    }

    private static final Set<String> BOSSES;

    private static final Map<String, String> CRAFTS;

    /// Exact-item placement reactions, checked before the suffix/keyword rules. A value of `""`
    /// marks the item as deliberately not reacted to; an absent entry means no exact override.
    private static final Map<String, String> PLACE_EXACT;

    /// Keywords that mean "stone/rock" for `place_stone`.
    private static final String[] STONE_WORDS;

    /// The situation key for an item put into a furnace as fuel.
    static String fuelKey(String id) {
        // This method never returns null; anything unmatched ends as "fuel_wood_blocks". Order
        // matters: "_hanging_sign" is checked before the general "_sign", and "_button" goes to
        // sticks before the wooden-items rule.
        if (id.equals("lava_bucket")) return "fuel_lava";
        if (id.equals("coal_block")) return "fuel_coal_block";
        if (id.equals("dried_kelp_block")) return "fuel_kelp_block";
        if (id.equals("blaze_rod")) return "fuel_blaze_rod";
        if (id.equals("coal")) return "fuel_coal";
        if (id.equals("charcoal")) return "fuel_charcoal";
        if (id.endsWith("_boat") || id.endsWith("_raft")) return "fuel_boat";
        if (id.endsWith("_hanging_sign")) return "fuel_hanging_sign";
        if (id.endsWith("_wool")) return "fuel_wool";
        if (id.endsWith("_carpet")) return "fuel_carpet";
        if (id.equals("bamboo") || id.equals("scaffolding")) return "fuel_bamboo";
        if (id.equals("dead_bush") || id.endsWith("dry_grass")) return "fuel_dry_plants";
        if (id.equals("stick") || id.endsWith("_sapling") || id.equals("bowl")
                || id.endsWith("_button") || id.endsWith("_propagule")) return "fuel_sticks";
        if (id.startsWith("wooden_") || id.equals("bow") || id.equals("crossbow")
                || id.equals("fishing_rod") || id.endsWith("_sign") || id.endsWith("_door"))
            return "fuel_wooden_items";
        if (id.endsWith("_log") || id.endsWith("_wood") || id.endsWith("_stem")
                || id.endsWith("_hyphae") || id.endsWith("_planks") || id.equals("bamboo_block")
                || id.equals("mangrove_roots"))
            return "fuel_logs";
        return "fuel_wood_blocks";
    }

    /// A reaction for fuel newly placed in the fuel slot of an open furnace-type screen (furnace,
    /// smoker, blast furnace).
    private static void watchFuel(ServerPlayer v, State s) {
        // Leaving a furnace screen clears lastFuel, so reopening with the same fuel reacts again.
        if (v.containerMenu instanceof AbstractFurnaceMenu furnace) {
            ItemStack fuel = furnace.getSlot(1).getItem();
            String id = fuel.isEmpty() ? null : BuiltInRegistries.ITEM.getKey(fuel.getItem()).getPath();
            // The line fires only when the fuel item id changes. Topping up the same stack says
            // nothing. Emptying the slot sets null, so adding fuel again reacts.
            if (id != null && !id.equals(s.lastFuel)) {
                String key = fuelKey(id);
                // fuelKey always yields a key, so its line may not exist; this check skips
                // undefined keys.
                if (Situations.has(key)) post(v, key, 0, null, null, 0L);
            }
            s.lastFuel = id;
        } else {
            s.lastFuel = null;
        }
    }

    private static final Set<String> GEAR;

    private static void onCraft(ServerPlayer v, Item item) {
        // Taking results out of a furnace or smithing table isn't crafting.
        if (isTakingFromFurnace(v) || isTakingFromSmithing(v)) return;
        String id = BuiltInRegistries.ITEM.getKey(item).getPath();
        String key = CRAFTS.get(id);
        // The last underscore segment is the gear type, for example "diamond_pickaxe" gives
        // "pickaxe". An id with no underscore is used whole.
        int cut = id.lastIndexOf('_');
        String last = cut < 0 ? id : id.substring(cut + 1);
        // The endsWith test also catches dyed variants such as "red_bundle".
        if (key == null && id.endsWith("bundle")) key = "craft_bundle";
        // Only netherite, diamond and iron prefixes get material lines. Other materials get
        // "craft_armor" for armor pieces and null otherwise, which posts "craft_generic".
        if (key == null && GEAR.contains(last)) {
            key = id.startsWith("netherite_") ? "craft_netherite_gear"
                    : id.startsWith("diamond_") ? "craft_diamond_gear"
                    : id.startsWith("iron_") ? "craft_iron_gear"
                    : Set.of("helmet", "chestplate", "leggings", "boots").contains(last) ? "craft_armor" : null;
        }
        // The item's display name is passed along for lines that name what was crafted.
        String name = new ItemStack(item).getHoverName().getString();
        post(v, key != null ? key : "craft_generic", 0, name, null, 0L);
    }

    private static void onMusic(ServerPlayer v) {
        if (!(v.level() instanceof ServerLevel level)) return;
        BlockPos at = v.blockPosition();
        JukeboxBlockEntity best = null;
        double bestDist = Double.MAX_VALUE;
        // This scans a 13×13×13 cube (2197 positions) for the nearest jukebox holding an item,
        // using squared distance. On a tie, the first one found is kept.
        for (BlockPos p : BlockPos.betweenClosed(at.offset(-6, -6, -6), at.offset(6, 6, 6))) {
            if (level.getBlockEntity(p) instanceof JukeboxBlockEntity box && !box.getTheItem().isEmpty()) {
                double d = p.distSqr(at);
                if (d < bestDist) { best = box; bestDist = d; }
            }
        }
        if (best == null) return;
        String disc = BuiltInRegistries.ITEM.getKey(best.getTheItem().getItem()).getPath();
        // Items that are not music discs get no line.
        if (!disc.startsWith("music_disc_")) return;
        witness(v, "mem_first_music");
        // The key drops the disc prefix, for example "music_disc_13" gives "music_13".
        postAt(v, "music_" + disc.substring("music_disc_".length()), null, Vec3.atCenterOf(best.getBlockPos()), 0L);
    }

    public static void onLightning(ServerLevel level, LightningBolt bolt) {
        // Every player within 16 blocks of the bolt gets the line at the strike position.
        for (ServerPlayer p : level.players())
            if (p.distanceTo(bolt) <= 16) postAt(p, "lightning", null, bolt.position(), 1200L);
    }

    public static void onEndyEffect(FEnderman endy, MobEffectInstance effect) {
        Player v = endy.getOwnerPlayer();
        if (v == null) return;
        String key = effect.is(MobEffects.HUNGER) ? "endy_effect_hunger"
                : effect.is(MobEffects.POISON) ? "endy_effect_poison"
                : effect.is(MobEffects.WITHER) ? "endy_effect_wither"
                : effect.is(MobEffects.SLOWNESS) ? "endy_effect_slowness"
                : effect.is(MobEffects.WEAKNESS) ? "endy_effect_weakness"
                : effect.is(MobEffects.LEVITATION) ? "endy_effect_levitation"
                : effect.is(MobEffects.BLINDNESS) || effect.is(MobEffects.DARKNESS) ? "endy_effect_blind" : null;
        // Effects not listed above produce no line.
        if (key != null) post(v, key, 600L);
    }

    public static @Nullable String youHurtKey(DamageSource src) {
        // A non-mob source, such as a player or the environment, gives null, and so does a
        // creeper.
        if (!(src.getEntity() instanceof Mob mob) || mob instanceof Creeper) return null;
        // A tamed Endy isn't an enemy, so she draws no "hurt by" line.
        if (mob instanceof FEnderman other && other.isTame()) return null;
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).getPath();
        String kind = switch (id) {
            case "zombie", "husk", "drowned", "zombie_villager", "zombie_horse" -> "zombie";
            case "skeleton", "stray", "bogged", "wither_skeleton", "parched", "skeleton_horse" -> "skeleton";
            case "spider", "cave_spider" -> "spider";
            case "pillager", "vindicator", "evoker", "ravager", "vex", "illusioner", "witch" -> "illager";
            case "piglin", "piglin_brute", "zombified_piglin", "hoglin", "zoglin" -> "piglin";
            case "phantom" -> "phantom";
            case "slime", "magma_cube" -> "slime";
            case "warden" -> "warden";
            case "wolf", "bee", "goat", "polar_bear", "llama", "trader_llama", "panda", "dolphin",
                 "iron_golem", "fox", "axolotl", "pufferfish", "camel", "horse", "donkey", "mule" -> "animal";
            // Mobs not listed fall back to "enderman" for endermen and "mob" for everything else.
            default -> mob instanceof EnderMan ? "enderman" : "mob";
        };
        String key = "hurt_by_" + kind;
        // Null unless Situations defines the "hurt_by_" key.
        return Situations.has(key) ? key : null;
    }

    public static String deathKey(DamageSource src) {
        String cause;
        Entity attacker = src.getEntity();
        // The first match wins. A sonic boom counts as the warden even without an attacker. A
        // player's arrow reads as "player", and a skeleton's arrow reads as "arrow" because the
        // arrow test comes before the Mob test.
        if (attacker instanceof Warden || src.is(DamageTypes.SONIC_BOOM)) cause = "warden";
        else if (attacker instanceof Creeper) cause = "creeper";
        else if (attacker instanceof Player) cause = "player";
        else if (src.getDirectEntity() instanceof AbstractArrow) cause = "arrow";
        else if (attacker instanceof Mob) cause = "mob";
        else cause = damageCause(src, false);
        // An undefined or null cause falls back to the plain "death" key.
        return cause != null && Situations.has("death_" + cause) ? "death_" + cause : "death";
    }

    static @Nullable String placeKey(String id, Block block) {
        String ex = PLACE_EXACT.get(id);
        // An exact entry wins outright. An empty value means no reaction, so it returns null
        // instead of falling through.
        if (ex != null) return ex.isEmpty() ? null : ex;

        // Order matters: "shulker_box" comes before "chest", "_trapdoor" before "_door", and
        // "potent_sulfur" before "sulfur". "_ore" comes before "copper", so "copper_ore" gives
        // "place_ore".
        if (id.endsWith("shulker_box")) return "place_shulker_box";
        if (id.endsWith("chest")) return "place_chest";
        if (id.endsWith("_button") || id.endsWith("_pressure_plate")) return "place_redstone";
        if (id.endsWith("_lantern")) return "place_lantern";
        if (id.equals("lantern")) return "place_lantern";
        if (id.endsWith("froglight")) return "place_light_block";
        if (id.endsWith("candle")) return "place_candle";
        if (id.endsWith("_bed")) return "place_bed";
        if (id.endsWith("_trapdoor")) return "place_trapdoor";
        if (id.endsWith("_door")) return "place_door";
        if (id.endsWith("_sign")) return "place_sign";
        if (id.endsWith("_banner")) return "place_banner";
        // These class checks catch flowers, saplings and crops whatever their id.
        if (block instanceof FlowerBlock || block instanceof TallFlowerBlock || block instanceof FlowerBedBlock)
            return "place_flower";
        if (block instanceof SaplingBlock) return "place_sapling";
        if (block instanceof CropBlock || block instanceof StemBlock) return "place_crops";
        if (id.contains("potent_sulfur")) return "place_potent_sulfur";
        if (id.contains("sulfur") || id.contains("cinnabar")) return "place_sulfur";
        if (id.equals("red_shrub")) return "place_red_shrub";
        if (id.startsWith("purple_") || id.startsWith("purpur") || id.startsWith("amethyst"))
            return "place_purple_block";
        if (id.endsWith("glass") || id.endsWith("glass_pane")) return "place_glass";
        if (id.endsWith("_stairs") || id.endsWith("_slab")) return "place_stairs_slabs";
        if (id.endsWith("_fence") || id.endsWith("_fence_gate") || id.endsWith("_wall")) return "place_fences";
        if (id.contains("coral")) return "place_coral";
        if (id.endsWith("_leaves")) return "place_leaves";
        if (id.endsWith("_ore")) return "place_ore";
        if (id.contains("copper")) return "place_copper";
        if (id.endsWith("_wool") || id.endsWith("_carpet") || id.endsWith("_concrete")
                || id.endsWith("_concrete_powder") || id.endsWith("terracotta")) return "place_colored";
        if (id.endsWith("_log") || id.endsWith("_wood") || id.endsWith("_planks")
                || id.endsWith("_stem") || id.endsWith("_hyphae")) return "place_wood";
        // Stone keywords are tried last, so an earlier suffix wins. For example, a "_stairs" or
        // "_wall" stone block gets its shape key.
        for (String w : STONE_WORDS) if (id.contains(w)) return "place_stone";
        return null;
    }

}
