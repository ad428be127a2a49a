/*
 * Entry point for the common side: when Fabric initializes the mod, it loads the Endrina settings
 * and then registers entities, items, potions, gameplay systems, network payloads, talk managers
 * and commands in one fixed sequence. Each step is a static register call. The one registration
 * made inline gives the custom FENDERMAN entity type its default attributes.
 */
package net.quaneria.friendlyenderman;

import net.quaneria.friendlyenderman.command.BramCommand;
import net.quaneria.friendlyenderman.command.HeartTalkCommand;
import net.quaneria.friendlyenderman.command.SpeechCommand;
import net.quaneria.friendlyenderman.command.TestPoseCommand;
import net.quaneria.friendlyenderman.command.WildTalkCommand;
import net.quaneria.friendlyenderman.config.EndrinaSettings;
import net.quaneria.friendlyenderman.effect.ModPotions;
import net.quaneria.friendlyenderman.entity.HeartTalks;
import net.quaneria.friendlyenderman.entity.ModEntities;
import net.quaneria.friendlyenderman.entity.NitwitSleep;
import net.quaneria.friendlyenderman.entity.Pronouns;
import net.quaneria.friendlyenderman.entity.Sleep;
import net.quaneria.friendlyenderman.entity.Traits;
import net.quaneria.friendlyenderman.entity.WildReactManager;
import net.quaneria.friendlyenderman.entity.WildTalkManager;
import net.quaneria.friendlyenderman.entity.custom.FirstWordsScene;
import net.quaneria.friendlyenderman.event.ModEvents;
import net.quaneria.friendlyenderman.item.ModItems;
import net.quaneria.friendlyenderman.network.BubblePayload;
import net.quaneria.friendlyenderman.network.NpcAnimPayload;
import net.quaneria.friendlyenderman.network.PronounsPayload;
import net.quaneria.friendlyenderman.network.TrustBarPayload;
import net.quaneria.friendlyenderman.npc.NpcTalk;
import net.quaneria.friendlyenderman.npc.Voice;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.world.entity.monster.EnderMan;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FriendlyEnderman implements ModInitializer {
    /**
     * Mod namespace. The client initializer also uses it to look up this mod's container and as
     * the namespace of the bundled animation pack.
     */
    public static final String MOD_ID = "friendlyenderman";
    /**
     * Shared logger named after MOD_ID, available to any class through this static field.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        // Settings are loaded before any registration step in this method runs.
        EndrinaSettings.load();
        ModEntities.registerModEntities();
        ModItems.register();
        ModPotions.register();
        Traits.register();
        Sleep.register();
        // Gives the FENDERMAN type the same default attribute set as a vanilla Enderman, built by
        // EnderMan.createAttributes(). It sits after ModEntities.registerModEntities() in the
        // sequence.
        FabricDefaultAttributeRegistry.register(ModEntities.FENDERMAN, EnderMan.createAttributes());
        ModEvents.register();
        TrustBarPayload.register();
        Pronouns.register();
        NitwitSleep.register();
        PronounsPayload.register();
        FirstWordsScene.register();
        TestPoseCommand.register();
        SpeechCommand.register();
        BramCommand.register();
        BubblePayload.register();
        NpcAnimPayload.register();
        NpcTalk.register();
        Voice.register();
        WildTalkManager.register();
        WildReactManager.register();

        // Heart talks register after the wild talk and react managers, and the two talk commands
        // are registered last of all.
        HeartTalks.register();

        HeartTalkCommand.register();
        WildTalkCommand.register();
    }
}
