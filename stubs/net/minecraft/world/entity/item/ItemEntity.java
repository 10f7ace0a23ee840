// Stand-in for Minecraft's net.minecraft.world.entity.item.ItemEntity: a dropped item stack that players pick up.
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.f_41583_;
    private int age;
    private int pickupDelay;
    private boolean unlimitedLifetime;
    private UUID thrower;
    private UUID target;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.f_20461_, level);
        m_6034_(x, y, z);
        this.item = stack;
    }

    public void m_32010_(int delay) {
        this.pickupDelay = delay;
    }

    public void m_149678_() {
        this.unlimitedLifetime = true;
    }

    public void m_32052_(UUID thrower) {
        this.thrower = thrower;
    }

    public void m_266426_(UUID target) {
        this.target = target;
    }

    // getItem
    public ItemStack m_32055_() {
        return item;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (pickupDelay > 0) {
            pickupDelay--;
        }
        if (!unlimitedLifetime && ++age >= 6000) {
            m_146870_();
        }
    }

    // Host: a player standing on the item picks it up.
    public void m_6123_(Player player) {
        if (m_9236_().f_46443_ || m_213877_() || pickupDelay > 0 || item.m_41619_()) {
            return;
        }
        if (target != null && !target.equals(player.m_20148_())) {
            return;
        }
        // Forge's pickup hook: subscribers see the pickup first and may cancel it
        if (MinecraftForge.EVENT_BUS.post(new EntityItemPickupEvent(player, this))) {
            return;
        }
        if (player.m_150109_().m_36054_(item)) {
            m_146870_();
        }
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        age = tag.m_128451_("Age");
        pickupDelay = tag.m_128451_("PickupDelay");
        if (tag.m_128403_("Owner")) {
            target = tag.m_128342_("Owner");
        }
        if (tag.m_128403_("Thrower")) {
            thrower = tag.m_128342_("Thrower");
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Age", age);
        tag.m_128405_("PickupDelay", pickupDelay);
        if (target != null) {
            tag.m_128362_("Owner", target);
        }
        if (thrower != null) {
            tag.m_128362_("Thrower", thrower);
        }
    }
}
