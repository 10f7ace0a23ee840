/*
 * Reads facts about the from_the_caves mod without a compile-time dependency on it. Entity ids and
 * tags are compared against its names, and its current phase is read by reflection through a
 * method resolved once and cached in static fields.
 */
package com.example.alexhorror.integration;

import java.lang.reflect.Method;
import java.util.List;
import java.util.OptionalInt;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.fml.ModList;

public final class FromTheCavesObservationService {
    public static final String MOD_ID = "from_the_caves";
    public static final String PURIFIED_TAG = "from_the_caves:purified";
    public static final ResourceLocation REVEAL_WALL_DIGGER_ID = new ResourceLocation(MOD_ID, "fromthecaveswallfull");

    /**
     * phaseReaderResolved records that resolution was attempted; phaseReader stays null when it
     * failed, so later calls return empty without retrying.
     */
    private static Method phaseReader;
    private static boolean phaseReaderResolved;

    private FromTheCavesObservationService() {
    }

    public static boolean isInstalled() {
        return ModList.get().isLoaded(MOD_ID);
    }

    public static ResourceLocation entityId(Entity entity) {
        return entity == null ? null : BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
    }

    public static boolean isForeignId(ResourceLocation id) {
        return id != null && MOD_ID.equals(id.m_135827_());
    }

    public static boolean isRevealWallDiggerId(ResourceLocation id) {
        return REVEAL_WALL_DIGGER_ID.equals(id);
    }

    public static boolean isRevealWallDigger(Entity entity) {
        // Both the registry id and an isDigger persistent flag are required; an entity of that
        // type without the flag does not count.
        return isRevealWallDiggerId(entityId(entity)) && entity.getPersistentData().m_128471_("isDigger");
    }

    public static boolean isPurified(Entity entity) {
        return entity != null && entity.m_19880_().contains(PURIFIED_TAG);
    }

    public static OptionalInt phase(ServerLevel level) {
        if (!isInstalled() || level == null) {
            return OptionalInt.empty();
        }
        try {
            if (!phaseReaderResolved) {
                Class<?> owner = Class.forName("net.mcreator.fromthecaves.procedures.PhaseManagerProcedure");
                phaseReader = owner.getMethod("getCurrentPhase", LevelAccessor.class);
                phaseReaderResolved = true;
            }
            // The static method is invoked with a null receiver and the level; its result is taken
            // as any Number and narrowed to int.
            return phaseReader == null
                    ? OptionalInt.empty()
                    : OptionalInt.of(((Number) phaseReader.invoke(null, level)).intValue());
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // An error during resolution or during any invocation disables the reader for all
            // later calls.
            phaseReaderResolved = true;
            phaseReader = null;
            return OptionalInt.empty();
        }
    }

    public static List<Entity> nearbyForeignEntities(ServerLevel level, AABB bounds) {
        // Passing null as the excluded entity means no entity in the bounds is skipped before the
        // namespace filter runs.
        return level.m_6249_((Entity) null, bounds, entity -> isForeignId(entityId(entity)));
    }
}
