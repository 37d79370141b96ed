// Stand-in for the host's AvailabilityDownAlertDefinitionCache: per entity, whether an availability-down alert is active.
package org.hyperic.hq.events.server.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.hyperic.hq.appdef.shared.AppdefEntityID;
import org.springframework.stereotype.Component;

@Component
public class AvailabilityDownAlertDefinitionCache {

    private final Map<AppdefEntityID, Boolean> map = new ConcurrentHashMap<>();

    public Boolean get(AppdefEntityID id) { return map.get(id); }
    public void put(AppdefEntityID id, Boolean value) { map.put(id, value); }
    public void remove(AppdefEntityID id) { map.remove(id); }
    public void clear() { map.clear(); }
    public int size() { return map.size(); }
}
