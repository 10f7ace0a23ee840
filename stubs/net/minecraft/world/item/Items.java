// Stand-in for Minecraft's net.minecraft.world.item.Items: the vanilla items the code names, registered under their ids.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

public final class Items {
    // AIR
    public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
    // POPPY
    public static final Item f_41940_ = register("poppy", new Item(new Item.Properties()));
    // IRON_PICKAXE
    public static final Item f_42385_ = register("iron_pickaxe", new PickaxeItem(new Item.Properties().m_41487_(1)));
    // FLINT_AND_STEEL
    public static final Item f_42409_ = register("flint_and_steel", new Item(new Item.Properties().m_41487_(1)));
    // PAPER
    public static final Item f_42516_ = register("paper", new Item(new Item.Properties()));
    // EGG
    public static final Item f_42608_ = register("egg", new Item(new Item.Properties().m_41487_(16)));
    // WRITTEN_BOOK
    public static final Item f_42615_ = register("written_book", new Item(new Item.Properties().m_41487_(16)));
    // Host: the pets' taming food, for the console's give and use lines.
    public static final Item BONE = register("bone", new Item(new Item.Properties()));
    /**
     * This cod has no food properties, unlike the real one, which can be eaten.
     */
    public static final Item COD = register("cod", new Item(new Item.Properties()));
    public static final Item ZOMBIE_SPAWN_EGG = register("zombie_spawn_egg",
            new SpawnEggItem(EntityType.ZOMBIE, 0x00AFAF, 0x799C65, new Item.Properties()));

    private Items() {
    }

    private static Item register(String name, Item item) {
        return Registry.m_122965_(BuiltInRegistries.ITEM, new ResourceLocation(name), item);
    }
}
