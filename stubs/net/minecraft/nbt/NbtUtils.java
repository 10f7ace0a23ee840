// Stand-in for Minecraft's net.minecraft.nbt.NbtUtils: writes and reads a GameProfile (skull owner) as NBT.
package net.minecraft.nbt;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.util.UUID;

public final class NbtUtils {
    private NbtUtils() {
    }

    // writeGameProfile
    public static CompoundTag m_129230_(CompoundTag tag, GameProfile profile) {
        if (profile.getName() != null && !profile.getName().isEmpty()) {
            tag.m_128359_("Name", profile.getName());
        }
        if (profile.getId() != null) {
            tag.m_128362_("Id", profile.getId());
        }
        if (!profile.getProperties().isEmpty()) {
            CompoundTag properties = new CompoundTag();
            for (String key : profile.getProperties().keySet()) {
                ListTag list = new ListTag();
                for (Property property : profile.getProperties().get(key)) {
                    CompoundTag entry = new CompoundTag();
                    entry.m_128359_("Value", property.getValue());
                    if (property.hasSignature()) {
                        entry.m_128359_("Signature", property.getSignature());
                    }
                    list.add(entry);
                }
                properties.m_128365_(key, list);
            }
            tag.m_128365_("Properties", properties);
        }
        return tag;
    }

}
