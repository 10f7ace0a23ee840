/*
 * Ties FakePlayerEntity to the shared fake-player renderer base, passing the context through
 * unchanged.
 */
package com.example.alexhorror.client.render;

import com.example.alexhorror.entity.FakePlayerEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

public class FakePlayerRenderer extends AbstractFakePlayerRenderer<FakePlayerEntity> {

    public FakePlayerRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
}
