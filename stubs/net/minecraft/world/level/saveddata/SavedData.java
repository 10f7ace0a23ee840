// Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedData: per-level data saved as NBT.
package net.minecraft.world.level.saveddata;

import java.io.File;
import java.io.IOException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public abstract class SavedData {
    private boolean dirty;

    // Subclasses override one of the two names; each calls the other.
    public CompoundTag m_7176_(CompoundTag tag) {
        return save(tag);
    }

    public CompoundTag save(CompoundTag tag) {
        return m_7176_(tag);
    }

    public void m_77762_() {
        m_77760_(true);
    }

    public void setDirty() {
        m_77762_();
    }

    public void m_77760_(boolean dirty) {
        this.dirty = dirty;
    }

    // Writes {data: <save()>} to the file and clears the dirty flag.
    public void m_77757_(File file) {
        if (!dirty) return;
        CompoundTag root = new CompoundTag();
        root.m_128365_("data", m_7176_(new CompoundTag()));
        try {
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            NbtIo.m_128944_(root, file);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        m_77760_(false);
    }
}
