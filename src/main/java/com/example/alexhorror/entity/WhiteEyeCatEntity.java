package com.example.alexhorror.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Passive ocelot with white pupils. Silent, immobile and cannot be tamed or leashed.
 */
public class WhiteEyeCatEntity extends Cat {

    public WhiteEyeCatEntity(EntityType<? extends Cat> type, Level level) {
        super(type, level);
        // Silent entity
        this.m_20225_(true);
    }

    /**
     * Override static attributes to ensure movement speed is 0
     */
    public static AttributeSupplier.Builder m_28168_() {
        return Cat.m_28168_()
                .m_22268_(Attributes.f_22276_, 10.0) // Max health
                .m_22268_(Attributes.f_22279_, 0.0); // No movement
    }

    /**
     * Override the cat texture for this specific cat.
     */
    public ResourceLocation getTexture() {
        return new ResourceLocation("alexhorror", "textures/entity/white_eye_ocelot.png");
    }

    // ── No sounds ──
    @Override protected SoundEvent m_7515_() { return null; }
    @Override protected SoundEvent m_7975_(DamageSource source) { return null; }
    @Override protected SoundEvent m_5592_() { return null; }

    // ── No step sounds ──
    @Override protected void m_7355_(BlockPos pos, BlockState state) { }

    // ── Zero sound volume ──
    @Override public float m_6121_() { return 0.0F; }

    // ── Cannot be fed/tamed ──
    @Override public InteractionResult m_6071_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    // ── Cannot be leashed ──
    @Override public boolean m_6573_(Player player) {
        return false;
    }
}
