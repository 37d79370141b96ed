// Stand-in for the host's RoleManager: roles (EAM_ROLE) with their subjects and groups.
package org.hyperic.hq.authz.shared;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.server.session.Operation;
import org.hyperic.hq.authz.server.session.Resource;
import org.hyperic.hq.authz.server.session.ResourceType;
import org.hyperic.hq.authz.server.session.ResourceGroup;
import org.hyperic.hq.authz.server.session.Role;
import org.hyperic.hq.authz.server.session.RoleCalendar;
import org.hyperic.hq.authz.server.session.RoleCalendarType;
import org.hyperic.hq.authz.server.session.events.group.GroupAddedToRolesZevent;
import org.hyperic.hq.authz.server.session.events.group.GroupRemovedFromRolesZevent;
import org.hyperic.hq.authz.server.session.events.role.GroupsAddedToRoleZevent;
import org.hyperic.hq.authz.server.session.events.role.GroupsRemovedFromRoleZevent;
import org.hyperic.hq.authz.server.session.events.role.RoleDeletedZevent;
import org.hyperic.hq.authz.server.session.events.role.RolePermissionsChangedZevent;
import org.hyperic.hq.authz.server.session.events.role.SubjectsAddedToRoleZevent;
import org.hyperic.hq.authz.server.session.events.role.SubjectsRemovedFromRoleZevent;
import org.hyperic.hq.authz.server.session.events.subject.SubjectAddedToRolesZevent;
import org.hyperic.hq.authz.server.session.events.subject.SubjectRemovedFromRolesZevent;
import org.hyperic.hq.authz.values.OwnedRoleValue;
import org.hyperic.hq.bizapp.server.session.ResourceOwnerChangedZevent;
import org.hyperic.hq.common.server.session.Calendar;
import org.hyperic.hq.common.NotFoundException;
import org.hyperic.hq.zevents.Zevent;
import org.hyperic.hq.zevents.ZeventManager;
import org.hyperic.util.pager.PageControl;
import org.hyperic.util.pager.PageList;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The whoami and who arguments are ignored and no permission is checked, so no line here throws
 * PermissionException. The host's RoleManager checks the caller's permissions before role changes
 * such as creating a role.
 */
@Service
@Transactional
public class RoleManager {

    @Autowired
    private SessionFactory sessionFactory;
    @Autowired
    private ResourceManager resourceManager;

    private Session session() {
        return sessionFactory.getCurrentSession();
    }

    public Role getRoleById(int id) {
        return session().get(Role.class, id);
    }

    private Role findRole(Integer id) throws NotFoundException {
        Role role = session().get(Role.class, id);
        if (role == null) {
            throw new NotFoundException("Role " + id + " not found");
        }
        return role;
    }

    /** The roles the subject is in. */
    public Collection<Role> getRoles(AuthzSubject subject) {
        return session().createQuery("select r from Role r join r.subjects s where s.id = :id", Role.class)
            .setParameter("id", subject.getId()).list();
    }

    /** The role's subjects by name, the page pc asks for (a page size below 1: all). */
    public PageList<AuthzSubjectValue> getSubjects(AuthzSubject who, Integer roleId, PageControl pc)
        throws PermissionException, NotFoundException {
        List<AuthzSubject> subjects = new ArrayList<>(findRole(roleId).getSubjects());
        subjects.sort(Comparator.comparing(AuthzSubject::getName));
        int size = pc == null || pc.getPagesize() < 1 ? subjects.size() : pc.getPagesize();
        int from = Math.min(subjects.size(), pc == null ? 0 : pc.getPagenum() * size);
        List<AuthzSubjectValue> page = new ArrayList<>();
        for (AuthzSubject s : subjects.subList(from, Math.min(subjects.size(), from + size))) {
            page.add(new AuthzSubjectValue(s));
        }
        return new PageList<>(page, subjects.size());
    }

    public Collection<ResourceGroup> getResourceGroupsByRole(AuthzSubject who, Role role)
        throws PermissionException, NotFoundException {
        return new ArrayList<>(findRole(role.getId()).getResourceGroups());
    }

