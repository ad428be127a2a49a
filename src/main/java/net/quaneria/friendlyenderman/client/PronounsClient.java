/*
 * Sends the player's pronoun and name settings to the server as one payload, once when joining a
 * server and again whenever send() is called directly, such as when the pronoun screen closes.
 */
package net.quaneria.friendlyenderman.client;

import net.quaneria.friendlyenderman.config.EndrinaSettings;
import net.quaneria.friendlyenderman.network.PronounsPayload;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

public final class PronounsClient {
    private PronounsClient() {}

    public static void register() {
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> send());
    }

    public static void send() {
        // The payload only goes out if the connected server accepts this payload type; otherwise
        // nothing is sent.
        if (ClientPlayNetworking.canSend(PronounsPayload.TYPE)) {
            ClientPlayNetworking.send(new PronounsPayload(EndrinaSettings.pronouns(),
                    EndrinaSettings.customSubject(), EndrinaSettings.customObject(),
                    EndrinaSettings.callName(), EndrinaSettings.nickname()));
        }
    }
}
