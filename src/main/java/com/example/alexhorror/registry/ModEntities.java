/*
 * Queues ten entity types in a deferred register under the alexhorror namespace, each built by a
 * supplier from the entity's constructor reference and a mob category. Eight types use MONSTER,
 * while the white eye cat and the staring chicken use CREATURE, which puts them under different
 * natural spawn caps. No supplier runs until Forge fires the entity type registry event, so get()
 * on these RegistryObject fields is only valid after that event.
 */
package com.example.alexhorror.registry;

import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.entity.CaveFindAlexEntity;
import com.example.alexhorror.entity.FakePlayerEntity;
import com.example.alexhorror.entity.FakePlayerMinerEntity;
import com.example.alexhorror.entity.FakePlayerStalkerEntity;
import com.example.alexhorror.entity.HerobreeCowEntity;
import com.example.alexhorror.entity.LogPlayerEntity;
import com.example.alexhorror.entity.NullEntity;
import com.example.alexhorror.entity.StaringChickenEntity;
import com.example.alexhorror.entity.WhiteEyeCatEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModEntities {

    /**
     * Entries must be added to this register before the registry event fires. Forge rejects
     * entries added after that point.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "alexhorror");

    /**
     * The explicit type argument fixes the builder to AlexEntity, so the chain yields the exact
     * EntityType the field declares; Java does not carry that type back through the chained calls.
     * The trailing string repeats the registry path, as it does in every entry here.
     */
    public static final RegistryObject<EntityType<AlexEntity>> ALEX = ENTITIES.register("alex",
            () -> EntityType.Builder.<AlexEntity>m_20704_(AlexEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.6f, 1.95f)
                    .m_20702_(16)
                    .m_20712_("alex"));

    /**
     * Here null is only a name string. The id becomes alexhorror:null and has nothing to do with a
     * Java null.
     */
    public static final RegistryObject<EntityType<NullEntity>> NULL = ENTITIES.register("null",
            () -> EntityType.Builder.<NullEntity>m_20704_(NullEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.6f, 1.95f)
                    .m_20702_(16)
                    .m_20712_("null"));

    /**
     * Shares the integer argument 8 only with STARING_CHICKEN; every other type here passes 10, 12
     * or 16.
     */
    public static final RegistryObject<EntityType<WhiteEyeCatEntity>> WHITE_EYE_CAT = ENTITIES.register("white_eye_cat",
            () -> EntityType.Builder.<WhiteEyeCatEntity>m_20704_(WhiteEyeCatEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.6f, 0.7f)
                    .m_20702_(8)
                    .m_20712_("white_eye_cat"));

    public static final RegistryObject<EntityType<StaringChickenEntity>> STARING_CHICKEN = ENTITIES.register("staring_chicken",
            () -> EntityType.Builder.<StaringChickenEntity>m_20704_(StaringChickenEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.4f, 0.7f)
                    .m_20702_(8)
                    .m_20712_("staring_chicken"));

    /**
     * The only entry with an extra no-argument builder call before the string. Its other arguments
     * match FAKE_PLAYER's exactly.
     */
    public static final RegistryObject<EntityType<HerobreeCowEntity>> HEROBREE_COW = ENTITIES.register("herobree_cow",
            () -> EntityType.Builder.<HerobreeCowEntity>m_20704_(HerobreeCowEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.6f, 1.95f)
                    .m_20702_(10)
                    .m_20719_()
                    .m_20712_("herobree_cow"));

    public static final RegistryObject<EntityType<FakePlayerEntity>> FAKE_PLAYER = ENTITIES.register("fake_player",
            () -> EntityType.Builder.<FakePlayerEntity>m_20704_(FakePlayerEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.6f, 1.95f)
                    .m_20702_(10)
                    .m_20712_("fake_player"));

    public static final RegistryObject<EntityType<FakePlayerMinerEntity>> FAKE_PLAYER_MINER = ENTITIES.register("fake_player_miner",
            () -> EntityType.Builder.<FakePlayerMinerEntity>m_20704_(FakePlayerMinerEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.6f, 1.95f)
                    .m_20702_(10)
                    .m_20712_("fake_player_miner"));

    /**
     * Differs from FAKE_PLAYER only in its second float, 1.8 instead of 1.95.
     */
    public static final RegistryObject<EntityType<FakePlayerStalkerEntity>> FAKE_PLAYER_STALKER = ENTITIES.register("fake_player_stalker",
            () -> EntityType.Builder.<FakePlayerStalkerEntity>m_20704_(FakePlayerStalkerEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.6f, 1.8f)
                    .m_20702_(10)
                    .m_20712_("fake_player_stalker"));

    public static final RegistryObject<EntityType<CaveFindAlexEntity>> CAVE_FIND_ALEX = ENTITIES.register("cave_find_alex",
            () -> EntityType.Builder.<CaveFindAlexEntity>m_20704_(CaveFindAlexEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.6f, 1.95f)
                    .m_20702_(16)
                    .m_20712_("cave_find_alex"));

    /**
     * Registered as alexhorror:log_player. Renaming the path without the trailing string would
     * leave the two out of step, unlike every other entry.
     */
    public static final RegistryObject<EntityType<LogPlayerEntity>> LOG_PLAYER = ENTITIES.register("log_player",
            () -> EntityType.Builder.<LogPlayerEntity>m_20704_(LogPlayerEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.6f, 1.95f)
                    .m_20702_(12)
                    .m_20712_("log_player"));
}
