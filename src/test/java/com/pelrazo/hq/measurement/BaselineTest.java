/*
 * Tests baselines through BaselineBoss, which takes a session, and BaselineManager, which takes a
 * subject. The tests cover saving user values, computing min, mean and max over a time window, and
 * removing and re-enabling automatic baselines. They also cover permission and session checks, the
 * scheduled automatic calculation capped through a JMX attribute, and threshold triggers that
 * compare incoming values with a percentage of a baseline. Resources, measurements, data points
 * and the session come from MeasurementFixture's static helpers. The static fields are built once
 * for the class and shared by every test. These include the list that trigger callbacks append
 * fired ids to, which tests clear before they publish events.
 */
package com.pelrazo.hq.measurement;

import static com.pelrazo.hq.measurement.MeasurementFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import com.pelrazo.hq.TestContext;
import com.pelrazo.hq.bizapp.shared.BaselineBoss;
import com.pelrazo.hq.measurement.server.session.AutoBaselineService;
import com.pelrazo.hq.measurement.shared.BaselineManager;

import org.hyperic.hq.appdef.shared.AppdefEntityID;
import org.hyperic.hq.auth.shared.SessionNotFoundException;
import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.server.session.Resource;
import org.hyperic.hq.authz.shared.AuthzSubjectManager;
import org.hyperic.hq.authz.shared.PermissionException;
import org.hyperic.hq.bizapp.server.trigger.conditional.ConditionalTriggerInterface;
import org.hyperic.hq.bizapp.server.trigger.conditional.MeasurementThresholdTrigger;
import org.hyperic.hq.common.util.MessagePublisher;
import org.hyperic.hq.context.Bootstrap;
import org.hyperic.hq.events.InvalidTriggerDataException;
import org.hyperic.hq.events.server.session.RegisteredTriggers;
import org.hyperic.hq.events.shared.RegisteredTriggerValue;
import org.hyperic.hq.measurement.ext.MeasurementEvent;
import org.hyperic.hq.measurement.server.session.Baseline;
import org.hyperic.hq.measurement.server.session.Measurement;
import org.hyperic.hq.measurement.server.session.MeasurementTemplate;
import org.hyperic.hq.measurement.shared.BaselineValue;
import org.hyperic.hq.product.MetricValue;
import org.hyperic.util.config.ConfigResponse;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.config.ScheduledTaskHolder;

class BaselineTest {

    static final long NOW = System.currentTimeMillis();
    /**
     * The window runs from one hour to ten minutes before the class was loaded.
     */
    static final long BEGIN = NOW - 3_600_000L, END = NOW - 600_000L;
    /**
     * One session, opened at class load, serves every boss call that is not a permission check.
     */
    static final int S = session();
    static final BaselineBoss boss = Bootstrap.getBean(BaselineBoss.class);
    static final BaselineManager manager = Bootstrap.getBean(BaselineManager.class);
    /**
     * T1 and T2 share the UTILIZATION category, and T3 is THROUGHPUT. Tests select baselines per
     * template through these ids.
     */
    static final MeasurementTemplate T1 = template("bl-t1", "UTILIZATION"), T2 = template("bl-t2", "UTILIZATION"),
        T3 = template("bl-t3", "THROUGHPUT");
    static final List<Integer> fired = new ArrayList<>();

    static Baseline baseline(Measurement m) {
        // Tests read it with assertNull when the measurement has no baseline.
        return manager.findBaseline(null, m.getId());
    }

    static void assertBaseline(double min, double mean, double max, Baseline b) {
        // Compared with a 1e-9 tolerance because the values are doubles, such as a mean of 20.5.
        assertEquals(min, b.getMinExpectedVal(), 1e-9);
        assertEquals(mean, b.getMean(), 1e-9);
        assertEquals(max, b.getMaxExpectedVal(), 1e-9);
    }

