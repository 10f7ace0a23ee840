/*
 * Provides the admin alexphoto command, whose capture, give and place subcommands each need the
 * source to be a player. Capture asks PhotoMemoryController to begin a capture, and give hands out
 * a photo frame item. Place looks up the player's latest stored memory in PhotoMemoryStore and
 * puts a frame bound to that memory on the wall face the player is looking at. Place therefore
 * depends on an earlier capture having stored a memory under the player's id; otherwise it fails
 * with a prompt to capture first.
 */
package com.example.alexhorror.commands;

import com.example.alexhorror.ControllerResult;
import com.example.alexhorror.PhotoMemoryController;
import com.example.alexhorror.photomemory.PhotoFrameBlock;
import com.example.alexhorror.photomemory.PhotoFrameBlockEntity;
import com.example.alexhorror.photomemory.PhotoMemoryStore;
import com.example.alexhorror.registry.ModBlocks;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class PhotoMemoryCommands {
    private PhotoMemoryCommands() {
    }

    static LiteralArgumentBuilder<CommandSourceStack> command() {
        return AlexCommandRegistration.adminCommand("alexphoto")
                .then(Commands.m_82127_("capture").executes(ctx -> capture(ctx.getSource())))
                .then(Commands.m_82127_("give").executes(ctx -> giveFrame(ctx.getSource())))
                .then(Commands.m_82127_("place").executes(ctx -> placeLatestFrame(ctx.getSource())));
    }

    /**
     * Success only means the controller accepted the request, so the message tells the player the
     * capture is still pending. Failures are reported in red through failControllerResult.
     */
    private static int capture(CommandSourceStack source) {
        ServerPlayer player = AlexCommandRegistration.requirePlayer(source);
        if (player == null) {
            return 0;
        }
        ControllerResult result = PhotoMemoryController.capture(player);
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(source, "Photo capture failed", result,
                    ChatFormatting.RED);
        }
        source.m_288197_(() -> Component.m_237113_("Photo observer spawned. Hold still for the capture."), false);
        return 1;
    }

    /**
     * The item is the frame block's plain item form, not a bound frame; binding happens only in
     * placeLatestFrame. If the first hand-over call returns false, the same stack goes through a
     * second player call, so the command reports success either way.
     */
    private static int giveFrame(CommandSourceStack source) {
        ServerPlayer player = AlexCommandRegistration.requirePlayer(source);
        if (player == null) {
            return 0;
        }
        ItemStack frame = new ItemStack(ModBlocks.PHOTO_FRAME.get().m_5456_());
        if (!player.m_150109_().m_36054_(frame)) {
            player.m_36176_(frame, false);
        }
        source.m_288197_(() -> Component.m_237113_("Photo frame item given. Use /alexphoto place to bind the latest captured photo."), false);
        return 1;
    }

    private static int placeLatestFrame(CommandSourceStack source) {
        ServerPlayer player = AlexCommandRegistration.requirePlayer(source);
        if (player == null) {
            return 0;
        }
        // The store lookup needs a ServerLevel; any other level ends the command with 0 and no
        // message.
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return 0;
        }
        PhotoMemoryStore.Memory memory = PhotoMemoryStore.get(level).latestMemoryFor(player.m_20148_());
        if (memory == null) {
            source.m_81352_(Component.m_237113_("No captured photo exists for you yet. Run /alexphoto capture first."));
            return 0;
        }

        // Each check below returns 0 with an error message before the world is changed, so a
        // failed placement leaves no block behind.
        HitResult hit = wallHit(player);
        if (!(hit instanceof BlockHitResult blockHit) || hit.m_6662_() == HitResult.Type.MISS) {
            source.m_81352_(Component.m_237113_("Look at a wall within 6 blocks."));
            return 0;
        }
        Direction facing = blockHit.m_82434_();
        // Faces that fail this axis check get the vertical-wall message, because the frame's
        // FACING is taken straight from this direction.
        if (!facing.m_122434_().m_122479_()) {
            source.m_81352_(Component.m_237113_("Look at a vertical wall face."));
            return 0;
        }
        // The frame goes in the block in front of the hit face; for example, a hit on the east
        // face of a wall block puts it one block east. That space must pass the state check below,
        // or the command reports it as blocked.
        BlockPos pos = blockHit.m_82425_().m_121945_(facing);
        if (!level.m_8055_(pos).m_247087_()) {
            source.m_81352_(Component.m_237113_("That wall space is blocked."));
            return 0;
        }
        // Tests whether the oriented state can stay at pos, so placement stops here rather than
        // setting a frame against a face that cannot hold it.
        BlockState state = ModBlocks.PHOTO_FRAME.get().m_49966_().m_61124_(PhotoFrameBlock.FACING, facing);
        if (!state.m_60710_(level, pos)) {
            source.m_81352_(Component.m_237113_("Photo frame needs a sturdy wall."));
            return 0;
        }
        // The block is set before binding because the block entity only exists after placement.
        // The memory is pinned only once that entity is found and given the memory id.
        level.m_7731_(pos, state, 3);
        if (level.m_7702_(pos) instanceof PhotoFrameBlockEntity frame) {
            frame.setMemoryId(memory.memoryId());
            PhotoMemoryStore.get(level).pin(memory.memoryId());
            source.m_288197_(() -> Component.m_237113_("Placed latest captured photo frame."), false);
            return 1;
        }
        // Reaching this point leaves the placed frame block in the world without a memory id, and
        // nothing is pinned.
        source.m_81352_(Component.m_237113_("Photo frame block entity was not created."));
        return 0;
    }

    // Ray-traces up to 6 blocks along the player's line of sight, ignoring fluids.
    private static HitResult wallHit(ServerPlayer player) {
        Vec3 from = player.m_146892_();
        Vec3 to = from.m_82549_(player.m_20154_().m_82490_(6.0));
        return player.m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
    }
}
