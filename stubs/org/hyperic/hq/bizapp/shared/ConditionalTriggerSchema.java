// Stand-in for the host's ConditionalTriggerSchema: the config schema of each condition type.
package org.hyperic.hq.bizapp.shared;

import org.hyperic.util.config.ConfigSchema;

public class ConditionalTriggerSchema {

    public static ConfigSchema getConfigSchema(int type) {
        return new ConfigSchema();
    }
}
