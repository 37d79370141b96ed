/*
 * Exercises RoleBoss against a started application context: creating and finding roles, subject
 * and resource-group membership from both sides, operations, renaming and ownership, on-call
 * calendars, the permission table for the role editor, and RolesHelper's filtering and group-role
 * updates. Each test builds its own subjects, resources, groups and roles, then checks what the
 * boss's queries return after each change. Every boss call passes the admin value obtained by
 * logging in subject 2. The tx helper runs work in a transaction and turns checked exceptions into
 * IllegalStateException, which is why several failure assertions expect that type.
 */
package com.pelrazo.hq.bizapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import com.pelrazo.hq.TestContext;
import com.pelrazo.hq.authz.shared.PermissionFixture;
import com.pelrazo.hq.bizapp.shared.RoleBoss;
import com.pelrazo.hq.bizapp.shared.uibeans.Permission;
import com.pelrazo.hq.management.exception.RoleNotFoundException;
import com.pelrazo.hq.management.shared.RolesHelper;

import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.server.session.Operation;
import org.hyperic.hq.authz.server.session.ResourceGroup;
import org.hyperic.hq.authz.server.session.Role;
import org.hyperic.hq.authz.server.session.RoleCalendarType;
import org.hyperic.hq.authz.shared.AuthzDuplicateNameException;
import org.hyperic.hq.authz.shared.PermissionException;
import org.hyperic.hq.authz.shared.PermissionManagerFactory;
import org.hyperic.hq.authz.shared.RoleValue;
import org.hyperic.hq.common.server.session.Calendar;
import org.hyperic.hq.context.Bootstrap;
import org.hibernate.SessionFactory;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

class RoleBossTest {

    /**
     * Like Supplier, but it may throw checked exceptions, so calls that declare them can be passed
     * to tx.
     */
    interface Work<T> { T run() throws Exception; }

    private final RoleBoss boss = TestContext.start().getBean(RoleBoss.class);
    private final PermissionFixture f = TestContext.inTransaction(PermissionFixture::new);
    private final int admin = TestContext.login(subject(2));

