// Stand-in for Minecraft's net.minecraft.world.level.block.SoundType: the sounds a block makes.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    // WOOD
    public static final SoundType f_56736_ = of("wood");
    public static final SoundType STONE = of("stone");
    public static final SoundType GRAVEL = of("gravel");
    public static final SoundType GRASS = of("grass");
    public static final SoundType SAND = of("sand");
    public static final SoundType GLASS = of("glass");
    public static final SoundType WOOL = of("wool");
    public static final SoundType METAL = of("metal");
    public static final SoundType EMPTY = new SoundType(1.0F, 1.0F, silence(), silence(), silence());

    private final float volume;
    private final float pitch;
    private final SoundEvent breakSound;
    private final SoundEvent stepSound;
    private final SoundEvent hitSound;

    private SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent hitSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = breakSound;
        this.stepSound = stepSound;
        this.hitSound = hitSound;
    }

    private static SoundType of(String material) {
        return new SoundType(1.0F, 1.0F, event(material, "break"), event(material, "step"), event(material, "hit"));
    }

    private static SoundEvent event(String material, String action) {
        return SoundEvent.m_262824_(new ResourceLocation("minecraft", "block." + material + "." + action));
    }

    private static SoundEvent silence() {
        return SoundEvent.m_262824_(new ResourceLocation("minecraft", "intentionally_empty"));
    }

    // getVolume
    public float m_56773_() {
        return volume;
    }

    // getPitch
    public float m_56774_() {
        return pitch;
    }

    // getBreakSound
    public SoundEvent m_56775_() {
        return breakSound;
    }

    // getStepSound
    public SoundEvent m_56776_() {
        return stepSound;
    }

    // getHitSound
    public SoundEvent m_56778_() {
        return hitSound;
    }
}