    /** Maps the group to the roles; the group zevent says whether a recalculation made the change. */
    public void addResourceGroupRoles(AuthzSubject whoami, Integer groupId, Integer[] roleIds,
                                      boolean isDuringCalculation) throws PermissionException {
        ResourceGroup group = session().get(ResourceGroup.class, groupId);
        List<Role> added = new ArrayList<>();
        for (Integer roleId : roleIds) {
            Role role = session().get(Role.class, roleId);
            if (role != null && role.getResourceGroups().add(group)) {
                group.getRoles().add(role);
                added.add(role);
            }
        }
        if (!added.isEmpty()) {
            ZeventManager.getInstance().enqueueEventAfterCommit(
                new GroupAddedToRolesZevent(group, added, isDuringCalculation));
        }
    }

    /** Unmaps the group from the roles; the zevent carries the roles it lost. */
    public void removeResourceGroupRoles(AuthzSubject whoami, Integer groupId, Integer[] roleIds,
                                         boolean isDuringCalculation) throws PermissionException {
        ResourceGroup group = session().get(ResourceGroup.class, groupId);
        List<Role> removed = new ArrayList<>();
        for (Integer roleId : roleIds) {
            Role role = session().get(Role.class, roleId);
            if (role != null && role.getResourceGroups().remove(group)) {
                group.getRoles().remove(role);
                removed.add(role);
            }
        }
        if (!removed.isEmpty()) {
            ZeventManager.getInstance().enqueueEventAfterCommit(
                new GroupRemovedFromRolesZevent(group, removed, isDuringCalculation));
        }
    }

    // Role administration: roles (EAM_ROLE, each with a resource of type 2 whose owner owns the
    // role), their operations, subjects and groups; each change enqueues the matching zevent.

    private static <T> PageList<T> page(List<T> all, PageControl pc) {
        PageControl p = PageControl.initDefaults(pc, 0);
        int size = p.getPagesize() < 1 ? all.size() : p.getPagesize();
        int from = Math.min(all.size(), p.getPagenum() * size);
        return new PageList<>(new ArrayList<>(all.subList(from, Math.min(all.size(), from + size))), all.size());
    }

    private static List<Integer> list(Integer[] ids) {
        return ids == null ? new ArrayList<>() : Arrays.asList(ids);
    }

    private static void enqueue(Zevent event) {
        ZeventManager.getInstance().enqueueEventAfterCommit(event);
    }

    /** All roles by name, without those excluded; system roles only when asked for. */
    private List<Role> roles(boolean withSystem, Integer[] excludeIds) {
        List<Role> roles = new ArrayList<>();
        for (Role r : session().createQuery("from Role r order by r.name", Role.class).list()) {
            if ((withSystem || !r.isSystem()) && !list(excludeIds).contains(r.getId())) {
                roles.add(r);
            }
        }
        return roles;
    }

    private static List<Role> byName(Collection<Role> roles) {
        List<Role> sorted = new ArrayList<>(roles);
        sorted.sort(Comparator.comparing(Role::getName));
        return sorted;
    }

    private static PageList<RoleValue> roleValues(List<Role> roles, PageControl pc) {
        List<RoleValue> values = new ArrayList<>();
        for (Role r : roles) {
            values.add(new RoleValue(r));
        }
        return page(values, pc);
    }

    private static PageList<OwnedRoleValue> ownedValues(List<Role> roles, PageControl pc) {
        List<OwnedRoleValue> values = new ArrayList<>();
        for (Role r : roles) {
            values.add(new OwnedRoleValue(r));
        }
        return page(values, pc);
    }

    private static PageList<ResourceGroupValue> groupValues(Collection<ResourceGroup> groups, PageControl pc) {
        List<ResourceGroup> sorted = new ArrayList<>(groups);
        sorted.sort(Comparator.comparing(g -> String.valueOf(g.getName())));
        List<ResourceGroupValue> values = new ArrayList<>();
        for (ResourceGroup g : sorted) {
            values.add(new ResourceGroupValue(g));
        }
        return page(values, pc);
    }

    private void checkName(String name, Integer id) throws AuthzDuplicateNameException {
        Long n = session().createQuery("select count(r) from Role r where r.name = :name and r.id <> :id", Long.class)
            .setParameter("name", name).setParameter("id", id == null ? -1 : id).uniqueResult();
        if (n > 0) {
            throw new AuthzDuplicateNameException("A role named " + name + " exists");
        }
    }

