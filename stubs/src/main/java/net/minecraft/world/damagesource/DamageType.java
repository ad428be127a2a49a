// Stand-in for the game's net.minecraft.world.damagesource.DamageType: the message id of a kind of
// damage.
package net.minecraft.world.damagesource;

public record DamageType(String msgId) {
}
