/*
 * Runs the tamed FEnderman's behaviour goals end to end on a fresh StandInServerMain for each
 * test. Every test lays a stone floor at y 63 so that entities stand at y 64, spawns a tamed
 * enderwoman or Endrina by a typed command, and then types chat lines such as "hey, follow me" or
 * "hey, sit". It advances ticks and checks her mode, position, pose, dance state or the captions
 * the client shows. The helpers floor, ticks, spawnTamed, moveOwner, painting, says and lookAt are
 * shared by all tests. lookAt writes the same yaw and pitch to both the client and the server
 * player.
 */
package net.quaneria.friendlyenderman.entity.custom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.painting.Painting;
import net.minecraft.world.entity.decoration.painting.PaintingVariant;
import net.minecraft.server.StandInServerMain;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.phys.AABB;
import net.quaneria.friendlyenderman.entity.ModEntities;
import net.quaneria.friendlyenderman.entity.Traits;
import org.junit.jupiter.api.Test;

/** The tamed enderers' goals, driven by what the owner says and does. */
class EndererGoalsTest {

    /** A stone floor at y 63 around (cx, cz). */
    static void floor(ServerLevel level, int cx, int cz, int half) {
        // Fills a square of 2*half+1 blocks on a side, so half 48 lays 97 by 97 blocks.
        for (int x = cx - half; x <= cx + half; x++) {
            for (int z = cz - half; z <= cz + half; z++) {
                level.setBlockAndUpdate(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState());
            }
        }
    }

    static void ticks(StandInServerMain host, int n) {
        for (int i = 0; i < n; i++) host.tick();
    }

    /** The owner's command spawns a tamed enderwoman in front of them; she is the only one owned. */
    static FEnderman spawnTamed(StandInServerMain host) {
        host.type("/friendlyenderman spawn enderwoman tamed");
        List<FEnderman> mine = host.level.getEntitiesOfClass(FEnderman.class,
                host.player.getBoundingBox().inflate(8), f -> f.isOwnedBy(host.player));
        // Exactly one tamed one owned by the player may be within 8 blocks, so a leftover owned
        // one fails here.
        assertEquals(1, mine.size());
        FEnderman her = mine.getFirst();
        her.setOnGround(true);
        return her;
    }

    static void moveOwner(StandInServerMain host, double x, double z) {
        // y 64 is the top face of the floor at 63.
        host.player.setPos(x, 64, z);
        host.player.setOnGround(true);
    }

    /** Job: told to follow she walks after the owner, teleports when left far behind, and stays when told to sit. */
    @Test
    void followsWalkingThenTeleportsAndSitsWhenTold() {
        StandInServerMain host = StandInServerMain.boot();
        floor(host.level, 0, 0, 48);
        moveOwner(host, 0.5, 0.5);
        FEnderman her = spawnTamed(host);
        // A freshly spawned tamed enderwoman starts in SIT.
        assertEquals(FEnderman.Mode.SIT, her.getMode());

        host.type("hey, follow me");
        assertEquals(FEnderman.Mode.FOLLOW, her.getMode());
        moveOwner(host, 9.5, 0.5);
        ticks(host, 80);
        double d = her.distanceTo(host.player);
        // With the owner 9 blocks east and 80 ticks of walking, she must end within 3.5 blocks of
        // him.
        assertTrue(d <= 3.5, "walked after the owner: " + d);

        // far behind while the owner stands on the ground: she teleports to them
        moveOwner(host, 40.5, 20.5);
        // From about (9.5, 0.5) the owner is now some 37 blocks off, and 5 ticks are too few to
        // walk that far, so only a teleport ends within 4.
        ticks(host, 5);
        assertTrue(her.distanceTo(host.player) <= 4.0, "caught up: " + her.distanceTo(host.player));

        host.type("hey, sit");
        assertEquals(FEnderman.Mode.SIT, her.getMode());
        double x = her.getX(), z = her.getZ();
        moveOwner(host, 30.5, 20.5);
        ticks(host, 60);
        // Her position has to match exactly (to 1e-9) after 60 ticks while she sits.
        assertEquals(x, her.getX(), 1e-9);
        assertEquals(z, her.getZ(), 1e-9);
    }

