/*
 * Exercises the permission manager against PermissionFixture data. Most tests share one fixture,
 * built once, and make their calls inside tx, which commits; tests that change roles or groups
 * build their own fixture. The checks cover single-instance and type-wide checks with their cache
 * entries, the viewable-resource and instance finders, name search and group members, and the SQL
 * and HQL fragments. Each fragment is run as a real query to see which fixture rows it selects.
 */
package com.pelrazo.hq.authz.shared;

import static com.pelrazo.hq.authz.shared.PermissionFixture.subj;
import static com.pelrazo.hq.authz.shared.PermissionFixture.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hyperic.hq.appdef.shared.AppdefEntityID;
import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.server.session.Operation;
import org.hyperic.hq.authz.server.session.Resource;
import org.hyperic.hq.authz.server.session.ResourceGroup;
import org.hyperic.hq.authz.server.session.ResourceType;
import org.hyperic.hq.authz.server.session.Role;
import org.hyperic.hq.authz.shared.AuthzConstants;
import org.hyperic.hq.authz.shared.EdgePermCheck;
import org.hyperic.hq.authz.shared.PermissionException;
import org.hyperic.hq.authz.shared.PermissionManager;
import org.hyperic.hq.authz.shared.PermissionManagerFactory;
import org.hyperic.hq.authz.shared.ResourceGroupManager;
import org.hyperic.hq.authz.shared.ResourceManager;
import org.hyperic.hq.authz.shared.ResourceValue;
import org.hyperic.hq.authz.shared.RoleValue;
import org.hyperic.hq.authz.shared.TypeCounts;
import org.hyperic.hq.common.ApplicationException;
import org.hyperic.hq.common.util.EhCacheManagerUtil;
import org.hyperic.hq.events.server.session.AlertDefinition;
import org.hyperic.hq.context.Bootstrap;
import org.hyperic.util.NoActionIntegerTransformer;
import org.hyperic.util.pager.PageControl;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.pelrazo.hq.TestContext;
import com.pelrazo.hq.bizapp.shared.RoleBoss;

class PermissionManagerImplTest {

    /**
     * Shared by most tests. Rows that a test adds to it stay for the rest of the class.
     */
    static PermissionFixture f;
    static PermissionManagerImpl pm;
    /**
     * Finders that take a transformer are given this one, so results come back as plain Integer
     * ids.
     */
    static final NoActionIntegerTransformer ID = new NoActionIntegerTransformer();

    @BeforeAll
    static void setUp() {
        f = PermissionFixture.create();
        pm = (PermissionManagerImpl) PermissionManagerFactory.getInstance();
    }

    interface Work { void run() throws Exception; }

