// Stand-in for the host's AvailabilityManager: availability over resource edges and EAM_MEASUREMENT_DATA.
package org.hyperic.hq.measurement.shared;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.hyperic.hq.authz.server.session.Resource;
import org.hyperic.hq.measurement.MeasurementNotFoundException;
import org.hyperic.hq.measurement.server.session.Measurement;
import org.hyperic.hq.product.AvailabilityMetricValue;
import org.hyperic.hq.product.MetricValue;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class AvailabilityManager {

    private final NamedParameterJdbcTemplate jdbc;
    private final MeasurementManager measurementManager;

    public AvailabilityManager(DataSource dataSource, MeasurementManager measurementManager) {
        this.jdbc = new NamedParameterJdbcTemplate(dataSource);
        this.measurementManager = measurementManager;
    }

    /**
     * For each resource, the availability measurements of its ancestors by the named relation
     * ("containment", "network", "virtual"), nearest first; resources without any are left out.
     */
    public Map<Integer, List<Measurement>> getAvailMeasurementParent(List<Integer> resourceIds, String relation) {
        return related(resourceIds, relation, "TO_ID", "FROM_ID");
    }

    /** For each resource, the availability measurements of its descendants by the named relation. */
    public Map<Integer, List<Measurement>> getAvailMeasurementChildren(List<Integer> resourceIds, String relation) {
        return related(resourceIds, relation, "FROM_ID", "TO_ID");
    }

    private Map<Integer, List<Measurement>> related(List<Integer> ids, String relation, String key, String other) {
        Map<Integer, List<Measurement>> map = new HashMap<>();
        if (ids.isEmpty()) {
            return map;
        }
        Map<Integer, List<Integer>> edges = new LinkedHashMap<>();
        Set<Integer> others = new HashSet<>();
        jdbc.query("SELECT e." + key + ", e." + other + " FROM EAM_RESOURCE_EDGE e"
                   + " JOIN EAM_RESOURCE_RELATION r ON r.ID = e.REL_ID"
                   + " WHERE r.NAME = :rel AND e.DISTANCE > 0 AND e." + key + " IN (:ids)"
                   + " ORDER BY e.DISTANCE, e." + other,
            new MapSqlParameterSource("rel", relation).addValue("ids", ids), rs -> {
                edges.computeIfAbsent(rs.getInt(1), k -> new ArrayList<>()).add(rs.getInt(2));
                others.add(rs.getInt(2));
            });
        Map<Integer, List<Measurement>> meas = measurementManager.getAvailMeasurements(others);
        for (Map.Entry<Integer, List<Integer>> e : edges.entrySet()) {
            List<Measurement> list = new ArrayList<>();
            for (Integer o : e.getValue()) {
                list.addAll(meas.getOrDefault(o, List.of()));
            }
            if (!list.isEmpty()) {
                map.put(e.getKey(), list);
            }
        }
        return map;
    }

    /**
     * The last availability of the resources' measurements, keyed by measurement id: the newest
     * value, since the first value of the run of equal values it ends.
     */
    public Map<Integer, MetricValue> getLastAvail(Collection<Integer> resourceIds, Map<Integer, List<Measurement>> measurements) {
        Map<Integer, MetricValue> map = new HashMap<>();
        List<Integer> mids = new ArrayList<>();
        for (Integer rid : resourceIds) {
            for (Measurement m : measurements.getOrDefault(rid, List.of())) {
                mids.add(m.getId());
            }
        }
        if (mids.isEmpty()) {
            return map;
        }
        jdbc.query("SELECT d.MEASUREMENT_ID, d.VALUE, d.TIMESTAMP, (SELECT MIN(x.TIMESTAMP) FROM EAM_MEASUREMENT_DATA x"
                   + " WHERE x.MEASUREMENT_ID = d.MEASUREMENT_ID AND x.TIMESTAMP > COALESCE((SELECT MAX(y.TIMESTAMP)"
                   + " FROM EAM_MEASUREMENT_DATA y WHERE y.MEASUREMENT_ID = d.MEASUREMENT_ID AND y.VALUE <> d.VALUE), -1))"
                   + " FROM EAM_MEASUREMENT_DATA d WHERE d.MEASUREMENT_ID IN (:mids) AND d.TIMESTAMP ="
                   + " (SELECT MAX(z.TIMESTAMP) FROM EAM_MEASUREMENT_DATA z WHERE z.MEASUREMENT_ID = d.MEASUREMENT_ID)",
            new MapSqlParameterSource("mids", mids), rs -> {
                map.put(rs.getInt(1), new AvailabilityMetricValue(rs.getDouble(2), rs.getLong(4), rs.getLong(3)));
            });
        return map;
    }

    /**
     * Milliseconds of [start, end) during which the resource was down (value 0): each value of its
     * availability measurement holds from its timestamp until the next one, the last until end;
     * time before the first value is not counted.
     */
    public long getDowntime(Resource resource, long start, long end) throws MeasurementNotFoundException {
        List<Measurement> avail = measurementManager.getAvailMeasurements(Collections.singletonList(resource.getId()))
            .get(resource.getId());
        if (avail == null) {
            throw new MeasurementNotFoundException("No availability measurement for " + resource);
        }
        List<long[]> points = jdbc.query("SELECT TIMESTAMP, VALUE FROM EAM_MEASUREMENT_DATA"
                                         + " WHERE MEASUREMENT_ID = :mid AND TIMESTAMP < :end ORDER BY TIMESTAMP",
            new MapSqlParameterSource("mid", avail.get(0).getId()).addValue("end", end),
            (rs, n) -> new long[] { rs.getLong(1), rs.getDouble(2) == 0 ? 1 : 0 });
        long down = 0;
        for (int i = 0; i < points.size(); i++) {
            long from = Math.max(start, points.get(i)[0]);
            long to = i + 1 < points.size() ? Math.min(end, points.get(i + 1)[0]) : end;
            if (points.get(i)[1] == 1 && to > from) {
                down += to - from;
            }
        }
        return down;
    }
}