    /** Wander strolls only in WANDER; a guard walks back to her post; locked modes are refused. */
    @Test
    void wanderStrollsAndGuardReturnsToPost() {
        StandInServerMain host = StandInServerMain.boot();
        floor(host.level, 0, 0, 40);
        moveOwner(host, 0.5, 0.5);
        FEnderman her = spawnTamed(host);
        // at trust 0 guard duty and wandering are locked: she refuses and stays sitting
        host.type("hey, guard");
        host.type("hey, wander");
        // With trust at 0, both typed orders leave her in SIT.
        assertEquals(FEnderman.Mode.SIT, her.getMode());

        her.setTrustForTest(60);
        host.type("hey, wander");
        assertEquals(FEnderman.Mode.WANDER, her.getMode());
        double x = her.getX(), z = her.getZ();
        boolean moved = false;
        // Ticks for up to 1200 ticks and stops early once she is more than 1 block from her start
        // on either axis.
        for (int i = 0; i < 1200 && !moved; i++) {
            host.tick();
            moved = Math.abs(her.getX() - x) > 1 || Math.abs(her.getZ() - z) > 1;
        }
        assertTrue(moved, "she strolls");

        host.type("hey, guard");
        assertTrue(her.isGuarding());
        BlockPos post = her.getGuardPos();
        // The post is the block she stood on when told to guard.
        assertEquals(her.blockPosition(), post);
        // She is put 12 blocks east of her post and must be within 6 of its centre after 100
        // ticks.
        her.snapTo(post.getX() + 12.5, 64, post.getZ() + 0.5, 0, 0);
        ticks(host, 100);
        double back = Math.sqrt(her.distanceToSqr(post.getX() + 0.5, post.getY(), post.getZ() + 0.5));
        assertTrue(back <= 6.0, "back at her post: " + back);
    }