    /**
     * Runs the work in a committed transaction. Checked exceptions come out wrapped in
     * IllegalStateException, which the revocation test unwraps to find a PermissionException.
     */
    static void tx(Work w) {
        TestContext.inTransaction(() -> {
            try {
                w.run();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return null;
        });
    }

    static Session session() {
        return Bootstrap.getBean(SessionFactory.class).getCurrentSession();
    }

    static Set<Integer> set(Integer... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    /**
     * Reads the PermissionCache entry keyed "subject:instance:operation". For example, subject 7,
     * instance 900104 and operation 25 give "7:900104:25". A null result means there is no entry.
     */
    static Boolean cached(int subject, int instance, int op) {
        return EhCacheManagerUtil.getCacheManager().getCache("PermissionCache", String.class, Boolean.class)
            .get(subject + ":" + instance + ":" + op);
    }

    /**
     * Fails unless the call throws PermissionException. Inside tx, the exception is caught here
     * before tx can wrap it.
     */
    static void denied(Work c) {
        assertThrows(PermissionException.class, c::run);
    }

    @Test
    void instanceChecksFollowOwnershipAndGroupRoles() {
        tx(() -> {
            // The check overloads used here are type id with operation id, type name with
            // operation name, and a ResourceType object with operation name.
            pm.check(f.alice, 301, f.p1Inst, 25); // viewPlatform via R on G
            pm.check(f.alice, AuthzConstants.serverResType, f.s1Inst, "viewServer");
            pm.check(f.bob, type(301), f.p1Inst, "modifyPlatform"); // owner
            // The overlord id passes on P2, which alice owns and no role covers.
            pm.check(AuthzConstants.overlordId, 301, f.p2Inst, 27);
            denied(() -> pm.check(f.alice, 301, f.p1Inst, 27)); // modifyPlatform not in R
            denied(() -> pm.check(f.dave, 301, f.p1Inst, 25));
            denied(() -> pm.check(f.alice, AuthzConstants.platformResType, f.p1Inst, "noSuchOp"));
            assertFalse(pm.hasAdminPermission(f.alice));
            // Alice holds only R, so she lacks admin permission; the root subject has it.
            assertTrue(pm.hasAdminPermission(AuthzConstants.rootSubjectId)); // in the root role
        });
        // After the commit, both outcomes are cached: the grant as TRUE and the refusal as FALSE.
        assertEquals(Boolean.TRUE, cached(f.alice, f.p1Inst, 25));
        assertEquals(Boolean.FALSE, cached(f.alice, f.p1Inst, 27));
    }

    @Test
    void revokedRightIsRefusedOnceTheCachedGrantExpires() throws Exception {
        // Uses its own fixture, because removing alice from her role would otherwise change the
        // shared one.
        PermissionFixture r = PermissionFixture.create();
        // Primes the cache with a granted entry before the revocation.
        tx(() -> pm.check(r.alice, 301, r.p1Inst, 25));
        RoleBoss boss = Bootstrap.getBean(RoleBoss.class);
        RoleValue rv = new RoleValue();
        rv.setId(r.role);
        // The session id comes from logging in subject 2 inside a transaction; the removal then
        // goes through RoleBoss.
        boss.removeSubjectsForRole(TestContext.inTransaction(() -> TestContext.login(subj(2))), rv, new Integer[] { r.alice });
        boolean refused = false;
        // The cached grant may keep answering for a while, so the check is retried every 200 ms
        // for up to 20 s until it throws PermissionException. Any other wrapped failure leaves
        // refused false, and the loop goes on.
        for (long until = System.currentTimeMillis() + 20000; !refused && System.currentTimeMillis() < until; ) {
            Thread.sleep(200);
            try {
                tx(() -> pm.check(r.alice, 301, r.p1Inst, 25));
            } catch (IllegalStateException e) {
                refused = e.getCause() instanceof PermissionException;
            }
        }
        assertTrue(refused);
    }

    @Test
    void typeWideCheckAsksOnlyForTheOperationInARole() {
        tx(() -> {
            // The type-wide form has no instance: it passes only when one of the subject's roles
            // holds the operation.
            pm.check(f.alice, 301, 25);
            denied(() -> pm.check(f.alice, 301, 27));
            denied(() -> pm.check(f.bob, 301, 27)); // owning is not enough
        });
        // Type-wide results are cached with instance 0.
        assertEquals(Boolean.TRUE, cached(f.alice, 0, 25));
        assertEquals(Boolean.FALSE, cached(f.bob, 0, 27));
    }

    @Test
    void viewableResourcesOfWorkedInput() {
        tx(() -> {
            List<ResourceType> ps = Arrays.asList(type(301), type(303));
            // Alice sees P1 and S1 through R on G, and P2 as its owner; the PSS form gives the
            // same three.
            assertEquals(set(f.p1, f.s1, f.p2), pm.findViewableResources(subj(f.alice), ps));
            assertEquals(set(f.p1, f.s1, f.p2), pm.findViewablePSSResources(subj(f.alice)));
            // Asking for type 301 alone drops S1.
            assertEquals(set(f.p1, f.p2), pm.findViewableResources(subj(f.alice), List.of(type(301)), 1, ID));
            // Bob holds no role. Only type 301 is asked for, so of his two resources only P1 comes
            // back.
            assertEquals(set(f.p1), pm.findViewableResources(subj(f.bob), List.of(type(301))));
            // Root sees more than this fixture, so only containment is checked.
            assertTrue(pm.findViewableResources(subj(AuthzConstants.rootSubjectId), ps).containsAll(set(f.p1, f.s1, f.p2)));
            // by operation: R's groups for viewPlatform, ownership whatever the operation
            assertEquals(set(f.p1, f.p2), pm.findResourcesByOperationIds(subj(f.alice), List.of(25), ID));
            // Operation 27 is in none of alice's roles, so only her own P2 remains.
            assertEquals(set(f.p2), pm.findResourcesByOperationIds(subj(f.alice), List.of(27), ID));
        });
    }

    @Test
    void viewableResourcesOfRolesNeedModifyGroupAndAView() {
        // R2 is mapped to G, but no subject is added to it.
        int r2 = TestContext.inTransaction(() -> f.role("R2", f.group, "modifyResourceGroup", "viewPlatform"));
        tx(() -> {
            Role withModify = session().get(Role.class, r2);
            Role viewOnly = session().get(Role.class, f.role);
            // With no subject, only a role holding modifyResourceGroup yields G's platform. R,
            // which only views, yields nothing.
            assertEquals(set(f.p1), pm.findViewableResources(null, List.of(withModify), List.of(type(301)), ID));
            assertEquals(set(), pm.findViewableResources(null, List.of(viewOnly), List.of(type(301)), ID));
            // With alice given, R counts through her membership, and her own P2 is added.
            assertEquals(set(f.p1, f.p2), pm.findViewableResources(subj(f.alice), List.of(viewOnly), List.of(type(301)), ID));
        });
    }

    @Test
    void viewableInstancesCountsAndScopes() throws Exception {
        tx(() -> {
            List<ResourceType> ps = Arrays.asList(type(301), type(303));
            // Instances come back as AppdefEntityID pairs: type 1 for P1 and P2, type 2 for S1.
            assertEquals(Set.of(new AppdefEntityID(1, f.p1Inst), new AppdefEntityID(2, f.s1Inst),
                new AppdefEntityID(1, f.p2Inst)), new HashSet<>(pm.findViewableInstances(subj(f.alice), ps)));
            TypeCounts counts = pm.findViewableInstanceCounts(subj(f.alice), ps);
            // Counts by appdef type are two of type 1 and one of type 2. The proto counts nest the
            // same totals under key 0.
            assertEquals(Map.of(1, 2, 2, 1), counts.getAppdefTypeCounts());
            assertEquals(Map.of(1, Map.of(0, 2), 2, Map.of(0, 1)), counts.getProtoTypeCounts());
            // Superuser rows are Object arrays of instance id, then type id.
            assertTrue(pm.findViewableInstancesForSuperUser(List.of(type(301))).stream()
                .anyMatch(o -> o[0].equals(f.p1Inst) && o[1].equals(301)));
            // By name, the scope holds both platform instances. By operation 27, it holds only P2,
            // which she owns.
            assertEquals(set(f.p1Inst, f.p2Inst), new HashSet<>(pm.findOperationScopeBySubject(
                subj(f.alice), "viewPlatform", AuthzConstants.platformResType)));
            assertEquals(set(f.p2Inst), new HashSet<>(pm.findOperationScopeBySubject(subj(f.alice), 27)));
            assertTrue(pm.findOperationScopeBySubject(subj(AuthzConstants.rootSubjectId), 27)
                .containsAll(set(f.p1Inst, f.p2Inst)));
            ResourceValue p1 = new ResourceValue(type(301), f.p1Inst);
            ResourceValue s1 = new ResourceValue(type(303), f.s1Inst);
            // Each resource is paired with the operation at the same index. P1 with modifyPlatform
            // fails and is left out, so P1 with viewPlatform and S1 with viewServer come back, in
            // input order.
            Resource[] scope = pm.findOperationScopeBySubjectBatch(subj(f.alice), new ResourceValue[] { p1, p1, s1 },
                new String[] { "viewPlatform", "modifyPlatform", "viewServer" });
            assertEquals(List.of(f.p1, f.s1), Arrays.stream(scope).map(Resource::getId).collect(Collectors.toList()));
            // An unknown operation name raises ApplicationException instead of dropping the pair.
            assertThrows(ApplicationException.class, () -> pm.findOperationScopeBySubjectBatch(subj(f.alice),
                new ResourceValue[] { p1 }, new String[] { "noSuchOp" }));
        });
    }

    @Test
    void nameSearchOperationsAndGroupResources() {
        // SV is bob's type 305 resource, using P1's instance id and in no group, so only ownership
        // reaches it.
        int sv = TestContext.inTransaction(() -> f.resource(305, f.p1Inst, f.bob, "SV")); // in no group
        tx(() -> {
            // types ascending, then sort_name; the group G comes in through viewResourceGroup on itself
            assertEquals(List.of(f.g, f.p1, f.p2, f.s1), pm.findViewableResources(subj(f.alice), f.tok, new PageControl()));
            // A trailing * still matches the prefix. Sorting descending reverses the names within
            // a type, putting P2 before P1, while the types stay ascending.
            assertEquals(List.of(f.g, f.p2, f.p1, f.s1), pm.findViewableResources(subj(f.alice), f.tok + "*",
                new PageControl(0, -1, PageControl.SORT_DESC, 0)));
            // Bob gets what he owns, including SV. He does not get G, which the overlord owns and
            // no role grants him.
            assertEquals(List.of(f.p1, f.s1, sv), pm.findViewableResources(subj(f.bob), f.tok, new PageControl()));
            // Passing null gives every operation of alice's roles, which is exactly R's three.
            assertEquals(Set.of("viewPlatform", "viewServer", "viewResourceGroup"), pm.getAllOperations(subj(f.alice), null)
                .stream().map(Operation::getName).collect(Collectors.toSet()));
            // Alice and bob both get G's members, alice through her role and bob through
            // ownership; dave gets none.
            assertEquals(List.of(f.p1, f.s1), ids(pm.getGroupResources(f.alice, f.group, false)));
            assertEquals(List.of(f.p1, f.s1), ids(pm.getGroupResources(f.bob, f.group, false)));
            assertEquals(List.of(), ids(pm.getGroupResources(f.dave, f.group, false)));
            // Only bob, the owner, finds SV among the service resources.
            assertTrue(ids(pm.findServiceResources(subj(f.bob), false)).contains(sv));
            assertFalse(ids(pm.findServiceResources(subj(f.alice), false)).contains(sv));
        });
    }

    static List<Integer> ids(java.util.Collection<Resource> rs) {
        return rs.stream().map(Resource::getId).collect(Collectors.toList());
    }

    @Test
    void queryFragmentsSelectTheRightRows() {
        tx(() -> {
            JdbcTemplate jdbc = Bootstrap.getBean(JdbcTemplate.class);
            // Keeps the query to this fixture's rows by name prefix; the permission fragment is
            // appended after this WHERE clause.
            String like = " WHERE res.name LIKE '" + f.tok + "%'";
            assertEquals(set(f.g, f.p1, f.s1, f.p2), new HashSet<>(jdbc.queryForList(
                "SELECT res.id FROM EAM_RESOURCE res" + like + pm.getSQLWhere(f.alice), Integer.class)));
            assertEquals(set(f.p1, f.s1), new HashSet<>(jdbc.queryForList(
                "SELECT res.id FROM EAM_RESOURCE res" + like + pm.getSQLWhere(f.bob), Integer.class)));

            String groups = "select g.id from ResourceGroup g where g.description = :d";
            // The fragment uses a :subjId parameter, which must be bound. R has viewResourceGroup
            // but not modifyResourceGroup.
            assertEquals(List.of(f.group), session().createQuery(groups + pm.getOperableGroupsHQL(subj(f.alice), "g",
                "viewResourceGroup")).setParameter("d", f.tok + "G").setParameter("subjId", f.alice).list());
            assertEquals(List.of(), session().createQuery(groups + pm.getOperableGroupsHQL(subj(f.alice), "g",
                "modifyResourceGroup")).setParameter("d", f.tok + "G").setParameter("subjId", f.alice).list());

            // Builds the fragment with aliases r and e and the parameter names subj, viewOps and
            // alertOps; bindParams fills those parameters.
            PermissionManager.RolePermNativeSQL rp = pm.getRolePermissionNativeSQL("r", "e", "subj", "viewOps", "alertOps");
            // The derived table e supplies the type column that the fragment tests, and :n limits
            // the rows to fixture names.
            String logs = "select r.id from EAM_RESOURCE r, (select cast(:t as varchar) as type) e where r.name like :n ";
            // With an ordinary type and view operations, R's P1 and S1 come back. P2, owned by
            // alice but in no group, does not.
            assertEquals(set(f.p1, f.s1), nativeIds(rp, logs, "x", List.of("viewPlatform", "viewServer"), List.of("none")));
            // With the alert-fired type, an alert operation that R lacks yields nothing.
            assertEquals(set(), nativeIds(rp, logs, org.hyperic.hq.events.AlertFiredEvent.class.getName(),
                List.of("viewPlatform", "viewServer"), List.of("managePlatformAlerts")));

            String below = "select r.id from Resource r ";
            EdgePermCheck hql = pm.makePermCheckHql("subj", "r", "res", "dist", "ops", false);
            // From P1 at distance 1, alice reaches S1 through viewServer; dave gets nothing.
            assertEquals(List.of(f.s1), hql.addQueryParameters(session().createQuery(below + hql.getSql()), subj(f.alice),
                session().get(Resource.class, f.p1), 1, List.of("viewServer")).list());
            assertEquals(List.of(), hql.addQueryParameters(session().createQuery(below + hql.getSql()), subj(f.dave),
                session().get(Resource.class, f.p1), 1, List.of("viewServer")).list());
        });
        // the SQL form walks the same containment edge P1 to S1 as the HQL form
        tx(() -> {
            EdgePermCheck sql = pm.makePermCheckSql("subj", "r", "res", "dist", "ops", false);
            String q = "SELECT r.id FROM EAM_RESOURCE r" + sql.getSql();
            Resource p1 = session().get(Resource.class, f.p1);
            // Bob owns S1, so even the unheld operation "none" returns it. Alice needs viewServer:
            // modifyServer or distance 0 returns nothing.
            assertEquals(List.of(f.s1), ints(sql.addQueryParameters(session().createNativeQuery(q), subj(f.bob), p1, 1,
                List.of("none")).list()));
            assertEquals(List.of(f.s1), ints(sql.addQueryParameters(session().createNativeQuery(q), subj(f.alice), p1, 1,
                List.of("viewServer")).list()));
            assertEquals(List.of(), ints(sql.addQueryParameters(session().createNativeQuery(q), subj(f.alice), p1, 1,
                List.of("modifyServer")).list()));
            assertEquals(List.of(), ints(sql.addQueryParameters(session().createNativeQuery(q), subj(f.alice), p1, 0,
                List.of("viewServer")).list()));
            assertEquals(List.of(), ints(sql.addQueryParameters(session().createNativeQuery(q), subj(f.dave), p1, 1,
                List.of("viewServer")).list()));
        });
    }

    @Test
    void alertQueriesParseAndKeepToPermittedDefinitions() {
        tx(() -> {
            // A definition on P1 is saved and flushed so that the HQL queries see it in the same
            // transaction.
            AlertDefinition def = new AlertDefinition(f.tok + "def", session().get(Resource.class, f.p1), 2, null, "=", 0);
            session().save(def);
            session().flush();
            String mine = " and d.id = " + def.getId();
            assertEquals(List.of(def), defs(pm.getAlertDefsHQL() + mine, f.alice, "viewPlatform"));
            // Subject 0 with operation "none" still sees the definition.
            assertEquals(List.of(def), defs(pm.getAlertDefsHQL() + mine, 0, "none"));
            assertEquals(List.of(), defs(pm.getAlertDefsHQL() + mine, f.dave, "viewPlatform"));
            // viewServer does not cover a definition on a platform.
            assertEquals(List.of(), defs(pm.getAlertDefsHQL() + mine, f.alice, "viewServer"));
            // Both escalation flags must give HQL that parses and binds. No alerts have fired, so
            // each query is empty.
            for (boolean esc : new boolean[] { false, true }) {
                assertEquals(List.of(), session().createQuery(pm.getAlertsHQL(esc, true, f.group, f.p1, def.getId(), false))
                    .setParameter("begin", 0L).setParameter("end", Long.MAX_VALUE).setParameter("priority", 1)
                    .setParameter("subj", f.alice).setParameterList("ops", List.of("viewPlatform")).list());
                assertEquals(List.of(), session().createQuery(pm.getGroupAlertsHQL(esc, true, f.group, 1))
                    .setParameter("begin", 0L).setParameter("end", Long.MAX_VALUE).setParameter("priority", 1)
                    .setParameter("subj", f.alice).setParameter("op", "viewResourceGroup").list());
            }
            assertEquals(List.of(), session().createQuery(pm.getGroupAlertDefsHQL()).setParameter("priority", 1)
                .setParameter("subj", f.alice).setParameter("op", "viewResourceGroup").list());
        });
    }

    @Test
    void superuserReachesWhatTheStandInsPutInTheRootGroup() {
        // Uses its own fixture, so the groups made here stay out of the shared one.
        PermissionFixture f = PermissionFixture.create();
        tx(() -> {
            ResourceManager rm = Bootstrap.getBean(ResourceManager.class);
            ResourceGroupManager gm = Bootstrap.getBean(ResourceGroupManager.class);
            AuthzSubject admin = subj(2), bob = subj(f.bob);
            int[] groups = new int[2];
            // Two groups are created for bob through the group manager; the last flag is true only
            // for the second.
            for (int i = 0; i < 2; i++) {
                groups[i] = gm.createResourceGroup(bob, new ResourceGroup.ResourceGroupCreateInfo(f.tok + "root" + i,
                    f.tok + "root", 11, null, null, 0, false, i == 1), List.of(), List.of()).getId();
            }
            // The server gets the platform as its parent, and the edge check below expects to find
            // it one level down.
            Resource plat = rm.createResource(bob, type(301), null, 1, f.tok + "rootP", false, null);
            Resource child = rm.createResource(bob, type(303), null, 1, f.tok + "rootS", false, plat);
            AlertDefinition def = new AlertDefinition(f.tok + "rootDef", plat, 2, null, "=", 0);
            session().save(def);
            session().flush();
            // Subject 2 owns neither group, yet it sees the first one through viewResourceGroup
            // and not the second.
            assertEquals(List.of(groups[0]), session().createQuery("select g.id from ResourceGroup g where g.description = :d"
                + pm.getOperableGroupsHQL(admin, "g", "viewResourceGroup")).setParameter("d", f.tok + "root")
                .setParameter("subjId", 2).list());
            EdgePermCheck hql = pm.makePermCheckHql("subj", "r", "res", "dist", "ops", false);
            assertEquals(List.of(child), hql.addQueryParameters(session().createQuery("select r from Resource r "
                + hql.getSql()), admin, plat, 1, List.of("viewServer")).list());
            // Subject 2 also gets the platform's alert definition, though bob owns the platform.
            assertEquals(List.of(def), defs(pm.getAlertDefsHQL() + " and d.id = " + def.getId(), 2, "viewPlatform"));
        });
    }

    /**
     * getAlertDefsHQL expects the priority, subj and ops parameters; priority is fixed at 1.
     */
    static List<?> defs(String hql, int subj, String op) {
        return session().createQuery(hql).setParameter("priority", 1).setParameter("subj", subj)
            .setParameterList("ops", List.of(op)).list();
    }

    /**
     * Native queries return numbers of whatever type the driver chooses, so these are turned into
     * Integer.
     */
    static List<Integer> ints(List<?> l) {
        return l.stream().map(o -> ((Number) o).intValue()).collect(Collectors.toList());
    }

    /**
     * Runs a RolePermNativeSQL fragment for alice with the given type and operation lists, limited
     * to the fixture's names.
     */
    static Set<Integer> nativeIds(PermissionManager.RolePermNativeSQL rp, String sql, String type, List<String> view,
                List<String> alerts) {
        org.hibernate.query.Query<?> q = session().createNativeQuery(sql + rp.getSQL())
            .setParameter("t", type).setParameter("n", f.tok + "%");
        return ((List<?>) rp.bindParams(q, subj(f.alice), view, alerts).list()).stream()
            .map(o -> ((Number) o).intValue()).collect(Collectors.toSet());
    }
}
