/*
 * Writes the permission test data straight into the authorization tables through JDBC and keeps
 * the new row ids in public fields. create starts the context, then builds everything in one
 * committed transaction, in a fixed order: subjects, resources and the containment edge, the group
 * with its members, then the role and alice's membership. Every name and instance id comes from
 * one shared counter, so fixtures built in the same run never clash.
 */
package com.pelrazo.hq.authz.shared;

import java.util.concurrent.atomic.AtomicInteger;

import org.hibernate.SessionFactory;
import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.server.session.ResourceType;
import org.hyperic.hq.context.Bootstrap;
import org.springframework.jdbc.core.JdbcTemplate;

import com.pelrazo.hq.TestContext;

/**
 * The permission tests' input: role R (viewPlatform, viewServer, viewResourceGroup) with
 * alice in it, mapped to group G; G holds bob's platform P1 and server S1 (edge P1 to S1, distance
 * 1); alice owns platform P2 in no group; dave has nothing. Every name starts with tok.
 */
public class PermissionFixture {

    /**
     * The seed varies with the clock. If nanoTime % 1000 is 437, the counter starts at 943700, so
     * a rerun against a database that holds older rows will likely begin at a different number.
     */
    private static final AtomicInteger SEQ = new AtomicInteger(900000 + (int) (System.nanoTime() % 1000) * 100);

    public final String tok = "perm" + SEQ.incrementAndGet() + "-";
    public int alice, bob, dave, role, group, g, p1, s1, p2, p1Inst, s1Inst, p2Inst;
    /**
     * Field initializers run at construction, so the context must already be started; create does
     * that before building.
     */
    private final JdbcTemplate jdbc = Bootstrap.getBean(JdbcTemplate.class);

    public static PermissionFixture create() {
        TestContext.start();
        return TestContext.inTransaction(() -> new PermissionFixture().build());
    }

    private PermissionFixture build() {
        alice = subject("alice");
        bob = subject("bob");
        dave = subject("dave");
        // Instance ids come from the same counter as the name tokens, so they do not repeat within
        // a run.
        p1Inst = SEQ.incrementAndGet();
        s1Inst = SEQ.incrementAndGet();
        p2Inst = SEQ.incrementAndGet();
        p1 = resource(301, p1Inst, bob, "P1");
        s1 = resource(303, s1Inst, bob, "S1");
        p2 = resource(301, p2Inst, alice, "P2");
        // This single edge from P1 down to S1 at distance 1 is what the edge permission checks
        // walk.
        jdbc.update("INSERT INTO EAM_RESOURCE_EDGE (FROM_ID, TO_ID, DISTANCE, REL_ID) VALUES (?, ?, 1, 1)", p1, s1);
        group = group("G", p1, s1);
        g = id("SELECT RESOURCE_ID FROM EAM_RESOURCE_GROUP WHERE ID = ?", group);
        role = role("R", group, "viewPlatform", "viewServer", "viewResourceGroup");
        jdbc.update("INSERT INTO EAM_SUBJECT_ROLE_MAP (SUBJECT_ID, ROLE_ID) VALUES (?, ?)", alice, role);
        return this;
    }

    public int subject(String name) {
        return id("INSERT INTO EAM_SUBJECT (NAME, DSN, FACTIVE, FSYSTEM) VALUES (?, 'test', true, false) "
                  + "RETURNING ID", tok + name);
    }

    public int resource(int type, int instanceId, int owner, String name) {
        return id("INSERT INTO EAM_RESOURCE (RESOURCE_TYPE_ID, INSTANCE_ID, SUBJECT_ID, NAME, SORT_NAME, FSYSTEM) "
                  + "VALUES (?, ?, ?, ?, UPPER(?), false) RETURNING ID", type, instanceId, owner, tok + name, tok + name);
    }

    /** A group owned by the overlord, holding the given resources; gives the group id. */
    public int group(String name, int... members) {
        int id = id("INSERT INTO EAM_RESOURCE_GROUP (DESCRIPTION, FSYSTEM, GROUPTYPE, CTIME, MTIME) "
                    + "VALUES (?, false, 11, 0, 0) RETURNING ID", tok + name);
        // Each group gets its own resource row of type 3, owned by subject 1, whose instance id is
        // the group id. The group row is then pointed at it.
        jdbc.update("UPDATE EAM_RESOURCE_GROUP SET RESOURCE_ID = ? WHERE ID = ?", resource(3, id, 1, name), id);
        for (int m : members) {
            jdbc.update("INSERT INTO EAM_RES_GRP_RES_MAP (RESOURCE_GROUP_ID, RESOURCE_ID, ENTRY_TIME) VALUES (?, ?, 0)", id, m);
        }
        return id;
    }

    /** A role holding the named operations, mapped to the group. */
    public int role(String name, int groupId, String... ops) {
        int id = id("INSERT INTO EAM_ROLE (NAME, FSYSTEM) VALUES (?, false) RETURNING ID", tok + name);
        for (String op : ops) {
            // Operations are looked up by name. An unknown name inserts nothing and raises no
            // error.
            jdbc.update("INSERT INTO EAM_ROLE_OPERATION_MAP (ROLE_ID, OPERATION_ID) SELECT ?, ID FROM EAM_OPERATION "
                        + "WHERE NAME = ?", id, op);
        }
        jdbc.update("INSERT INTO EAM_ROLE_RESOURCE_GROUP_MAP (ROLE_ID, RESOURCE_GROUP_ID) VALUES (?, ?)", id, groupId);
        return id;
    }

    private int id(String sql, Object... args) {
        // queryForObject throws unless exactly one row comes back, so each insert must return one
        // id.
        return jdbc.queryForObject(sql, Integer.class, args);
    }

    /**
     * getCurrentSession needs an open transaction, so call this method and type only inside tx or
     * inTransaction.
     */
    public static AuthzSubject subj(int id) {
        return Bootstrap.getBean(SessionFactory.class).getCurrentSession().get(AuthzSubject.class, id);
    }

    public static ResourceType type(int id) {
        return Bootstrap.getBean(SessionFactory.class).getCurrentSession().get(ResourceType.class, id);
    }
}
