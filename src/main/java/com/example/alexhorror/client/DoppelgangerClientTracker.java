/*
 * Keeps client-only fake player entities for each owner UUID, built from spawn data the server
 * sends. spawn first clears the owner's earlier entities, then creates, configures, positions and
 * adds one FakePlayerEntity per entry. Each entity gets its own negative id. clear and clearAll
 * discard the tracked entities and remove them from the level. Adding goes through ClientLevel's
 * addEntity method by reflection when that method resolves, and falls back to m_7967_ otherwise.
 */
package com.example.alexhorror.client;

import com.example.alexhorror.entity.FakePlayerEntity;
import com.example.alexhorror.network.DoppelgangerSpawnPacket;
import com.example.alexhorror.registry.ModEntities;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DoppelgangerClientTracker {
   private static final Logger LOGGER = LoggerFactory.getLogger(DoppelgangerClientTracker.class);
   /**
    * Only owners with at least one successfully added entity get an entry.
    */
   private static final Map<UUID, List<FakePlayerEntity>> DOPPELGANGERS = new HashMap<>();
   /**
    * Ids count down from -12000, giving -12000, -12001 and so on. An id is not reused while this
    * class stays loaded.
    */
   private static int nextEntityId = -12000;
   /**
    * Resolved once when the class loads. A null value makes every add go straight to the fallback.
    */
   private static final Method ADD_ENTITY_METHOD = resolveAddEntityMethod();
   private static boolean warnedAddEntityReflection = false;

   /**
    * findSafePosition reads only the first entry, the zero vector.
    */
   private static final Vec3[] POSITION_OFFSETS = new Vec3[] {
      Vec3.f_82478_,
      new Vec3(0.2, 0.0, 0.0),
      new Vec3(-0.2, 0.0, 0.0),
      new Vec3(0.0, 0.0, 0.2),
      new Vec3(0.0, 0.0, -0.2),
      new Vec3(0.3, 0.0, 0.3),
      new Vec3(-0.3, 0.0, 0.3),
      new Vec3(0.3, 0.0, -0.3),
      new Vec3(-0.3, 0.0, -0.3)
   };

   private DoppelgangerClientTracker() {
   }

   public static void spawn(UUID ownerId, List<DoppelgangerSpawnPacket.DoppelgangerSpawn> spawns) {
      if (ownerId == null) {
         return;
      }

      // Clearing first means a new spawn list replaces the owner's earlier entities rather than
      // adding to them. The clear still happens when the level is missing.
      clear(ownerId);
      ClientLevel level = Minecraft.m_91087_().f_91073_;
      if (level == null) {
         LOGGER.debug("[Doppelganger] Client level missing, spawn ignored (owner={})", ownerId);
         return;
      }

      List<FakePlayerEntity> entities = new ArrayList<>();
      for (DoppelgangerSpawnPacket.DoppelgangerSpawn spawn : spawns) {
         // A null entity skips this entry only, and the remaining spawns continue.
         FakePlayerEntity entity = ModEntities.FAKE_PLAYER.get().m_20615_(level);
         if (entity == null) {
            LOGGER.warn("[Doppelganger] Failed to create fake player entity (owner={})", ownerId);
            continue;
         }
         entity.setPlayerData(spawn.name, spawn.uuid, spawn.slim);
         entity.m_20340_(false);
         entity.m_21557_(true);
         entity.m_20242_(true);
         entity.m_20225_(true);
         entity.m_20331_(true);
         entity.m_6842_(false);
         entity.m_146915_(true);

         Vec3 spawnPos = findSafePosition(new Vec3(spawn.x, spawn.y, spawn.z));
         entity.m_7678_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, spawn.yaw, 0.0F);
         // The id is taken before the add is tried, so a rejected entity still uses up its id.
         int entityId = nextEntityId--;
         entity.m_20234_(entityId);
         boolean added = tryAddEntity(level, entityId, entity);
         // A rejected entity is left out of the tracked list, so clear never touches it.
         if (!added) {
            LOGGER.warn("[Doppelganger] Client rejected entity add (owner={}, name={})", ownerId, spawn.name);
            continue;
         }
         LOGGER.info("[Doppelganger] Added entity id={} name={} pos=({}, {}, {}) yaw={}",
            entityId,
            spawn.name,
            String.format("%.2f", spawnPos.f_82479_), String.format("%.2f", spawnPos.f_82480_), String.format("%.2f", spawnPos.f_82481_),
            String.format("%.1f", spawn.yaw));
         entities.add(entity);
      }

      // With no entities added, no entry is stored, and a later clear for this owner returns
      // early.
      if (!entities.isEmpty()) {
         DOPPELGANGERS.put(ownerId, entities);
         LOGGER.info("[Doppelganger] Spawned {} entities for owner={}", entities.size(), ownerId);
      } else {
         LOGGER.debug("[Doppelganger] Spawn list empty after validation (owner={})", ownerId);
      }
   }

   public static void clear(UUID ownerId) {
      if (ownerId == null) {
         return;
      }

      // The entry is removed before the level is checked, so it is dropped even when no level
      // exists.
      List<FakePlayerEntity> entities = DOPPELGANGERS.remove(ownerId);
      if (entities == null) {
         return;
      }

      ClientLevel level = Minecraft.m_91087_().f_91073_;
      for (FakePlayerEntity entity : entities) {
         if (entity == null) {
            continue;
         }
         entity.m_146870_();
         // Without a level, only m_146870_ runs on each entity.
         if (level != null) {
            level.m_171642_(entity.m_19879_(), Entity.RemovalReason.DISCARDED);
         }
      }
      LOGGER.debug("[Doppelganger] Cleared {} entities for owner={}", entities.size(), ownerId);
   }

   public static void clearAll() {
      // Iterates over a copy of the keys, because clear removes entries from the map during the
      // loop.
      for (UUID ownerId : new ArrayList<>(DOPPELGANGERS.keySet())) {
         clear(ownerId);
      }
      DOPPELGANGERS.clear();
   }

   private static Vec3 findSafePosition(Vec3 basePos) {
      // Adding the zero vector returns a position equal to basePos.
      return basePos.m_82549_(POSITION_OFFSETS[0]);
   }

   private static Method resolveAddEntityMethod() {
      try {
         // Any failure here, whether the method is absent or cannot be made accessible, yields
         // null.
         Method method = ClientLevel.class.getDeclaredMethod("addEntity", int.class, Entity.class);
         method.setAccessible(true);
         return method;
      } catch (Exception ex) {
         return null;
      }
   }

   private static boolean tryAddEntity(ClientLevel level, int entityId, FakePlayerEntity entity) {
      if (ADD_ENTITY_METHOD != null) {
         try {
            ADD_ENTITY_METHOD.invoke(level, entityId, entity);
            return true;
         } catch (Exception ex) {
            // The flag limits this warning to the first failure across all calls. Later failures
            // fall back without logging.
            if (!warnedAddEntityReflection) {
               warnedAddEntityReflection = true;
               LOGGER.warn("[Doppelganger] Reflection addEntity failed, falling back to addFreshEntity", ex);
            }
         }
      }
      // Reached when reflection is unavailable or failed, and the return value decides whether
      // spawn tracks the entity.
      return level.m_7967_(entity);
   }
}
