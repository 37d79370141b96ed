/*
 * Integration tests drive PolicyManager through a started application context and check its
 * effects directly in the database through JdbcTemplate. Fixture rows are inserted with raw SQL
 * whose RETURNING ID gives back each new key: prototypes with their plugin options, platforms,
 * groups, roles, subjects and measurement templates. Policies are created, changed and deleted
 * through the manager inside TestContext.inTransaction. Binding a policy to a group and adding
 * members starts work that finishes later, so tests poll EAM_POLICY_STATUS with await before they
 * check config values, collection intervals and effective policies. Names and instance ids all
 * come from one static counter, so rows of different tests never share a name.
 */
package com.pelrazo.hq.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.hyperic.hq.appdef.server.session.Platform;
import org.hyperic.hq.appdef.server.session.ResourceContentChangedZevent;
import org.hyperic.hq.appdef.shared.PlatformManager;
import org.hyperic.hq.appdef.shared.PlatformValue;
import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.server.session.Resource;
import org.hyperic.hq.authz.server.session.ResourceGroup;
import org.hyperic.hq.authz.server.session.Role;
import org.hyperic.hq.authz.shared.AuthzConstants;
import org.hyperic.hq.authz.shared.AuthzSubjectManager;
import org.hyperic.hq.authz.shared.PermissionException;
import org.hyperic.hq.authz.shared.ResourceGroupManager;
import org.hyperic.hq.authz.shared.ResourceManager;
import org.hyperic.hq.authz.shared.RoleManager;
import org.hyperic.hq.bizapp.shared.AllConfigResponses;
import org.hyperic.hq.common.DuplicateObjectException;
import org.hyperic.hq.context.Bootstrap;
import org.hyperic.hq.events.shared.AlertDefinitionValue;
import org.hyperic.hq.management.shared.GroupCriteria;
import org.hyperic.hq.management.shared.ManagementPolicy;
import org.hyperic.hq.management.shared.MeasurementInstruction;
import org.hyperic.hq.measurement.server.session.ManualMeasurementScheduleZevent;
import org.hyperic.hq.zevents.ZeventManager;
import org.hyperic.util.config.ConfigResponse;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.pelrazo.hq.TestContext;
import com.pelrazo.hq.management.shared.DynamicGroupManager;
import com.pelrazo.hq.management.shared.PolicyManager;

/**
 * Each test builds its own prototype X (plugin options: product "host" required with default
 * "localhost", measurement "port" required with default "80", control "ctl" without default),
 * platforms of X, groups and policies, all named with a unique token. hqadmin (subject 2, in the
 * root role) acts; a new subject without roles is refused.
 */
class PolicyManagerTest {

    /**
     * Shared counter for name tokens and resource instance ids. It starts at 700000 plus a hundred
     * times nanoTime % 1000; for example, a reading ending in 437 starts it at 743700. Repeated
     * runs against one database therefore tend to begin at different values.
     */
    private static final AtomicInteger SEQ = new AtomicInteger(700000 + (int) (System.nanoTime() % 1000) * 100);
    /**
     * JUnit makes a new instance for each test method, so each test gets its own prefix, such as
     * "pol743701-", and every name it inserts starts with it.
     */
    private final String tok = "pol" + SEQ.incrementAndGet() + "-";
    private PolicyManager pm;
    private JdbcTemplate jdbc;
    private ResourceManager rm;
    private ResourceGroupManager rgm;

    @BeforeEach
    void start() {
        // Runs before any bean is looked up, because the four fields below come from Bootstrap.
        TestContext.start();
        pm = Bootstrap.getBean(PolicyManager.class);
        jdbc = Bootstrap.getBean(JdbcTemplate.class);
        rm = Bootstrap.getBean(ResourceManager.class);
        rgm = Bootstrap.getBean(ResourceGroupManager.class);
    }

    /**
     * Tests use 1 as the owner of inserted rows and as the subject that adds group members, 2 as
     * hqadmin, and freshly inserted ids as subjects without roles.
     */
    private AuthzSubject subject(int id) {
        return Bootstrap.getBean(AuthzSubjectManager.class).getSubjectById(id);
    }

    /**
     * Because RETURNING ID is appended, sql must be a complete INSERT ending in its VALUES list;
     * the generated key comes back as one Integer.
     */
    private int insert(String sql, Object... args) {
        return jdbc.queryForObject(sql + " RETURNING ID", Integer.class, args);
    }

