/*
 * Drives the hierarchical alerting manager and the maintenance-window handling against a started
 * context, with measurement data written straight to the database. Helpers build resources that
 * each carry one availability measurement on a template created once in start, insert its data
 * rows, link resources by ResourceEdge with a containment, network or virtual relation, and add
 * down alert definitions. The tests hand maps keyed by resource id to suppressMeasurementEvents or
 * performSecondaryAvailabilityCheck, which edit those maps in place, and then inspect the
 * remaining keys. Every timestamp is an offset from NOW, which is fixed when the class loads.
 */
package com.pelrazo.hq.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.pelrazo.hq.TestContext;
import com.pelrazo.hq.events.server.session.HierarchicalAlertingEvaluator;
import com.pelrazo.hq.events.shared.MaintenanceEventWatchdog;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.server.session.GroupMember;
import org.hyperic.hq.authz.server.session.Resource;
import org.hyperic.hq.authz.server.session.ResourceEdge;
import org.hyperic.hq.authz.server.session.ResourceGroup;
import org.hyperic.hq.authz.server.session.ResourceType;
import org.hyperic.hq.events.MaintenanceEvent;
import org.hyperic.hq.events.server.session.AlertDefinition;
import org.hyperic.hq.events.shared.AlertDefinitionManager;
import org.hyperic.hq.events.shared.AlertDefinitionValue;
import org.hyperic.hq.events.shared.HierarchicalAlertingManager;
import org.hyperic.hq.events.shared.MaintenanceEventManager;
import org.hyperic.hq.measurement.ext.MeasurementEvent;
import org.hyperic.hq.measurement.server.session.DataPoint;
import org.hyperic.hq.measurement.server.session.Measurement;
import org.hyperic.hq.measurement.server.session.MeasurementTemplate;
import org.hyperic.hq.measurement.server.session.ResourceDataPoint;
import org.hyperic.hq.product.MetricValue;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

class EventsTest {

    /** Debug on, so the evaluator formats its messages from the bundle as it decides. */
    private static final Logger EVALUATOR_LOG = Logger.getLogger(HierarchicalAlertingEvaluator.class.getName());
    private static final long NOW = System.currentTimeMillis();
    /**
     * T0 is ten minutes before NOW, T1 two minutes, TE one minute and T2 thirty seconds; events
     * carry TE, and a row at T2 comes 30 s after it, half the 60 s interval that res gives every
     * measurement.
     */
    private static final long T0 = NOW - 600000, T1 = NOW - 120000, TE = NOW - 60000, T2 = NOW - 30000;
    private static final int PLATFORM = 301, SERVER = 303, SERVICE = 305, CONTAINMENT = 1, NETWORK = 2, VIRTUAL = 3;

    /**
     * Set once in start and shared by every test; the manager is looked up by bean name and cast.
     */
    private static ApplicationContext ctx;
    private static JdbcTemplate jdbc;
    private static MeasurementTemplate avail;
    private static HierarchicalAlertingManager manager;

    @BeforeAll
    static void start() {
        ctx = TestContext.start();
        EVALUATOR_LOG.setLevel(Level.FINE);
        jdbc = ctx.getBean(JdbcTemplate.class);
        manager = (HierarchicalAlertingManager) ctx.getBean("EEHierarchicalAlertingManager");
        // Saved once and reused by every measurement that res creates.
        avail = TestContext.inTransaction(() -> save(new MeasurementTemplate("Availability", "Availability", "percentage", "AVAILABILITY")));
    }

    private static Session session() {
        return ctx.getBean(SessionFactory.class).getCurrentSession();
    }

    private static <T> T save(T o) {
        session().save(o);
        return o;
    }