    static ConditionalTriggerInterface trigger(int id, Measurement m, String option, String threshold)
        throws Exception {
        // The trigger fires when a value is above threshold percent of the chosen baseline field;
        // for example, option mean, threshold 150 and mean 40 give 60. Its callback records the
        // trigger id in fired.
        ConfigResponse c = new ConfigResponse();
        c.setValue("id", m.getId().toString());
        c.setValue("comparator", ">");
        c.setValue("threshold", threshold);
        c.setValue("option", option);
        RegisteredTriggerValue tv = new RegisteredTriggerValue();
        tv.setId(id);
        tv.setConfig(c.encode());
        return Bootstrap.getBean(RegisteredTriggers.class).register(2, tv, (tid, e) -> fired.add(tid));
    }

    @Test
    void saveBaselineCreatesThenUpdatesAndPublishes() throws Exception {
        Measurement m = measurement(resource(301, null, "bl-save", null), T1);
        ConditionalTriggerInterface t = trigger(11, m, "mean", "100");
        // The arguments run mean, min, max, as the stored 5, 10, 15 show, and a saved baseline is
        // marked user-entered.
        Baseline b = boss.saveBaseline(S, m.getId(), 10.0, 5.0, 15.0);
        assertBaseline(5, 10, 15, baseline(m));
        assertTrue(baseline(m).isUserEntered());
        // The mean trigger at 100 percent follows the saved mean: 100% of 10 is 10, and after the
        // second save 100% of 12 is 12.
        assertEquals(10.0, ((MeasurementThresholdTrigger) t).getThreshold());
        boss.saveBaseline(S, m.getId(), 12.0, 6.0, 18.0);
        // The second save updates the same baseline row instead of adding one.
        assertEquals(b.getId(), baseline(m).getId());
        assertBaseline(6, 12, 18, baseline(m));
        assertEquals(12.0, ((MeasurementThresholdTrigger) t).getThreshold());
    }

    @Test
    void baselinesComputedFromTheWindow() throws Exception {
        Resource r = resource(301, null, "bl-calc", null);
        Measurement m1 = measurement(r, T1), m2 = measurement(r, T2), m3 = measurement(r, T3);
        // Only 2, 4 and 9 count: the 100 given before BEGIN and the 50 given at END stay out. That
        // gives min 2, mean (2+4+9)/3 = 5 and max 9.
        data(m1, BEGIN - 1000, 100, 2, 4, 9);
        data(m1, END, 50);
        data(m2, BEGIN, 1, 3);
        data(m3, BEGIN, 6, 8);
        // With false the values are only returned, so no baseline is stored until the call with
        // true.
        BaselineValue v = boss.recalculateBaseline(S, m1.getId(), BEGIN, END, false);
        assertEquals(2, v.getMinExpectedValue(), 1e-9);
        assertEquals(5, v.getMean(), 1e-9);
        assertEquals(9, v.getMaxExpectedValue(), 1e-9);
        assertNull(baseline(m1));
        boss.recalculateBaseline(S, m1.getId(), BEGIN, END, true);
        assertBaseline(2, 5, 9, baseline(m1));

        // Only T3 is named, so m3 gets 6, 7, 8 and m2 stays without a baseline. The later call
        // without templates covers every measurement of r.
        boss.saveBaselines(S, new AppdefEntityID[] { aid(r) }, new Integer[] { T3.getId() }, BEGIN, END);
        assertBaseline(6, 7, 8, baseline(m3));
        assertNull(baseline(m2));
        boss.saveBaselines(S, aid(r), BEGIN, END);
        assertBaseline(1, 2, 3, baseline(m2));
        // Removed through the manager as the overlord; saveCalcBaselines then computes it again to
        // the same 1, 2, 3.
        manager.removeBaseline(overlord(), m2.getId());
        assertNull(baseline(m2));
        boss.saveCalcBaselines(S);
        assertBaseline(1, 2, 3, baseline(m2));
    }

