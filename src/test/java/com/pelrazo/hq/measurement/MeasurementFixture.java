/*
 * Creates the database rows the measurement tests read: resources, measurement templates,
 * measurements and raw metric values, each through the running test context. Names get the per-run
 * RUN suffix, and resources take instance ids from one shared counter. The calls go in order: a
 * resource and a template first, then a measurement linking them, and only then values for that
 * measurement's id.
 */
package com.pelrazo.hq.measurement;

import java.util.concurrent.atomic.AtomicInteger;

import com.pelrazo.hq.TestContext;

import org.hibernate.SessionFactory;
import org.hyperic.hq.appdef.shared.AppdefEntityID;
import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.server.session.Resource;
import org.hyperic.hq.authz.shared.AuthzSubjectManager;
import org.hyperic.hq.authz.shared.ResourceManager;
import org.hyperic.hq.context.Bootstrap;
import org.hyperic.hq.measurement.server.session.Measurement;
import org.hyperic.hq.measurement.server.session.MeasurementTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

/** Resources, measurements and metric values made for the measurement tests; names are unique per run. */
final class MeasurementFixture {

    /**
     * The base-36 form of nanoTime, appended to every name this fixture creates.
     */
    static final String RUN = Long.toString(System.nanoTime(), 36);
    /**
     * Instance ids start at 5,000,000 plus nanoTime mod 1,000,000, and that remainder can be
     * negative, so the first id is one above a start between 4,000,001 and 5,999,999.
     */
    private static final AtomicInteger IDS = new AtomicInteger(5_000_000 + (int) (System.nanoTime() % 1_000_000));

    private MeasurementFixture() {
    }

    /**
     * The test context is started first, so any fixture call can be the first call of a run.
     */
    static AuthzSubject overlord() {
        TestContext.start();
        return TestContext.inTransaction(() -> Bootstrap.getBean(AuthzSubjectManager.class).getOverlordPojo());
    }

    static Resource resource(int type, Resource proto, String name, Resource parent) {
        AuthzSubject owner = overlord();
        ResourceManager rm = Bootstrap.getBean(ResourceManager.class);
        // Each call takes the next counter value as the instance id, and the overlord is the
        // owner.
        return rm.createResource(owner, rm.getResourceTypeById(type), proto, IDS.incrementAndGet(), name + RUN,
                                 false, parent);
    }

    static AppdefEntityID aid(Resource r) {
        return new AppdefEntityID(r.getResourceType().getAppdefType(), r.getInstanceId());
    }

    static MeasurementTemplate template(String name, String category) {
        MeasurementTemplate t = new MeasurementTemplate(name + RUN, name + RUN, "none", category);
        TestContext.inTransaction(() -> Bootstrap.getBean(SessionFactory.class).getCurrentSession().save(t));
        return t;
    }

    static Measurement measurement(Resource r, MeasurementTemplate t) {
        Measurement m = new Measurement(r, t, 60000);
        TestContext.inTransaction(() -> Bootstrap.getBean(SessionFactory.class).getCurrentSession().save(m));
        return m;
    }

    /** The values at t0, t0 + 1 s, t0 + 2 s, ... */
    static void data(Measurement m, long t0, double... values) {
        for (int i = 0; i < values.length; i++) {
            // Plain SQL needs m to be saved already so that getId is set, and each value is its
            // own update; for example, 15, 25 and 35 from B land at B, B + 1000 and B + 2000 ms.
            Bootstrap.getBean(JdbcTemplate.class).update(
                "INSERT INTO EAM_MEASUREMENT_DATA (TIMESTAMP, MEASUREMENT_ID, VALUE) VALUES (?, ?, ?)",
                t0 + 1000L * i, m.getId(), values[i]);
        }
    }

    static int session() {
        // Returns the overlord's session id, which the boss methods take as their first argument.
        return TestContext.login(overlord());
    }
}
