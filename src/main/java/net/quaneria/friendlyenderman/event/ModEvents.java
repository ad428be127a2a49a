/*
 * Ties the mod's server-side reactions to Fabric events: dimension changes, entity and block
 * clicks, deaths, damage, mined blocks, sleep, chat and connections. Each register helper attaches
 * lambdas that filter the event by item, entity type, ownership and side. They then hand off to
 * FEnderman instances or to static helpers in EndyEvents, PortalFollow and FamilyManager. The only
 * state held here is DEATH_FOLLOWERS, which a player's death fills and that player's respawn
 * empties. register() must run once at init. Its call order decides which of the many
 * UseEntityCallback listeners sees a click first, because the first non-PASS result ends that
 * chain.
 */
package net.quaneria.friendlyenderman.event;

import java.util.regex.Pattern;

import net.quaneria.friendlyenderman.FriendlyEnderman;
import net.quaneria.friendlyenderman.entity.ChatCommands;
import net.quaneria.friendlyenderman.entity.Clothing;
import net.quaneria.friendlyenderman.entity.CourtshipManager;
import net.quaneria.friendlyenderman.entity.EndermanReplacer;
import net.quaneria.friendlyenderman.entity.EndyEvents;
import net.quaneria.friendlyenderman.entity.EndyManager;
import net.quaneria.friendlyenderman.entity.FamilyManager;
import net.quaneria.friendlyenderman.entity.MateData;
import net.quaneria.friendlyenderman.entity.ModEntities;
import net.quaneria.friendlyenderman.entity.ModSounds;
import net.quaneria.friendlyenderman.entity.PortalFollow;
import net.quaneria.friendlyenderman.entity.camp.CampManager;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Registers the mod's server-side event callbacks.
 *
 * <p>Most handlers live on the entity side with their systems
 * (EndyEvents, CourtshipManager, ...); the {@code register...} methods
 * below call into them directly.
 */
public final class ModEvents {
    /**
     * Holds only static registration helpers, so it is never instantiated.
     */
    private ModEvents() {}

    /** Owned enderers follow their owner into and out of the End. */
    private static void registerFollowToTheEnd() {
        // Fires after a player has switched dimension; origin is the level left, destination the
        // one entered. The early return drops every trip that neither enters nor leaves the End,
        // such as Nether to overworld.
        net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register((player, origin, destination) -> {
            boolean intoEnd   = destination.dimension() == net.minecraft.world.level.Level.END;
            boolean outOfEnd  = origin.dimension() == net.minecraft.world.level.Level.END;
            if (!intoEnd && !outOfEnd) return;
            // owned enderers still in the world the player left
            java.util.List<? extends FEnderman> mine = origin.getEntities(
                    ModEntities.FENDERMAN,
                    e -> e.isAlive() && e.isOwnedBy(player)
                            && !e.isLeaving() && !e.isCaptive() && !e.isPassenger());
            // Counts only the enderers for which PortalFollow.goTo returned a non-null result, so
            // the award below needs at least one of them to have been placed.
            int moved = 0;
            for (FEnderman enderer : mine) {
                // a random spot 1.5 blocks around the player
                double angle = player.getRandom().nextDouble() * Math.PI * 2;
                net.minecraft.world.phys.Vec3 spot = player.position()
                        .add(Math.cos(angle) * 1.5, 0,
                                Math.sin(angle) * 1.5);
                if (PortalFollow.goTo(enderer, player, destination, spot) != null) {
                    moved++;
                }
            }
            // Only entering the End can earn the award; leaving it still moves the followers but
            // awards nothing.
            if (intoEnd && moved > 0) FEnderman.award(destination, player, "wherever_you_go");
        });
    }

    /** Saddling a mob is told to the endy; shears trim an owned endy's hair. */
    private static void registerEndyHaircut() {
        // The saddle listener only notifies the endy and always returns PASS, so vanilla still
        // puts the saddle on and later listeners still run.
        net.fabricmc.fabric.api.event.player.UseEntityCallback.EVENT.register((player, level, hand, entity, hitResult) -> {
            ItemStack stack = player.getItemInHand(hand);
            // The endy hears about it only when the saddle would actually fit: the mob is alive,
            // adult, not yet saddled and accepts the stack in its saddle slot.
            if (stack.is(Items.SADDLE) && player instanceof net.minecraft.server.level.ServerPlayer sp
                    && entity instanceof net.minecraft.world.entity.Mob mob && mob.isAlive() && !mob.isSaddled()
                    && !mob.isBaby() && mob.isEquippableInSlot(stack, net.minecraft.world.entity.EquipmentSlot.SADDLE))
                EndyEvents.onSaddle(sp);
            return net.minecraft.world.InteractionResult.PASS;
        });
        net.fabricmc.fabric.api.event.player.UseEntityCallback.EVENT.register((player, level, hand, entity, hitResult) -> {
            ItemStack stack = player.getItemInHand(hand);
            // Once an owned endy with hair is hit with shears, SUCCESS is returned on both client
            // and server, which ends the callback chain and keeps vanilla shearing from running.
            // Only the server cuts, and the shears lose one point of durability only when
            // cutEndyHair reports true.
            if (stack.is(Items.SHEARS) && entity instanceof FEnderman endy
                    && endy.isEndy() && endy.isOwnedBy(player) && endy.hasEndyHair()) {
                if (level instanceof net.minecraft.server.level.ServerLevel serverLevel && endy.cutEndyHair(serverLevel, player))
                    stack.hurtAndBreak(1, player, hand);
                return net.minecraft.world.InteractionResult.SUCCESS;
            }
            return net.minecraft.world.InteractionResult.PASS;
        });
    }