    /**
     * Inserts an EAM_RESOURCE row owned by subject 1, with the next counter value as instance id
     * and tok + name as both name and sort name, and returns its id. A null proto leaves PROTO_ID
     * empty, as group resources do.
     */
    private int resource(int type, Integer proto, String name) {
        return insert("INSERT INTO EAM_RESOURCE (RESOURCE_TYPE_ID, INSTANCE_ID, SUBJECT_ID, PROTO_ID, NAME, SORT_NAME, FSYSTEM)"
                      + " VALUES (?, ?, 1, ?, ?, ?, false)", type, SEQ.incrementAndGet(), proto, tok + name, tok + name);
    }

    private int proto(String name) {
        // Prototypes are type-302 resources with PROTO_ID 0; type-301 resources made with this id
        // as proto serve as its platforms in the tests below.
        int id = resource(302, 0, name);
        for (Object[] o : new Object[][] {{"product", "host", "localhost", true}, {"measurement", "port", "80", true},
                                          {"control", "ctl", null, false}}) {
            // Options are keyed by PROTO_NAME, the prototype's full name tok + name, not by its
            // id. That is why the platforms created through PlatformManager later use tok + "X" as
            // their type name.
            jdbc.update("INSERT INTO EAM_PLUGIN_CONFIG_OPTION (PROTO_NAME, CONFIG_TYPE, NAME, DEFAULT_VALUE, REQUIRED)"
                        + " VALUES (?, ?, ?, ?, ?)", tok + name, o[0], o[1], o[2], o[3]);
        }
        return id;
    }

    private int group(String name) {
        // Returns the EAM_RESOURCE_GROUP id, not the id of the linked resource, because callers
        // pass it to getResourceGroupById.
        int id = insert("INSERT INTO EAM_RESOURCE_GROUP (DESCRIPTION, FSYSTEM, GROUPTYPE, CTIME, MTIME)"
                        + " VALUES ('', false, 16, 0, 0)");
        int resource = resource(3, null, name);
        jdbc.update("UPDATE EAM_RESOURCE_GROUP SET RESOURCE_ID = ? WHERE ID = ?", resource, id);
        // owned by a subject of its own, so that no recalculation of the superusers' groups empties it
        jdbc.update("UPDATE EAM_RESOURCE SET SUBJECT_ID = ? WHERE ID = ?", insert("INSERT INTO EAM_SUBJECT (NAME, DSN,"
                    + " FACTIVE, FSYSTEM) VALUES (?, 'test', true, false)", tok + name + "-owner"), resource);
        return id;
    }

    private static ConfigResponse cfg(String key, String value) {
        // Builds a single-key configuration such as port=8080; tests pass it as the measurement or
        // product part of a policy.
        return new ConfigResponse(Collections.singletonMap(key, value));
    }

