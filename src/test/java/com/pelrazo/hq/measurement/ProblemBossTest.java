/*
 * Checks how the problem boss finds out-of-bounds metrics, ranks problem resources and aggregates
 * metrics across the resources of one type. setUp builds two prototypes, two instances p1 and p2
 * of the first, and two children s1 and s2 of p1 from the second. It gives each metric a baseline
 * range and values starting at B, and adds alerts for s1. The tests read this shared data over the
 * window B to E. The last test is the exception: it builds its own resource and reads the hour
 * after E.
 */
package com.pelrazo.hq.measurement;

import static com.pelrazo.hq.measurement.MeasurementFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.pelrazo.hq.bizapp.shared.BaselineBoss;
import com.pelrazo.hq.bizapp.shared.ProblemBoss;
import com.pelrazo.hq.measurement.shared.BaselineManager;

import org.hyperic.hq.appdef.shared.AppdefEntityID;
import org.hyperic.hq.appdef.shared.AppdefEntityTypeID;
import org.hyperic.hq.authz.server.session.Resource;
import org.hyperic.hq.bizapp.shared.uibeans.MetricDisplaySummary;
import org.hyperic.hq.bizapp.shared.uibeans.ProblemMetricSummary;
import org.hyperic.hq.bizapp.shared.uibeans.ProblemResourceSummary;
import org.hyperic.hq.context.Bootstrap;
import org.hyperic.hq.measurement.server.session.Measurement;
import org.hyperic.hq.measurement.server.session.MeasurementTemplate;
import org.hyperic.util.pager.PageControl;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

class ProblemBossTest {

    /**
     * The window is one hour, from B to B + 3,600,000 ms.
     */
    static final long B = 1_000_000_000_000L, E = B + 3_600_000L;
    static int s;
    static ProblemBoss boss;
    static Resource ptype, stype, p1, p2, s1, s2;
    static Measurement a, b;

    /**
     * Saves a baseline with mean (min + max) / 2 and the given bounds, then writes the values one
     * second apart from B; with no values, only the baseline is stored.
     */
    static Measurement metric(Resource r, MeasurementTemplate t, double min, double max, double... values)
        throws Exception {
        Measurement m = measurement(r, t);
        Bootstrap.getBean(BaselineBoss.class).saveBaseline(s, m.getId(), (min + max) / 2, min, max);
        data(m, B, values);
        return m;
    }

    @BeforeAll
    static void setUp() throws Exception {
        s = session();
        boss = Bootstrap.getBean(ProblemBoss.class);
        MeasurementTemplate cpu = template("pb-cpu", "UTILIZATION"), mem = template("pb-mem", "THROUGHPUT");
        ptype = resource(302, null, "pb-ptype", null);
        stype = resource(304, null, "pb-stype", null);
        p1 = resource(301, ptype, "pb-p1", null);
        p2 = resource(301, ptype, "pb-p2", null);
        s1 = resource(303, stype, "pb-s1", p1);
        s2 = resource(303, stype, "pb-s2", p1);
        // Against the range 10..20, the values 25 and 35 are over and none are under.
        a = metric(p1, cpu, 10, 20, 15, 25, 35);
        b = metric(p1, mem, 0, 100, 50, 60);
        // 5 is under and 25, 30 and 40 are over, so four values are out of bounds, the most of any
        // resource.
        metric(p2, cpu, 10, 20, 5, 25, 30, 40);
        Measurement d = metric(s1, cpu, 10, 20, 30);
        JdbcTemplate jdbc = Bootstrap.getBean(JdbcTemplate.class);
        // An alert definition on s1's metric gets three alerts: two inside the window and one
        // stamped exactly E, which the counts expect to be left out.
        Integer def = jdbc.queryForObject("INSERT INTO EAM_ALERT_DEFINITION (ACTIVE, ENABLED, PRIORITY, THRESHOLD,"
            + " MEASUREMENT_ID, RESOURCE_ID) VALUES (true, true, 2, 25, ?, ?) RETURNING ID", Integer.class, d.getId(), s1.getId());
        jdbc.update("INSERT INTO EAM_ALERT (CTIME, FIXED, ALERT_DEFINITION_ID) VALUES (?, false, ?), (?, false, ?),"
                    + " (?, false, ?)", B + 5000, def, B + 6000, def, E, def);
        // s2 has one value below its range (0 under 10) and one value within range.
        metric(s2, cpu, 10, 20, 0);
        metric(s2, mem, 0, 100, 50);
    }

