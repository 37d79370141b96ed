// Stand-in for the host's ConfigOption: one option of a plugin's config schema.
package org.hyperic.util.config;

public class ConfigOption {

    private final String name;
    private final String defaultValue;

    public ConfigOption(String name, String defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() { return name; }
    public String getDefault() { return defaultValue; }
}
