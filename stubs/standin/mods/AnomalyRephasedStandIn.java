// Stand-in for Anomaly Rephased's registrations: the anomalies and sounds the code fetches by id (its map variables are in net.mcreator.anomalyrephased).
package standin.mods;

import net.mcreator.anomalyrephased.entity.ADarknessEntity;

final class AnomalyRephasedStandIn {
    private AnomalyRephasedStandIn() {
    }

    static void register() {
        StandInMods.monster("anomaly_rephased:a_happy", 0.6F, 1.9F);
        StandInMods.monster("anomaly_rephased:a_shadow", 0.6F, 1.9F);
        StandInMods.monster("anomaly_rephased:a_spectator", 0.6F, 1.9F);
        StandInMods.monster("anomaly_rephased:a_peek", 0.6F, 1.9F);
        StandInMods.entity("anomaly_rephased:a_darkness", ADarknessEntity::new, 0.6F, 1.9F);
        for (String sound : new String[] {"a_warning", "a_chase", "a_scream", "a_jumpscare2"}) {
            StandInMods.sound("anomaly_rephased:" + sound);
        }
    }
}
