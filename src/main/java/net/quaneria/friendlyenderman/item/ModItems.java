/*
 * Registers seven items under the friendlyenderman namespace, each limited to one per stack, and
 * lists them in the vanilla tools_and_utilities creative tab. Each static field calls the private
 * register(String) while the class initializes, so the items enter the item registry in field
 * order. The public register() only hooks the tab's output event, which reads those fields.
 * Calling register() is what loads the class, so it must run while the item registry still accepts
 * entries.
 */
package net.quaneria.friendlyenderman.item;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;

public final class ModItems {

    private ModItems() {
    }

    /**
     * The key is built first because the item properties take it through setId before the Item is
     * constructed, and the same key is then used to register the item.
     */
    private static Item register(String name) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM,
                Identifier.fromNamespaceAndPath("friendlyenderman", name));
        return Registry.register(BuiltInRegistries.ITEM, key,
                new Item(new Item.Properties().setId(key).stacksTo(1)));
    }

    /**
     * These initializers run when the class loads, before register() below can be called, so the
     * lambda never sees a null field.
     */
    public static final Item TURTLENECK_SWEATER = register("turtleneck_sweater");
    public static final Item KEYHOLE_SWEATER = register("keyhole_sweater");
    public static final Item MIDNIGHT_SWEATER = register("midnight_sweater");
    public static final Item MAID_DRESS = register("maid_dress");
    public static final Item LONG_SLEEVE_TOP = register("long_sleeve_top");
    public static final Item GYM_OUTFIT = register("gym_outfit");
    public static final Item OFF_SHOULDER_SWEATER = register("off_shoulder_sweater");

    /** Pin the sweaters into the vanilla Tools & Utilities creative tab. */
    public static void register() {
        ResourceKey<CreativeModeTab> tools = ResourceKey.create(Registries.CREATIVE_MODE_TAB,
                Identifier.withDefaultNamespace("tools_and_utilities"));
        // The lambda runs each time the tab's contents are built, not now, and adds the seven
        // items in the order listed.
        CreativeModeTabEvents.modifyOutputEvent(tools).register(output -> {
            output.accept(TURTLENECK_SWEATER);
            output.accept(KEYHOLE_SWEATER);
            output.accept(MIDNIGHT_SWEATER);
            output.accept(MAID_DRESS);
            output.accept(LONG_SLEEVE_TOP);
            output.accept(GYM_OUTFIT);
            output.accept(OFF_SHOULDER_SWEATER);
        });
    }
}