    public Role findRoleById(Integer id) {
        return session().get(Role.class, id);
    }

    public Integer createOwnedRole(AuthzSubject whoami, RoleValue value, Operation[] operations,
                                   Integer[] subjectIds, Integer[] groupIds)
        throws AuthzDuplicateNameException, PermissionException {
        checkName(value.getName(), null);
        Role role = new Role();
        role.setName(value.getName());
        role.setDescription(value.getDescription());
        role.setSystem(value.getSystem());
        session().save(role);
        Resource resource = new Resource(session().get(ResourceType.class, AuthzConstants.authzRole), null,
            value.getName(), session().get(AuthzSubject.class, whoami.getId()), role.getId(), false);
        session().save(resource);
        resourceManager.addToRootGroup(resource);
        role.setResource(resource);
        for (Operation op : operations == null ? new Operation[0] : operations) {
            role.getOperations().add(session().get(Operation.class, op.getId()));
        }
        addSubjects(whoami, role.getId(), subjectIds);
        addResourceGroups(whoami, role.getId(), groupIds);
        return role.getId();
    }

    public OwnedRoleValue findOwnedRoleById(AuthzSubject whoami, Integer id) throws PermissionException {
        Role role = findRoleById(id);
        return role == null ? null : new OwnedRoleValue(role);
    }

    /** Takes name and description from the value. */
    public void saveRole(AuthzSubject whoami, RoleValue value) throws AuthzDuplicateNameException, PermissionException {
        Role role = findRoleById(value.getId());
        checkName(value.getName(), role.getId());
        role.setName(value.getName());
        role.setDescription(value.getDescription());
        if (role.getResource() != null) {
            role.getResource().setName(value.getName());
        }
    }

    public void removeRole(AuthzSubject whoami, Integer id) throws PermissionException {
        Role role = findRoleById(id);
        List<ResourceGroup> groups = new ArrayList<>(role.getResourceGroups());
        List<AuthzSubject> subjects = new ArrayList<>(role.getSubjects());
        for (AuthzSubject s : subjects) {
            s.getRoles().remove(role);
        }
        for (ResourceGroup g : groups) {
            g.getRoles().remove(role);
        }
        for (RoleCalendar rc : role.getRoleCalendars()) {
            session().delete(rc);
        }
        Resource resource = role.getResource();
        session().delete(role);
        if (resource != null) {
            session().delete(resource);
        }
        enqueue(new RoleDeletedZevent(role, groups, subjects));
    }

    public RoleCalendar createCalendar(AuthzSubject whoami, Role role, String name, RoleCalendarType type) {
        RoleCalendar rc = new RoleCalendar(role, new Calendar(name), type);
        session().save(rc);
        role.getRoleCalendars().add(rc);
        return rc;
    }

    /** Replaces the role's operations. */
    public void setOperations(AuthzSubject whoami, Integer roleId, Operation[] operations) throws PermissionException {
        Role role = findRoleById(roleId);
        List<Operation> orgOperations = new ArrayList<>(role.getOperations());
        role.getOperations().clear();
        for (Operation op : operations == null ? new Operation[0] : operations) {
            role.getOperations().add(session().get(Operation.class, op.getId()));
        }
        enqueue(new RolePermissionsChangedZevent(role, orgOperations));
    }

    public List<Operation> getRoleOperations(AuthzSubject whoami, Integer roleId) throws PermissionException {
        List<Operation> ops = new ArrayList<>(findRoleById(roleId).getOperations());
        ops.sort(Comparator.comparing(Operation::getName));
        return ops;
    }

    public void addSubjects(AuthzSubject whoami, Integer roleId, Integer[] ids) throws PermissionException {
        Role role = findRoleById(roleId);
        List<AuthzSubject> added = new ArrayList<>();
        for (Integer id : list(ids)) {
            AuthzSubject s = session().get(AuthzSubject.class, id);
            if (s != null && s.getRoles().add(role)) {
                role.getSubjects().add(s);
                added.add(s);
            }
        }
        if (!added.isEmpty()) {
            enqueue(new SubjectsAddedToRoleZevent(role, added));
        }
    }

