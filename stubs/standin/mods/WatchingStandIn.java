// Stand-in for the Watching mod's Leafless Grove: registers the structure and, as its world generation would, places one grove (bare log trees) near spawn.
package standin.mods;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

import standin.HostLog;

final class WatchingStandIn {
    private static final Structure LEAFLESS_GROVE = new Structure();
    private static final BoundingBox GROVE_BOUNDS = new BoundingBox(96, 63, 96, 127, 75, 127);
    private static final int[][] TREES = {{100, 100}, {108, 104}, {116, 100}, {104, 114}, {114, 118}, {122, 110}};
    private static ServerLevel generated;

    private WatchingStandIn() {
    }

    static void register() {
        BuiltInRegistries.registryFor(Registries.f_256944_).register(new ResourceLocation("watching", "leafless_grove"), LEAFLESS_GROVE);
        MinecraftForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedInEvent.class, event -> generate((ServerLevel) event.getEntity().m_9236_()));
    }

    // The launcher's world has no generator: the grove is placed once, when the first player enters the level.
    private static void generate(ServerLevel level) {
        if (generated == level) {
            return;
        }
        generated = level;
        level.m_6325_(GROVE_BOUNDS.m_162395_() >> 4, GROVE_BOUNDS.m_162398_() >> 4).hostPutStructureStart(LEAFLESS_GROVE, new StructureStart(GROVE_BOUNDS));
        for (int[] tree : TREES) {
            for (int y = 64; y <= 68; y++) {
                level.m_7731_(new BlockPos(tree[0], y, tree[1]), Blocks.f_49999_.m_49966_(), 3);
            }
        }
        HostLog.print("structure", "watching:leafless_grove " + GROVE_BOUNDS);
    }
}
