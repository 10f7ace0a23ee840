/*
 * Fills a mob's six equipment slots from a player's gear. applyFromPlayer reads an online
 * ServerPlayer; applyFromBestSource prefers a live player and otherwise uses stored
 * PlayerDataStorage.PlayerData. Both do nothing when a required argument is null.
 */
package com.example.alexhorror;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class MimicEquipment {
   private MimicEquipment() {
   }

   /**
    * Each slot receives the m_41777_ result of the source's stack in the same slot.
    */
   public static void applyFromPlayer(Mob mimic, ServerPlayer source) {
      if (mimic != null && source != null) {
         mimic.m_8061_(EquipmentSlot.MAINHAND, source.m_6844_(EquipmentSlot.MAINHAND).m_41777_());
         mimic.m_8061_(EquipmentSlot.OFFHAND, source.m_6844_(EquipmentSlot.OFFHAND).m_41777_());
         mimic.m_8061_(EquipmentSlot.HEAD, source.m_6844_(EquipmentSlot.HEAD).m_41777_());
         mimic.m_8061_(EquipmentSlot.CHEST, source.m_6844_(EquipmentSlot.CHEST).m_41777_());
         mimic.m_8061_(EquipmentSlot.LEGS, source.m_6844_(EquipmentSlot.LEGS).m_41777_());
         mimic.m_8061_(EquipmentSlot.FEET, source.m_6844_(EquipmentSlot.FEET).m_41777_());
      }
   }

   public static void applyFromBestSource(
      Mob mimic, ServerPlayer liveSource, PlayerDataStorage.PlayerData storedSource, boolean forceMinerPickaxe
   ) {
      // storedSource is required even when liveSource is given, so an online player without stored
      // data leaves the mimic unchanged.
      if (mimic != null && storedSource != null) {
         // All six stacks come from the same source: from liveSource when it is non-null,
         // otherwise from storedSource.
         ItemStack mainHand = liveSource != null ? liveSource.m_6844_(EquipmentSlot.MAINHAND).m_41777_() : storedSource.mainHand.m_41777_();
         ItemStack offHand = liveSource != null ? liveSource.m_6844_(EquipmentSlot.OFFHAND).m_41777_() : storedSource.offHand.m_41777_();
         ItemStack head = liveSource != null ? liveSource.m_6844_(EquipmentSlot.HEAD).m_41777_() : storedSource.head.m_41777_();
         ItemStack chest = liveSource != null ? liveSource.m_6844_(EquipmentSlot.CHEST).m_41777_() : storedSource.chest.m_41777_();
         ItemStack legs = liveSource != null ? liveSource.m_6844_(EquipmentSlot.LEGS).m_41777_() : storedSource.legs.m_41777_();
         ItemStack feet = liveSource != null ? liveSource.m_6844_(EquipmentSlot.FEET).m_41777_() : storedSource.feet.m_41777_();
         // This runs after both sources are read, so it replaces the main hand from either source
         // and leaves the other five slots as chosen.
         if (forceMinerPickaxe) {
            mainHand = new ItemStack(Items.f_42385_);
         }

         mimic.m_8061_(EquipmentSlot.MAINHAND, mainHand);
         mimic.m_8061_(EquipmentSlot.OFFHAND, offHand);
         mimic.m_8061_(EquipmentSlot.HEAD, head);
         mimic.m_8061_(EquipmentSlot.CHEST, chest);
         mimic.m_8061_(EquipmentSlot.LEGS, legs);
         mimic.m_8061_(EquipmentSlot.FEET, feet);
      }
   }
}
