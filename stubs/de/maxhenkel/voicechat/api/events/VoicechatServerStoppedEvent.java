// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent.
package de.maxhenkel.voicechat.api.events;

public interface VoicechatServerStoppedEvent extends ServerEvent {
}