    /** A resource with an availability measurement (60 s) holding the (time, value) pairs. */
    private static Measurement res(int type, String name, double... timeValues) {
        // The resource is saved first so that its generated id can seed the instance id; for
        // example, id 17 gives 900017.
        Measurement m = TestContext.inTransaction(() -> {
            Resource r = save(new Resource(session().get(ResourceType.class, type), null, name + "-" + NOW, null, null, false));
            r.setInstanceId(900000 + r.getId());
            return save(new Measurement(r, avail, 60000));
        });
        // The arguments are read as (time, value) pairs, so an odd count fails on the missing last
        // value; the rows are inserted outside the creating transaction.
        for (int i = 0; i < timeValues.length; i += 2) {
            jdbc.update("INSERT INTO EAM_MEASUREMENT_DATA (TIMESTAMP, MEASUREMENT_ID, VALUE) VALUES (?, ?, ?)",
                        (long) timeValues[i], m.getId(), timeValues[i + 1]);
        }
        return m;
    }

    private static void edge(Measurement from, Measurement to, int relation) {
        // Tests always pass the parent first and the child second.
        TestContext.inTransaction(() -> save(new ResourceEdge(from.getResource(), to.getResource(), 1, relation)));
    }

    /** An active "Availability < 1" (down) alert definition on the measurement's resource. */
    private static Integer downAlert(Measurement m) {
        return TestContext.inTransaction(() -> save(new AlertDefinition("down", m.getResource(), 2, m, "<", 1)).getId());
    }

    private static void event(Map<Integer, MeasurementEvent> events, Measurement m, double value) {
        // Keyed by resource id, so a second event for the same resource replaces the first; every
        // event is stamped TE.
        events.put(m.getResource().getId(), new MeasurementEvent(m.getId(), new MetricValue(value, TE)));
    }

    @Test
    void suppressesDownEventsExplainedByDownParents() {
        // p1 went down at T1 and has a down alert, so its child s1 is suppressed, while s4 reports
        // up and is kept; p2's latest row is up and p3 has no down alert, so s2 and s3 stay.
        Measurement p1 = res(PLATFORM, "p1", T0, 1, T1, 0), s1 = res(SERVER, "s1", T0, 1), s4 = res(SERVER, "s4", T0, 1);
        Measurement p2 = res(PLATFORM, "p2", T0, 1, T2, 1), s2 = res(SERVER, "s2", T0, 1);
        Measurement p3 = res(PLATFORM, "p3", T0, 1, T1, 0), s3 = res(SERVER, "s3", T0, 1);
        Measurement p7 = res(PLATFORM, "p7", T1, 0, T2, 1), s7 = res(SERVER, "s7", T0, 1);
        Measurement s8 = res(SERVER, "s8", T1, 0, T2, 1);
        // p5 and p6 are the children of n5 and v6 through network and virtual edges.
        Measurement p5 = res(PLATFORM, "p5", T0, 1), n5 = res(PLATFORM, "n5", T0, 1, T1, 0);
        Measurement p6 = res(PLATFORM, "p6", T0, 1), v6 = res(PLATFORM, "v6", T0, 1, T1, -0.01);
        edge(p1, s1, CONTAINMENT);
        edge(p1, s4, CONTAINMENT);
        edge(p2, s2, CONTAINMENT);
        edge(p3, s3, CONTAINMENT);
        edge(p7, s7, CONTAINMENT);
        edge(n5, p5, NETWORK);
        edge(v6, p6, VIRTUAL);
        downAlert(p1);
        downAlert(n5);

        Map<Integer, MeasurementEvent> events = new HashMap<>();
        for (Measurement m : new Measurement[] {s1, s2, s3, s7, s8, p5, p6}) {
            event(events, m, 0);
        }
        event(events, s4, 1);
        // Suppressed entries are removed from events itself, and the surviving keys are checked
        // below.
        manager.suppressMeasurementEvents(events, false);
        // s1: parent down with a down alert; s7: parent up for less than its interval; s8: stale;
        // p5: network parent down with a down alert; p6: virtual parent at -0.01.
        assertEquals(Set.of(s2.getResource().getId(), s3.getResource().getId(), s4.getResource().getId()), events.keySet());

        // With this row set to false, no suppression happens, so s1, suppressed above, is kept;
        // the finally deletes the row so that it does not outlive this test.
        jdbc.update("INSERT INTO EAM_CONFIG_PROPS (PROPKEY, PROPVALUE) VALUES ('HQ_HIERARCHICAL_ALERTING_ENABLED', 'false')");
        try {
            Map<Integer, MeasurementEvent> off = new HashMap<>();
            event(off, s1, 0);
            manager.suppressMeasurementEvents(off, false);
            assertEquals(Set.of(s1.getResource().getId()), off.keySet());
        } finally {
            jdbc.update("DELETE FROM EAM_CONFIG_PROPS WHERE PROPKEY = 'HQ_HIERARCHICAL_ALERTING_ENABLED'");
        }
    }

