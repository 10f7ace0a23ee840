// Stand-in for Forge's net.minecraftforge.event.BuildCreativeModeTabContentsEvent: collects the items added to a creative tab.
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.eventbus.api.Event;

public class BuildCreativeModeTabContentsEvent extends Event {
    private final ResourceKey<CreativeModeTab> tabKey;
    private final List<ItemLike> entries = new ArrayList<>();

    public BuildCreativeModeTabContentsEvent(ResourceKey<CreativeModeTab> tabKey) {
        this.tabKey = tabKey;
    }

    public ResourceKey<CreativeModeTab> getTabKey() {
        return tabKey;
    }

    public void accept(Supplier<? extends ItemLike> item) {
        entries.add(item.get());
    }

    /** Host hook: what the mod added to the tab. */
    public List<ItemLike> getEntries() {
        return List.copyOf(entries);
    }
}
