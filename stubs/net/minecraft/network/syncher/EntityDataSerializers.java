// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataSerializers: the serializer kinds the mod's entities use.
package net.minecraft.network.syncher;

import java.util.Optional;
import java.util.UUID;

public final class EntityDataSerializers {
    public static final EntityDataSerializer<Integer> f_135028_ = EntityDataSerializer.simple();
    public static final EntityDataSerializer<String> f_135030_ = EntityDataSerializer.simple();
    public static final EntityDataSerializer<Boolean> f_135035_ = EntityDataSerializer.simple();
    public static final EntityDataSerializer<Optional<UUID>> f_135041_ = EntityDataSerializer.simple();

    private EntityDataSerializers() {
    }
}