    public void removeSubjects(AuthzSubject whoami, Integer roleId, Integer[] ids) throws PermissionException {
        Role role = findRoleById(roleId);
        List<AuthzSubject> removed = new ArrayList<>();
        for (Integer id : list(ids)) {
            AuthzSubject s = session().get(AuthzSubject.class, id);
            if (s != null && s.getRoles().remove(role)) {
                role.getSubjects().remove(s);
                removed.add(s);
            }
        }
        if (!removed.isEmpty()) {
            enqueue(new SubjectsRemovedFromRoleZevent(role, removed));
        }
    }

    /** Puts the subject in the roles. */
    public void addRoles(AuthzSubject whoami, AuthzSubject user, Integer[] roleIds) throws PermissionException {
        AuthzSubject s = session().get(AuthzSubject.class, user.getId());
        List<Role> added = new ArrayList<>();
        for (Integer id : list(roleIds)) {
            Role role = findRoleById(id);
            if (role != null && s.getRoles().add(role)) {
                role.getSubjects().add(s);
                added.add(role);
            }
        }
        if (!added.isEmpty()) {
            enqueue(new SubjectAddedToRolesZevent(s, added));
        }
    }

    public void removeRoles(AuthzSubject whoami, AuthzSubject user, Integer[] roleIds) throws PermissionException {
        AuthzSubject s = session().get(AuthzSubject.class, user.getId());
        List<Role> removed = new ArrayList<>();
        for (Integer id : list(roleIds)) {
            Role role = findRoleById(id);
            if (role != null && s.getRoles().remove(role)) {
                role.getSubjects().remove(s);
                removed.add(role);
            }
        }
        if (!removed.isEmpty()) {
            enqueue(new SubjectRemovedFromRolesZevent(s, removed));
        }
    }

    public void addResourceGroups(AuthzSubject whoami, Integer roleId, Integer[] groupIds) throws PermissionException {
        Role role = findRoleById(roleId);
        List<ResourceGroup> added = new ArrayList<>();
        for (Integer id : list(groupIds)) {
            ResourceGroup g = session().get(ResourceGroup.class, id);
            if (g != null && role.getResourceGroups().add(g)) {
                g.getRoles().add(role);
                added.add(g);
            }
        }
        if (!added.isEmpty()) {
            enqueue(new GroupsAddedToRoleZevent(role, added));
        }
    }

    public void removeResourceGroups(AuthzSubject whoami, Integer roleId, Integer[] groupIds) throws PermissionException {
        Role role = findRoleById(roleId);
        List<ResourceGroup> removed = new ArrayList<>();
        for (Integer id : list(groupIds)) {
            ResourceGroup g = session().get(ResourceGroup.class, id);
            if (g != null && role.getResourceGroups().remove(g)) {
                g.getRoles().remove(role);
                removed.add(g);
            }
        }
        if (!removed.isEmpty()) {
            enqueue(new GroupsRemovedFromRoleZevent(role, removed));
        }
    }

    public void addResourceGroupRoles(AuthzSubject whoami, Integer groupId, Integer[] roleIds) throws PermissionException {
        addResourceGroupRoles(whoami, groupId, roleIds, false);
    }

    public void removeResourceGroupRoles(AuthzSubject whoami, Integer groupId, Integer[] roleIds)
        throws PermissionException {
        removeResourceGroupRoles(whoami, groupId, roleIds, false);
    }

    /** Makes the subject the owner of the role's resource. */
    public void changeOwner(AuthzSubject whoami, Integer roleId, AuthzSubject owner) throws PermissionException {
        Resource resource = findRoleById(roleId).getResource();
        Integer oldOwner = resource.getOwner() == null ? null : resource.getOwner().getId();
        resource.setOwner(session().get(AuthzSubject.class, owner.getId()));
        enqueue(new ResourceOwnerChangedZevent(resource.getId(), oldOwner, owner.getId()));
    }

