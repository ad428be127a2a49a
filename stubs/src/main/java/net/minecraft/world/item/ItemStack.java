// Stand-in for the game's net.minecraft.world.item.ItemStack: item + count + data components (custom name
// included) + damage + enchantments.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ItemLike;

public final class ItemStack implements ItemInstance {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    private final Item item;
    private int count;
    /**
     * Damage is a plain field here, not the DAMAGE component the game uses, so has and get on that
     * component never see it.
     */
    private int damage;
    private final Map<DataComponentType<?>, Object> components;
    /**
     * Enchantments sit in their own map rather than the ENCHANTMENTS component as in the game, so
     * copies carry them but the component stays unset.
     */
    private final Map<Holder<Enchantment>, Integer> enchantments = new LinkedHashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
        this.components = this.item == null ? new HashMap<>() : new HashMap<>(this.item.components);
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    @Override
    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    @Override
    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void shrink(int amount) {
        count -= amount;
    }

    /** Uses up items as the entity uses them (a creative player keeps them). */
    public void consume(int amount, LivingEntity entity) {
        if (!(entity instanceof net.minecraft.world.entity.player.Player player) || !player.getAbilities().instabuild) {
            shrink(amount);
        }
    }

    @Override
    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        return !isEmpty() && BuiltInRegistries.ITEM.wrapAsHolder(item).is(tag);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value == null ? fallback : value;
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        return (T) components.remove(type);
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        if (custom != null) return custom;
        Component itemName = get(DataComponents.ITEM_NAME);
        return itemName != null ? itemName : getItem().getName();
    }

    public boolean isDamageableItem() {
        return !isEmpty() && item.getMaxDamage() > 0;
    }

    public boolean isDamaged() {
        return isDamageableItem() && damage > 0;
    }

    public int getDamageValue() {
        return damage;
    }

    public void setDamageValue(int damage) {
        this.damage = Math.max(0, Math.min(damage, getMaxDamage()));
    }

    public int getMaxDamage() {
        return isEmpty() ? 0 : item.getMaxDamage();
    }

    /** Wears the stack down by the given amount; at full damage it breaks (count goes to 0), counted in a player's stats. */
    public void hurtAndBreak(int amount, LivingEntity entity, InteractionHand hand) {
        if (!isDamageableItem()) return;
        if (entity instanceof net.minecraft.world.entity.player.Player player && player.getAbilities().instabuild) return;
        // Enchantments such as Unbreaking do not lessen wear here and hand is ignored; the game's
        // stack applies them and reports the broken item for the hand's slot.
        damage += amount;
        if (damage >= getMaxDamage()) {
            Item broken = item;
            shrink(1);
            damage = 0;
            if (entity instanceof net.minecraft.world.entity.player.Player player) {
                player.awardStat(net.minecraft.stats.Stats.ITEM_BROKEN.get(broken), 1);
            }
        }
    }

    public void enchant(Holder<Enchantment> enchantment, int level) {
        enchantments.put(enchantment, level);
    }

    public boolean isEnchanted() {
        return !enchantments.isEmpty();
    }

    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.components.clear();
        copy.components.putAll(components);
        copy.damage = damage;
        copy.enchantments.putAll(enchantments);
        return copy;
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
