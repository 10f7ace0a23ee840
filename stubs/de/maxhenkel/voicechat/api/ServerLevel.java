// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.ServerLevel: the API's wrapper of a server level.
package de.maxhenkel.voicechat.api;

public interface ServerLevel {
    Object getServerLevel();
}