    /**
     * Passed as a cooldown argument to post calls in this class; at 20 ticks per second, 1200
     * ticks is 60 seconds.
     */
    private static final long MIN = 1200; // one minute in ticks

    /** Player moments the owner's endy reacts to. */
    private static void registerEndyEvents() {
        // a hostile dies
        net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            // onMonsterDied runs for every Enemy that dies in a server level, whatever killed it.
            if (entity instanceof net.minecraft.world.entity.monster.Enemy
                    && entity.level() instanceof net.minecraft.server.level.ServerLevel fl) {
                FEnderman.onMonsterDied(fl, entity);
            }
            // a guarding enderer killed a hostile: her owner earns the award
            if (entity instanceof net.minecraft.world.entity.monster.Enemy
                    && source.getEntity() instanceof FEnderman guard && guard.isGuarding()
                    && guard.getOwnerOnline() instanceof net.minecraft.server.level.ServerPlayer owner
                    && guard.level() instanceof net.minecraft.server.level.ServerLevel gl) {
                FEnderman.award(gl, owner, "night_watch");
            }
            if (entity instanceof net.minecraft.server.level.ServerPlayer player) {
                // The key comes from deathKey(source), so different death causes post different
                // lines; 24000 ticks is one full in-game day.
                EndyEvents.postRepeatable(player, EndyEvents.deathKey(source), "death_again", 1, 24000, 0, "mem_first_death");
                // followers wait, and are brought along after the respawn
                followersWaitForRespawn(player);
            }
            // a tame endy killed something
            if (source.getEntity() instanceof FEnderman her && her.isEndy() && her.isTame() && entity != her) {
                EndyEvents.onEndyKill(her, entity);
            }
            // Enderers are left out; any other ownable pet counts only when getOwner resolves to a
            // ServerPlayer.
            if (entity instanceof net.minecraft.world.entity.OwnableEntity pet && !(entity instanceof FEnderman)
                    && pet.getOwner() instanceof net.minecraft.server.level.ServerPlayer petOwner) {
                EndyEvents.onPetDied(petOwner, entity, source);
            }
            // The entity != killer test drops deaths the player caused to himself. FEnderman is an
            // EnderMan, so killing an enderer also reaches onEndermanKilled.
            if (source.getEntity() instanceof net.minecraft.server.level.ServerPlayer killer && entity != killer) {
                EndyEvents.onKill(killer, entity);
                if (entity instanceof net.minecraft.world.entity.monster.EnderMan victim
                        && killer.level() instanceof net.minecraft.server.level.ServerLevel lvl) {
                    FEnderman.onEndermanKilled(lvl, killer, victim);
                }
            }
        });
        // alive is true when the player is carried over without dying, as when leaving the End;
        // waiting followers are then left in place and no respawn line is posted.
        net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            if (alive) return;                      // returning from the End, not a death
            // Waiting followers are moved first. The respawn line follows only when the player has
            // an endy and she is not in the waiting-for-respawn state.
            bringFollowersToRespawn(newPlayer);
            FEnderman endy = EndyEvents.endyOf(newPlayer);
            if (endy != null && !endy.isWaitingForRespawn()) EndyEvents.post(newPlayer, "respawn");
        });
        // the player is hurt
        net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, baseDamage, damageTaken, blocked) -> {
            // damageTaken is the amount after reductions, so a fully blocked or absorbed hit (0)
            // is ignored, as is damage to dead players or non-players.
            if (!(entity instanceof net.minecraft.server.level.ServerPlayer player)
                    || !player.isAlive() || damageTaken <= 0F) return;
            // hurt by a creeper
            if (source.getEntity() instanceof net.minecraft.world.entity.monster.Creeper || source.getDirectEntity() instanceof net.minecraft.world.entity.monster.Creeper) {
                EndyEvents.witness(player, "mem_creeper_boom");
                EndyEvents.onCreeperBoom(player);
            }
            // The branches form a priority chain and post at most one line per hit: lava, then
            // fire kinds, a fall of 4 or more damage (two hearts), drowning, health at or below 6
            // (three hearts) after the hit, and finally the generic branch.
            if (source.is(net.minecraft.world.damagesource.DamageTypes.LAVA)) EndyEvents.postRepeatable(player, "in_lava", "in_lava", 0, 12000, 600, null);
            else if (source.is(net.minecraft.world.damagesource.DamageTypes.IN_FIRE) || source.is(net.minecraft.world.damagesource.DamageTypes.ON_FIRE) || source.is(net.minecraft.world.damagesource.DamageTypes.CAMPFIRE)) EndyEvents.post(player, "on_fire", ModEvents.MIN);
            else if (source.is(net.minecraft.world.damagesource.DamageTypes.FALL) && damageTaken >= 4F) EndyEvents.postRepeatable(player, "fall_far", "fall_far", 0, 12000, 10 * 20, null);
            else if (source.is(net.minecraft.world.damagesource.DamageTypes.DROWN)) EndyEvents.post(player, "drowning", ModEvents.MIN);
            else if (player.getHealth() <= 6F) EndyEvents.post(player, "low_health", 0, null, "mem_close_call", ModEvents.MIN);
            else {
                // a line for this particular damage source, if there is one
                if (damageTaken >= 1F) {
                    String hurtKey = EndyEvents.youHurtKey(source);
                    if (hurtKey != null) { EndyEvents.post(player, hurtKey, ModEvents.MIN); return; }
                }
                if (damageTaken >= 3F) {
                    EndyEvents.post(player, "hurt", ModEvents.MIN);
                }
            }
        });
        // entities hidden by a scene can't be hurt by mobs, except by tame enderers
        net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) ->
                !(FEnderman.sceneHidden(entity)
                        && source.getEntity() instanceof net.minecraft.world.entity.Mob m
                        && !(m instanceof FEnderman f && f.isTame())));
        // mined blocks
        net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, blockEntity) -> {
            // Diamonds and ancient debris carry a first-time memory key; emeralds do not. Any
            // other block first tries mineKey on its registry path (the part after the namespace).
            // If that gives nothing, onVillageFood runs, and onBlockBroken runs only when
            // onVillageFood returns false.
            if (state.is(net.minecraft.world.level.block.Blocks.DIAMOND_ORE) || state.is(net.minecraft.world.level.block.Blocks.DEEPSLATE_DIAMOND_ORE)) EndyEvents.post(player, "diamonds", 0, null, "mem_first_diamonds", MIN);
            else if (state.is(net.minecraft.world.level.block.Blocks.ANCIENT_DEBRIS)) EndyEvents.post(player, "ancient_debris", 0, null, "mem_first_debris", MIN);
            else if (state.is(net.minecraft.world.level.block.Blocks.EMERALD_ORE) || state.is(net.minecraft.world.level.block.Blocks.DEEPSLATE_EMERALD_ORE)) EndyEvents.post(player, "emeralds", MIN);
            else {
                String mineKey = EndyEvents.mineKey(net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath());
                if (mineKey != null) EndyEvents.post(player, mineKey, MIN);
                else if (!EndyEvents.onVillageFood(player, pos, state))
                    EndyEvents.onBlockBroken(player, state);
            }
        });
        // doors, village chests, loot chests, beds outside the overworld, note blocks on copper
        net.fabricmc.fabric.api.event.player.UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            // Server side and main hand only, so one right-click is handled once even though
            // Fabric fires this callback again for the off hand.
            if (level.isClientSide() || hand != net.minecraft.world.InteractionHand.MAIN_HAND) return net.minecraft.world.InteractionResult.PASS;
            net.minecraft.core.BlockPos pos = hit.getBlockPos();
            net.minecraft.world.level.block.state.BlockState clicked = level.getBlockState(pos);
            // Iron doors and sneaking clicks are left out; every other door reports its position
            // to onVillageDoor.
            if (player instanceof net.minecraft.server.level.ServerPlayer sp && clicked.getBlock() instanceof net.minecraft.world.level.block.DoorBlock
                    && !clicked.is(net.minecraft.world.level.block.Blocks.IRON_DOOR) && !player.isSecondaryUseActive())
                EndyEvents.onVillageDoor(sp, pos);
            // a village chest or barrel handled by EndyEvents skips the rest
            if (!(player instanceof net.minecraft.server.level.ServerPlayer sp1)
                    || !((level.getBlockEntity(pos) instanceof net.minecraft.world.level.block.entity.ChestBlockEntity
                          || level.getBlockEntity(pos) instanceof net.minecraft.world.level.block.entity.BarrelBlockEntity)
                          && EndyEvents.onVillageChest(sp1, pos))) {
                BlockEntity blockEntity = level.getBlockEntity(pos);
                // This callback runs before the block's own use handling, and vanilla clears the
                // loot table once it rolls the loot, so this test matches a container that still
                // holds unrolled structure loot.
                if (blockEntity instanceof RandomizableContainer container && container.getLootTable() != null)
                    EndyEvents.post(player, "structure_chest", MIN);
                else if (level.getBlockState(pos).getBlock() instanceof net.minecraft.world.level.block.BedBlock && level.dimension() != net.minecraft.world.level.Level.OVERWORLD)
                    EndyEvents.post(player, "bed_explode", 600);
                else if (level.getBlockState(pos).is(net.minecraft.world.level.block.Blocks.NOTE_BLOCK) && net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos.below()).getBlock()).getPath().contains("copper"))
                    EndyEvents.post(player, "trumpet", MIN);
            }
            return net.minecraft.world.InteractionResult.PASS;
        });
        // first Nether, first End
        net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register((player, origin, destination) -> {
            // Nether and End arrivals pass a memory key with a zero cooldown; overworld arrivals
            // use the short post form.
            if (destination.dimension() == net.minecraft.world.level.Level.NETHER) EndyEvents.post(player, "enter_nether", 0, null, "mem_first_nether", 0L);
            else if (destination.dimension() == net.minecraft.world.level.Level.END) EndyEvents.post(player, "enter_end", 0, null, "mem_first_end", 0L);
            else if (destination.dimension() == net.minecraft.world.level.Level.OVERWORLD) EndyEvents.post(player, "enter_overworld");
        });
        // going to bed and waking up
        net.fabricmc.fabric.api.entity.event.v1.EntitySleepEvents.START_SLEEPING.register((entity, pos) -> {
            // onStartSleeping gets the bed position, and FEnderman.onOwnerSleeps is then told
            // about the sleeping owner in his level.
            if (entity instanceof net.minecraft.server.level.ServerPlayer player) {
                EndyEvents.onStartSleeping(player, pos);
                FEnderman.onOwnerSleeps(player.level(), player);
            }
        });
        net.fabricmc.fabric.api.entity.event.v1.EntitySleepEvents.STOP_SLEEPING.register((entity, pos) -> {
            if (entity instanceof net.minecraft.server.level.ServerPlayer player)
                EndyEvents.onStopSleeping(player);
        });
        // a golden dandelion used on a baby
        net.fabricmc.fabric.api.event.player.UseEntityCallback.EVENT.register((player, level, hand, entity, hitResult) -> {
            // Any baby living entity counts, not just enderers. This listener returns PASS and is
            // registered before registerGoldenDandelion, so both react to the same click on a baby
            // enderer.
            if (!level.isClientSide() && player.getItemInHand(hand).is(net.minecraft.world.item.Items.GOLDEN_DANDELION)
                    && entity instanceof net.minecraft.world.entity.LivingEntity living
                    && (living.isBaby() || (entity instanceof FEnderman f && f.isBabyEnderman())))
                EndyEvents.post(player, "golden_dandelion");
            return net.minecraft.world.InteractionResult.PASS;
        });
        // a book toggles the owner's endy's mute
        net.fabricmc.fabric.api.event.player.UseEntityCallback.EVENT.register((player, level, hand, entity, hitResult) -> {
            // SUCCESS is returned on both sides for a qualifying endy, so the book is not used
            // further. The mute toggles only on the server.
            if (player.getItemInHand(hand).is(net.minecraft.world.item.Items.BOOK)
                    && entity instanceof FEnderman endy && endy.isEndy() && endy.isOwnedBy(player) && !endy.isCaptive()) {
                if (level instanceof net.minecraft.server.level.ServerLevel serverLevel) EndyEvents.toggleMute(serverLevel, endy, player);
                return net.minecraft.world.InteractionResult.SUCCESS;
            }
            return net.minecraft.world.InteractionResult.PASS;
        });
    }

    // followers left behind at each player's death, by player UUID; consumed on respawn
    private static final java.util.Map<java.util.UUID, java.util.List<java.util.UUID>> DEATH_FOLLOWERS = new java.util.HashMap<>();

    /**
     * Runs from the AFTER_DEATH listener while the player is still in the level he died in, which
     * is the only level searched. Endies and FOLLOW-mode enderers qualify; the rest stay where
     * they are.
     */
    private static void followersWaitForRespawn(net.minecraft.server.level.ServerPlayer player) {
        if (!(player.level() instanceof net.minecraft.server.level.ServerLevel level)) return;
        for (FEnderman enderer : level.getEntities(ModEntities.FENDERMAN, e ->
                e.isAlive() && e.isOwnedBy(player) && !e.isLeaving() && !e.isCaptive()
                        && !e.isPassenger() && (e.isEndy() || e.getMode() == FEnderman.Mode.FOLLOW))) {
            enderer.returnToOwnerAfterDeath();
            // Adds to the list under the player's UUID, so the list keeps growing until
            // bringFollowersToRespawn removes it.
            DEATH_FOLLOWERS.computeIfAbsent(player.getUUID(), k -> new java.util.ArrayList<>()).add(enderer.getUUID());
        }
    }

    /** After the respawn, the followers still waiting are brought to the player. */
    private static void bringFollowersToRespawn(net.minecraft.server.level.ServerPlayer player) {
        // remove both reads and clears the entry, so a later respawn cannot bring the same
        // followers again.
        java.util.List<java.util.UUID> ids = DEATH_FOLLOWERS.remove(player.getUUID());
        // player.level() here is the level the player respawned in, which becomes the followers'
        // destination.
        if (ids == null || !(player.level() instanceof net.minecraft.server.level.ServerLevel spawnLevel)) return;
        int moved = 0;
        // The followers may be in any dimension, so every server level is searched by UUID, and
        // the break stops after the first level that holds her. Example: three ids with two
        // enderers found still waiting logs "2 of 3".
        for (java.util.UUID id : ids)
            for (net.minecraft.server.level.ServerLevel level : player.level().getServer().getAllLevels()) {
                Entity e = level.getEntity(id);
                if (e instanceof FEnderman enderer && enderer.isAlive() && enderer.isWaitingForRespawn()) {
                    enderer.goToOwnerNow(player, spawnLevel);
                    moved++;
                    break;
                }
            }
        FriendlyEnderman.LOGGER.info("{} respawned: {} of {} enderers came along",
                player.getName().getString(), moved, ids.size());
    }

    /** Call once on mod init: registers all event subscribers. */
    public static void register() {
        // registration order matters where two callbacks live on the same event:
        // Fabric runs callbacks in the order they were registered
        EndermanReplacer.register();
        CourtshipManager.register();
        FamilyManager.register();
        EndyManager.register();
        CampManager.register();
        ModSounds.register();
        // Examples of the order at work: registerEndyEvents' dandelion listener runs before
        // registerGoldenDandelion's, and registerExtras' catch-all onUseEntity comes after every
        // listener above it. That catch-all never sees a click one of them ended with SUCCESS.
        registerEndyHaircut();
        registerEndyEvents();
        registerFollowToTheEnd();
        registerSpawnEggBaby();
        registerGoldenDandelion();
        registerChorusFeeding();
        registerOwnerClicks();
        registerExtras();
        registerDefendOwner();
        registerNameCalls();
        PortalFollow.register();
    }

    /** Owned enderers join fights their owner starts or is hurt in. */
    private static void registerDefendOwner() {
        net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, baseDamage, damageTaken, blocked) -> {
            // a monster was hit by something
            if (entity instanceof net.minecraft.world.entity.monster.Enemy && source.getEntity() != null && damageTaken > 0F)
                FEnderman.onMonsterHit(entity, source.getEntity());
            // the owner hits a monster, a player, or a mob targeting him: nearby enderers join in
            if (source.getEntity() instanceof net.minecraft.world.entity.player.Player owner
                    && owner.level() instanceof net.minecraft.server.level.ServerLevel ownerLevel
                    && entity != owner
                    && (entity instanceof net.minecraft.world.entity.monster.Enemy
                            || entity instanceof net.minecraft.world.entity.player.Player
                            || (entity instanceof net.minecraft.world.entity.Mob mob && mob.getTarget() == owner))) {
                for (FEnderman enderer : ownerLevel.getEntitiesOfClass(FEnderman.class,
                        owner.getBoundingBox().inflate(16D), e -> e.isOwnedBy(owner) && e != entity))
                    enderer.helpOwnerAttack(entity);
            }
            // something other than an enderman hurts the owner
            if (entity instanceof net.minecraft.world.entity.player.Player victim
                    && source.getEntity() instanceof net.minecraft.world.entity.LivingEntity attacker
                    && attacker != victim && !(attacker instanceof net.minecraft.world.entity.monster.EnderMan)
                    && victim.level() instanceof net.minecraft.server.level.ServerLevel victimLevel)
                for (FEnderman enderer : victimLevel.getEntitiesOfClass(FEnderman.class,
                        victim.getBoundingBox().inflate(16D), e -> e.isOwnedBy(victim)))
                    enderer.helpOwnerAttack(attacker);
            // an enderman hurts the owner
            if (entity instanceof net.minecraft.world.entity.player.Player player
                    && source.getEntity() instanceof net.minecraft.world.entity.monster.EnderMan attacker
                    && player.level() instanceof net.minecraft.server.level.ServerLevel level)
                for (FEnderman enderer : level.getEntitiesOfClass(FEnderman.class,
                        player.getBoundingBox().inflate(16D),
                        e -> e.isOwnedBy(player) && e != attacker))
                    enderer.defendOwnerFrom(attacker);
        });
    }

    // "come" as a whole word: "welcome" does not match
    private static final Pattern WORD_COME = Pattern.compile("(?iu)(^|[^\\p{L}\\p{N}])come($|[^\\p{L}\\p{N}])");

    // "hey ... course/lesson N": asks the endy for a numbered course, in digits or words
    private static final Pattern COURSE_ASK = Pattern.compile("(?iu)\\bhey\\b.*?\\b(?:course|lesson)(?:'?s)?\\b\\s*#?\\s*(.*)");
    /**
     * The index in UNITS is the word's value, so indexOf gives the number directly: "seven" sits
     * at index 7.
     */
    private static final java.util.List<String> UNITS = java.util.List.of("zero", "one", "two",
            "three", "four", "five", "six", "seven", "eight", "nine", "ten", "eleven", "twelve",
            "thirteen", "fourteen", "fifteen", "sixteen", "seventeen", "eighteen", "nineteen");
    /**
     * The two empty entries keep indices aligned, so TENS.indexOf(w) * 10 is the value: "forty" at
     * index 4 gives 40.
     */
    private static final java.util.List<String> TENS = java.util.List.of("", "", "twenty", "thirty",
            "forty", "fifty", "sixty", "seventy", "eighty", "ninety");

    /** Reads a spoken number: digits at the front, or words with the usual slip-ups. */
    static int courseNumber(String text) {
        // Only up to three leading digits are read, and they must start the text: "12 please"
        // gives 12, and "1234" gives 123.
        java.util.regex.Matcher digits = java.util.regex.Pattern.compile("^(\\d{1,3})").matcher(text);
        if (digits.find()) return Integer.parseInt(digits.group(1));
        int total = -1;
        // Splitting on spaces and hyphens lets "twenty-one" and "twenty one" read the same.
        // Stripping non-letters drops punctuation such as a trailing comma.
        for (String raw : text.toLowerCase(java.util.Locale.ROOT).split("[\\s\\-]+")) {
            String w = raw.replaceAll("[^a-z]", "");
            // A plural slip such as "fives" becomes "five", while words already in either list,
            // like "six", keep their final s.
            if (w.endsWith("s") && !UNITS.contains(w) && !TENS.contains(w)) w = w.substring(0, w.length() - 1);
            if (w.equals("and") && total >= 0) continue;                            // "one hundred and one"
            int u = UNITS.indexOf(w), t = TENS.indexOf(w);
            // Trace of "a hundred and one": "a" sets total to 1, "hundred" makes it 100, "and" is
            // skipped since total >= 0, and "one" gives 101. "twenty one" goes 20 then 21, and
            // "hundred" alone gives 100 through Math.max(1, -1).
            if (w.equals("hundred")) total = Math.max(1, total) * 100;
            else if (w.equals("a") && total < 0) total = 1;                         // "a hundred and one"
            else if (u >= 0) total = Math.max(0, total) + u;
            else if (t >= 2) total = Math.max(0, total) + t * 10;
            else break;                                                             // any other word ends the number
        }
        // Returns -1 when no digits lead and the first word is no number word. An empty word also
        // stops here, because it sits at TENS index 0 and fails t >= 2.
        return total;
    }

    private static void registerNameCalls() {
        net.fabricmc.fabric.api.message.v1.ServerMessageEvents.CHAT_MESSAGE.register((message, sender, params) -> {
            // signedContent is the message text as the player typed it, before any chat
            // decoration.
            String text = message.signedContent();
            if (text.isBlank() || !(sender.level() instanceof net.minecraft.server.level.ServerLevel level)) return;
            // a course asked for: the sender's endy within 64 blocks answers
            java.util.regex.Matcher course = COURSE_ASK.matcher(text);
            // Zero and unreadable numbers fall through to normal chat handling. So does a valid
            // number when the sender has no endy or she is more than 64 blocks away.
            int number = course.find() ? courseNumber(course.group(1).trim()) : -1;
            if (number > 0) {
                FEnderman endy = EndyEvents.endyOf(sender);
                if (endy != null && endy.distanceTo(sender) <= 64F) {
                    EndyEvents.requestCourse(level, endy, number);
                    return;
                }
            }
            ChatCommands.Cmd cmd = ChatCommands.parse(text);
            // a far endy called by name comes to the sender
            FEnderman far = EndyEvents.endyOf(sender);
            // The far call needs the endy in the sender's level, more than 64 blocks off, named,
            // not riding and not in a scene. The message must carry no command or the COME
            // command.
            if (far != null && far.level() == level && far.distanceTo(sender) > 64F && far.hasCustomName()
                    && (cmd == null || cmd == ChatCommands.Cmd.COME) && !far.isPassenger() && !far.inScene()) {
                String farName = far.getCustomName().getString().trim();
                // Pattern.quote makes the name match literally even when it holds regex
                // characters. The letter-or-digit boundaries mean "Ann" does not match inside
                // "Anna".
                if (!farName.isEmpty() && java.util.regex.Pattern
                        .compile("(?iu)(^|[^\\p{L}\\p{N}])" + java.util.regex.Pattern.quote(farName) + "($|[^\\p{L}\\p{N}])")
                        .matcher(text).find())
                    PortalFollow.goTo(far, sender, level, sender.position());
            }
            // Every named, tame enderer the sender owns within the 64-block box who is named in
            // the message reacts. With several matches, each one responds, and called records that
            // at least one did.
            boolean called = false;
            for (FEnderman enderer : level.getEntitiesOfClass(FEnderman.class,
                    sender.getBoundingBox().inflate(64D),
                    e -> e.isOwnedBy(sender) && e.isTame() && e.hasCustomName())) {
                String name = enderer.getCustomName().getString().trim();
                if (name.isEmpty()) continue;
                // the name must appear as a whole word, and a name with spaces as typed
                if (!java.util.regex.Pattern
                        .compile("(?iu)(^|[^\\p{L}\\p{N}])" + java.util.regex.Pattern.quote(name) + "($|[^\\p{L}\\p{N}])")
                        .matcher(text).find()) continue;
                called = true;
                if (cmd == null) enderer.onNameCalled(level, sender, false);
                else enderer.onChatCommand(level, sender, cmd);
            }
            // When a command with "hey" names no enderer, the nearest owned tame adult within the
            // 64-block box takes it. The squared distance orders them without a square root.
            if (!called && cmd != null && ChatCommands.saysHey(text)) {
                FEnderman nearest = level.getEntitiesOfClass(FEnderman.class,
                        sender.getBoundingBox().inflate(64D),
                        e -> e.isOwnedBy(sender) && e.isTame() && !e.isBabyEnderman()).stream()
                        .min(java.util.Comparator.comparingDouble(e -> e.distanceToSqr(sender)))
                        .orElse(null);
                if (nearest != null) nearest.onChatCommand(level, sender, cmd);
            }
        });
    }

    private static void registerExtras() {
        // amethyst shards grow an owned endy's ears
        net.fabricmc.fabric.api.event.player.UseEntityCallback.EVENT.register((player, level, hand, entity, hitResult) -> {
            ItemStack stack = player.getItemInHand(hand);
            // SUCCESS is returned on both sides once an owned endy is clicked with amethyst,
            // ending the chain; the ears grow only on the server.
            if (stack.is(Items.AMETHYST_SHARD) && entity instanceof FEnderman f && f.isEndy() && f.isOwnedBy(player)) {
                if (level instanceof net.minecraft.server.level.ServerLevel serverLevel) f.growEarsWith(serverLevel, player, stack);
                return net.minecraft.world.InteractionResult.SUCCESS;
            }
            return net.minecraft.world.InteractionResult.PASS;
        });
        // another player pets a tame endy on the head
        net.fabricmc.fabric.api.event.player.UseEntityCallback.EVENT.register((player, level, hand, entity, hitResult) -> {
            // Only another player's empty main hand counts, and only when isPointedAtHead reports
            // the click on her head. The owner's own bare-hand clicks are claimed earlier by
            // registerOwnerClicks.
            if (!level.isClientSide() && hand == net.minecraft.world.InteractionHand.MAIN_HAND
                    && player.getMainHandItem().isEmpty()
                    && entity instanceof FEnderman f && f.isEndy() && f.isTame() && !f.isOwnedBy(player)
                    && player instanceof net.minecraft.server.level.ServerPlayer sp && f.isPointedAtHead(player))
                EndyEvents.onOtherPet(f, sp);
            return net.minecraft.world.InteractionResult.PASS;
        });
        // join and leave
        net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                EndyEvents.onPlayerJoinOrLeave(server, handler.getPlayer(), true));
        net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                EndyEvents.onPlayerJoinOrLeave(server, handler.getPlayer(), false));
        // any main-hand use of an entity or block
        net.fabricmc.fabric.api.event.player.UseEntityCallback.EVENT.register((player, level, hand, entity, hitResult) -> {
            if (!level.isClientSide() && hand == net.minecraft.world.InteractionHand.MAIN_HAND
                    && player instanceof net.minecraft.server.level.ServerPlayer sp)
                EndyEvents.onUseEntity(sp, entity, player.getItemInHand(hand));
            return net.minecraft.world.InteractionResult.PASS;
        });
        // The earlier UseBlockCallback in registerEndyEvents always returns PASS, so this listener
        // also sees the clicks it handled.
        net.fabricmc.fabric.api.event.player.UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            if (!level.isClientSide() && hand == net.minecraft.world.InteractionHand.MAIN_HAND
                    && player instanceof net.minecraft.server.level.ServerPlayer sp)
                EndyEvents.onUseBlock(sp, level.getBlockState(hit.getBlockPos()), player.getItemInHand(hand));
            return net.minecraft.world.InteractionResult.PASS;
        });
    }

    /** Clicks on an enderer: clothing items dress her; the owner's bare hand
     * undresses her when sneaking, otherwise it is an owner click. */
    private static void registerOwnerClicks() {
        // dressing items go on
        net.fabricmc.fabric.api.event.player.UseEntityCallback.EVENT.register((player, level, hand, entity, hitResult) -> {
            // A non-zero outfit or flower code from Clothing marks the stack as wearable. The
            // click is claimed even on the client so that the item's own use does not also happen.
            ItemStack stack = player.getItemInHand(hand);
            if (entity instanceof FEnderman enderer && enderer.canBeDressedBy(player)
                    && (Clothing.outfitOf(stack) != 0 || Clothing.flowerOf(stack) != 0)) {
                if (level instanceof net.minecraft.server.level.ServerLevel serverLevel) enderer.dressWith(serverLevel, player, stack);
                return net.minecraft.world.InteractionResult.SUCCESS;
            }
            return net.minecraft.world.InteractionResult.PASS;
        });
        // bare hand, owner: sneak to undress, otherwise an owner click
        net.fabricmc.fabric.api.event.player.UseEntityCallback.EVENT.register((player, level, hand, entity, hitResult) -> {
            // Sneaking undresses only an enderer who wears an outfit or head flower. Every other
            // bare-hand owner click, sneaking or not, becomes ownerClick.
            if (hand == net.minecraft.world.InteractionHand.MAIN_HAND && player.getMainHandItem().isEmpty()
                    && entity instanceof FEnderman enderer && enderer.isOwnedBy(player)) {
                if (player.isShiftKeyDown() && (enderer.getOutfit() != 0 || enderer.getHeadFlower() != 0)) {
                    if (level instanceof net.minecraft.server.level.ServerLevel) enderer.undress(player);
                    return net.minecraft.world.InteractionResult.SUCCESS;
                }
                if (level instanceof net.minecraft.server.level.ServerLevel) enderer.ownerClick(player);
                return net.minecraft.world.InteractionResult.SUCCESS;
            }
            return net.minecraft.world.InteractionResult.PASS;
        });
    }

    /** Food on an enderer feeds her; a tame endy refuses food from strangers. */
    private static void registerChorusFeeding() {
        net.fabricmc.fabric.api.event.player.UseEntityCallback.EVENT.register((player, level, hand, entity, hitResult) -> {
            ItemStack stack = player.getItemInHand(hand);
            // Endrina food counts only for a tame endy, while isFood stacks count for any enderer.
            // Nitwits, captives and spectators get PASS, so the click goes on to later listeners.
            boolean endrinaFood = entity instanceof FEnderman f && f.isEndy() && f.isTame()
                    && FEnderman.isEndrinaFood(stack);
            if (!(FEnderman.isFood(stack) || endrinaFood)
                    || !(entity instanceof FEnderman enderer)
                    || enderer.isNitwit() || enderer.isCaptive() || player.isSpectator())
                return net.minecraft.world.InteractionResult.PASS;
            // A tame endy refuses food from anyone but her owner, and the food is kept. An untamed
            // enderer can still be fed by anyone.
            if (enderer.isEndy() && enderer.isTame() && !enderer.isOwnedBy(player)) {
                if (player instanceof net.minecraft.server.level.ServerPlayer sp) enderer.refuseStranger(sp);
                return net.minecraft.world.InteractionResult.SUCCESS;
            }
            if (level instanceof net.minecraft.server.level.ServerLevel serverLevel) enderer.feed(serverLevel, player, stack);

            return net.minecraft.world.InteractionResult.SUCCESS;
        });
    }

    /** Spawn egg on an enderer or a nitwit enderman: a baby enderer with its parents set. */
    private static void registerSpawnEggBaby() {
        net.fabricmc.fabric.api.event.player.UseEntityCallback.EVENT.register((player, level, hand, entity, hitResult) -> {
            ItemStack stack = player.getItemInHand(hand);
            // A plain enderman counts as a nitwit parent only through the entity tag; enderers are
            // tested through isNitwit below.
            boolean onNitwit = entity instanceof net.minecraft.world.entity.monster.EnderMan e
                    && !(entity instanceof FEnderman)
                    && e.entityTags().contains("friendlyenderman.nitwit");
            if (!stack.is(Items.ENDERMAN_SPAWN_EGG) || !(entity instanceof FEnderman || onNitwit))
                return net.minecraft.world.InteractionResult.PASS;
            // The cast holds because the test above lets only enderers, which are EnderMan
            // subclasses, or tagged plain endermen reach this point.
            net.minecraft.world.entity.monster.EnderMan parent = (net.minecraft.world.entity.monster.EnderMan) entity;
            if (level instanceof net.minecraft.server.level.ServerLevel serverLevel) {
                FEnderman baby = ModEntities.FENDERMAN.create(serverLevel, net.minecraft.world.entity.EntitySpawnReason.SPAWN_ITEM_USE);
                if (baby != null) {
                    baby.setBabyEnderman(true);
                    baby.setNitwit(onNitwit || (parent instanceof FEnderman f && f.isNitwit()));
                    // The baby appears at the parent's position and facing, with pitch reset to 0.
                    baby.snapTo(parent.getX(), parent.getY(), parent.getZ(), parent.getYRot(), 0F);
                    // For a nitwit baby the parent is tested with isNitwitMother, otherwise with
                    // canBeMother. Dad is chosen only when mum failed, the parent is not female
                    // and is not a baby enderer. When neither holds, the baby is spawned with no
                    // parents or name set.
                    boolean mum = baby.isNitwit() ? FEnderman.isNitwitMother(parent)
                            : parent instanceof FEnderman f && f.canBeMother();
                    boolean dad = !mum && !FamilyManager.isFemale(parent)
                            && !(parent instanceof FEnderman f && f.isBabyEnderman());
                    // The other parent comes from MateData.getMate on the clicked parent, so the
                    // clicked enderer and her mate both get recorded.
                    if (mum) { baby.setMother(parent.getUUID()); baby.setFather(MateData.getMate(parent)); }
                    else if (dad) { baby.setFather(parent.getUUID()); baby.setMother(MateData.getMate(parent)); }
                    if (mum) FamilyManager.nameBaby(baby, parent, null);
                    else if (dad) FamilyManager.nameBaby(baby, null, parent);
                    serverLevel.addFreshEntity(baby);
                    // One egg is consumed only when a baby was actually created. The click is
                    // claimed with SUCCESS either way, so the vanilla spawn egg never spawns its
                    // own enderman here.
                    stack.consume(1, player);
                }
            }
            return net.minecraft.world.InteractionResult.SUCCESS;
        });
    }

    /** Golden Dandelion on a baby enderer toggles her age lock. */
    private static void registerGoldenDandelion() {
        net.fabricmc.fabric.api.event.player.UseEntityCallback.EVENT.register((player, level, hand, entity, hitResult) -> {
            ItemStack stack = player.getItemInHand(hand);
            if (!stack.is(Items.GOLDEN_DANDELION) || !(entity instanceof FEnderman baby) ||
                    !baby.isBabyEnderman())
                return net.minecraft.world.InteractionResult.PASS;
            if (level instanceof net.minecraft.server.level.ServerLevel serverLevel) {
                // Each use flips the lock, so a second dandelion on the same baby unlocks her
                // again. The use and unuse sounds tell the two states apart.
                boolean lock = !baby.isAgeLocked();
                baby.setAgeLocked(lock);
                serverLevel.playSound(null, baby.getX(), baby.getY(), baby.getZ(),
                        lock ? SoundEvents.GOLDEN_DANDELION_USE : SoundEvents.GOLDEN_DANDELION_UNUSE,
                        SoundSource.NEUTRAL, 1.0F, 1.0F);
                // Eight particles are spread by 0.3 on each axis around the baby's mid-height
                // point.
                serverLevel.sendParticles(ParticleTypes.HAPPY_VILLAGER, baby.getX(), baby.getY(0.5), baby.getZ(), 8, 0.3, 0.3, 0.3, 0.0);
                stack.consume(1, player);
            }
            // SUCCESS is returned on both sides for a baby enderer, ending the chain so the
            // dandelion is not used further.
            return net.minecraft.world.InteractionResult.SUCCESS;
        });
    }
}
