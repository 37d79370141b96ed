// Stand-in for the host's ConfigSchema: the options a configuration takes.
package org.hyperic.util.config;

import java.util.ArrayList;
import java.util.List;

public class ConfigSchema {

    private final List<ConfigOption> options = new ArrayList<>();

    public void addOption(ConfigOption option) { options.add(option); }
    public List<ConfigOption> getOptions() { return options; }
}