    @Test
    void secondaryCheckClearsDownPlatformsWithNetworkChildUp() {
        // d1 and d2 have network children that were up at T2, d3's child is down, and d4 has no
        // child.
        Measurement d1 = res(PLATFORM, "d1", T0, 1, T1, 0), c1 = res(PLATFORM, "c1", T0, 1, T2, 1);
        Measurement d2 = res(PLATFORM, "d2", T0, 1, T2, 1), c2 = res(PLATFORM, "c2", T0, 1);
        Measurement d3 = res(PLATFORM, "d3", T1, 0), c3 = res(PLATFORM, "c3", T1, 0);
        Measurement d4 = res(PLATFORM, "d4", T1, 0);
        edge(d1, c1, NETWORK);
        edge(d2, c2, NETWORK);
        edge(d3, c3, NETWORK);
        Map<Integer, ResourceDataPoint> down = new HashMap<>();
        for (Measurement m : new Measurement[] {d1, d2, d3, d4}) {
            // Each down point carries the value 0 at NOW.
            down.put(m.getResource().getId(), new ResourceDataPoint(m.getResource(), new DataPoint(m.getId(), 0, NOW)));
        }
        ResourceDataPoint dp3 = down.get(d3.getResource().getId()), dp4 = down.get(d4.getResource().getId());

        manager.performSecondaryAvailabilityCheck(down);
        // d1 is still down in its data: it becomes an up point; d2 is up there already: dropped.
        assertEquals(Set.of(d1.getResource().getId(), d3.getResource().getId(), d4.getResource().getId()), down.keySet());
        // d3's and d4's points stay the very same objects, so they were left untouched.
        ResourceDataPoint up = down.get(d1.getResource().getId());
        assertEquals(1.0, up.getValue());
        assertEquals(d1.getId(), up.getMeasurementId());
        // The replacement point is stamped after NOW, newer than the down point it replaces.
        assertTrue(up.getTimestamp() > NOW);
        assertSame(dp3, down.get(d3.getResource().getId()));
        assertSame(dp4, down.get(d4.getResource().getId()));
    }

    @Test
    void maintenanceWindowHoldsOffTheGroupsAlerts() throws Exception {
        Measurement m1 = res(PLATFORM, "mw1", T0, 1), m2 = res(PLATFORM, "mw2", T0, 1);
        // Only m1 goes into the group, so a2 on m2 must stay enabled throughout.
        Integer a1 = downAlert(m1), a2 = downAlert(m2), groupId = group(m1);
        AuthzSubject admin = TestContext.inTransaction(() -> session().get(AuthzSubject.class, 2));
        // The window opens one second from now and lasts three; await polls until the alert flips,
        // and the time checks confirm that neither flip came early.
        long start = System.currentTimeMillis() + 1000, end = start + 3000;
        ((MaintenanceEventManager) ctx.getBean("EEMaintenanceEventManager")).schedule(admin, new MaintenanceEvent(groupId, start, end));

        assertTrue(TestContext.await(() -> !enabled(a1)));
        assertTrue(System.currentTimeMillis() >= start);
        assertTrue(enabled(a2));
        assertTrue(TestContext.await(() -> enabled(a1)));
        assertTrue(System.currentTimeMillis() >= end);
    }

    /** A group holding the measurement's resource. */
    private static Integer group(Measurement m) {
        // The group's own resource is saved before the group, and the group's generated id becomes
        // that resource's instance id before m's resource is added as a member.
        return TestContext.inTransaction(() -> {
            ResourceGroup g = new ResourceGroup();
            g.setResource(save(new Resource(session().get(ResourceType.class, 3), null, "mw-" + m.getId(), null, null, false)));
            save(g);
            g.getResource().setInstanceId(g.getId());
            save(new GroupMember(g, m.getResource()));
            return g.getId();
        });
    }

