/*
 * Defines the mod's entity commands and their handlers. The public spawnalex spawns an Alex at the
 * source with an optional main-hand item. Admin alexsummonhorror picks a target player and calls
 * HorrorSummonController. alexpoppy and alexstalker look for a Herobrine entity within a radius
 * and ask HerobrineBridge to spawn an Alex for it. Two admin test commands place pinned Alex
 * entities in front of the player to inspect the dark variant. Each builder method returns a node
 * for AlexCommandRegistration.registerAll, and each handler returns 1 on success or 0 after it
 * stops.
 */
package com.example.alexhorror.commands;

import com.example.alexhorror.ControllerResult;
import com.example.alexhorror.HorrorSummonController;
import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.integration.HerobrineBridge;
import com.example.alexhorror.registry.ModEntities;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class AlexEntityCommands {
    private AlexEntityCommands() {
    }

    /**
     * Chooses the main-hand item in spawnAlex: DEFAULT leaves the hand alone, and FLINT and EGG
     * each set one item stack.
     */
    private enum Variant {
        DEFAULT,
        FLINT,
        EGG
    }

    static LiteralArgumentBuilder<CommandSourceStack> spawnCommand() {
        // Public at level 0: bare 'spawnalex' uses DEFAULT, and the 'flint' and 'egg' children
        // select the matching Variant.
        return AlexCommandRegistration.publicCommand("spawnalex")
                .executes(ctx -> spawnAlex(ctx.getSource(), Variant.DEFAULT))
                .then(Commands.m_82127_("flint")
                        .executes(ctx -> spawnAlex(ctx.getSource(), Variant.FLINT)))
                .then(Commands.m_82127_("egg")
                        .executes(ctx -> spawnAlex(ctx.getSource(), Variant.EGG)));
    }

    static LiteralArgumentBuilder<CommandSourceStack> summonHorrorCommand() {
        return AlexCommandRegistration.adminPlayerTargetCommand(
                "alexsummonhorror",
                AlexEntityCommands::summonHorror);
    }

    static LiteralArgumentBuilder<CommandSourceStack> poppyCommand() {
        // radius defaults to 64 when omitted and is limited to 4..128 by the integer argument, so
        // summonHerobrineAlex never sees a value outside that range. For example, 'alexpoppy 10'
        // searches 10 blocks out from the source on every axis.
        return AlexCommandRegistration.adminCommand("alexpoppy")
                .executes(ctx -> summonHerobrineAlex(ctx.getSource(), 64))
                .then(Commands.m_82129_("radius", IntegerArgumentType.integer(4, 128))
                        .executes(ctx -> summonHerobrineAlex(
                                ctx.getSource(),
                                IntegerArgumentType.getInteger(ctx, "radius"))));
    }

    static LiteralArgumentBuilder<CommandSourceStack> stalkerCommand() {
        // Same radius handling as poppyCommand (default 64, range 4..128), routed to
        // summonStalkerAlex instead.
        return AlexCommandRegistration.adminCommand("alexstalker")
                .executes(ctx -> summonStalkerAlex(ctx.getSource(), 64))
                .then(Commands.m_82129_("radius", IntegerArgumentType.integer(4, 128))
                        .executes(ctx -> summonStalkerAlex(
                                ctx.getSource(),
                                IntegerArgumentType.getInteger(ctx, "radius"))));
    }

    static LiteralArgumentBuilder<CommandSourceStack> darkAlexCommand() {
        return AlexCommandRegistration.adminCommand("testdarkalex")
                .executes(ctx -> testDarkAlex(ctx.getSource()));
    }

    static LiteralArgumentBuilder<CommandSourceStack> alexCompareCommand() {
        return AlexCommandRegistration.adminCommand("testalexcompare")
                .executes(ctx -> testAlexCompare(ctx.getSource()));
    }

    /**
     * Creates the entity, positions it at the source's pos with pitch 0, marks it
     * 'burning_base_spawn', and equips the variant item. It then passes the entity to the level
     * last, so the marker and item are already set when it arrives.
     */
    private static int spawnAlex(final CommandSourceStack source, final Variant variant) {
        Vec3 pos = source.m_81371_();
        ServerLevel level = source.m_81372_();
        AlexEntity entity = (AlexEntity) ModEntities.ALEX.get().m_20615_(level);
        // A null from the entity type ends the command with 0 and sends no message.
        if (entity == null) {
            return 0;
        }
        entity.m_7678_(
                pos.f_82479_,
                pos.f_82480_,
                pos.f_82481_,
                source.m_81376_().f_82471_,
                0.0F);
        entity.m_20049_("burning_base_spawn");
        switch (variant) {
            case FLINT:
                entity.m_8061_(EquipmentSlot.MAINHAND, Items.f_42409_.m_7968_());
                break;
            case EGG:
                entity.m_8061_(EquipmentSlot.MAINHAND, Items.f_42608_.m_7968_());
                break;
            // DEFAULT and any other value fall through with no equipment change.
            case DEFAULT:
            default:
                break;
        }
        level.m_7967_(entity);
        return 1;
    }

    private static int summonHorror(
            final CommandSourceStack source,
            @Nullable final ServerPlayer explicitTarget) {
        // The target is chosen in this order: the explicit player argument, then the executing
        // ServerPlayer, then a random entry of the server's ServerPlayer list. For example, with 3
        // players the bound is list.size() = 3. An empty list returns 0 without any message.
        ServerLevel serverLevel = source.m_81372_();
        ServerPlayer target;
        if (explicitTarget != null) {
            target = explicitTarget;
        } else if (source.m_81373_() instanceof ServerPlayer self) {
            target = self;
        } else {
            List<ServerPlayer> list = serverLevel.m_7654_().m_6846_().m_11314_();
            if (list.isEmpty()) {
                return 0;
            }
            target = list.get(serverLevel.f_46441_.m_188503_(list.size()));
        }

        ControllerResult result = HorrorSummonController.trigger(serverLevel, target);
        // Success returns 1 silently; failure reports 'Horror Summon failed: <reason>' without
        // styling.
        return result.success ? 1 : AlexCommandRegistration.failControllerResult(source, "Horror Summon failed", result);
    }

    /**
     * The checks run in order: mod loaded, Herobrine within radius, spawn succeeded. Each failure
     * sends its own message and returns 0. Success returns 1 with no feedback, unlike
     * summonStalkerAlex.
     */
    private static int summonHerobrineAlex(final CommandSourceStack source, final int radius) {
        ServerLevel level = source.m_81372_();
        if (!HerobrineBridge.isHerobrineModPresent()) {
            source.m_81352_(Component.m_237113_("Herobrine mod not loaded"));
            return 0;
        }
        Entity target = nearbyHerobrine(source, level, radius);
        if (target == null) {
            source.m_81352_(Component.m_237113_("No Herobrine nearby"));
            return 0;
        }
        boolean spawned = HerobrineBridge.summonPoppyAlex(level, target, true);
        if (!spawned) {
            source.m_81352_(Component.m_237113_("Failed to spawn Alex"));
            return 0;
        }
        return 1;
    }

    /**
     * Same checks as summonHerobrineAlex, but it calls summonStalkerAlex on the bridge and
     * announces success.
     */
    private static int summonStalkerAlex(final CommandSourceStack source, final int radius) {
        ServerLevel level = source.m_81372_();
        if (!HerobrineBridge.isHerobrineModPresent()) {
            source.m_81352_(Component.m_237113_("Herobrine mod not loaded"));
            return 0;
        }
        Entity herobrine = nearbyHerobrine(source, level, radius);
        if (herobrine == null) {
            source.m_81352_(Component.m_237113_("No Herobrine nearby"));
            return 0;
        }
        boolean spawned = HerobrineBridge.summonStalkerAlex(level, herobrine);
        if (!spawned) {
            source.m_81352_(Component.m_237113_("Failed to spawn Stalker Alex"));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_("Stalker Alex spawned! She's watching you..."), true);
        return 1;
    }

    @Nullable
    private static Entity nearbyHerobrine(
            final CommandSourceStack source,
            final ServerLevel level,
            final int radius) {
        // The box grows radius blocks each way from the source position, so radius 64 gives a
        // 128-block cube. findFirst returns the first entity the level lists that passes
        // HerobrineBridge.isHerobrine, not necessarily the nearest, or null when none does.
        Vec3 pos = source.m_81371_();
        AABB box = new AABB(pos, pos).m_82400_(radius);
        return level.m_6249_(null, box, HerobrineBridge::isHerobrine).stream()
                .findFirst()
                .orElse(null);
    }

    /**
     * Only works for a player source. It spawns one Alex ahead of the player, forces the dark
     * variant, pins it, and announces the spawn.
     */
    private static int testDarkAlex(final CommandSourceStack source) {
        ServerPlayer player = AlexCommandRegistration.requirePlayer(source);
        if (player == null) {
            return 0;
        }

        ServerLevel level = player.m_284548_();
        // Create Alex entity
        AlexEntity alex = (AlexEntity) ModEntities.ALEX.get().m_20615_(level);
        if (alex == null) {
            source.m_81352_(Component.m_237113_("Failed to create Alex entity"));
            return 0;
        }

        // Position directly in front of player, 2.5 blocks away
        Vec3 look = player.m_20154_().m_82541_();
        double spawnDist = 2.5D;
        // The offset uses the x and z of the normalized look, which still includes pitch, so the
        // horizontal distance is under 2.5 when the player looks up or down. For example, look
        // (0.6, -0.8, 0) gives an offset of 1.5 along x, and looking straight down places it at
        // the player's own x and z.
        double x = player.m_20185_() + (look.f_82479_ * spawnDist);
        double z = player.m_20189_() + (look.f_82481_ * spawnDist);
        // The heightmap top at (x, z) replaces the player's height, so the entity lands on the
        // surface even when the player is underground or in the air.
        BlockPos top = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, BlockPos.m_274561_(x, player.m_20186_(), z));
        alex.m_7678_(x, top.m_123342_(), z, player.m_146908_(), 0.0f);
        // Force Dark Alex immediately for visual verification
        alex.setDarkVariant(true);
        // Pin it there for manual inspection
        alex.m_21557_(true);
        alex.m_20256_(Vec3.f_82478_);

        level.m_7967_(alex);
        source.m_288197_(() -> Component.m_237113_("Spawned static Dark Alex for texture verification."), true);
        return 1;
    }

    /**
     * Only works for a player source. It spawns two Alex entities 3 blocks ahead, on either side,
     * each centred on its block at the surface and labelled NORMAL or DARK. Only the DARK one gets
     * setDarkVariant(true).
     */
    private static int testAlexCompare(final CommandSourceStack source) {
        ServerPlayer player = AlexCommandRegistration.requirePlayer(source);
        if (player == null) {
            return 0;
        }

        ServerLevel level = player.m_284548_();
        Vec3 look = player.m_20154_().m_82541_();
        // right is look turned a quarter-turn in the horizontal plane, with (x, z) becoming (-z,
        // x). For example, look (1, 0, 0) gives (0, 0, 1).
        Vec3 right = new Vec3(-look.f_82481_, 0.0D, look.f_82479_).m_82541_();

        // base lies 3 blocks along the full look vector, but only its x and z feed the heightmap
        // queries.
        Vec3 base = player.m_20182_().m_82549_(look.m_82490_(3.0D));
        // The two columns are 1.6 blocks on opposite sides of base, so they start about 3.2 blocks
        // apart before snapping to blocks.
        BlockPos leftTop = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                BlockPos.m_274561_(base.f_82479_ + right.f_82479_ * 1.6D, player.m_20186_(), base.f_82481_ + right.f_82481_ * 1.6D));
        BlockPos rightTop = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                BlockPos.m_274561_(base.f_82479_ - right.f_82479_ * 1.6D, player.m_20186_(), base.f_82481_ - right.f_82481_ * 1.6D));

        AlexEntity normal = (AlexEntity) ModEntities.ALEX.get().m_20615_(level);
        AlexEntity dark = (AlexEntity) ModEntities.ALEX.get().m_20615_(level);
        // Both entities must be created before either is spawned, so a failure leaves neither in
        // the world.
        if (normal == null || dark == null) {
            source.m_81352_(Component.m_237113_("Failed to create Alex entities"));
            return 0;
        }

        // Adding 0.5 centres the entity on the heightmap column's block.
        normal.m_7678_(leftTop.m_123341_() + 0.5D, leftTop.m_123342_(), leftTop.m_123343_() + 0.5D, player.m_146908_(), 0.0f);
        normal.m_21557_(true);
        normal.m_20256_(Vec3.f_82478_);
        normal.m_6593_(Component.m_237113_("NORMAL"));
        normal.m_20340_(true);

        dark.m_7678_(rightTop.m_123341_() + 0.5D, rightTop.m_123342_(), rightTop.m_123343_() + 0.5D, player.m_146908_(), 0.0f);
        dark.setDarkVariant(true);
        dark.m_21557_(true);
        dark.m_20256_(Vec3.f_82478_);
        dark.m_6593_(Component.m_237113_("DARK"));
        dark.m_20340_(true);

        // Both entities reach the level only after all their settings are applied.
        level.m_7967_(normal);
        level.m_7967_(dark);

        source.m_288197_(() -> Component.m_237113_("Spawned NORMAL and DARK Alex side-by-side."), true);
        return 1;
    }

}
