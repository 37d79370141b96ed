/*
 * Packs the id and end-user flag of an unschedule request under the key names RtPlugin_args
 * defines, so both argument sets share keys.
 */
package com.pelrazo.hq.rt.agent.commands;

import org.hyperic.hq.agent.AgentRemoteValue;

/** Arguments of rt:unscheduleRt. */
public class RtPluginDisable_args extends AgentRemoteValue {

    public void setConfig(String id, Boolean enduser) {
        setValue(RtPlugin_args.PROP_ID, id);
        // String.valueOf on a null Boolean stores the text "null".
        setValue(RtPlugin_args.PROP_ENDUSER, String.valueOf(enduser));
    }
}
