package com.solrafen.snappii.application.configloader;

import java.io.Serializable;

/**
 * The version of an app's config on its server.
 */
public class ConfigVersion implements Serializable {
    private final long version;

    public ConfigVersion(long version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return "version " + version;
    }
}
