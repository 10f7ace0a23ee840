// Stand-in for Minecraft's net.minecraft.world.item.Item: a plain item type with stack size and rarity.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;

public class Item implements ItemLike {
    private final int maxStackSize;
    private final Rarity rarity;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.rarity = properties.rarity;
    }

    // asItem
    @Override
    public Item m_5456_() {
        return this;
    }

    // getDefaultInstance
    public ItemStack m_7968_() {
        return new ItemStack(this);
    }

    public ItemStack getDefaultInstance() {
        return m_7968_();
    }

    // getMaxStackSize
    public int m_41459_() {
        return maxStackSize;
    }

    public Rarity rarity() {
        return rarity;
    }

    // Host: a right-click with this item in the air (vanilla's use); plain items do nothing.
    public void hostUse(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
    }

    // isCorrectToolForDrops
    public boolean m_8096_(BlockState state) {
        return false;
    }

    /** Registry id of this item, or null while unregistered. */
    public ResourceLocation id() {
        return BuiltInRegistries.ITEM.m_7981_(this);
    }

    /** English display name made from the id path, e.g. iron_pickaxe -> Iron Pickaxe. */
    public String displayName() {
        ResourceLocation id = id();
        if (id == null) {
            return getClass().getSimpleName();
        }
        StringBuilder name = new StringBuilder();
        for (String word : id.m_135815_().split("[_/]")) {
            if (!word.isEmpty()) {
                if (name.length() > 0) {
                    name.append(' ');
                }
                name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return name.toString();
    }

    @Override
    public String toString() {
        ResourceLocation id = id();
        return id == null ? getClass().getSimpleName() : id.toString();
    }

    public static class Properties {
        private int maxStackSize = 64;
        private Rarity rarity = Rarity.COMMON;

        // stacksTo
        public Properties m_41487_(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }

        // rarity
        public Properties m_41497_(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }
    }
}
