// Stand-in for Minecraft's net.minecraft.sounds.SoundEvents: the vanilla sounds the code plays, registered under their ids.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    // AMBIENT_CAVE
    public static final Holder.Reference<SoundEvent> f_11689_ = registerForHolder("ambient.cave");
    // ENDERMAN_TELEPORT
    public static final SoundEvent f_11852_ = register("entity.enderman.teleport");
    // GRASS_STEP
    public static final SoundEvent f_11992_ = register("block.grass.step");
    // GRAVEL_STEP
    public static final SoundEvent f_11997_ = register("block.gravel.step");
    // PISTON_CONTRACT
    public static final SoundEvent f_12312_ = register("block.piston.contract");
    // PLAYER_DEATH
    public static final SoundEvent f_12322_ = register("entity.player.death");
    // PLAYER_HURT
    public static final SoundEvent f_12323_ = register("entity.player.hurt");
    // STONE_BREAK
    public static final SoundEvent f_12442_ = register("block.stone.break");
    // STONE_HIT
    public static final SoundEvent f_12446_ = register("block.stone.hit");
    // STONE_PLACE
    public static final SoundEvent f_12447_ = register("block.stone.place");
    // STONE_STEP
    public static final SoundEvent f_12450_ = register("block.stone.step");
    // WOOD_STEP
    public static final SoundEvent f_12638_ = register("block.wood.step");
    public static final SoundEvent LIGHTNING_BOLT_IMPACT = register("entity.lightning_bolt.impact");
    public static final SoundEvent LIGHTNING_BOLT_THUNDER = register("entity.lightning_bolt.thunder");

    private SoundEvents() {
    }

    private static SoundEvent register(String id) {
        ResourceLocation location = new ResourceLocation(id);
        return BuiltInRegistries.SOUND_EVENT.register(location, SoundEvent.m_262824_(location));
    }

    private static Holder.Reference<SoundEvent> registerForHolder(String id) {
        ResourceLocation location = new ResourceLocation(id);
        register(id);
        return BuiltInRegistries.SOUND_EVENT.m_246971_(ResourceKey.m_135785_(Registries.f_256840_, location));
    }
}