    static void assertSummary(Map<String, Set<MetricDisplaySummary>> map, int oob, double min, double avg,
                              double max) {
        assertEquals(Set.of("UTILIZATION"), map.keySet());
        MetricDisplaySummary m = map.get("UTILIZATION").iterator().next();
        assertEquals(1, map.get("UTILIZATION").size());
        assertEquals(oob, m.getOobCount());
        assertEquals(min, m.getMinMetric(), 1e-9);
        assertEquals(avg, m.getAvgMetric(), 1e-9);
        assertEquals(max, m.getMaxMetric(), 1e-9);
    }

    @Test
    void problemMetricsOfAnEntity() throws Exception {
        // Only the cpu metric is a problem; passing true as the last argument also lists mem,
        // whose values stay inside 0..100.
        List<ProblemMetricSummary> list = boss.findProblemMetrics(s, aid(p1), null, B, E, false);
        assertEquals(1, list.size());
        assertEquals(a.getId(), list.get(0).getMeasurementId());
        assertEquals(2, list.get(0).getOverCount());
        assertEquals(0, list.get(0).getUnderCount());
        assertEquals(2, boss.findProblemMetrics(s, aid(p1), null, B, E, true).size());
        // Only UTILIZATION comes back, summarizing 15, 25 and 35 as min 15, mean 25 and max 35,
        // with two values over.
        assertSummary(boss.findMetrics(s, aid(p1), B, E, null), 2, 15, 25, 35);
    }

    @Test
    void problemResourcesMostFirst() throws Exception {
        List<String> names = new ArrayList<>();
        List<ProblemResourceSummary> all = boss.findProblemResources(s, B, E, PageControl.PAGE_ALL);
        all.forEach(r -> names.add(r.getName()));
        // The expected order follows alerts plus out-of-bounds values: p2 0 + 4, s1 2 + 1, p1 0 +
        // 2, s2 0 + 1.
        assertEquals(List.of("pb-p2" + RUN, "pb-s1" + RUN, "pb-p1" + RUN, "pb-s2" + RUN), names);
        assertEquals(2, all.get(1).getAlertCount());
        assertEquals(1, all.get(1).getOobCount());
        // This overload takes a user name instead of a session; page 0 of size 2 holds the first
        // two entries of the same order.
        List<ProblemResourceSummary> page = boss.findProblemResources("admin", B, E, new PageControl(0, 2));
        assertEquals(2, page.size());
        assertEquals(aid(p2), page.get(0).getEntityId());
        assertEquals(4, page.get(0).getOobCount());
        assertEquals(aid(s1), page.get(1).getEntityId());
    }

    @Test
    void aggregateMetricsByType() throws Exception {
        // The cpu values of p1 and p2 are 15, 25, 35, 5, 25, 30 and 40: min 5, max 40, mean 175 /
        // 7 = 25, and 2 + 4 out of bounds.
        assertSummary(boss.findAGPlatformMetricsByType(s, new AppdefEntityTypeID(1, ptype.getInstanceId()), B, E,
                                                       false), 6, 5, 25, 40);
        // The children of p1 of type stype are s1 with 30 and s2 with 0, giving min 0, max 30,
        // mean 15 and two out of bounds.
        assertSummary(boss.findAGMetricsByType(s, new AppdefEntityID[] { aid(p1) },
                                               new AppdefEntityTypeID(2, stype.getInstanceId()), B, null, E, 0,
                                               false), 2, 0, 15, 30);
    }

    @Test
    void problemMetricsFromTheStoredBaselines() throws Exception {
        Resource r = resource(301, null, "pb-stored", null);
        Measurement m = measurement(r, template("pb-stored", "UTILIZATION"));
        // n gets a baseline of 0..10 but no values at B, then values above its range at E, and its
        // baseline is removed, so it must not be listed.
        Measurement n = metric(r, template("pb-removed", "UTILIZATION"), 0, 10);
        data(n, E, 20, 30);
        // m's baseline goes straight into the stored baseline table: mean 5, range 0..10.
        Bootstrap.getBean(JdbcTemplate.class).update("INSERT INTO EAM_MEASUREMENT_BL (MEASUREMENT_ID, COMPUTE_TIME,"
            + " USER_ENTERED, MEAN, MIN_EXPECTED_VAL, MAX_EXPECTED_VAL) VALUES (?, 0, false, 5, 0, 10)", m.getId());
        // 20 and 30 are above 10 and 5 is inside the range, so m has two values over and none
        // under.
        data(m, E, 20, 30, 5);
        Bootstrap.getBean(BaselineManager.class).removeBaseline(overlord(), n.getId());
        List<ProblemMetricSummary> list = boss.findProblemMetrics(s, aid(r), null, E, E + 3_600_000L, false);
        assertEquals(1, list.size());
        assertEquals(m.getId(), list.get(0).getMeasurementId());
        assertEquals(2, list.get(0).getOverCount());
        assertEquals(0, list.get(0).getUnderCount());
    }
}
