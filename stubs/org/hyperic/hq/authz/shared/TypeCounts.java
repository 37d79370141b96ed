// Stand-in for the host's TypeCounts: counts of resources by appdef type and by prototype.
package org.hyperic.hq.authz.shared;

import java.util.HashMap;
import java.util.Map;

public class TypeCounts {

    private final Map<Integer, Integer> appdefTypeCounts = new HashMap<>();
    private final Map<Integer, Map<Integer, Integer>> protoTypeCounts = new HashMap<>();

    public void incrementAppdefTypeCount(Integer appdefType) {
        appdefTypeCounts.merge(appdefType, 1, Integer::sum);
    }

    public void incrementProtoTypeCount(Integer appdefType, Integer protoType) {
        protoTypeCounts.computeIfAbsent(appdefType, k -> new HashMap<>()).merge(protoType, 1, Integer::sum);
    }

    public Map<Integer, Integer> getAppdefTypeCounts() { return appdefTypeCounts; }
    public Map<Integer, Map<Integer, Integer>> getProtoTypeCounts() { return protoTypeCounts; }
}
