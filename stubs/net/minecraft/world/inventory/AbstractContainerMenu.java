// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu: the menu a player has open.
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
    /** Sends the menu's changed slots to the client; the stand-in's client reads the inventory directly. */
    public void m_38946_() {
    }
}
