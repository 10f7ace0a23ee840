// Stand-in for Minecraft's net.minecraft.client.sounds.MusicManager: remembers the background music currently playing, if any.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class MusicManager {
    private SoundInstance currentMusic;

    // Host hook: background music starts (null: it stops).
    public void hostSetMusic(SoundInstance music) {
        this.currentMusic = music;
    }
}
