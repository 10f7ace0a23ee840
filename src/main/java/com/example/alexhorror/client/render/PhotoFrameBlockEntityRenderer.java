/*
 * Draws the photo in a photo-frame block entity as a single textured rectangle. The render
 * override gets the texture for the entity's memory id from PhotoMemoryClient and reads
 * PhotoFrameBlock.FACING. It then passes the pose matrix and a consumer for that texture to
 * renderPhotoQuad. renderPhotoQuad picks a corner set for the facing and emits four vertices
 * through vertex().
 */
package com.example.alexhorror.client.render;

import com.example.alexhorror.client.PhotoMemoryClient;
import com.example.alexhorror.photomemory.PhotoFrameBlock;
import com.example.alexhorror.photomemory.PhotoFrameBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

public final class PhotoFrameBlockEntityRenderer implements BlockEntityRenderer<PhotoFrameBlockEntity> {

    /**
     * The context is not kept, and the renderer has no fields, so one instance can serve every
     * frame.
     */
    public PhotoFrameBlockEntityRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public void m_6922_(PhotoFrameBlockEntity entity, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        ResourceLocation texture = PhotoMemoryClient.textureFor(entity.memoryId());
        Direction facing = entity.m_58900_().m_61143_(PhotoFrameBlock.FACING);

        pose.m_85836_();
        Matrix4f matrix = pose.m_85850_().m_252922_();
        // The consumer is tied to a render type built from this frame's texture, so the quad
        // samples that photo.
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110458_(texture));
        renderPhotoQuad(facing, matrix, consumer, pose, light, overlay);
        pose.m_85849_();
    }

    private static void renderPhotoQuad(Direction facing, Matrix4f matrix, VertexConsumer consumer, PoseStack pose, int light, int overlay) {
        // Coordinates are in the block's own units. The picture spans 1.75 wide, from -0.375 to
        // 1.375, which overhangs 0.375 past each block edge. It is 0.8125 tall, from 0.09375 to
        // 0.90625. frontZ and backZ sum to 1.0, so they mirror each other across the block's
        // middle.
        float minX = -0.375F;
        float maxX = 1.375F;
        float minY = 0.09375F;
        float maxY = 0.90625F;
        float frontZ = 0.1895F;
        float backZ = 0.8105F;

        // Each branch gives the corners in order around the rectangle, with u running 0 to 1
        // across and v = 0 on the top edge (maxY), so the image stays upright. The normal points
        // along the facing.
        switch (facing) {
            case SOUTH -> {
                vertex(matrix, consumer, pose, maxX, minY, frontZ, 0.0F, 1.0F, 0.0F, 0.0F, 1.0F, light, overlay);
                vertex(matrix, consumer, pose, minX, minY, frontZ, 1.0F, 1.0F, 0.0F, 0.0F, 1.0F, light, overlay);
                vertex(matrix, consumer, pose, minX, maxY, frontZ, 1.0F, 0.0F, 0.0F, 0.0F, 1.0F, light, overlay);
                vertex(matrix, consumer, pose, maxX, maxY, frontZ, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, light, overlay);
            }
            // EAST and WEST swap x and z: the plane sits at x = frontZ or backZ, and the 1.75 span
            // runs along z.
            case EAST -> {
                vertex(matrix, consumer, pose, frontZ, minY, maxX, 0.0F, 1.0F, 1.0F, 0.0F, 0.0F, light, overlay);
                vertex(matrix, consumer, pose, frontZ, minY, minX, 1.0F, 1.0F, 1.0F, 0.0F, 0.0F, light, overlay);
                vertex(matrix, consumer, pose, frontZ, maxY, minX, 1.0F, 0.0F, 1.0F, 0.0F, 0.0F, light, overlay);
                vertex(matrix, consumer, pose, frontZ, maxY, maxX, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, light, overlay);
            }
            case WEST -> {
                vertex(matrix, consumer, pose, backZ, minY, minX, 0.0F, 1.0F, -1.0F, 0.0F, 0.0F, light, overlay);
                vertex(matrix, consumer, pose, backZ, minY, maxX, 1.0F, 1.0F, -1.0F, 0.0F, 0.0F, light, overlay);
                vertex(matrix, consumer, pose, backZ, maxY, maxX, 1.0F, 0.0F, -1.0F, 0.0F, 0.0F, light, overlay);
                vertex(matrix, consumer, pose, backZ, maxY, minX, 0.0F, 0.0F, -1.0F, 0.0F, 0.0F, light, overlay);
            }
            // Any other facing, NORTH included, uses the plane z = backZ with a normal toward -Z.
            default -> {
                vertex(matrix, consumer, pose, minX, minY, backZ, 0.0F, 1.0F, 0.0F, 0.0F, -1.0F, light, overlay);
                vertex(matrix, consumer, pose, maxX, minY, backZ, 1.0F, 1.0F, 0.0F, 0.0F, -1.0F, light, overlay);
                vertex(matrix, consumer, pose, maxX, maxY, backZ, 1.0F, 0.0F, 0.0F, 0.0F, -1.0F, light, overlay);
                vertex(matrix, consumer, pose, minX, maxY, backZ, 0.0F, 0.0F, 0.0F, 0.0F, -1.0F, light, overlay);
            }
        }
    }

    /**
     * Writes one vertex in this sequence: x, y, z through matrix, then the four 255 values, u/v,
     * overlay, light, and finally nx, ny, nz through a matrix read from the pose.
     */
    private static void vertex(Matrix4f matrix, VertexConsumer consumer, PoseStack pose, float x, float y, float z, float u, float v, float nx, float ny, float nz, int light, int overlay) {
        consumer.m_252986_(matrix, x, y, z)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u, v)
                .m_86008_(overlay)
                .m_85969_(light)
                .m_252939_(pose.m_85850_().m_252943_(), nx, ny, nz)
                .m_5752_();
    }
}
