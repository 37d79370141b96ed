// Stand-in for the host's DataManager: metric values in EAM_MEASUREMENT_DATA (TIMESTAMP, MEASUREMENT_ID, VALUE).
package org.hyperic.hq.measurement.shared;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hyperic.hq.measurement.server.session.Measurement;
import org.hyperic.hq.product.MetricValue;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class DataManager {

    private final JdbcTemplate jdbc;

    public DataManager(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /** min, mean and max of the measurement's values in [begin, end); NaN each when there are none. */
    public double[] getBaselineData(Measurement meas, long begin, long end) {
        return jdbc.queryForObject("SELECT MIN(VALUE), AVG(VALUE), MAX(VALUE) FROM EAM_MEASUREMENT_DATA"
                                   + " WHERE MEASUREMENT_ID = ? AND TIMESTAMP >= ? AND TIMESTAMP < ?",
            (rs, n) -> new double[] { num(rs.getObject(1)), num(rs.getObject(2)), num(rs.getObject(3)) },
            meas.getId(), begin, end);
    }

    private static double num(Object o) {
        return o == null ? Double.NaN : ((Number) o).doubleValue();
    }

    /**
     * min, average, max and count of the values in [begin, end) of each measurement of those
     * templates on those instances, keyed by measurement id; measurements without values are left out.
     */
    public Map<Integer, double[]> getAggregateDataByMetric(Integer[] tids, Integer[] iids, long begin, long end,
                                                           boolean useAggressiveRollup) {
        List<Object> args = new ArrayList<>();
        Collections.addAll(args, tids);
        Collections.addAll(args, iids);
        return aggregate("JOIN EAM_MEASUREMENT M ON M.ID = D.MEASUREMENT_ID WHERE M.TEMPLATE_ID IN ("
                         + marks(tids.length) + ") AND M.INSTANCE_ID IN (" + marks(iids.length) + ")", args, begin, end);
    }

    /** As above, for the given measurements. */
    public Map<Integer, double[]> getAggregateDataByMetric(List<Measurement> measurements, long begin, long end,
                                                           boolean useAggressiveRollup) {
        List<Object> args = new ArrayList<>();
        for (Measurement m : measurements) {
            args.add(m.getId());
        }
        return aggregate("WHERE D.MEASUREMENT_ID IN (" + marks(args.size()) + ")", args, begin, end);
    }

    private Map<Integer, double[]> aggregate(String where, List<Object> args, long begin, long end) {
        Map<Integer, double[]> map = new HashMap<>();
        if (where.contains("()")) {
            return map;
        }
        args.add(begin);
        args.add(end);
        jdbc.query("SELECT D.MEASUREMENT_ID, MIN(D.VALUE), AVG(D.VALUE), MAX(D.VALUE), COUNT(*)"
                   + " FROM EAM_MEASUREMENT_DATA D " + where + " AND D.TIMESTAMP >= ? AND D.TIMESTAMP < ?"
                   + " GROUP BY D.MEASUREMENT_ID",
            rs -> {
                map.put(rs.getInt(1), new double[] { rs.getDouble(2), rs.getDouble(3), rs.getDouble(4), rs.getLong(5) });
            }, args.toArray());
        return map;
    }

    private static String marks(int n) {
        return String.join(",", Collections.nCopies(n, "?"));
    }

    /** The measurement's values in [begin, end), newest first. */
    public List<MetricValue> getHistoricalData(Measurement m, long begin, long end) {
        return jdbc.query("SELECT VALUE, TIMESTAMP FROM EAM_MEASUREMENT_DATA WHERE MEASUREMENT_ID = ?"
                          + " AND TIMESTAMP >= ? AND TIMESTAMP < ? ORDER BY TIMESTAMP DESC",
            (rs, n) -> new MetricValue(rs.getDouble(1), rs.getLong(2)), m.getId(), begin, end);
    }
}
