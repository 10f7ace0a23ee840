/*
 * Reads skin data from an authlib GameProfile: the first "textures" property's value and
 * signature, and a slim-model flag taken from the profile id. getTexturesValue and
 * getTexturesSignature both go through extractTexturesProperty, so each returns null when the
 * profile is null or has no textures property.
 */
package com.example.alexhorror;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.util.Collection;

public final class PlayerSkinProfile {

    private PlayerSkinProfile() {
    }

    // Derives the model from the lowest bit of the profile UUID hash
    public static boolean isSlimModel(GameProfile profile) {
        if (profile == null || profile.getId() == null) {
            return false;
        }
        return (profile.getId().hashCode() & 1) == 1;
    }

    public static String getTexturesValue(GameProfile profile) {
        Property property = extractTexturesProperty(profile);
        return property != null ? property.getValue() : null;
    }

    public static String getTexturesSignature(GameProfile profile) {
        Property property = extractTexturesProperty(profile);
        return property != null ? property.getSignature() : null;
    }

    public static Property extractTexturesProperty(GameProfile profile) {
        if (profile == null) {
            return null;
        }
        Collection<Property> textures = profile.getProperties().get("textures");
        if (textures == null || textures.isEmpty()) {
            return null;
        }
        // When several textures properties exist, only the first in the collection's iteration
        // order is used.
        return textures.iterator().next();
    }
}
