// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.events.Event: base of plugin events.
package de.maxhenkel.voicechat.api.events;

public interface Event {
}
