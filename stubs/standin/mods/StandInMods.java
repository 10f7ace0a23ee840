// Stand-in host part for the other mods the code integrates with: registers the present ones (-Dstandin.mods=id,id,...) as their loading would.
package standin.mods;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Monster;

public final class StandInMods {
    private StandInMods() {
    }

    /** The mod's registrations (entity types, sounds, structures, hooks); mods with nothing to register are only declared loaded. */
    public static void register(String modId) {
        switch (modId) {
            case "anomaly_rephased" -> AnomalyRephasedStandIn.register();
            case "cave_dweller" -> monster("cave_dweller:cave_dweller", 0.6F, 2.8F);
            case "endofherobrine" -> {
                monster("endofherobrine:herobrine", 0.6F, 1.8F);
                monster("endofherobrine:lurker", 0.6F, 1.8F);
            }
            case "from_the_caves" -> FromTheCavesStandIn.register();
            case "whispering_spirits" -> monster("whispering_spirits:whispering_spirit", 0.6F, 1.8F);
            case "watching" -> WatchingStandIn.register();
            case "exposure" -> ExposureStandIn.register();
            default -> {
            }
        }
    }

    /** A foreign mob kind: a plain monster under the mod's id. */
    static EntityType<Monster> monster(String id, float width, float height) {
        return entity(id, (kind, level) -> new Monster(kind, level) {
        }, width, height);
    }

    static <T extends Entity> EntityType<T> entity(String id, EntityType.EntityFactory<T> factory, float width, float height) {
        EntityType<T> type = new EntityType<>(factory, MobCategory.MONSTER, width, height, false, 8, id);
        BuiltInRegistries.f_256780_.register(new ResourceLocation(id), type);
        return type;
    }

    static void sound(String id) {
        BuiltInRegistries.f_256894_.register(new ResourceLocation(id), SoundEvent.m_262824_(new ResourceLocation(id)));
    }
}
