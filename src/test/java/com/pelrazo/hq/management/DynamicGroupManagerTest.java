/*
 * Exercises dynamic groups through the started context. A group's members are the resources whose
 * name matches its regex and optional type and that can be viewed through its owner or the roles
 * it is bound to, as traced case by case in the tests. Fixtures are saved through the current
 * Hibernate session, each in its own transaction. A buffered zevent listener collects the group
 * create, update and delete events into a shared list that the tests poll. Direct session edits
 * are followed by an enqueued zevent; changes through the role and group managers raise their own.
 * Memberships are then polled until they match.
 */
package com.pelrazo.hq.management;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import com.pelrazo.hq.TestContext;
import com.pelrazo.hq.authz.shared.PermissionFixture;
import com.pelrazo.hq.authz.server.session.events.group.DynamicGroupCreateZevent;
import com.pelrazo.hq.authz.server.session.events.group.DynamicGroupDeletedZevent;
import com.pelrazo.hq.authz.server.session.events.group.DynamicGroupUpdateZevent;
import com.pelrazo.hq.management.shared.DynamicGroupManager;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hyperic.hq.appdef.server.session.ResourceContentChangedZevent;
import org.hyperic.hq.appdef.server.session.ResourceCreatedZevent;
import org.hyperic.hq.appdef.shared.AppdefEntityID;
import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.server.session.Operation;
import org.hyperic.hq.authz.server.session.Resource;
import org.hyperic.hq.authz.server.session.ResourceGroup;
import org.hyperic.hq.authz.server.session.ResourceType;
import org.hyperic.hq.authz.server.session.Role;
import org.hyperic.hq.authz.server.session.events.group.GroupRelatedZevent;
import org.hyperic.hq.authz.server.session.events.subject.SubjectDeletedZevent;
import org.hyperic.hq.authz.shared.AuthzConstants;
import org.hyperic.hq.authz.shared.PermissionException;
import org.hyperic.hq.authz.shared.ResourceGroupManager;
import org.hyperic.hq.authz.shared.RoleManager;
import org.hyperic.hq.bizapp.server.session.ResourceOwnerChangedZevent;
import org.hyperic.hq.management.shared.GroupCriteria;
import org.hyperic.hq.zevents.Zevent;
import org.hyperic.hq.zevents.ZeventListener;
import org.hyperic.hq.zevents.ZeventManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Dynamic groups through the started context; every expected membership is worked out by hand. */
class DynamicGroupManagerTest {

    private static final int PLATFORM = AuthzConstants.authzPlatform;
    private static final int SERVER = AuthzConstants.authzServer;
    /**
     * Supplies resource instance ids: each new resource takes the next value, so no two resources
     * in a run share one.
     */
    private static final AtomicInteger INSTANCE = new AtomicInteger(900000);
    /**
     * Written by the zevent listener and read by the tests, hence a copy-on-write list. Events
     * from earlier tests stay in it, so lookups match on group id.
     */
    private static final List<Zevent> groupEvents = new CopyOnWriteArrayList<>();

    private static DynamicGroupManager dgm;
    private static RoleManager roles;
    private static SessionFactory sf;

    @BeforeAll
    static void start() {
        dgm = TestContext.start().getBean(DynamicGroupManager.class);
        sf = TestContext.start().getBean(SessionFactory.class);
        roles = TestContext.start().getBean(RoleManager.class);
        // The listener gets events in batches and appends each batch whole. It is registered only
        // for the three dynamic-group event classes.
        ZeventListener<Zevent> listener = groupEvents::addAll;
        ZeventManager.getInstance().addBufferedListener(new HashSet<>(Arrays.asList(DynamicGroupCreateZevent.class,
            DynamicGroupUpdateZevent.class, DynamicGroupDeletedZevent.class)), listener);
    }

    private static Session s() {
        // Used here only inside TestContext.inTransaction blocks.
        return sf.getCurrentSession();
    }

    interface Work {
        void run() throws Exception;
    }