    /** Non-system subjects not in the role, without those excluded, by name. */
    public PageList<AuthzSubjectValue> getAvailableSubjects(AuthzSubject whoami, Integer roleId, Integer[] ids,
                                                            PageControl pc) throws PermissionException, NotFoundException {
        Role role = findRole(roleId);
        List<AuthzSubjectValue> values = new ArrayList<>();
        for (AuthzSubject s : session().createQuery("from AuthzSubject s where s.system = false order by s.name",
                                                   AuthzSubject.class).list()) {
            if (!role.getSubjects().contains(s) && !list(ids).contains(s.getId())) {
                values.add(new AuthzSubjectValue(s));
            }
        }
        return page(values, pc);
    }

    public PageList<RoleValue> getResourceGroupRoles(AuthzSubject whoami, Integer groupId, PageControl pc)
        throws PermissionException {
        return roleValues(byName(session().get(ResourceGroup.class, groupId).getRoles()), pc);
    }

    /** Non-system roles not mapped to the group, without those excluded. */
    public PageList<RoleValue> getAvailableGroupRoles(AuthzSubject whoami, Integer groupId, Integer[] roleIds,
                                                      PageControl pc) throws PermissionException, NotFoundException {
        List<Role> roles = roles(false, roleIds);
        roles.removeAll(session().get(ResourceGroup.class, groupId).getRoles());
        return roleValues(roles, pc);
    }

    public PageList<RoleValue> getRolesById(AuthzSubject whoami, Integer[] ids, PageControl pc)
        throws PermissionException {
        List<Role> roles = roles(true, null);
        roles.removeIf(r -> !list(ids).contains(r.getId()));
        return roleValues(roles, pc);
    }

    /** Roles the subject is not in, without those excluded; system roles only when system is true. */
    public PageList<RoleValue> getAvailableRoles(AuthzSubject whoami, boolean system, Integer subjectId,
                                                 Integer[] ids, PageControl pc) throws PermissionException, NotFoundException {
        List<Role> roles = roles(system, ids);
        roles.removeAll(session().get(AuthzSubject.class, subjectId).getRoles());
        return roleValues(roles, pc);
    }

    /** The roles the subject is in. */
    public PageList<OwnedRoleValue> getOwnedRoles(AuthzSubject subject, PageControl pc) throws PermissionException {
        return ownedValues(byName(getRoles(subject)), pc);
    }

    public PageList<OwnedRoleValue> getAllOwnedRoles(AuthzSubject whoami, PageControl pc) {
        return ownedValues(roles(true, null), pc);
    }

    public PageList<OwnedRoleValue> getAllNonSystemOwnedRoles(AuthzSubject whoami, Integer[] excludeIds,
                                                              PageControl pc) throws PermissionException, NotFoundException {
        return ownedValues(roles(false, excludeIds), pc);
    }

    /** The non-system roles the intended subject is in, without those excluded. */
    public PageList<OwnedRoleValue> getNonSystemOwnedRoles(AuthzSubject whoami, AuthzSubject intended,
                                                           Integer[] excludeIds, PageControl pc)
        throws PermissionException {
        List<Role> roles = byName(getRoles(intended));
        roles.removeIf(r -> r.isSystem() || list(excludeIds).contains(r.getId()));
        return ownedValues(roles, pc);
    }

    /** Non-system groups not mapped to the role, without those excluded. */
    public PageList<ResourceGroupValue> getAvailableResourceGroups(AuthzSubject whoami, Integer roleId, Integer[] ids,
                                                                   PageControl pc) throws PermissionException, NotFoundException {
        Role role = findRole(roleId);
        List<ResourceGroup> groups = new ArrayList<>();
        for (ResourceGroup g : session().createQuery("from ResourceGroup g where g.system = false", ResourceGroup.class).list()) {
            if (!role.getResourceGroups().contains(g) && !list(ids).contains(g.getId())) {
                groups.add(g);
            }
        }
        return groupValues(groups, pc);
    }

    /** The role's groups whose system flag is the one given. */
    public PageList<ResourceGroupValue> getResourceGroupsByRoleIdAndSystem(AuthzSubject whoami, Integer roleId,
                                                                           boolean system, PageControl pc)
        throws PermissionException, NotFoundException {
        List<ResourceGroup> groups = new ArrayList<>(findRole(roleId).getResourceGroups());
        groups.removeIf(g -> g.isSystem() != system);
        return groupValues(groups, pc);
    }
}
