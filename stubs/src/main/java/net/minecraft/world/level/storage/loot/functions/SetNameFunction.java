// Stand-in for the game's net.minecraft.world.level.storage.loot.functions.SetNameFunction: names the looted stack.
package net.minecraft.world.level.storage.loot.functions;

import java.util.List;
import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public class SetNameFunction extends LootItemConditionalFunction {
    /** The conditions, the name's text and the target. */
    public static final MapCodec<SetNameFunction> CODEC = new MapCodec<>() {
        private final MapCodec<String> nameField = Codec.STRING.fieldOf("name");
        private final MapCodec<String> targetField = Codec.STRING.fieldOf("target");

        @Override
        public <T> DataResult<SetNameFunction> decode(DynamicOps<T> ops, Map<String, T> input) {
            // The name is read as plain text and the target by its constant name, such as
            // CUSTOM_NAME, where the game reads a text component and a lower-case name; an unknown
            // target throws from valueOf here instead of giving an error result.
            return CONDITIONS.decode(ops, input).flatMap(conditions -> nameField.decode(ops, input).flatMap(
                    name -> targetField.decode(ops, input).map(target -> new SetNameFunction(conditions,
                            Component.literal(name), Target.valueOf(target)))));
        }

        @Override
        public <T> DataResult<Map<String, T>> encode(SetNameFunction input, DynamicOps<T> ops, Map<String, T> output) {
            return CONDITIONS.encode(input.predicates, ops, output)
                    .flatMap(o -> nameField.encode(input.name.getString(), ops, o))
                    .flatMap(o -> targetField.encode(input.target.name(), ops, o));
        }
    };

    private final Component name;
    private final Target target;

    private SetNameFunction(List<LootItemCondition> conditions, Component name, Target target) {
        super(conditions);
        this.name = name;
        this.target = target;
    }

    public static LootItemFunction.Builder setName(Component name, Target target) {
        return () -> new SetNameFunction(List.of(), name, target);
    }

    @Override
    public MapCodec<SetNameFunction> codec() {
        return CODEC;
    }

    @Override
    protected ItemStack run(ItemStack stack, LootContext context) {
        stack.set(target == Target.CUSTOM_NAME ? DataComponents.CUSTOM_NAME : DataComponents.ITEM_NAME, name);
        return stack;
    }

    public enum Target {
        CUSTOM_NAME,
        ITEM_NAME
    }
}
