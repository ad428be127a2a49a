package net.quaneria.friendlyenderman.client;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Mod Menu integration: lets the config screen be opened from the mod list. */
@Environment(EnvType.CLIENT)
public class ModMenuCompat implements ModMenuApi {

    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // Mod Menu passes its parent screen, so the constructor reference must take that Screen.
        return EndrinaConfigScreen::new;
    }
}
