// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.VoicechatPlugin: the plugin entry interface.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.events.EventRegistration;

public interface VoicechatPlugin {
    String getPluginId();

    default void initialize(VoicechatApi api) {
    }

    default void registerEvents(EventRegistration registration) {
    }
}
