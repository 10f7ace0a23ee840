// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataSerializer: names a synched value's kind and copies it.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    static <T> EntityDataSerializer<T> simple() {
        return new EntityDataSerializer<T>() {
        };
    }
}