    /** Dancing by a playing jukebox, a stare-earned lean, and a food standoff each hold her in place. */
    @Test
    void danceLeanAndStandoffHoldHer() {
        StandInServerMain host = StandInServerMain.boot();
        floor(host.level, 0, 0, 40);
        moveOwner(host, 0.5, 0.5);
        FEnderman her = spawnTamed(host);
        her.setTrustForTest(30);
        host.type("hey, follow me");

        // a jukebox playing next to her: she dances and does not follow while the song plays
        BlockPos box = her.blockPosition().east();
        host.level.setBlockAndUpdate(box, Blocks.JUKEBOX.defaultBlockState());
        JukeboxBlockEntity jukebox = new JukeboxBlockEntity(box, Blocks.JUKEBOX.defaultBlockState());
        host.level.setBlockEntity(jukebox);
        // (the stand-in jukebox plays whatever it is given)
        jukebox.setTheItem(new ItemStack(Items.GOAT_HORN));
        ticks(host, 20);
        // A dance value other than 0 means she is dancing.
        assertNotEquals(0, her.getDance());
        double x = her.getX(), z = her.getZ();
        moveOwner(host, 0.5, 12.5);
        ticks(host, 40);
        assertEquals(x, her.getX(), 1e-9, "dancing holds her");
        jukebox.setTheItem(ItemStack.EMPTY);
        // Once the item is removed, 60 ticks are enough for her dance to end and for her to catch
        // up within 3.5.
        ticks(host, 60);
        assertEquals(0, her.getDance());
        assertTrue(her.distanceTo(host.player) <= 3.5, "follows again after the song");

        // the owner close by looks at her head for five seconds: she leans in and faces the owner
        moveOwner(host, her.getX() + 2, her.getZ());
        ticks(host, 20);
        // The look target sits at 85% of her box height, which is her head.
        lookAt(host, her.getX(), her.getY() + her.getBbHeight() * 0.85, her.getZ());
        // 110 ticks is 5.5 seconds at 20 ticks a second, just past the five-second stare.
        ticks(host, 110);
        assertTrue(her.wantsToLookAtOwner(), "leaning");
        assertTrue(her.isLeaningPose());
        // A wrapped yaw of -90 faces +x, which is east, with 5 degrees of slack.
        assertEquals(-90.0F, Mth.wrapDegrees(her.getYHeadRot()), 5.0F, "faces the owner to the east");

        // a wild one angry at a player who shows food stands off: walks up, stops short, no hit
        // (under a roof, so the sky does not make her blink away)
        for (int dx = -1; dx <= 12; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                host.level.setBlockAndUpdate(host.player.blockPosition().offset(dx, 3, dz), Blocks.STONE.defaultBlockState());
            }
        }
        FEnderman wild = ModEntities.FENDERMAN.create(host.level, EntitySpawnReason.NATURAL);
        wild.setNitwit(false);
        wild.setTrait(Traits.NONE); // no personality: no calm-down, no short chase range
        wild.snapTo(host.player.getX() + 10, 64, host.player.getZ(), 0, 0);
        wild.setOnGround(true);
        host.level.addFreshEntity(wild);
        // The chorus fruit in the main hand is the food being shown.
        host.player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.CHORUS_FRUIT));
        float health = host.player.getHealth();
        wild.setTarget(host.player);
        ticks(host, 100);
        assertTrue(wild.isInStandoff());
        double d = wild.distanceTo(host.player);
        assertTrue(d <= 3.0, "walked up: " + d);
        // The player's health has to be unchanged to 1e-6 after 100 ticks.
        assertEquals(health, host.player.getHealth(), 1e-6, "no hit during a standoff");
    }

    /** She picks a block for the owner now and then and hands it over as a gift after carrying it. */
    @Test
    void takesABlockAndBringsItToTheOwner() {
        StandInServerMain host = StandInServerMain.boot();
        // far from the world spawn: blocks near the owner's respawn point are off limits
        floor(host.level, 200, 0, 12);
        moveOwner(host, 200.5, 0.5);
        FEnderman her = spawnTamed(host);
        her.setTrustForTest(30);
        host.type("hey, follow me");
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                BlockPos p = her.blockPosition().offset(dx, 0, dz);
                // The ring of pumpkins is placed at her feet level, leaving out her own block and
                // the player's block.
                if (!p.equals(her.blockPosition()) && !p.equals(host.player.blockPosition())) {
                    host.level.setBlockAndUpdate(p, Blocks.CARVED_PUMPKIN.defaultBlockState());
                }
            }
        }
        // Waits for up to 1200 ticks and stops as soon as she holds a block.
        for (int i = 0; i < 1200 && her.getCarriedBlock() == null; i++) host.tick();
        assertNotNull(her.getCarriedBlock(), "picked a block");
        assertTrue(her.isCarryingForOwner());
        // 620 more ticks are allowed for carrying the block and handing it over.
        ticks(host, 620);
        assertNull(her.getCarriedBlock());
        assertFalse(her.isCarryingForOwner());
        // Only carved pumpkin items within 2 blocks of the owner's block are counted, and exactly
        // one is expected.
        List<ItemEntity> gifts = host.level.getEntitiesOfClass(ItemEntity.class,
                new AABB(host.player.blockPosition()).inflate(2), e -> e.getItem().is(Items.CARVED_PUMPKIN));
        assertEquals(1, gifts.size(), "the gift lies at the owner's feet");
    }

    /** A long stare at freed Endrina's face embarrasses her: she turns her back on the owner. */
    @Test
    void endrinaTurnsAwayFromALongFaceStare() {
        StandInServerMain host = StandInServerMain.boot();
        floor(host.level, 0, 0, 20);
        moveOwner(host, 0.5, 0.5);
        host.type("/friendlyenderman endrina spawn 30");
        FEnderman her = host.level.getEntitiesOfClass(FEnderman.class, host.player.getBoundingBox().inflate(8),
                f -> f.isEndy() && f.isOwnedBy(host.player)).getFirst();
        her.setOnGround(true);
        // She is placed at (0.5, 0.5) and the owner at (2.5, 0.5), 2 blocks east.
        her.snapTo(0.5, 64, 0.5, 0, 0);
        moveOwner(host, 2.5, 0.5);
        boolean turned = false;
        for (int i = 0; i < 800 && !turned; i++) {
            // The owner re-aims at 90% of her height every tick, because she may move while the
            // stare builds.
            lookAt(host, her.getX(), her.getY() + her.getBbHeight() * 0.9, her.getZ());
            host.tick();
            turned = her.isTurningAway();
        }
        assertTrue(turned, "embarrassed, she turns away");
        // once her line about it is said (she faces the owner while speaking) she shows her back:
        // the owner is to the east (yaw -90), so she faces west, head and body
        boolean away = false;
        for (int i = 0; i < 400 && !away; i++) {
            lookAt(host, her.getX(), her.getY() + her.getBbHeight() * 0.9, her.getZ());
            host.tick();
            // She is away once her body yaw wraps to within 20 degrees of 90, which faces west,
            // and she is still turning away.
            away = her.isTurningAway() && Math.abs(Mth.wrapDegrees(her.yBodyRot) - 90.0F) < 20.0F;
        }
        assertTrue(away, "body yaw " + her.yBodyRot);
        // Her navigation must be done, so she is standing rather than walking off.
        assertTrue(her.getNavigation().isDone());
    }

    static Painting painting(ServerLevel level, String variant, double x, double y, double z) {
        Painting p = EntityType.PAINTING.create(level, EntitySpawnReason.NATURAL);
        p.snapTo(x, y, z, 0, 0);
        // The holder is built directly from a key in the painting_variant registry with a 1 by 1
        // PaintingVariant, so only the variant name tells paintings apart.
        ResourceKey<Registry<PaintingVariant>> registry =
                ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("painting_variant"));
        p.setVariant(new Holder.Reference<>(ResourceKey.create(registry, Identifier.withDefaultNamespace(variant)),
                new PaintingVariant(1, 1)));
        level.addFreshEntity(p);
        return p;
    }

    /** Studying a painting for a second, or hitting one, gives freed Endrina something to say about it. */
    @Test
    void paintingsStudiedAndHit() {
        StandInServerMain host = StandInServerMain.boot();
        floor(host.level, 0, 0, 20);
        moveOwner(host, 0.5, 0.5);
        // he stands still beside her: no story for a resting owner in the way
        net.quaneria.friendlyenderman.config.EndrinaSettings.setStories(0);
        host.type("/friendlyenderman endrina spawn 30");
        FEnderman her = host.level.getEntitiesOfClass(FEnderman.class, host.player.getBoundingBox().inflate(8),
                f -> f.isEndy() && f.isOwnedBy(host.player)).getFirst();
        her.snapTo(-2.5, 64, 0.5, 0, 0);
        // 400 ticks pass before the painting is hung.
        ticks(host, 400);
        Painting kebab = painting(host.level, "kebab", 0.5, 65, 5.5);
        lookAt(host, kebab.getX(), kebab.getY() + 0.5, kebab.getZ());
        assertTrue(says(host, 60), "a second's study of the painting gets a line");
        ticks(host, 100);
        // With n at 0, says checks the current frame only and does not tick, confirming that the
        // first caption has cleared.
        assertFalse(says(host, 0));

        // looking away and back at the same painting: nothing more today
        lookAt(host, -10, 65, 0.5);
        ticks(host, 20);
        lookAt(host, kebab.getX(), kebab.getY() + 0.5, kebab.getZ());
        assertFalse(says(host, 100), "this painting was already talked about");
        Painting other = painting(host.level, "wither", 4.5, 65, 5.5);
        lookAt(host, other.getX(), other.getY() + 0.5, other.getZ());
        assertTrue(says(host, 60), "another painting does get a line");
        ticks(host, 100);

        // hitting one: the attack goes on (PASS) and she has something to say about it
        assertEquals(InteractionResult.PASS, AttackEntityCallback.EVENT.invoker()
                .interact(host.player, host.level, InteractionHand.MAIN_HAND, kebab, null));
        assertTrue(says(host, 100), "a hit painting gets a line");
    }

    /** True once the client shows a caption of Endrina's within n ticks. */
    static boolean says(StandInServerMain host, int n) {
        // Checks n+1 frames and ticks only between them, so n 0 inspects the current frame alone.
        // A match is any caption text that starts with "Endrina: ".
        for (int i = 0; i <= n; i++) {
            if (net.minecraft.client.Minecraft.getInstance().lastGui.texts.stream()
                    .anyMatch(t -> t.text().startsWith("Endrina: "))) return true;
            if (i < n) host.tick();
        }
        return false;
    }

    /** Sets the owner's look (client and server) at a point. */
    static void lookAt(StandInServerMain host, double x, double y, double z) {
        double dx = x - host.player.getX();
        double dy = y - host.player.getEyeY();
        double dz = z - host.player.getZ();
        // Yaw is atan2(dz, dx) minus 90 degrees. A target due east (dx 1, dz 0) gives -90, and one
        // due south (dz 1) gives 0.
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        // Pitch is negative when the target is above the eyes, for example dy 1 at horizontal
        // distance 1 gives -45.
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        var local = net.minecraft.client.Minecraft.getInstance().player;
        local.setYRot(yaw);
        local.setYHeadRot(yaw);
        local.setXRot(pitch);
        host.player.setYRot(yaw);
        host.player.setYHeadRot(yaw);
        host.player.setXRot(pitch);
    }
}
