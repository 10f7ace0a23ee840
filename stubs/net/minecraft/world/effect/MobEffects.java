// Stand-in for Minecraft's net.minecraft.world.effect.MobEffects: the vanilla effects the mod applies.
package net.minecraft.world.effect;

public final class MobEffects {
    public static final MobEffect f_19610_ = new MobEffect("effect.minecraft.blindness", false);
    public static final MobEffect BLINDNESS = f_19610_;
    public static final MobEffect f_216964_ = new MobEffect("effect.minecraft.darkness", false);

    private MobEffects() {
    }
}
