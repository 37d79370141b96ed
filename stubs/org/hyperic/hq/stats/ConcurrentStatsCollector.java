// Stand-in for the host's ConcurrentStatsCollector: named timing stats (count and total).
package org.hyperic.hq.stats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLongArray;

import org.springframework.stereotype.Component;

@Component
public class ConcurrentStatsCollector {

    private final Map<String, AtomicLongArray> stats = new ConcurrentHashMap<>();

    public void register(String statName) {
        stats.putIfAbsent(statName, new AtomicLongArray(2));
    }

    /** Adds one sample; a name never registered is refused. */
    public void addStat(long value, String statName) {
        AtomicLongArray s = stats.get(statName);
        if (s == null) {
            throw new IllegalArgumentException(statName + " is not registered");
        }
        s.incrementAndGet(0);
        s.addAndGet(1, value);
    }
}