    @Test
    void removeEnableAndFindDue() throws Exception {
        Resource r = resource(301, null, "bl-remove", null);
        Measurement m1 = measurement(r, T1), m2 = measurement(r, T2), m3 = measurement(r, T3);
        for (Measurement m : new Measurement[] { m1, m2, m3 }) {
            boss.saveBaseline(S, m.getId(), 2.0, 1.0, 3.0);
        }
        // All three compute times are moved two hours back, so the due check below sees them as
        // computed two hours ago.
        Bootstrap.getBean(JdbcTemplate.class).update("UPDATE EAM_MEASUREMENT_BL SET COMPUTE_TIME = ?"
            + " WHERE MEASUREMENT_ID IN (?, ?, ?)", NOW - 7_200_000L, m1.getId(), m2.getId(), m3.getId());
        // Removing for T1 drops only m1's baseline. m2 keeps its user-entered flag until
        // enableAutoBaselines clears it.
        boss.removeBaselines(S, new AppdefEntityID[] { aid(r) }, new Integer[] { T1.getId() });
        assertNull(baseline(m1));
        assertTrue(baseline(m2).isUserEntered());
        boss.enableAutoBaselines(S, new AppdefEntityID[] { aid(r) }, new Integer[] { T2.getId() });
        assertFalse(baseline(m2).isUserEntered());
        List<Integer> due = new ArrayList<>();
        // m1, now without a baseline, and m2, automatic and two hours old, are due. m3 is still
        // user-entered and is not due.
        boss.findMetricsForBaselineCalculation(S).forEach(m -> due.add(m.getId()));
        assertTrue(due.contains(m1.getId()) && due.contains(m2.getId()));
        assertFalse(due.contains(m3.getId()));
    }

    @Test
    void baselinesNeedASessionAndModifyRights() throws Exception {
        Resource r = resource(301, null, "bl-rights", null);
        Measurement m = measurement(r, T1);
        boss.saveBaseline(S, m.getId(), 2.0, 1.0, 3.0);
        // A subject with no roles, logged in to get a session of its own.
        int id = Bootstrap.getBean(JdbcTemplate.class).queryForObject("INSERT INTO EAM_SUBJECT (NAME, DSN, FACTIVE,"
            + " FSYSTEM) VALUES (?, 'test', true, false) RETURNING ID", Integer.class, "bl-nobody" + RUN);
        AuthzSubject nobody = TestContext.inTransaction(() -> Bootstrap.getBean(AuthzSubjectManager.class)
            .getSubjectById(id));
        int ns = TestContext.login(nobody);
        assertThrows(PermissionException.class,
                     () -> boss.removeBaselines(ns, new AppdefEntityID[] { aid(r) }, new Integer[] { T1.getId() }));
        assertThrows(PermissionException.class, () -> manager.removeBaseline(nobody, m.getId()));
        assertNotNull(baseline(m));
        assertThrows(SessionNotFoundException.class, () -> boss.findMetricsForBaselineCalculation(-1));
    }

