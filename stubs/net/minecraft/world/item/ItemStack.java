// Stand-in for Minecraft's net.minecraft.world.item.ItemStack: an item with a count and an optional NBT tag.
package net.minecraft.world.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;

public final class ItemStack {
    // EMPTY
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null, 0);

    @Nullable
    private final Item item;
    private int count;
    @Nullable
    private CompoundTag tag;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    // of(CompoundTag): reads {id, Count, tag}
    public static ItemStack m_41712_(CompoundTag saved) {
        ResourceLocation id = ResourceLocation.m_135820_(saved.m_128461_("id"));
        Item item = id == null ? null : BuiltInRegistries.ITEM.m_7745_(id);
        if (item == null || item == Items.f_41852_) {
            return f_41583_;
        }
        ItemStack stack = new ItemStack(item, saved.m_128445_("Count"));
        if (saved.m_128425_("tag", Tag.TAG_COMPOUND)) {
            stack.tag = saved.m_128469_("tag").m_6426_();
        }
        return stack;
    }

    // matches: same item, count and tag
    public static boolean m_41728_(ItemStack a, ItemStack b) {
        if (a.m_41619_() && b.m_41619_()) {
            return true;
        }
        if (a.m_41619_() || b.m_41619_()) {
            return false;
        }
        return a.item == b.item && a.count == b.count && Objects.equals(a.tag, b.tag);
    }

    // isEmpty
    public boolean m_41619_() {
        return item == null || item == Items.f_41852_ || count <= 0;
    }

    // getItem
    public Item m_41720_() {
        return m_41619_() ? Items.f_41852_ : item;
    }

    // is(Item)
    public boolean m_150930_(Item other) {
        return m_41720_() == other;
    }

    // getCount
    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    // setCount
    public void m_41764_(int count) {
        this.count = count;
    }

    // copy
    public ItemStack m_41777_() {
        if (m_41619_()) {
            return f_41583_;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.tag = tag == null ? null : tag.m_6426_();
        return copy;
    }

    // hasTag
    public boolean m_41782_() {
        return !m_41619_() && tag != null && !tag.m_128456_();
    }

    // getTag
    @Nullable
    public CompoundTag m_41783_() {
        return tag;
    }

    // getOrCreateTag
    public CompoundTag m_41784_() {
        if (tag == null) {
            tag = new CompoundTag();
        }
        return tag;
    }

    // setTag
    public void m_41751_(@Nullable CompoundTag tag) {
        this.tag = tag;
    }

    // setHoverName: stored as display.Name JSON text like the game does
    public ItemStack m_41714_(@Nullable Component name) {
        if (name == null) {
            if (tag != null && tag.m_128425_("display", Tag.TAG_COMPOUND)) {
                tag.m_128469_("display").m_128473_("Name");
            }
            return this;
        }
        CompoundTag display = m_41784_().m_128469_("display");
        display.m_128359_("Name", Component.Serializer.m_130703_(name));
        tag.m_128365_("display", display);
        return this;
    }

    // hasCustomHoverName
    public boolean m_41788_() {
        return tag != null && tag.m_128469_("display").m_128425_("Name", Tag.TAG_STRING);
    }

    // getHoverName
    public Component m_41786_() {
        if (m_41788_()) {
            return readName(tag.m_128469_("display").m_128461_("Name"));
        }
        return Component.m_237113_(m_41720_().displayName());
    }

    private static Component readName(String json) {
        try {
            JsonElement element = JsonParser.parseString(json);
            if (element.isJsonObject()) {
                JsonObject object = element.getAsJsonObject();
                if (object.has("translate")) {
                    return Component.m_237115_(object.get("translate").getAsString());
                }
                if (object.has("text")) {
                    return Component.m_237113_(object.get("text").getAsString());
                }
            } else if (element.isJsonPrimitive()) {
                return Component.m_237113_(element.getAsString());
            }
        } catch (RuntimeException ignored) {
            // not JSON: the raw text is the name
        }
        return Component.m_237113_(json);
    }

    // isEnchanted
    public boolean m_41793_() {
        return tag != null && !tag.m_128437_("Enchantments", Tag.TAG_COMPOUND).isEmpty();
    }

    // getDamageValue
    public int m_41773_() {
        return tag == null ? 0 : tag.m_128451_("Damage");
    }

    // isCorrectToolForDrops
    public boolean m_41735_(BlockState state) {
        return m_41720_().m_8096_(state);
    }

    // save
    public CompoundTag m_41739_(CompoundTag out) {
        out.m_128359_("id", String.valueOf(m_41720_()));
        out.m_128344_("Count", (byte) m_41613_());
        if (tag != null) {
            out.m_128365_("tag", tag.m_6426_());
        }
        return out;
    }

    @Override
    public String toString() {
        return m_41613_() + " " + m_41720_();
    }
}
