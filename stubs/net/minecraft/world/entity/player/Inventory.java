// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory: a player's 36 main slots, armor and offhand.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public final List<ItemStack> f_35974_ = new ArrayList<>(Collections.nCopies(36, ItemStack.f_41583_));
    public final List<ItemStack> f_35975_ = new ArrayList<>(Collections.nCopies(4, ItemStack.f_41583_));
    public final List<ItemStack> f_35976_ = new ArrayList<>(Collections.nCopies(1, ItemStack.f_41583_));
    public int f_35977_;
    public final Player f_35978_;

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    public ItemStack m_36056_() {
        return f_35977_ >= 0 && f_35977_ < 9 ? f_35974_.get(f_35977_) : ItemStack.f_41583_;
    }

    @Override
    public int m_6643_() {
        return f_35974_.size() + f_35975_.size() + f_35976_.size();
    }

    private List<ItemStack> listFor(int slot) {
        if (slot < f_35974_.size()) {
            return f_35974_;
        }
        if (slot < f_35974_.size() + f_35975_.size()) {
            return f_35975_;
        }
        return f_35976_;
    }

    private int indexFor(int slot) {
        if (slot < f_35974_.size()) {
            return slot;
        }
        if (slot < f_35974_.size() + f_35975_.size()) {
            return slot - f_35974_.size();
        }
        return slot - f_35974_.size() - f_35975_.size();
    }

    @Override
    public ItemStack m_8020_(int slot) {
        if (slot < 0 || slot >= m_6643_()) {
            return ItemStack.f_41583_;
        }
        return listFor(slot).get(indexFor(slot));
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        if (slot >= 0 && slot < m_6643_()) {
            listFor(slot).set(indexFor(slot), stack == null ? ItemStack.f_41583_ : stack);
            m_6596_();
        }
    }

    public int m_36062_() {
        for (int i = 0; i < f_35974_.size(); i++) {
            if (f_35974_.get(i).m_41619_()) {
                return i;
            }
        }
        return -1;
    }

    public boolean m_36054_(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        int slot = m_36062_();
        if (slot < 0) {
            return false;
        }
        f_35974_.set(slot, stack.m_41777_());
        m_6596_();
        return true;
    }

    @Override
    public void m_6596_() {
    }
}