    @Test
    void automaticBaselinesOnScheduleWithJmxMax() throws Exception {
        // The scheduler must hold a task whose description ends in calculateBaselines, so the
        // calculation also runs on a schedule.
        assertTrue(Bootstrap.getContext().getBeansOfType(ScheduledTaskHolder.class).values().stream()
            .flatMap(h -> h.getScheduledTasks().stream())
            .anyMatch(t -> t.getTask().toString().endsWith("calculateBaselines")));
        Resource r = resource(301, null, "bl-auto", null);
        Measurement full = measurement(r, T1), sparse = measurement(r, T2);
        // Values 1 to 40 give min 1, mean (1+40)/2 = 20.5 and max 40.
        double[] values = new double[40];
        for (int i = 0; i < 40; i++) {
            values[i] = i + 1;
        }
        data(full, BEGIN, values);
        data(sparse, BEGIN, 5, 6, 7);
        MBeanServer jmx = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("hyperic.jmx:type=Service,name=AutoBaseline");
        // Max defaults to 200. When set to 1, a run writes exactly one baseline row with a compute
        // time at or after before. It is then set back to 200, so the next run and later tests see
        // the default.
        assertEquals(200, jmx.getAttribute(name, "Max"));
        AutoBaselineService svc = Bootstrap.getBean(AutoBaselineService.class);
        JdbcTemplate jdbc = Bootstrap.getBean(JdbcTemplate.class);
        long before = System.currentTimeMillis();
        jmx.setAttribute(name, new Attribute("Max", 1));
        svc.calculateBaselines();
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM EAM_MEASUREMENT_BL WHERE COMPUTE_TIME >= ?",
                                            Integer.class, before));
        jmx.setAttribute(name, new Attribute("Max", 200));
        svc.calculateBaselines();
        assertBaseline(1, 20.5, 40, baseline(full));
        assertFalse(baseline(full).isUserEntered());
        assertNotNull(baseline(sparse));
        // The three sparse points still get a baseline row, but its mean stays null.
        assertNull(baseline(sparse).getMean());
    }

    @Test
    void baselineTriggerFiresPastItsPercentage() throws Exception {
        Measurement m = measurement(resource(301, null, "bl-trigger", null), T1);
        // Mean 40, min 10, max 50: triggers at 150% give 60 for mean and 15 for min, and 150.7%
        // gives 75.35 for max.
        boss.saveBaseline(S, m.getId(), 40.0, 10.0, 50.0);
        trigger(51, m, "mean", "150");
        trigger(52, m, "min", "150");
        trigger(53, m, "max", "150.7");
        MessagePublisher pub = Bootstrap.getBean(MessagePublisher.class);
        fired.clear();
        // 70 is above 60 and 15 but not 75.35, so 51 and 52 fire. 60 is not above 60, so only 52
        // fires.
        pub.publishMessage("topic/eventsTopic", new MeasurementEvent(m.getId(), new MetricValue(70, NOW)));
        assertEquals(List.of(51, 52), fired);
        fired.clear();
        pub.publishMessage("topic/eventsTopic", new MeasurementEvent(m.getId(), new MetricValue(60, NOW)));
        assertEquals(List.of(52), fired);
        // With mean 30 and max 40, the thresholds become 45, 15 and 150.7% of 40 = 60.28, all
        // below 61.
        boss.saveBaseline(S, m.getId(), 30.0, 10.0, 40.0);
        fired.clear();
        pub.publishMessage("topic/eventsTopic", new MeasurementEvent(m.getId(), new MetricValue(61, NOW)));
        assertEquals(List.of(51, 52, 53), fired);
        // avg is not an accepted option, so registering it fails.
        assertThrows(InvalidTriggerDataException.class, () -> trigger(54, m, "avg", "150"));
    }

    @Test
    void baselineTriggerKeepsTheFractionOfItsPercentage() throws Exception {
        Measurement m = measurement(resource(301, null, "bl-fraction", null), T1);
        boss.saveBaseline(S, m.getId(), 40.0, 10.0, 50.0);
        // 150.5% of mean 40 is 60.2, so 60.1 fires nothing and 60.3 fires. Had the fraction been
        // dropped, the threshold would be 60 and 60.1 would already fire.
        trigger(55, m, "mean", "150.5");
        MessagePublisher pub = Bootstrap.getBean(MessagePublisher.class);
        fired.clear();
        pub.publishMessage("topic/eventsTopic", new MeasurementEvent(m.getId(), new MetricValue(60.1, NOW)));
        assertEquals(List.of(), fired);
        pub.publishMessage("topic/eventsTopic", new MeasurementEvent(m.getId(), new MetricValue(60.3, NOW)));
        assertEquals(List.of(55), fired);
    }
}