    /**
     * Runtime exceptions pass through unchanged and checked ones are wrapped, so a checked failure
     * such as PermissionException arrives as an IllegalStateException whose cause is the original.
     */
    static <T> T tx(Work<T> w) {
        return TestContext.inTransaction(() -> {
            try {
                return w.run();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Uses the current Hibernate session, so it only works when called inside a transaction such
     * as tx or TestContext.inTransaction.
     */
    static <T> T get(Class<T> c, int id) {
        return Bootstrap.getBean(SessionFactory.class).getCurrentSession().get(c, id);
    }

    /**
     * Loads the subject in its own transaction and returns it for use after that transaction has
     * ended.
     */
    static AuthzSubject subject(int id) {
        return TestContext.inTransaction(() -> get(AuthzSubject.class, id));
    }

    private Integer newRole(String name, Operation[] ops, Integer[] subjects, Integer[] groups) throws Exception {
        RoleValue v = new RoleValue();
        v.setName(f.tok + name);
        v.setDescription("d");
        // Any of the three arrays may be null, as the roles X, C, A and B show; the admin login
        // creates the role.
        return boss.createRole(admin, v, ops, subjects, groups).getId();
    }

    /**
     * Keeps the source order, so comparing the result with List.of checks the order as well as the
     * content.
     */
    private static <T> List<Integer> ids(Collection<T> values, java.util.function.Function<T, Integer> id) {
        return values.stream().map(id).collect(Collectors.toList());
    }

    @Test
    void roleAdministration() throws Exception {
        int alice = tx(() -> f.subject("alice")), bob = tx(() -> f.subject("bob")), carol = tx(() -> f.subject("carol"));
        // Derived from alice's id, so each run gets a fresh instance id for the platform resource;
        // for example, subject 42 gives 777042.
        int pInst = 777000 + alice;
        int p = tx(() -> f.resource(301, pInst, 1, "P"));
        int g = tx(() -> f.group("G", p)), g2 = tx(() -> f.group("G2"));
        Map<String, Operation> ops = boss.getAllOperations(admin);
        // Role R gets viewPlatform and viewResourceGroup, alice as its only subject, and g, which
        // holds p, as its only group.
        Integer r = newRole("R", new Operation[] { ops.get("viewPlatform"), ops.get("viewResourceGroup") },
                            new Integer[] { alice }, new Integer[] { g });
        RoleValue rv = boss.findRole(admin, r).getRoleValue();
        assertEquals(f.tok + "R", rv.getName());
        // The creator becomes the owner: the subject whose id is 2, the one admin logged in as.
        assertEquals(2, boss.findRole(admin, r).getOwner().getId());
        // With the role in place, alice passes the check on p's instance, while carol, who holds
        // no role, fails; her checked failure reaches the assertion as IllegalStateException
        // through tx.
        tx(() -> { PermissionManagerFactory.getInstance().check(alice, 301, pInst, 25); return null; });
        assertThrows(IllegalStateException.class,
                     () -> tx(() -> { PermissionManagerFactory.getInstance().check(carol, 301, pInst, 25); return null; }));

        assertEquals(List.of(alice), ids(boss.getSubjectsForRole(admin, r, null), v -> v.getId()));
        // bob is passed as an id to leave out, so the list must drop him, drop the current member
        // alice and subject 1, yet still offer carol.
        List<Integer> avail = ids(boss.getAvailableSubjectsForRole(admin, r, new Integer[] { bob }, null), v -> v.getId());
        assertTrue(avail.contains(carol) && !avail.contains(alice) && !avail.contains(bob) && !avail.contains(1));
        // Membership changes through the RoleValue: after bob is added and alice is removed, bob
        // is the only subject.
        boss.addSubjectsForRole(admin, rv, new Integer[] { bob });
        boss.removeSubjectsForRole(admin, rv, new Integer[] { alice });
        assertEquals(List.of(bob), ids(boss.getSubjectsForRole(admin, r, null), v -> v.getId()));
        // Adds from the subject's side; the two-argument non-system query then sees r, and
        // removing it again leaves an empty list.
        boss.addRolesForSubject(admin, subject(carol), new Integer[] { r });
        assertEquals(List.of(r), ids(boss.getNonSystemOwnedRolesForSubject(admin, carol), v -> v.getId()));
        boss.removeRolesForSubject(admin, subject(carol), new Integer[] { r });
        assertEquals(List.of(), boss.getNonSystemOwnedRolesForSubject(admin, carol));
        // Once carol has left r, it is offered to her again, while role 0 is not offered.
        List<Integer> availRoles = ids(boss.getAvailableRolesForSubject(admin, carol, null, null), v -> v.getId());
        assertTrue(availRoles.contains(r) && !availRoles.contains(0));

        assertEquals(List.of(g), ids(boss.getResourceGroupsForRole(admin, r, null), v -> v.getId()));
        // The already attached g and group 1 are left out, and the empty group g2 is offered.
        List<Integer> availGroups = ids(boss.getAvailableResourceGroupsForRole(admin, r, null, null), v -> v.getId());
        assertTrue(availGroups.contains(g2) && !availGroups.contains(g) && !availGroups.contains(1));
        boss.addResourceGroupsForRole(admin, rv, new Integer[] { g2 });
        boss.removeResourceGroupsForRole(admin, rv, new Integer[] { g });
        assertEquals(List.of(g2), ids(boss.getResourceGroupsForRole(admin, r, null), v -> v.getId()));
        // g was detached from r just above, so attaching it from the group side makes r its only
        // role, and r then drops out of the roles available to g.
        boss.addResourceGroupForRoles(admin, g, new Integer[] { r });
        assertEquals(List.of(r), ids(boss.getRolesForGroup(admin, g, null), v -> v.getId()));
        assertTrue(!ids(boss.getAvailableRolesForGroup(admin, g, null, null), v -> v.getId()).contains(r));
        boss.removeResourceGroupRoles(admin, g, new Integer[] { r });
        assertEquals(List.of(), boss.getRolesForGroup(admin, g, null));

        // Replaces the whole operation set rather than adding to it, so only viewResourceGroup
        // remains.
        boss.setOperationsForRole(admin, rv, new Operation[] { ops.get("viewResourceGroup") });
        assertEquals(List.of("viewResourceGroup"),
                     boss.getRoleOperations(admin, r).stream().map(Operation::getName).collect(Collectors.toList()));
        // saveRole writes the new name back through the same RoleValue that the membership calls
        // used.
        rv.setName(f.tok + "R2");
        boss.saveRole(admin, rv);
        assertEquals(f.tok + "R2", boss.findRole(admin, r).getRoleValue().getName());
        Integer x = newRole("X", null, null, null);
        RoleValue xv = boss.findRole(admin, x).getRoleValue();
        // Renaming X to R's current name must be refused as a duplicate.
        xv.setName(f.tok + "R2");
        assertThrows(AuthzDuplicateNameException.class, () -> boss.saveRole(admin, xv));
        // Ownership moves from the creating subject to alice.
        boss.changeOwnerForRole(admin, rv, subject(alice));
        assertEquals(alice, boss.findRole(admin, r).getOwner().getId());

        List<Integer> all = ids(boss.getAllRoles(admin), v -> v.getId());
        assertTrue(all.contains(r) && all.contains(x) && all.contains(0));
        // x is passed as an id to leave out, and role 0 is absent as well.
        List<Integer> nonSystem = ids(boss.getNonSystemOwnedRoles(admin, new Integer[] { x }, null), v -> v.getId());
        assertTrue(nonSystem.contains(r) && !nonSystem.contains(x) && !nonSystem.contains(0));
        // The ids are passed as x then r, yet the names come back as R2 then X, so results follow
        // name order, not the order of the ids.
        assertEquals(List.of(f.tok + "R2", f.tok + "X"), boss.getRolesById(admin, new Integer[] { x, r }, null)
            .stream().map(RoleValue::getName).collect(Collectors.toList()));
        // Called as bob himself, who joined r earlier through addSubjectsForRole.
        assertEquals(List.of(r), ids(boss.getRolesForSubject(TestContext.login(subject(bob)), bob), v -> v.getId()));
        // The exclusion array filters by role id: excluding x keeps r, and excluding r leaves
        // nothing.
        assertEquals(List.of(r), ids(boss.getNonSystemOwnedRolesForSubject(admin, bob, new Integer[] { x }, null),
                                     v -> v.getId()));
        assertEquals(List.of(), ids(boss.getNonSystemOwnedRolesForSubject(admin, bob, new Integer[] { r }, null),
                                    v -> v.getId()));
        // After both roles are removed, findRole returns null for r rather than throwing.
        boss.removeRoles(admin, new Integer[] { r, x });
        assertNull(boss.findRole(admin, r));
        assertTrue(!ids(boss.getAllRoles(admin), v -> v.getId()).contains(x));
    }

    @Test
    void notificationCalendar() throws Exception {
        Integer r = newRole("C", null, null, null);
        // The arrays are indexed by weekday position 0 to 6, and only days flagged true yield
        // entries, with start and end taken from the same index; indices 1 and 3 give 1:540-1020
        // and 3:600-720.
        boss.saveNotificationCalendar(admin, r, new boolean[] { false, true, false, true, false, false, false },
            new int[] { 0, 540, 0, 600, 0, 0, 0 }, new int[] { 0, 1020, 0, 720, 0, 0, 0 }, RoleCalendarType.ON_CALL);
        Supplier<List<String>> read = () -> {
            Collection<Calendar> cals = boss.getRoleCalendar(admin, r, RoleCalendarType.ON_CALL);
            List<String> out = new ArrayList<>();
            for (Calendar c : cals) {
                out.add(c.getName());
                c.getEntries().forEach(e -> out.add(e.getWeekDay() + ":" + e.getStartTime() + "-" + e.getEndTime()));
            }
            return out;
        };
        assertEquals(List.of("Role" + r + "ON_CALL", "1:540-1020", "3:600-720"), TestContext.inTransaction(read));
        // Saving again for the same type replaces the earlier entries, leaving only day 0, and
        // keeps the name Role<id>ON_CALL.
        boss.saveNotificationCalendar(admin, r, new boolean[] { true, false, false, false, false, false, false },
            new int[] { 60, 0, 0, 0, 0, 0, 0 }, new int[] { 120, 0, 0, 0, 0, 0, 0 }, RoleCalendarType.ON_CALL);
        assertEquals(List.of("Role" + r + "ON_CALL", "0:60-120"), TestContext.inTransaction(read));
    }

    @Test
    void operationsForTheRoleEditor() throws Exception {
        Map<String, Operation> ops = boss.getAllOperations(admin);
        JdbcTemplate jdbc = Bootstrap.getBean(JdbcTemplate.class);
        // The operation map covers every row of EAM_OPERATION.
        assertEquals(jdbc.queryForObject("SELECT COUNT(*) FROM EAM_OPERATION", Integer.class), ops.size());
        List<Permission> perms = boss.getPermissions(admin);
        // The six permissions come back in a fixed order; counting the non-null operations of each
        // gives nine for the first four and four each for alert and control.
        assertEquals(List.of("view", "create", "modify", "delete", "alert", "control"),
                     perms.stream().map(Permission::getName).collect(Collectors.toList()));
        assertEquals(List.of(9, 9, 9, 9, 4, 4), perms.stream().map(
            pm -> (int) pm.getOperations().values().stream().filter(o -> o != null).count()).collect(Collectors.toList()));
        // Each permission's operation map is keyed by resource type name, so view on the platform
        // type is viewPlatform and create on the server type is addServer.
        assertEquals("viewPlatform", perms.get(0).getOperations().get("covalentEAMPlatform").getName());
        assertEquals("addServer", perms.get(1).getOperations().get("covalentEAMServer").getName());
        assertEquals("controlApplication", perms.get(5).getOperations().get("covalentEAMApplication").getName());
        Operation adm = boss.getAdminOperation(admin);
        assertEquals("administerCAM", adm.getName());
        // The admin operation is found when it is listed under the root resource type key beside
        // other operations, and not when it is listed under the role type key.
        assertSame(adm, boss.getRoleAdminOperation(admin, Map.of("covalentAuthzRootResourceType", List.of(ops.get("viewRole"), adm))));
        assertNull(boss.getRoleAdminOperation(admin, Map.of("covalentAuthzRole", List.of(adm))));
        // Compared with a direct count of role 0's rows in the role-operation table.
        assertEquals(jdbc.queryForObject("SELECT COUNT(*) FROM EAM_ROLE_OPERATION_MAP WHERE ROLE_ID = 0", Integer.class),
                     boss.getRoleOperations(admin, 0).size());
    }

    @Test
    void rolesHelper() throws Exception {
        RolesHelper helper = Bootstrap.getBean(RolesHelper.class);
        int alice = tx(() -> f.subject("alice"));
        Integer a = newRole("A", null, null, null), b = newRole("B", null, null, null);
        // S becomes a system role by setting FSYSTEM directly in the table.
        int sys = tx(() -> f.role("S", 1));
        tx(() -> Bootstrap.getBean(JdbcTemplate.class).update("UPDATE EAM_ROLE SET FSYSTEM = true WHERE ID = ?", sys));
        AuthzSubject overlord = subject(1), al = subject(alice);
        // A single unknown id makes the whole call fail with RoleNotFoundException, which the
        // assertion receives unwrapped, unlike the PermissionException cases below.
        assertThrows(RoleNotFoundException.class, () -> tx(() -> helper.getAllowedRoles(overlord, List.of(a, 999999))));
        // The overlord, subject 1, gets the roles back in the order asked for, role 0 included.
        assertEquals(List.of(0, a), tx(() -> ids(helper.getAllowedRoles(overlord, List.of(0, a)), Role::getId)));
        // A system role is refused even to the overlord, and alice is refused role 0.
        assertTrue(assertThrows(IllegalStateException.class, () -> tx(() -> helper.getAllowedRoles(overlord, List.of(sys))))
            .getCause() instanceof PermissionException);
        assertTrue(assertThrows(IllegalStateException.class, () -> tx(() -> helper.getAllowedRoles(al, List.of(0))))
            .getCause() instanceof PermissionException);
        // filterRoles drops roles rather than throwing: the overlord loses only the system role,
        // and alice also loses role 0.
        assertEquals(List.of(0, a), tx(() -> ids(helper.filterRoles(
            List.of(get(Role.class, 0), get(Role.class, sys), get(Role.class, a)), overlord), Role::getId)));
        assertEquals(List.of(a), tx(() -> ids(helper.filterRoles(
            List.of(get(Role.class, 0), get(Role.class, sys), get(Role.class, a)), al), Role::getId)));

        int g = tx(() -> f.group("UG"));
        // g starts with role a through the boss, then the overlord replaces its roles with b
        // alone.
        boss.addResourceGroupForRoles(admin, g, new Integer[] { a });
        tx(() -> { helper.updateCurrentRoles(overlord, get(ResourceGroup.class, g),
                                             new ArrayList<>(List.of(get(Role.class, b)))); return null; });
        assertEquals(List.of(b), ids(boss.getRolesForGroup(admin, g, null), v -> v.getId()));
        // alice may not attach a to g, and passing her an empty list leaves g's role b in place.
        assertThrows(IllegalStateException.class, () -> tx(() -> { helper.updateCurrentRoles(
            al, get(ResourceGroup.class, g), new ArrayList<>(List.of(get(Role.class, a)))); return null; }));
        tx(() -> { helper.updateCurrentRoles(al, get(ResourceGroup.class, g), new ArrayList<>()); return null; });
        assertEquals(List.of(b), ids(boss.getRolesForGroup(admin, g, null), v -> v.getId()));
        int dave = tx(() -> f.subject("dave"));
        // dave gets a role through a direct insert into EAM_SUBJECT_ROLE_MAP rather than through
        // the boss.
        tx(() -> Bootstrap.getBean(JdbcTemplate.class).update("INSERT INTO EAM_SUBJECT_ROLE_MAP (SUBJECT_ID, ROLE_ID) "
            + "VALUES (?, ?)", dave, f.role("V", f.group("VG"), "viewRole")));
        AuthzSubject dv = subject(dave);
        // dave cannot add a next to b, but passing exactly the current role b is accepted and
        // changes nothing.
        assertThrows(IllegalStateException.class, () -> tx(() -> { helper.updateCurrentRoles(
            dv, get(ResourceGroup.class, g), new ArrayList<>(List.of(get(Role.class, b), get(Role.class, a)))); return null; }));
        tx(() -> { helper.updateCurrentRoles(dv, get(ResourceGroup.class, g), new ArrayList<>(List.of(get(Role.class, b))));
                   return null; });
        assertEquals(List.of(b), ids(boss.getRolesForGroup(admin, g, null), v -> v.getId()));
    }
}
