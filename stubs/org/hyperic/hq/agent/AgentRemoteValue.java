// Stand-in for the host's AgentRemoteValue: the named string values a command carries to or from an agent.
package org.hyperic.hq.agent;

import java.util.LinkedHashMap;
import java.util.Map;

public class AgentRemoteValue {

    private final Map<String, String> values = new LinkedHashMap<>();

    public void setValue(String key, String value) {
        values.put(key, value);
    }

    public String getValue(String key) {
        return values.get(key);
    }

    public Map<String, String> getValues() {
        return values;
    }

    public String toString() {
        return values.toString();
    }
}
