// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent.
package de.maxhenkel.voicechat.api.events;

public interface VoicechatServerStartedEvent extends ServerEvent {
}
