package net.quaneria.friendlyenderman.client;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.npc.villager.Villager;

/**
 * Bram's appearance override — his own skin texture plus the beard part.
 *
 * <p>Bram is any grown-up villager with the custom name "Bram the Smith" / "Bram" / "Bram Ashworth".
 * The render state is flagged at extract time and later checks read that flag.
 */
public final class BramLook {
    /** Bram's skin texture. */
    public static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("friendlyenderman",
            "textures/entity/bram.png");

    /** The beard part name. */
    public static final String BEARD = "friendlyenderman_beard";

    /**
     * The match is exact and case-sensitive against the plain name string.
     */
    private static final Set<String> NAMES = Set.of("Bram the Smith", "Bram", "Bram Ashworth");

    // render states flagged as Bram; weak keys (via newSetFromMap) so dropped states don't leak
    private static final Set<EntityRenderState> BRAM = Collections.<EntityRenderState>newSetFromMap(new WeakHashMap<>());

    private BramLook() {}

    /** Flags or unflags the render state depending on whether the villager is Bram. */
    public static void extract(Villager villager, EntityRenderState state) {
        // Babies are never flagged, even when they carry the name.
        boolean bram = !villager.isBaby()
                && villager.getCustomName() != null
                && NAMES.contains(villager.getCustomName().getString());
        // Unflagging matters: a state flagged earlier loses the flag once its villager stops
        // qualifying, e.g. after a rename.
        if (bram) BRAM.add(state); else BRAM.remove(state);
    }

    /**
     * Only meaningful after extract() has run for this state, since an unseen state reads as not
     * Bram.
     */
    public static boolean isBram(EntityRenderState state) {
        return BRAM.contains(state);
    }
}
