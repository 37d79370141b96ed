// Stand-in for the host's RtPluginManager: which resource types the deployed plugins give response time,
// and which of those also end-user response time. The host's plugin deployer registers them.
package org.hyperic.hq.product;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RtPluginManager {

    /** Type name to whether the type supports end-user response time. */
    private final Map<String, Boolean> types = new ConcurrentHashMap<>();

    public void registerType(String typeName, boolean endUser) {
        types.put(typeName, Boolean.valueOf(endUser));
    }

    public boolean supportsAny(String typeName) {
        return typeName != null && types.containsKey(typeName);
    }

    public boolean supportsEndUser(String typeName) {
        return typeName != null && Boolean.TRUE.equals(types.get(typeName));
    }
}
