// Stand-in for From The Caves' registrations: its bed and wall digger entities, and the bed scare that picks up the state other mods seed in a player's data.
package standin.mods;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

final class FromTheCavesStandIn {
    private FromTheCavesStandIn() {
    }

    static void register() {
        StandInMods.monster("from_the_caves:fromthecavesbed", 1.0F, 0.6F);
        // The wall digger: the walls From The Caves sends digging toward a player carry "isDigger".
        StandInMods.<Monster>entity("from_the_caves:fromthecaveswallfull", (kind, level) -> {
            Monster wall = new Monster(kind, level) {
            };
            wall.getPersistentData().m_128379_("isDigger", true);
            return wall;
        }, 1.0F, 2.0F);
        MinecraftForge.EVENT_BUS.addListener(TickEvent.ServerTickEvent.class, FromTheCavesStandIn::tickBedScare);
    }

    // The bed scare: once enabled and due, its bed entity rises at the bed's head and the player's data says so.
    private static void tickBedScare(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) {
            return;
        }
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            CompoundTag data = player.getPersistentData();
            ServerLevel level = player.m_284548_();
            if (!data.m_128471_("bedScareEnabled") || data.m_128471_("bedScareSpawned") || level.m_46467_() < data.m_128454_("bedScareSpawnTick")) {
                continue;
            }
            BlockPos head = new BlockPos(data.m_128451_("bedScareBlock1X"), data.m_128451_("bedScareBlock1Y") + 1, data.m_128451_("bedScareBlock1Z"));
            Entity bed = BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation("from_the_caves", "fromthecavesbed")).m_20615_(level);
            bed.m_7678_(head.m_123341_() + 0.5, head.m_123342_(), head.m_123343_() + 0.5, 0.0F, 0.0F);
            level.m_7967_(bed);
            UUID id = bed.m_20148_();
            data.m_128379_("bedScareSpawned", true);
            data.m_128362_("bedScareEntityUUID", id);
        }
    }
}
