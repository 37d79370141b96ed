/*
 * Builds the flat string map sent with scheduling, rescheduling and enabled-state requests. The
 * id, plugin type and end-user flag go under fixed keys, then each config entry is copied under
 * the "config." prefix. The five-argument form adds the collectIPs flag on top of the
 * four-argument one.
 */
package com.pelrazo.hq.rt.agent.commands;

import org.hyperic.hq.agent.AgentRemoteValue;
import org.hyperic.util.config.ConfigResponse;

/** Arguments of rt:scheduleRt, rt:reScheduleRt and rt:isEnabled; config values go under "config.". */
public class RtPlugin_args extends AgentRemoteValue {

    public static final String PROP_ID = "id";
    public static final String PROP_TYPE = "type";
    public static final String PROP_ENDUSER = "enduser";
    public static final String PROP_COLLECTIPS = "collectIPs";
    /**
     * This is a prefix, not a full key: a config key "port" is stored as "config.port".
     */
    public static final String PROP_CONFIG = "config.";

    public void setConfig(String id, String pluginType, ConfigResponse response, Boolean enduser) {
        setValue(PROP_ID, id);
        setValue(PROP_TYPE, pluginType);
        setValue(PROP_ENDUSER, String.valueOf(enduser));
        // A null response adds no config keys, but the id, type and flag are still set.
        if (response != null) {
            for (String key : response.getKeys()) {
                setValue(PROP_CONFIG + key, response.getValue(key));
            }
        }
    }

    public void setConfig(String id, String pluginType, ConfigResponse response, Boolean enduser,
                          Boolean collectIPs) {
        // Delegating first puts all base keys in place before collectIPs is added; a null flag is
        // stored as "null".
        setConfig(id, pluginType, response, enduser);
        setValue(PROP_COLLECTIPS, String.valueOf(collectIPs));
    }
}
