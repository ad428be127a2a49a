/*
 * Bakes the vanilla villager layer and checks that the head carries an extra beard part of eight
 * cubes. It then animates the model once with a default render state and checks that the beard is
 * hidden while the hat stays shown.
 */
package net.quaneria.friendlyenderman.mixinjobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.npc.VillagerModel;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;
import net.minecraft.server.StandInServerMain;
import org.junit.jupiter.api.Test;

/** The client's villager model: the beard baked under the head, hidden on a villager that isn't Bram. */
class ClientMixinsTest {
    @Test
    void villagerModelBakesTheBeardAndHidesItOnOthers() {
        StandInServerMain.boot();
        ModelPart root = ModelLayers.createVanilla(ModelLayers.VILLAGER).bakeRoot();
        ModelPart head = root.getChild("head");
        assertTrue(head.hasChild("friendlyenderman_beard"));
        assertEquals(8, head.getChild("friendlyenderman_beard").cubes().size());

        VillagerModel model = new VillagerModel(root);
        // A fresh render state names no villager, so it stands for one that is not the bearded
        // one.
        model.setupAnim(new VillagerRenderState());
        assertFalse(head.getChild("friendlyenderman_beard").visible);
        assertTrue(head.getChild("hat").visible);
    }
}
