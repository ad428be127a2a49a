// Stand-in for the game's net.minecraft.world.level.saveddata.SavedDataType: a kind of saved data: its id, how to
// make a fresh one and its codec.
package net.minecraft.world.level.saveddata;

import java.util.function.Supplier;

import com.mojang.serialization.Codec;

import net.minecraft.resources.Identifier;
import net.minecraft.util.datafix.DataFixTypes;

import org.jspecify.annotations.Nullable;

public record SavedDataType<T extends SavedData>(Identifier id, Supplier<T> constructor, Codec<T> codec,
                                                 @Nullable DataFixTypes dataFixType) {
}