    private static void tx(Work work) {
        // Wraps checked exceptions in IllegalStateException, so manager calls that declare them
        // can run inside lambdas.
        TestContext.inTransaction(() -> {
            try {
                work.run();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return null;
        });
    }

    private static AuthzSubject subject(String name) {
        // The returned subject outlives its transaction, so later transactions reload it by id
        // instead of using it directly.
        return TestContext.inTransaction(() -> { AuthzSubject a = new AuthzSubject(name, "internal"); s().save(a); return a; });
    }

    private static Resource resource(String name, int type, AuthzSubject owner) {
        return TestContext.inTransaction(() -> {
            // The type is loaded by its authz type id and the owner is reloaded in this session;
            // INSTANCE gives the instance id.
            Resource r = new Resource(s().get(ResourceType.class, type), null, name, s().get(AuthzSubject.class, owner.getId()),
                                      INSTANCE.incrementAndGet(), false);
            s().save(r);
            return r;
        });
    }

    /** A role with the named operations, the subjects in it and the groups mapped to it. */
    private static Role role(String name, List<AuthzSubject> subjects, List<ResourceGroup> groups, String... ops) {
        return TestContext.inTransaction(() -> {
            // The role is saved before its operations and links are set. It is then added to each
            // subject's and group's role set directly, not through the role manager, so no role
            // zevent is sent.
            Role r = new Role();
            r.setName(name);
            s().save(r);
            setOps(r, ops);
            subjects.forEach(a -> s().get(AuthzSubject.class, a.getId()).getRoles().add(r));
            groups.forEach(g -> s().get(ResourceGroup.class, g.getId()).getRoles().add(r));
            return r;
        });
    }

    private static void setOps(Role r, String... ops) {
        // Replaces the operations with the rows whose names are listed; a name with no matching
        // row is dropped.
        r.getOperations().clear();
        r.getOperations().addAll(s().createQuery("from Operation o where o.name in (:ops)", Operation.class)
            .setParameterList("ops", Arrays.asList(ops)).list());
    }

    /** A new dynamic group with no management policies (null), once the listener has handled its create zevent. */
    private static ResourceGroup group(AuthzSubject owner, String name, String regex, Integer type, Role... roles)
        throws Exception {
        // Empty strings fill the two text fields after the name. The call then waits for the
        // create event carrying this group's id and fails the test if none arrives.
        ResourceGroup g = dgm.createDynamicGroup(owner, name, "", "", new GroupCriteria(regex, type),
                                                 null, Arrays.asList(roles));
        assertTrue(sawEvent(DynamicGroupCreateZevent.class, g));
        return g;
    }

    private static Set<String> members(ResourceGroup g) {
        // Runs in a fresh transaction, so it reads whatever membership has been committed; a name
        // that occurs twice collapses in the set.
        return TestContext.inTransaction(() -> new HashSet<>(s().createQuery(
            "select m.resource.name from GroupMember m where m.group.id = :g", String.class)
            .setParameter("g", g.getId()).list()));
    }

    private static Set<String> set(String... names) {
        return new HashSet<>(Arrays.asList(names));
    }

    private static void awaitMembers(ResourceGroup g, String... expected) throws InterruptedException {
        // The await result is ignored on purpose: if the set never settles, assertEquals reports
        // the actual members and the group name.
        TestContext.await(() -> members(g).equals(set(expected)));
        assertEquals(set(expected), members(g), g.getName());
    }

    private static void send(Zevent event) {
        ZeventManager.getInstance().enqueueEvent(event);
    }

    private static Set<Integer> ids(Collection<ResourceGroup> groups) {
        return groups.stream().map(ResourceGroup::getId).collect(Collectors.toSet());
    }

    private static boolean sawEvent(Class<?> type, ResourceGroup g) throws InterruptedException {
        // True once an event of the given class for this group id has arrived; each candidate is
        // cast to GroupRelatedZevent to read its id.
        return TestContext.await(() -> groupEvents.stream().anyMatch(
            e -> type.isInstance(e) && g.getId().equals(((GroupRelatedZevent) e).getGroupId())));
    }

    /** Gives the role these operations through the host's role manager, which tells the listeners. */
    private static void changeOps(Role r, String... ops) {
        // Unlike setOps, this goes through RoleManager.setOperations with a null subject, which is
        // what notifies the group listeners.
        tx(() -> roles.setOperations(null, r.getId(), s().createQuery("from Operation o where o.name in (:ops)",
            Operation.class).setParameterList("ops", Arrays.asList(ops)).list().toArray(new Operation[0])));
    }

    @Test
    void createUpdateRemoveFollowCriteriaAndWhatTheOwnerMayView() throws Exception {
        AuthzSubject u = subject("dg1-u");
        AuthzSubject v = subject("dg1-v");
        resource("dg1-web-01", PLATFORM, u);
        resource("dg1-web-02", SERVER, u);
        resource("dg1-db-01", PLATFORM, u);
        resource("dg1-web-03", PLATFORM, v);
        // u views what it owns: the two web resources of u; v's is not viewable
        ResourceGroup g = group(u, "dg1-group", "dg1-web", null);
        assertEquals(set("dg1-web-01", "dg1-web-02"), members(g));

        // The new criteria are ^dg1- of the server type. Of u's resources only web-02 is a server,
        // and the membership is already updated when the transaction returns.
        tx(() -> dgm.updateDynamicGroup(u, dgm.getDynamicGroupById(g.getId()), "dg1-servers", "", "",
            new GroupCriteria("^dg1-", SERVER), Collections.emptyList(), Collections.emptyList()));
        assertEquals(set("dg1-web-02"), members(g));
        assertEquals("dg1-servers", TestContext.inTransaction(() -> dgm.getDynamicGroupById(g.getId()).getName()));
        assertTrue(sawEvent(DynamicGroupUpdateZevent.class, g));

        // After removal the lookup returns null and the delete event arrives.
        tx(() -> dgm.removeDynamicGroup(u, g.getId()));
        assertNull(TestContext.inTransaction(() -> dgm.getDynamicGroupById(g.getId())));
        assertTrue(sawEvent(DynamicGroupDeletedZevent.class, g));
    }

    @Test
    void queriesFindGroupsByTypeOwnerResourceAndRole() throws Exception {
        AuthzSubject u = subject("dg2-u");
        AuthzSubject other = subject("dg2-other");
        Resource r = resource("dg2-r", PLATFORM, u);
        Role viewers = role("dg2-viewers", List.of(), List.of(), "viewPlatform");
        // isolated has no role and shared is bound to viewers; both match dg2-r, which u owns.
        ResourceGroup isolated = group(u, "dg2-isolated", "^dg2-", null);
        ResourceGroup shared = group(u, "dg2-shared", "^dg2-", null, viewers);
        tx(() -> {
            // getDynamicGroups also returns other tests' groups, hence containsAll. other owns no
            // group, so adding it to the owner list changes nothing.
            assertTrue(ids(dgm.getDynamicGroups()).containsAll(Set.of(isolated.getId(), shared.getId())));
            assertEquals(Set.of(isolated.getId(), shared.getId()), ids(dgm.getDynamicGroupsByOwner(u)));
            assertEquals(Set.of(isolated.getId(), shared.getId()), ids(dgm.getDynamicGroupsByOwners(List.of(u, other))));
            assertEquals(Set.of(isolated.getId(), shared.getId()), ids(dgm.getDynamicGroupsByResource(r)));
            // Only the group bound to no role counts as isolated, and the root resource group is
            // not dynamic.
            assertEquals(Set.of(isolated.getId()), ids(dgm.getIsolatedDynamicGroupsByOwnerId(u)));
            assertTrue(dgm.isGroupDynamic(dgm.getDynamicGroupById(isolated.getId())));
            assertFalse(dgm.isGroupDynamic(dgm.getDynamicGroupById(AuthzConstants.rootResourceGroupId)));
            // the role's resources are the members of the groups mapped to it: the shared group
            assertEquals(List.of(r), dgm.getRoleResources(s().get(Role.class, viewers.getId())));
            ResourceGroup g = dgm.getDynamicGroupById(shared.getId());
            // The owner may modify the group; a subject with no link to it gets a
            // PermissionException.
            assertDoesNotThrow(() -> dgm.checkCanModify(u, g));
            assertThrows(PermissionException.class, () -> dgm.checkCanModify(other, g));
        });
    }

    @Test
    void resourceEventsRecalculateTheGroupsThatMayHoldTheResource() throws Exception {
        AuthzSubject u1 = subject("dg3-u1");
        AuthzSubject u2 = subject("dg3-u2");
        // The root subject is the superuser, whose group sees every matching resource regardless
        // of owner.
        AuthzSubject admin = TestContext.inTransaction(() -> s().get(AuthzSubject.class, AuthzConstants.rootSubjectId));
        Resource z = resource("dg3-z", PLATFORM, u1);
        Resource w = resource("xdg3-w", PLATFORM, u2);
        // u1's group has a role that lets it view nothing more
        ResourceGroup g1 = group(u1, "dg3-g1", "^dg3-", null, role("dg3-none", List.of(), List.of(), "viewRole"));
        ResourceGroup g2 = group(u2, "dg3-g2", "^dg3-", null);
        ResourceGroup ga = group(admin, "dg3-ga", "^dg3-", null);
        // xdg3-w fails ^dg3-, and u2 owns nothing that matches, so g2 starts empty while g1 and ga
        // both see z.
        assertEquals(set("dg3-z"), members(g1));
        assertEquals(set(), members(g2));
        assertEquals(set("dg3-z"), members(ga));

        // z goes to u2: u1 no longer views it, u2 does, the superuser still does
        tx(() -> s().get(Resource.class, z.getId()).setOwner(s().get(AuthzSubject.class, u2.getId())));
        // The owner change is committed first and the zevent sent afterwards, so recalculation
        // finds the stored new owner.
        send(new ResourceOwnerChangedZevent(z.getId(), u1.getId(), u2.getId()));
        awaitMembers(g2, "dg3-z");
        awaitMembers(g1);
        awaitMembers(ga, "dg3-z");

        // renamed into and out of the criteria
        tx(() -> s().get(Resource.class, w.getId()).setName("dg3-w"));
        // w enters the criteria and z leaves it by rename. Each rename is committed and then
        // announced with its old and new name.
        send(new ResourceContentChangedZevent(w.getId(), "xdg3-w", "dg3-w", null));
        tx(() -> s().get(Resource.class, z.getId()).setName("old-dg3-z"));
        send(new ResourceContentChangedZevent(z.getId(), "dg3-z", "old-dg3-z", null));
        awaitMembers(g2, "dg3-w");
        awaitMembers(ga, "dg3-w");

        // a new resource reaches its owner's and the superusers' groups through the timed recalculator
        Resource n = resource("dg3-n", PLATFORM, u2);
        // The zevent carries the owner and an entity id built from n's instance id. n reaches u2's
        // group and the superuser's, while g1 stays empty because z was renamed away and n is not
        // u1's.
        send(new ResourceCreatedZevent(u2, new AppdefEntityID(1, n.getInstanceId())));
        awaitMembers(g2, "dg3-w", "dg3-n");
        awaitMembers(ga, "dg3-w", "dg3-n");
        assertEquals(set(), members(g1));
    }

    @Test
    void roleAndSubjectEventsRecalculateTheGroupsOfTheSubjectsConcerned() throws Exception {
        AuthzSubject v = subject("dg4-v");
        AuthzSubject u = subject("dg4-u");
        resource("dg4-x1", PLATFORM, v);
        resource("dg4-x2", SERVER, v);
        // vAll, owned by v, holds x1 and x2. r maps vAll and grants the three view operations but
        // not modifyResourceGroup, and other grants none.
        ResourceGroup vAll = group(v, "dg4-vall", "^dg4-x", null);
        Role r = role("dg4-r", List.of(), List.of(vAll), "viewPlatform", "viewServer", "viewService");
        Role other = role("dg4-other", List.of(), List.of());
        // gu is bound to no role and guShared to other; u views nothing of v's yet.
        ResourceGroup gu = group(u, "dg4-gu", "^dg4-x", null);
        ResourceGroup guShared = group(u, "dg4-gushared", "^dg4-x", null, other);
        assertEquals(set(), members(gu));

        // u joins r and views v's group through it
        tx(() -> roles.addRoles(null, u, new Integer[] {r.getId()}));
        // The membership comes from u's place in r, so both of u's groups fill, bound to a role or
        // not.
        awaitMembers(gu, "dg4-x1", "dg4-x2");
        awaitMembers(guShared, "dg4-x1", "dg4-x2");

        // r, without modifyResourceGroup, loses its view operations: u views nothing of v's
        changeOps(r, "controlPlatform");
        awaitMembers(gu);
        awaitMembers(guShared);
        // With the view operations back, the membership returns.
        changeOps(r, "modifyResourceGroup", "viewPlatform", "viewServer", "viewService");
        awaitMembers(gu, "dg4-x1", "dg4-x2");
        // r had all four operations and keeps only modifyResourceGroup
        changeOps(r, "modifyResourceGroup");
        awaitMembers(gu);
        awaitMembers(guShared);
        changeOps(r, "modifyResourceGroup", "viewPlatform", "viewServer", "viewService");
        awaitMembers(guShared, "dg4-x1", "dg4-x2");

        // v's group leaves r, then comes back
        tx(() -> roles.removeResourceGroups(null, r.getId(), new Integer[] {vAll.getId()}));
        awaitMembers(gu);
        awaitMembers(guShared);
        tx(() -> roles.addResourceGroups(null, r.getId(), new Integer[] {vAll.getId()}));
        awaitMembers(gu, "dg4-x1", "dg4-x2");
        awaitMembers(guShared, "dg4-x1", "dg4-x2");

        // u leaves r
        tx(() -> roles.removeSubjects(null, r.getId(), new Integer[] {u.getId()}));
        awaitMembers(gu);
        awaitMembers(guShared);

        // r is deleted: a group that keeps another role no longer views what r let it view
        ResourceGroup gz = group(subject("dg4-z"), "dg4-gz", "^dg4-x", null, r, other);
        // gz's owner belongs to no role, so x1 and x2 come only from gz being bound to r, which
        // now has modifyResourceGroup and the view operations.
        assertEquals(set("dg4-x1", "dg4-x2"), members(gz));
        tx(() -> roles.removeRole(null, r.getId()));
        awaitMembers(gz);

        // a deleted subject's groups go, and so does what they let others view
        AuthzSubject d = subject("dg4-d");
        AuthzSubject w = subject("dg4-w");
        resource("dg4-y", PLATFORM, d);
        // w belongs to viaD, which maps gd holding y, so w's group sees y through it. gw is polled
        // because its recalculation follows gd's creation.
        Role viaD = role("dg4-viad", List.of(w), List.of(), "viewPlatform");
        ResourceGroup gw = group(w, "dg4-gw", "^dg4-y", null, other);
        ResourceGroup gd = group(d, "dg4-gd", "^dg4-y", null, viaD);
        assertEquals(set("dg4-y"), members(gd));
        awaitMembers(gw, "dg4-y");
        // The zevent names d and its groups; handling it deletes gd and empties gw.
        send(new SubjectDeletedZevent(d, List.of(gd)));
        awaitMembers(gw);
        assertNull(TestContext.inTransaction(() -> dgm.getDynamicGroupById(gd.getId())));
    }

    /** A static group holding the resources, mapped to no role. */
    private static ResourceGroup staticGroup(String name, Resource... members) {
        // The fixture builds the group from the resource ids, and its result is used as the id to
        // load the group in this session.
        return TestContext.inTransaction(() -> s().get(ResourceGroup.class, new PermissionFixture().group(name,
            Arrays.stream(members).mapToInt(Resource::getId).toArray())));
    }

    @Test
    void aGroupBoundToARoleDoesNotViewItsOwnMembersThroughIt() throws Exception {
        AuthzSubject alice = subject("dg5-alice");
        AuthzSubject carol = subject("dg5-carol");
        AuthzSubject dave = subject("dg5-dave");
        Resource web = resource("dg5-web-11", PLATFORM, carol);
        // carols holds carol's web-11 and is mapped to r3, which dave belongs to and which has
        // modifyResourceGroup plus the view operations.
        ResourceGroup carols = staticGroup("dg5-carols", web);
        Role r3 = role("dg5-r3", List.of(dave), List.of(carols), "modifyResourceGroup", "viewPlatform", "viewServer",
                       "viewService");
        // dave views web-11 through r3, alice's group through r3's static group
        ResourceGroup gd = group(dave, "dg5-gd", "^dg5-web-", null);
        ResourceGroup ga = group(alice, "dg5-ga", "^dg5-web-", null, r3);
        assertEquals(set("dg5-web-11"), members(ga));
        assertEquals(set("dg5-web-11"), members(gd));

        // carol's group lets go of web-11: r3 lets no one view it now
        tx(() -> TestContext.start().getBean(ResourceGroupManager.class).removeResources(carol,
            s().get(ResourceGroup.class, carols.getId()), List.of(s().get(Resource.class, web.getId())), false));
        awaitMembers(ga);
        awaitMembers(gd);
    }

    @Test
    void aRoleThatLosesModifyResourceGroupRecalculatesItsGroups() throws Exception {
        AuthzSubject alice = subject("dg6-alice");
        Resource web = resource("dg6-web-03", PLATFORM, subject("dg6-bob"));
        resource("dg6-web-04", PLATFORM, alice);
        // r1 maps bob's static group holding web-03, and ga is bound to r1, so it sees bob's
        // web-03 and alice's own web-04.
        Role r1 = role("dg6-r1", List.of(), List.of(staticGroup("dg6-bobs", web)), "modifyResourceGroup",
                       "viewPlatform", "viewServer", "viewService");
        ResourceGroup ga = group(alice, "dg6-ga", "^dg6-web-", null, r1);
        assertEquals(set("dg6-web-03", "dg6-web-04"), members(ga));

        // without modifyResourceGroup r1 lets the group view nothing: alice's own web-04 stays
        changeOps(r1, "viewPlatform", "viewServer", "viewService");
        // changeOps notifies the listeners, so ga is recalculated without any resource event.
        awaitMembers(ga, "dg6-web-04");
    }
}
