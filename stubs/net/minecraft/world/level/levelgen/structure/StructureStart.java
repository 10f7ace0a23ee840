// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureStart: one placed structure's bounds.
package net.minecraft.world.level.levelgen.structure;

public class StructureStart {
    private final BoundingBox boundingBox;

    public StructureStart(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
    }

    public boolean m_73603_() {
        return boundingBox != null;
    }

    public BoundingBox m_73601_() {
        return boundingBox;
    }
}