    private ManagementPolicy create(String name, int proto, ConfigResponse m, ConfigResponse p,
                                    List<MeasurementInstruction> mis, Integer role) {
        // Creates the policy as hqadmin in its own transaction. A null role gives a null role list
        // rather than an empty one. Checked exceptions become IllegalStateException, so they fail
        // the test from inside the lambda.
        return TestContext.inTransaction(() -> {
            try {
                List<Role> roles = role == null ? null : Arrays.asList(Bootstrap.getBean(RoleManager.class).getRoleById(role));
                // The argument after the prototype takes the alert definition, left null here. m
                // and p land as the measurement and product config, as the assertions on
                // getMetricConfig and the product host show.
                return pm.createPolicy(subject(2), tok + name, "d", rm.getResourceById(proto), null, m, p, null, mis, roles);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private void bindAndAdd(ManagementPolicy policy, int group, Integer... members) {
        // The policy is fetched again by id inside this transaction instead of reusing the passed
        // object, which was returned by an earlier transaction.
        TestContext.inTransaction(() -> {
            ResourceGroup g = rgm.getResourceGroupById(group);
            pm.addGroupToPolicy(pm.getPolicyById(policy.getId()), g);
            List<Resource> rs = new ArrayList<>();
            for (Integer r : members) {
                rs.add(rm.getResourceById(r));
            }
            try {
                rgm.addResources(subject(1), g, rs, true); // as a dynamic group's calculation adds them
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return null;
        });
    }

    /** "status:message" of the policy on the resource, or null when it has none. */
    private String status(ManagementPolicy p, int resource) {
        // The two columns are joined with || into one string, for example "1:Config up to date".
        // queryForList is used instead of queryForObject, so a missing row yields an empty list
        // rather than an exception.
        List<String> s = jdbc.queryForList("SELECT CONFIG_STATUS || ':' || CONFIG_STATUS_BUF FROM EAM_POLICY_STATUS"
                                           + " WHERE POLICY_ID = ? AND RESOURCE_ID = ?", String.class, p.getId(), resource);
        return s.isEmpty() ? null : s.get(0);
    }

    private String config(int resource, String type, String key) {
        // Finds the resource's config by matching its instance id to APPDEF_ID with APPDEF_TYPE 1.
        // It returns null when the key was never written.
        List<String> v = jdbc.queryForList("SELECT c.PROPVALUE FROM EAM_RESOURCE_CONFIG c JOIN EAM_RESOURCE r ON"
                                           + " r.INSTANCE_ID = c.APPDEF_ID AND c.APPDEF_TYPE = 1 WHERE r.ID = ?"
                                           + " AND c.CONFIG_TYPE = ? AND c.PROPKEY = ?", String.class, resource, type, key);
        return v.isEmpty() ? null : v.get(0);
    }

    private void await(ManagementPolicy p, int resource, String expected) throws InterruptedException {
        // Status rows are written asynchronously, so the status is polled until it equals
        // expected. The assertEquals then checks once more and fails with expected and actual
        // values if they still differ.
        TestContext.await(() -> expected.equals(status(p, resource)));
        assertEquals(expected, status(p, resource));
    }

    /**
     * Walks one policy through create, read, rename, reconfiguration, permission refusals and
     * delete, with each step in its own transaction.
     */
    @Test
    void createUpdateDeletePolicyWithNamesRolesAndPermissions() throws Exception {
        int x = proto("X");
        int role = insert("INSERT INTO EAM_ROLE (NAME, FSYSTEM) VALUES (?, false)", tok + "R");
        // A subject with no roles, used for every refusal below.
        int nobody = insert("INSERT INTO EAM_SUBJECT (NAME, DSN, FACTIVE, FSYSTEM) VALUES (?, 'test', true, false)", tok + "nobody");
        // A measurement template, so the policy can carry one instruction with a 60000 interval.
        int tpl = insert("INSERT INTO EAM_MEASUREMENT_TEMPL (NAME, ALIAS, UNITS, CATEGORY) VALUES (?, 'a', 'ms', 'PERFORMANCE')", tok);
        ManagementPolicy a = create("A", x, cfg("port", "8080"), null,
                                    Arrays.asList(new MeasurementInstruction(tpl, 60000)), role);
        TestContext.inTransaction(() -> {
            ManagementPolicy p = pm.getPolicyByName(tok + "A");
            assertEquals(a.getId(), p.getId());
            assertEquals(tok + "A", pm.getPolicyById(a.getId()).getName());
            // Only port was given, yet the product config holds host=localhost. The default of the
            // required product option is filled in, while the metric config keeps just the value
            // passed.
            AllConfigResponses acr = pm.getAllConfigResponsesObj(p, null);
            assertEquals(Collections.singletonMap("port", "8080"), acr.getMetricConfig().getConfig());
            assertEquals(Collections.singletonMap("host", "localhost"), acr.getProductConfig().getConfig());
            assertFalse(acr.getShouldConfig(2));
            assertEquals(1, p.getMeasurementInstructionBag().size());
            assertEquals(Arrays.asList(role), pm.getRoles(p).stream().map(Role::getId).toList());
            // hqadmin can read the policy, while the role-less subject gets null rather than an
            // exception.
            assertEquals(a, pm.getReadablePolicyById(subject(2), a.getId()));
            assertTrue(pm.getReadablePolicyResources(subject(2)).contains(a));
            assertNull(pm.getReadablePolicyById(subject(nobody), a.getId()));
            // Reusing the name fails with DuplicateObjectException, and creating as the role-less
            // subject fails with PermissionException.
            assertThrows(DuplicateObjectException.class, () -> pm.createPolicy(subject(2), tok + "A", "", rm.getResourceById(x),
                null, null, null, null, Collections.emptyList(), null));
            assertThrows(PermissionException.class, () -> pm.createPolicy(subject(nobody), tok + "N", "", rm.getResourceById(x),
                null, null, null, null, Collections.emptyList(), null));
            return null;
        });
        TestContext.inTransaction(() -> {
            try {
                ManagementPolicy p = pm.getPolicyById(a.getId());
                // Renames the policy to A2, replaces port with 9090, and passes empty instruction
                // and role lists. The next transaction sees these as zero instructions and no
                // roles.
                pm.updatePolicy(subject(2), p, tok + "A2", "d2", rm.getResourceById(x), null, cfg("port", "9090"), null,
                                null, Collections.emptyList(), new ArrayList<>());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return null;
        });
        TestContext.inTransaction(() -> {
            ManagementPolicy p = pm.getPolicyByName(tok + "A2");
            assertEquals(a.getId(), p.getId());
            // The old name no longer resolves after the rename.
            assertNull(pm.getPolicyByName(tok + "A"));
            assertEquals("9090", pm.getAllConfigResponsesObj(p, null).getMetricConfig().getValue("port"));
            assertEquals(0, p.getMeasurementInstructionBag().size());
            assertTrue(pm.getRoles(p).isEmpty());
            // Delete is refused for the role-less subject; the real delete by hqadmin follows in
            // its own transaction.
            assertThrows(PermissionException.class, () -> pm.deletePolicy(subject(nobody), p));
            return null;
        });
        TestContext.inTransaction(() -> {
            try {
                pm.deletePolicy(subject(2), pm.getPolicyById(a.getId()));
            } catch (PermissionException e) {
                throw new IllegalStateException(e);
            }
            return null;
        });
        assertNull(TestContext.inTransaction(() -> pm.getPolicyById(a.getId())));
        // Besides the policy itself, no EAM_RESOURCE row remains under the name the policy was
        // created with.
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM EAM_RESOURCE WHERE NAME = ?", Integer.class, tok + "A"));
    }

    @Test
    void applyPolicyToGroupMembersWithFailureConflictAndUpdate() throws Exception {
        // Policy A sets port 8080 for prototype X, and B gives X an empty host, which fails its
        // required check. p1 and p2 are platforms of X, and q is a platform of Y.
        int x = proto("X");
        int y = proto("Y");
        int p1 = resource(301, x, "p1");
        int p2 = resource(301, x, "p2");
        int q = resource(301, y, "q");
        int tpl = insert("INSERT INTO EAM_MEASUREMENT_TEMPL (NAME, ALIAS, UNITS, CATEGORY) VALUES (?, 'b', 'ms', 'PERFORMANCE')", tok);
        ManagementPolicy a = create("A", x, cfg("port", "8080"), null, Arrays.asList(new MeasurementInstruction(tpl, 60000)), null);
        ManagementPolicy b = create("B", x, null, cfg("host", ""), Collections.emptyList(), null);
        int ga = group("GA");
        int gb = group("GB");

        bindAndAdd(a, ga, p1, p2, q);
        await(a, p1, "1:Config up to date");
        await(a, p2, "1:Config up to date");
        // q is a member of GA, but its prototype is Y, so A, which targets X, writes no status for
        // it.
        assertNull(status(a, q));
        assertEquals("8080", config(p1, "measurement", "port"));
        // A set no host, so the option default localhost is written.
        assertEquals("localhost", config(p1, "product", "host"));
        assertEquals(60000L, jdbc.queryForObject("SELECT COLL_INTERVAL FROM EAM_MEASUREMENT WHERE RESOURCE_ID = ?"
                                                 + " AND TEMPLATE_ID = ? AND ENABLED", Long.class, p1, tpl));

        // A second group also holds p2. B's empty host fails with status 2, and A on p2 turns to
        // status 3, the conflict.
        bindAndAdd(b, gb, p2);
        await(b, p2, "2:Invalid configuration: host is required");
        await(a, p2, "3:Resource conflict, the same resource in is multiple groups with the same policy");
        // The failure also writes an ERR row to the event log that names B.
        assertEquals("policy '" + tok + "B' config failed", jdbc.queryForObject(
            "SELECT SUBJECT FROM EAM_EVENT_LOG WHERE RESOURCE_ID = ? AND STATUS = 'ERR'", String.class, p2));
        // B's empty host was not written, so p2 keeps localhost.
        assertEquals("localhost", config(p2, "product", "host"));
        assertEquals(tok + "A", TestContext.inTransaction(() -> pm.getEffectivePolicy(p1)));
        // With the conflict, p2 reports "None" as its effective policy, while p1 still reports A.
        assertEquals("None", TestContext.inTransaction(() -> pm.getEffectivePolicy(p2)));

        TestContext.inTransaction(() -> {
            try {
                // Updating A with port 9090 and a 120000 interval reaches both members. As the
                // asserts below show, it settles the conflict in A's favour: A is back to status 1
                // on p2, and B now holds status 3.
                pm.updatePolicy(subject(2), pm.getPolicyById(a.getId()), tok + "A", "d", rm.getResourceById(x), null,
                                cfg("port", "9090"), null, null, Arrays.asList(new MeasurementInstruction(tpl, 120000)),
                                new ArrayList<>());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return null;
        });
        // The port on p2 is awaited as the sign that the update has landed; the other checks read
        // their values right after it.
        TestContext.await(() -> "9090".equals(config(p2, "measurement", "port")));
        assertEquals("9090", config(p1, "measurement", "port"));
        assertEquals("1:Config up to date", status(a, p2));
        assertEquals("3:Resource conflict, the same resource in is multiple groups with the same policy", status(b, p2));
        assertEquals(tok + "A", TestContext.inTransaction(() -> pm.getEffectivePolicy(p2)));
        assertEquals(120000L, jdbc.queryForObject("SELECT COLL_INTERVAL FROM EAM_MEASUREMENT WHERE RESOURCE_ID = ?"
                                                  + " AND TEMPLATE_ID = ?", Long.class, p2, tpl));
    }

    @Test
    void manualConfigOverridesPolicyAndDeletedResourceLosesStatuses() throws Exception {
        // All three platforms get A. A manual change then takes a resource out of the policy's
        // effect, and removing a resource drops its status row.
        int x = proto("X");
        int p1 = resource(301, x, "p1");
        int p2 = resource(301, x, "p2");
        int p3 = resource(301, x, "p3");
        ManagementPolicy a = create("A", x, cfg("port", "8080"), null, Collections.emptyList(), null);
        int ga = group("GA");
        bindAndAdd(a, ga, p1, p2, p3);
        await(a, p3, "1:Config up to date");
        assertEquals(tok + "A", TestContext.inTransaction(() -> pm.getEffectivePolicy(p1)));

        ZeventManager z = ZeventManager.getInstance();
        // p2's event carries null config responses and p1's carries an empty AllConfigResponses.
        // Only p1 turns to status 4, and p2 keeps status 1.
        z.enqueueEvent(new ResourceContentChangedZevent(p2, "n", "n", null));
        z.enqueueEvent(new ResourceContentChangedZevent(p1, "n", "n", new AllConfigResponses()));
        await(a, p1, "4:Resource was configured manually");
        assertEquals("1:Config up to date", status(a, p2));
        // Once p1 has been configured manually, it has no effective policy.
        assertEquals("None", TestContext.inTransaction(() -> pm.getEffectivePolicy(p1)));
        // A manual measurement schedule on p2 also marks it as configured by hand.
        z.enqueueEvent(new ManualMeasurementScheduleZevent(Arrays.asList(p2)));
        await(a, p2, "4:Resource was configured manually");

        TestContext.inTransaction(() -> {
            try {
                // Removed as subject 1. Its status row for A goes with it, and the policy's
                // resource list keeps p1 and p2 in that order.
                rm.removeResource(subject(1), rm.getResourceById(p3));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return null;
        });
        assertNull(status(a, p3));
        assertEquals(Arrays.asList(p1, p2), TestContext.inTransaction(() -> pm.getPolicyResources(pm.getPolicyById(a.getId()))));
    }

    @Test
    void policyWithAlertOverADynamicGroupOfPlatformsFromThePlatformManager() throws Exception {
        // A policy with an alert definition is bound to a dynamic group. The group's criteria, a
        // name regex plus the platform type, pick up platforms created through PlatformManager.
        int x = proto("X");
        int web = insert("INSERT INTO EAM_ROLE (NAME, FSYSTEM) VALUES (?, false)", tok + "web ops");
        int db = insert("INSERT INTO EAM_ROLE (NAME, FSYSTEM) VALUES (?, false)", tok + "db ops");
        int nobody = insert("INSERT INTO EAM_SUBJECT (NAME, DSN, FACTIVE, FSYSTEM) VALUES (?, 'test', true, false)", tok + "nobody");
        int tpl = insert("INSERT INTO EAM_MEASUREMENT_TEMPL (NAME, ALIAS, UNITS, CATEGORY) VALUES (?, 'c', 'ms', 'PERFORMANCE')", tok);
        // Only the name is set on the alert definition.
        AlertDefinitionValue adv = new AlertDefinitionValue();
        adv.setName(tok + "down");
        ManagementPolicy a = TestContext.inTransaction(() -> {
            try {
                return pm.createPolicy(subject(2), tok + "A", "d", rm.getResourceById(x), adv, cfg("port", "8080"), null,
                    null, Arrays.asList(new MeasurementInstruction(tpl, 60000)), Arrays.asList(roleById(web)));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        DynamicGroupManager dgm = Bootstrap.getBean(DynamicGroupManager.class);
        ResourceGroup dg = TestContext.inTransaction(() -> {
            try {
                // The regex ^tok plat matches the names plat1 and plat2 given below, and the group
                // is created already bound to A.
                return dgm.createDynamicGroup(subject(2), tok + "DG", "", "", new GroupCriteria("^" + tok + "plat",
                    AuthzConstants.authzPlatform), Arrays.asList(pm.getPolicyById(a.getId())), Collections.emptyList());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        PlatformManager plm = Bootstrap.getBean(PlatformManager.class);
        List<Platform> plats = new ArrayList<>();
        for (String name : new String[] { "plat1", "plat2" }) {
            PlatformValue v = new PlatformValue();
            v.setName(tok + name);
            // The type name tok + "X" is the name of prototype x, so both platforms belong to X
            // and fall under A.
            v.setPlatformTypeName(tok + "X");
            plats.add(TestContext.inTransaction(() -> plm.createPlatform(subject(2), v, null)));
        }
        // the platforms join the group through the timed recalculation that their creation starts
        TestContext.await(() -> TestContext.inTransaction(() -> rgm.getMembers(rgm.getResourceGroupById(dg.getId()))).size() == 2);
        for (Platform p : plats) {
            await(a, p.getResource().getId(), "1:Config up to date");
        }

        // First adds db, then removes web. The ids are sorted, so the comparison ignores the order
        // in which getRoles returns them.
        for (boolean add : new boolean[] { true, false }) {
            TestContext.inTransaction(() -> {
                try {
                    ManagementPolicy p = pm.getPolicyById(a.getId());
                    if (add) {
                        pm.addRole(subject(2), p, roleById(db));
                    } else {
                        pm.removeRole(subject(2), p, roleById(web));
                    }
                } catch (PermissionException e) {
                    throw new IllegalStateException(e);
                }
                return null;
            });
            assertEquals(add ? List.of(web, db) : List.of(db), TestContext.inTransaction(() ->
                pm.getRoles(pm.getPolicyById(a.getId())).stream().map(Role::getId).sorted().toList()));
        }

        // Updating the group as the role-less subject with an empty policy list completes without
        // an exception, yet A stays bound to the group.
        TestContext.inTransaction(() -> {
            try {
                return dgm.updateDynamicGroup(subject(nobody), dgm.getDynamicGroupById(dg.getId()), tok + "DG", "", "",
                    new GroupCriteria("^" + tok + "plat", AuthzConstants.authzPlatform), Collections.emptyList(),
                    Collections.emptyList());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals(List.of(a), TestContext.inTransaction(() -> pm.getPoliciesByGroupId(dg.getId())));

        TestContext.inTransaction(() -> {
            try {
                // Removing the first platform and deleting A share one transaction. Afterwards A
                // is gone, and the platform has no EAM_MEASUREMENT rows left.
                plm.removePlatform(subject(2), plm.findPlatformById(plats.get(0).getId()));
                pm.deletePolicy(subject(2), pm.getPolicyById(a.getId()));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return null;
        });
        assertNull(TestContext.inTransaction(() -> pm.getPolicyById(a.getId())));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM EAM_MEASUREMENT WHERE RESOURCE_ID = ?", Integer.class,
                                            plats.get(0).getResource().getId()));
    }

    /**
     * Static because it needs no test state; it is called from lambdas inside the dynamic group
     * test.
     */
    private static Role roleById(int id) {
        return Bootstrap.getBean(RoleManager.class).getRoleById(id);
    }
}
