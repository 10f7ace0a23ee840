// Stand-in for Minecraft's net.minecraft.world.entity.EntityType: id, size, category and factory of an entity kind.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<Player> f_20532_ = vanilla("player", null, MobCategory.MISC, 0.6F, 1.8F);
    public static final EntityType<Marker> f_147036_ = vanilla("marker", Marker::new, MobCategory.MISC, 0.0F, 0.0F);
    public static final EntityType<LightningBolt> f_20465_ = vanilla("lightning_bolt", LightningBolt::new, MobCategory.MISC, 0.0F, 0.0F);
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = f_20465_;
    public static final EntityType<ArmorStand> f_20529_ = vanilla("armor_stand", ArmorStand::new, MobCategory.MISC, 0.5F, 1.975F);
    public static final EntityType<ItemEntity> f_20461_ = vanilla("item", ItemEntity::new, MobCategory.MISC, 0.25F, 0.25F);
    public static final EntityType<ExperienceOrb> f_20570_ = vanilla("experience_orb", ExperienceOrb::new, MobCategory.MISC, 0.5F, 0.5F);
    public static final EntityType<IronGolem> f_20460_ = vanilla("iron_golem", IronGolem::new, MobCategory.MISC, 1.4F, 2.7F);
    public static final EntityType<IronGolem> IRON_GOLEM = f_20460_;
    // Host: vanilla mobs the launcher places for the jobs (cow farms, horses, pets, villagers).
    public static final EntityType<Cow> f_20557_ = vanilla("cow", Cow::new, MobCategory.CREATURE, 0.9F, 1.4F);
    public static final EntityType<Chicken> f_20555_ = vanilla("chicken", Chicken::new, MobCategory.CREATURE, 0.4F, 0.7F);
    public static final EntityType<Sheep> f_20520_ = vanilla("sheep", Sheep::new, MobCategory.CREATURE, 0.9F, 1.3F);
    public static final EntityType<Sheep> SHEEP = f_20520_;
    public static final EntityType<Cat> f_20553_ = vanilla("cat", Cat::new, MobCategory.CREATURE, 0.6F, 0.7F);
    public static final EntityType<Wolf> f_20499_ = vanilla("wolf", Wolf::new, MobCategory.CREATURE, 0.6F, 0.85F);
    public static final EntityType<Horse> f_20457_ = vanilla("horse", Horse::new, MobCategory.CREATURE, 1.3964844F, 1.6F);
    public static final EntityType<Villager> f_20492_ = vanilla("villager", Villager::new, MobCategory.MISC, 0.6F, 1.95F);
    public static final EntityType<Zombie> f_20501_ = vanilla("zombie", Zombie::new, MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<Zombie> ZOMBIE = f_20501_;
    public static final EntityType<EnderDragon> f_20565_ = vanilla("ender_dragon", EnderDragon::new, MobCategory.MONSTER, 16.0F, 8.0F);
    public static final EntityType<WitherBoss> f_20496_ = vanilla("wither", WitherBoss::new, MobCategory.MONSTER, 0.9F, 3.5F);
    public static final EntityType<Warden> f_217015_ = vanilla("warden", Warden::new, MobCategory.MONSTER, 0.9F, 2.9F);

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width;
    private final float height;
    private final boolean fireImmune;
    private final int clientTrackingRange;
    private final String id;

    public EntityType(EntityFactory<T> factory, MobCategory category, float width, float height, boolean fireImmune, int clientTrackingRange, String id) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
        this.fireImmune = fireImmune;
        this.clientTrackingRange = clientTrackingRange;
        this.id = id;
    }

    private static <T extends Entity> EntityType<T> vanilla(String name, EntityFactory<T> factory, MobCategory category, float width, float height) {
        EntityType<T> type = new EntityType<>(factory, category, width, height, false, 8, "minecraft:" + name);
        BuiltInRegistries.f_256780_.register(new ResourceLocation("minecraft", name), type);
        return type;
    }

    public T m_20615_(Level level) {
        if (factory == null) {
            return null;
        }
        return factory.m_20721_(this, level);
    }

    public T create(Level level) {
        return m_20615_(level);
    }

    public float m_20678_() {
        return width;
    }

    public float m_20679_() {
        return height;
    }

    public boolean m_20672_() {
        return fireImmune;
    }

    public String m_20675_() {
        return "entity." + hostId().replace(':', '.');
    }

    public Component m_20676_() {
        return Component.m_237113_(hostId());
    }

    // Host: the registry id, "namespace:path", as registered (vanilla constants, DeferredRegister), else the builder's id.
    public String hostId() {
        ResourceLocation key = BuiltInRegistries.f_256780_.m_7981_(this);
        if (key != null && BuiltInRegistries.f_256780_.m_6612_(key).orElse(null) == this) {
            return key.toString();
        }
        return id.contains(":") ? id : "minecraft:" + id;
    }

    @Override
    public String toString() {
        return hostId();
    }

    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F;
        private float height = 1.8F;
        private boolean fireImmune;
        private int clientTrackingRange = 5;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> m_20699_(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder<T> m_20702_(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        public Builder<T> m_20719_() {
            this.fireImmune = true;
            return this;
        }

        public EntityType<T> m_20712_(String id) {
            return new EntityType<>(factory, category, width, height, fireImmune, clientTrackingRange, id);
        }
    }
}
