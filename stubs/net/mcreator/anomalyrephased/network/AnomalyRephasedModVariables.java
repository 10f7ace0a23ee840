// Stand-in for Anomaly Rephased's net.mcreator.anomalyrephased.network.AnomalyRephasedModVariables: the world's map variables (its Phase), kept as the overworld's SavedData.
package net.mcreator.anomalyrephased.network;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.saveddata.SavedData;

public class AnomalyRephasedModVariables {
    public static class MapVariables extends SavedData {
        public static final String DATA_NAME = "anomaly_rephased_mapvars";
        private static final MapVariables CLIENT = new MapVariables();

        // A new world starts at the phase the launcher was given (-Dstandin.anomaly_rephased.phase, default 0).
        public double Phase = Double.parseDouble(System.getProperty("standin.anomaly_rephased.phase", "0"));

        public static MapVariables load(CompoundTag tag) {
            MapVariables data = new MapVariables();
            data.Phase = tag.m_128459_("Phase");
            return data;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128347_("Phase", Phase);
            return tag;
        }

        public static MapVariables get(LevelAccessor world) {
            if (world instanceof ServerLevel level) {
                return level.m_7654_().m_129783_().m_8895_().m_164861_(MapVariables::load, MapVariables::new, DATA_NAME);
            }
            return CLIENT;
        }
    }
}