    @Test
    void endRunShortlyBeforeTheEndEndsTheWindow() throws Exception {
        Measurement m = res(PLATFORM, "mwe", T0, 1);
        Integer a = downAlert(m);
        // The window starts now and ends 2000 ms later, so the first manageDowntime call falls
        // inside it and disables the alert.
        long start = System.currentTimeMillis(), end = start + 2000;
        MaintenanceEvent window = new MaintenanceEvent(group(m), start, end);
        MaintenanceEventWatchdog watchdog = ctx.getBean(MaintenanceEventWatchdog.class);
        watchdog.manageDowntime(null, window);
        assertFalse(enabled(a));
        // Sleeps until 200 ms before the end; Thread.sleep throws on a negative value, so the
        // setup above must finish within 1800 ms of start, and a call this close to the end
        // already re-enables the alert.
        Thread.sleep(end - 200 - System.currentTimeMillis());
        watchdog.manageDowntime(null, window);
        assertTrue(enabled(a));
    }

    @Test
    void batchWithNoDownEventKeepsAllAndLogsNoError() {
        Measurement p = res(PLATFORM, "pu", T0, 1), a = res(SERVICE, "sa", T0, 1), b = res(SERVICE, "sb", T0, 1);
        edge(p, a, CONTAINMENT);
        edge(p, b, CONTAINMENT);
        Map<Integer, MeasurementEvent> events = new HashMap<>();
        event(events, a, 1);
        event(events, b, 1);
        List<String> errors = new ArrayList<>();
        // Collects only SEVERE records; because it is attached to the com.pelrazo.hq.events
        // logger, it also receives records that propagate up from child loggers under that name.
        Handler handler = new Handler() {
            public void publish(LogRecord r) {
                if (r.getLevel() == Level.SEVERE) {
                    errors.add(r.getMessage());
                }
            }
            public void flush() {
            }
            public void close() {
            }
        };
        Logger log = Logger.getLogger("com.pelrazo.hq.events");
        log.addHandler(handler);
        try {
            manager.suppressMeasurementEvents(events, false);
        } finally {
            // Removed in finally so that the handler does not stay on the shared logger after this
            // test.
            log.removeHandler(handler);
        }
        // With no down event in the batch, both up events survive and nothing is logged as an
        // error.
        assertEquals(Set.of(a.getResource().getId(), b.getResource().getId()), events.keySet());
        assertEquals(List.of(), errors);
    }

    @Test
    void downAlertCreatedAfterAnEvaluationCounts() throws Exception {
        // p went down at T1 but has no down alert yet, so the first call keeps s's event.
        Measurement p = res(PLATFORM, "pc", T0, 1, T1, 0), s = res(SERVER, "sc", T0, 1);
        edge(p, s, CONTAINMENT);
        Map<Integer, MeasurementEvent> events = new HashMap<>();
        event(events, s, 0);
        manager.suppressMeasurementEvents(events, false);
        assertEquals(Set.of(s.getResource().getId()), events.keySet());
        // The alert is created through AlertDefinitionManager and the same map is passed again; s
        // is now suppressed, so the earlier evaluation did not fix the outcome of later calls.
        AlertDefinitionValue adv = new AlertDefinitionValue();
        adv.setName("down");
        adv.setAppdefType(1);
        adv.setAppdefId(p.getResource().getInstanceId());
        adv.setCondition(p.getId(), "<", 1);
        ctx.getBean(AlertDefinitionManager.class).createAlertDefinition(adv);
        manager.suppressMeasurementEvents(events, false);
        assertEquals(Set.of(), events.keySet());
    }

    /**
     * Reads the ENABLED column directly, and queryForObject throws if no row has that id.
     */
    private static boolean enabled(Integer alertDefinitionId) {
        return jdbc.queryForObject("SELECT ENABLED FROM EAM_ALERT_DEFINITION WHERE ID = ?", Boolean.class, alertDefinitionId);
    }
}
