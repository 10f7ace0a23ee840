package com.example.alexhorror.entity;

import java.util.Locale;

public enum WhiteEyesOverlayMode {
    AUTO("auto"),
    ALEX("alex"),
    TALL("tall");

    private final String serializedName;

    WhiteEyesOverlayMode(String serializedName) {
        this.serializedName = serializedName;
    }

    public String serializedName() {
        return serializedName;
    }

    public static WhiteEyesOverlayMode parse(String value) {
        if (value == null || value.isBlank()) {
            return AUTO;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        for (WhiteEyesOverlayMode mode : values()) {
            if (mode.serializedName.equals(normalized)) {
                return mode;
            }
        }
        return AUTO;
    }
}
