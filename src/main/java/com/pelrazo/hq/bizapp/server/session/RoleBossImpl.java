/*
 * Exposes role administration to callers identified by a session id. Most methods first resolve
 * the session to the calling AuthzSubject through the session manager. They then pass that
 * subject, with the request arguments, to the role, subject, calendar or permission manager, which
 * does the actual work. Overloads fill in defaults (null exclusions, PAGE_ALL paging, the caller's
 * own id or a null page control) and converge on one full form. The permission methods reshape the
 * caller's flat operation list into a name-keyed map, a single looked-up operation, or per-action
 * Permission groups.
 */
package com.pelrazo.hq.bizapp.server.session;

import com.pelrazo.hq.bizapp.shared.RoleBoss;
import com.pelrazo.hq.bizapp.shared.uibeans.Permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hyperic.hq.auth.shared.SessionManager;
import org.hyperic.hq.auth.shared.SessionNotFoundException;
import org.hyperic.hq.auth.shared.SessionTimeoutException;
import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.server.session.Operation;
import org.hyperic.hq.authz.server.session.Role;
import org.hyperic.hq.authz.server.session.RoleCalendarType;
import org.hyperic.hq.authz.shared.AuthzDuplicateNameException;
import org.hyperic.hq.authz.shared.AuthzSubjectManager;
import org.hyperic.hq.authz.shared.AuthzSubjectValue;
import org.hyperic.hq.authz.shared.PermissionException;
import org.hyperic.hq.authz.shared.PermissionManager;
import org.hyperic.hq.authz.shared.PermissionManagerFactory;
import org.hyperic.hq.authz.shared.ResourceGroupValue;
import org.hyperic.hq.authz.shared.RoleManager;
import org.hyperic.hq.authz.shared.RoleValue;
import org.hyperic.hq.authz.values.OwnedRoleValue;
import org.hyperic.hq.common.ApplicationException;
import org.hyperic.hq.common.NotFoundException;
import org.hyperic.hq.common.server.session.Calendar;
import org.hyperic.hq.common.shared.CalendarManager;
import org.hyperic.util.pager.PageControl;
import org.hyperic.util.pager.PageList;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The class-level annotation gives every public method a read-write transaction. Lookup methods
 * override it with readOnly = true, so only the mutating calls run in writable transactions.
 */
@Service
@Transactional
public class RoleBossImpl implements RoleBoss {

    /**
     * Maps each incoming session id to the calling AuthzSubject. That subject is handed on as the
     * acting user in almost every call below.
     */
    private SessionManager sessionManager;

    /**
     * Performs nearly all role reads and writes; on most calls it receives the session's caller as
     * its first argument.
     */
    private RoleManager roleManager;

    /**
     * Used only to load the target subject by id in the four-argument
     * getNonSystemOwnedRolesForSubject.
     */
    private AuthzSubjectManager authzSubjectManager;

    /**
     * Used only by saveNotificationCalendar, to clear an existing calendar and add its new week
     * entries.
     */
    private CalendarManager calendarManager;

    /**
     * Operation source for getAdminOperation; getAllOperations and getPermissions obtain theirs
     * from PermissionManagerFactory instead.
     */
    private PermissionManager permissionManager;

    /**
     * Spring supplies all five collaborators through this constructor, and the class never
     * reassigns the fields afterwards.
     */
    @Autowired
    public RoleBossImpl(SessionManager sessionManager, RoleManager roleManager, AuthzSubjectManager authzSubjectManager,
                        CalendarManager calendarManager, PermissionManager permissionManager) {
        this.authzSubjectManager = authzSubjectManager;
        this.calendarManager = calendarManager;
        this.permissionManager = permissionManager;
        this.roleManager = roleManager;
        this.sessionManager = sessionManager;
    }

    @Override
    public void addRolesForSubject(Integer sessionId, AuthzSubject user, Integer[] ids) throws PermissionException,
        SessionTimeoutException, SessionNotFoundException {

        // The session's subject is the one acting; user is the subject that receives the role ids.
        AuthzSubject whoami = sessionManager.getSubject(sessionId);
        roleManager.addRoles(whoami, user, ids);
    }

    /**
     * Return a list of non-system owned roles
     * 
     * 
     */
    @Override
    @Transactional(readOnly = true)
    public PageList<OwnedRoleValue> getNonSystemOwnedRoles(Integer sessionId, Integer[] excludeIds, PageControl pc)
        throws PermissionException, SessionTimeoutException, SessionNotFoundException, NotFoundException {
        // excludeIds may arrive as null, which is what the two-argument overload passes; pc is
        // forwarded unchanged for paging.
        AuthzSubject subject = sessionManager.getSubject(sessionId);
        return roleManager.getAllNonSystemOwnedRoles(subject, excludeIds, pc);
    }

    /**
     * Return a list of non-system owned roles
     * 
     * 
     */
    @Override
    @Transactional(readOnly = true)
    public PageList<OwnedRoleValue> getNonSystemOwnedRoles(Integer sessionId, PageControl pc)
        throws PermissionException, SessionTimeoutException, SessionNotFoundException, NotFoundException {
        // Supplies null exclusions and reuses the three-argument form, so both overloads share one
        // code path.
        return this.getNonSystemOwnedRoles(sessionId, null, pc);
    }

    @Override
    @Transactional(readOnly = true)
    public PageList<OwnedRoleValue> getNonSystemOwnedRolesForSubject(Integer sessionId, Integer subjectId)
        throws PermissionException, SessionTimeoutException, SessionNotFoundException {
        // Fills in PageControl.PAGE_ALL and passes on to the three-argument overload, which in
        // turn adds null exclusions.
        return getNonSystemOwnedRolesForSubject(sessionId, subjectId, PageControl.PAGE_ALL);
    }

    @Override
    @Transactional(readOnly = true)
    public PageList<OwnedRoleValue> getNonSystemOwnedRolesForSubject(Integer sessionId, Integer subjectId,
                                                                     PageControl pc) throws PermissionException,
        SessionTimeoutException, SessionNotFoundException {
        // With null exclusions the call reaches the four-argument form, the only one that does the
        // lookup.
        return getNonSystemOwnedRolesForSubject(sessionId, subjectId, null, pc);
    }

    @Override
    @Transactional(readOnly = true)
    public PageList<OwnedRoleValue> getNonSystemOwnedRolesForSubject(Integer sessionId, Integer[] excludeIds,
                                                                     PageControl pc) throws PermissionException,
        SessionTimeoutException, SessionNotFoundException {
        // Without a subject id the caller's own roles are listed. The caller is looked up here
        // only to get its id, and the full overload then resolves the same session a second time.
        AuthzSubject caller = sessionManager.getSubject(sessionId);
        return getNonSystemOwnedRolesForSubject(sessionId, caller.getId(), excludeIds, pc);
    }

    @Override
    @Transactional(readOnly = true)
    public PageList<OwnedRoleValue> getNonSystemOwnedRolesForSubject(Integer sessionId, Integer subjectId,
                                                                     Integer[] excludeIds, PageControl pc)
        throws PermissionException, SessionTimeoutException, SessionNotFoundException {
        // Two subjects take part: the session's caller acts, while intendedSubject, loaded by
        // subjectId, is the one whose roles are listed.
        AuthzSubject subject = sessionManager.getSubject(sessionId);
        AuthzSubject intendedSubject = authzSubjectManager.findSubjectById(subjectId);
        return roleManager.getNonSystemOwnedRoles(subject, intendedSubject, excludeIds, pc);
    }

    @Override
    public void removeRolesForSubject(Integer sessionId, AuthzSubject user, Integer[] ids) throws PermissionException,
        SessionTimeoutException, SessionNotFoundException {

        // Mirror of addRolesForSubject: the caller acts and user loses the listed role ids.
        AuthzSubject whoami = sessionManager.getSubject(sessionId);
        roleManager.removeRoles(whoami, user, ids);
    }

    /**
     * Create an Owned Role
     * 
     */
    @Override
    public OwnedRoleValue createRole(Integer sessionId, RoleValue role, Operation[] operations, Integer[] subjectIds,
                                     Integer[] groupIds) throws PermissionException, SessionTimeoutException,
        SessionNotFoundException, AuthzDuplicateNameException {
        // Creation yields only the new primary key, so the complete OwnedRoleValue is read back by
        // that key as the same caller. Both steps run inside this method's single transaction.
        AuthzSubject whoami = sessionManager.getSubject(sessionId);

        Integer pk = roleManager.createOwnedRole(whoami, role, operations, subjectIds, groupIds);
        return roleManager.findOwnedRoleById(whoami, pk);
    }

    @Override
    public void saveRole(Integer sessionId, RoleValue role) throws PermissionException, SessionTimeoutException,
        SessionNotFoundException, AuthzDuplicateNameException {

        AuthzSubject whoami = sessionManager.getSubject(sessionId);

        // The whole RoleValue is handed over, so any of its fields may be written, unlike the
        // id-only calls below.
        roleManager.saveRole(whoami, role);
    }

    @Override
    public void saveNotificationCalendar(Integer sessionId, Integer roleId, boolean weekdays[], int starts[],
                                         int ends[], RoleCalendarType type) throws SessionNotFoundException,
        SessionTimeoutException, PermissionException {
        AuthzSubject whoami = sessionManager.getSubject(sessionId);
        Role role = roleManager.findRoleById(roleId);
        Calendar calendar;

        // Only the first calendar found for this role and type is reused. When the role has none
        // of that type, a new one is created instead.
        Collection<Calendar> calendars = role.getCalendars(type);
        if (calendars.isEmpty()) {
            // Name joins the role id and the type's string form; for example, role 7 gives "Role7"
            // followed by the type's toString.
            String calendarName = "Role" + roleId + type;

            // Need to create a new calendar
            calendar = roleManager.createCalendar(whoami, role, calendarName, type).getCalendar();
        } else {
            // The existing entries are removed before adding new ones, so the saved schedule
            // replaces the old one. Without the removal, repeated saves would pile up duplicate
            // week entries.
            calendar = calendars.iterator().next();
            calendarManager.removeEntries(calendar);
        }

        // Index i in weekdays is the day number given to addWeekEntry, with starts[i] and ends[i]
        // as that day's bounds, and days set false get no entry. For example, weekdays {false,
        // true}, starts {0, 540} and ends {0, 1020} add one entry for day 1 from 540 to 1020.
        // starts and ends are read at every true index, so they must be at least that long.
        for (int i = 0; i < weekdays.length; i++) {
            if (weekdays[i]) {
                calendarManager.addWeekEntry(calendar, i, starts[i], ends[i]);
            }
        }
    }

    @Override
    @Transactional(readOnly = true)
    public Collection<Calendar> getRoleCalendar(Integer sessionId, Integer roleId, RoleCalendarType type) {
        // No session lookup happens here; the role's calendars of the given type are returned
        // exactly as the Role supplies them.
        Role role = roleManager.findRoleById(roleId);
        return role.getCalendars(type);
    }

    @Override
    public void setOperationsForRole(Integer sessionId, RoleValue role, Operation[] operations)
        throws PermissionException, SessionTimeoutException, SessionNotFoundException {
        AuthzSubject whoami = sessionManager.getSubject(sessionId);

        // Only the role's id is taken from the RoleValue; the operations array replaces the role's
        // operations through setOperations.
        roleManager.setOperations(whoami, role.getId(), operations);
    }

    @Override
    public void addSubjectsForRole(Integer sessionId, RoleValue role, Integer[] ids) throws PermissionException,
        SessionTimeoutException, SessionNotFoundException {
        AuthzSubject whoami = sessionManager.getSubject(sessionId);

        // Adds the subject ids to the role identified by role.getId(); other RoleValue fields are
        // ignored here.
        roleManager.addSubjects(whoami, role.getId(), ids);
    }

    @Override
    public void removeSubjectsForRole(Integer sessionId, RoleValue role, Integer[] ids) throws PermissionException,
        SessionTimeoutException, SessionNotFoundException {
        AuthzSubject whoami = sessionManager.getSubject(sessionId);

        // Inverse of addSubjectsForRole, again keyed only by role.getId().
        roleManager.removeSubjects(whoami, role.getId(), ids);
    }

    @Override
    public void addResourceGroupsForRole(Integer sessionId, RoleValue role, Integer[] ids) throws PermissionException,
        SessionTimeoutException, SessionNotFoundException {
        AuthzSubject whoami = sessionManager.getSubject(sessionId);

        // Links many group ids to one role, the role-centred direction of group assignment.
        roleManager.addResourceGroups(whoami, role.getId(), ids);
    }

    @Override
    public void addResourceGroupForRoles(Integer sessionId, Integer gid, Integer[] ids) throws PermissionException,
        SessionTimeoutException, SessionNotFoundException {
        AuthzSubject whoami = sessionManager.getSubject(sessionId);
        // Group-centred direction: one group id gid is linked to many role ids.
        roleManager.addResourceGroupRoles(whoami, gid, ids);
    }

    @Override
    public void removeResourceGroupsForRole(Integer sessionId, RoleValue role, Integer[] ids)
        throws PermissionException, SessionTimeoutException, SessionNotFoundException {
        AuthzSubject whoami = sessionManager.getSubject(sessionId);

        // Unlinks the listed group ids from the role given by role.getId().
        roleManager.removeResourceGroups(whoami, role.getId(), ids);
    }

    @Override
    public void removeResourceGroupRoles(Integer sessionId, Integer groupId, Integer[] roles)
        throws PermissionException, SessionTimeoutException, SessionNotFoundException {
        AuthzSubject whoami = sessionManager.getSubject(sessionId);

        // Group-centred inverse of addResourceGroupForRoles: the listed role ids are removed from
        // one group.
        roleManager.removeResourceGroupRoles(whoami, groupId, roles);
    }

    @Override
    public void changeOwnerForRole(Integer sessionId, RoleValue role, AuthzSubject owner) throws PermissionException,
        SessionTimeoutException, SessionNotFoundException {
        AuthzSubject whoami = sessionManager.getSubject(sessionId);

        // The new owner is passed as given, and only the id is read from the RoleValue.
        roleManager.changeOwner(whoami, role.getId(), owner);
    }

    @Override
    @Transactional(readOnly = true)
    public PageList<AuthzSubjectValue> getAvailableSubjectsForRole(Integer sessionId, Integer roleId, Integer[] ids,
                                                                   PageControl pc) throws PermissionException,
        SessionTimeoutException, SessionNotFoundException, NotFoundException {
        AuthzSubject whoami = sessionManager.getSubject(sessionId);

        // roleId, ids and pc are forwarded unchanged, along with the caller.
        return roleManager.getAvailableSubjects(whoami, roleId, ids, pc);
    }

    @Override
    @Transactional(readOnly = true)
    public OwnedRoleValue findRole(Integer sessionId, Integer roleId) throws PermissionException,
        SessionTimeoutException, SessionNotFoundException {
        AuthzSubject whoami = sessionManager.getSubject(sessionId);

        // The read runs as the caller, and it is the same lookup createRole uses to return a
        // freshly created role.
        return roleManager.findOwnedRoleById(whoami, roleId);

    }

    @Override
    @Transactional(readOnly = true)
    public PageList<AuthzSubjectValue> getSubjectsForRole(Integer sessionId, Integer roleId, PageControl pc)
        throws PermissionException, SessionTimeoutException, SessionNotFoundException, NotFoundException {
        AuthzSubject who = sessionManager.getSubject(sessionId);
        // Pages the subjects of one role for the caller.
        return roleManager.getSubjects(who, roleId, pc);
    }

    @Override
    @Transactional(readOnly = true)
    public PageList<RoleValue> getRolesForGroup(Integer sessionId, Integer id, PageControl pc)
        throws SessionNotFoundException, SessionTimeoutException, PermissionException {
        AuthzSubject whoami = sessionManager.getSubject(sessionId);

        // Lists the roles linked to group id, paged by pc.
        return roleManager.getResourceGroupRoles(whoami, id, pc);
    }

    @Override
    @Transactional(readOnly = true)
    public PageList<RoleValue> getAvailableRolesForGroup(Integer sessionId, Integer id, Integer[] roles, PageControl pc)
        throws SessionNotFoundException, SessionTimeoutException, PermissionException, NotFoundException {
        AuthzSubject subject = sessionManager.getSubject(sessionId);

        // roles is forwarded unchanged beside the group id and paging.
        return roleManager.getAvailableGroupRoles(subject, id, roles, pc);
    }

    @Override
    @Transactional(readOnly = true)
    public PageList<RoleValue> getRolesById(Integer sessionId, Integer[] ids, PageControl pc)
        throws PermissionException, SessionTimeoutException, SessionNotFoundException {
        AuthzSubject whoami = sessionManager.getSubject(sessionId);

        return roleManager.getRolesById(whoami, ids, pc);
    }

    @Override
    @Transactional(readOnly = true)
    public PageList<RoleValue> getAvailableRolesForSubject(Integer sessionId, Integer subjectId, Integer[] ids,
                                                           PageControl pc) throws PermissionException,
        SessionTimeoutException, SessionNotFoundException, NotFoundException {
        AuthzSubject who = sessionManager.getSubject(sessionId);
        // The literal false is forwarded as getAvailableRoles' second argument; the other
        // arguments pass through unchanged.
        return roleManager.getAvailableRoles(who, false, subjectId, ids, pc);
    }

    @Override
    @Transactional(readOnly = true)
    public List<OwnedRoleValue> getRolesForSubject(Integer sessionId, Integer subjectId) throws PermissionException,
        SessionTimeoutException, SessionNotFoundException {
        AuthzSubject subject = sessionManager.getSubject(sessionId);

        return roleManager.getOwnedRoles(subject, null);
    }

    @Override
    public void removeRoles(Integer sessionId, Integer[] ids) throws ApplicationException, PermissionException,
        SessionTimeoutException, SessionNotFoundException {

        AuthzSubject whoami = sessionManager.getSubject(sessionId);

        // Roles are removed one id at a time, in array order, within this method's single
        // transaction. An exception on one id ends the loop, so later ids in the array are not
        // attempted in this call.
        for (Integer id : ids) {
            roleManager.removeRole(whoami, id);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public PageList<ResourceGroupValue> getAvailableResourceGroupsForRole(Integer sessionId, Integer roleId,
                                                                          Integer[] ids, PageControl pc)
        throws PermissionException, SessionTimeoutException, SessionNotFoundException, NotFoundException {
        AuthzSubject who = sessionManager.getSubject(sessionId);
        // Pages the resource groups that getAvailableResourceGroups returns for the role, with ids
        // forwarded unchanged.
        return roleManager.getAvailableResourceGroups(who, roleId, ids, pc);
    }

    @Override
    @Transactional(readOnly = true)
    public PageList<ResourceGroupValue> getResourceGroupsForRole(Integer sessionId, Integer roleId, PageControl pc)
        throws PermissionException, SessionTimeoutException, SessionNotFoundException, NotFoundException {
        AuthzSubject who = sessionManager.getSubject(sessionId);
        // The literal false is forwarded as the system flag of getResourceGroupsByRoleIdAndSystem.
        return roleManager.getResourceGroupsByRoleIdAndSystem(who, roleId, false, pc);
    }

    @Override
    @Transactional(readOnly = true)
    public Map<String, Operation> getAllOperations(Integer sessionId) throws PermissionException, SessionTimeoutException,
        SessionNotFoundException {
        AuthzSubject subject = sessionManager.getSubject(sessionId);
        // The PermissionManager here comes from PermissionManagerFactory, not from the injected
        // field.
        PermissionManager pm = PermissionManagerFactory.getInstance();
        List<Operation> operations = pm.getAllOperations(subject, null);
        Map<String, Operation> operationMap = new HashMap<String, Operation>();
        // Operations are indexed by name. If two share a name, the later one in the list wins,
        // because put replaces the earlier value.
        for (Operation operation : operations) {
            operationMap.put(operation.getName(), operation);
        }
        return operationMap;
    }

    @Override
    @Transactional(readOnly = true)
    public List<Permission> getPermissions(Integer sessionId) throws PermissionException, SessionTimeoutException,
        SessionNotFoundException {
        AuthzSubject subject = sessionManager.getSubject(sessionId);
        PermissionManager pm = PermissionManagerFactory.getInstance();
        // Raw list; its elements are treated as Operation when they are indexed below.
        List operations = pm.getAllOperations(subject, null);
        List<Permission> permissions = new ArrayList<Permission>();

        // A null operation list gives an empty result, not null, so callers can iterate it without
        // checking.
        if (operations == null)
            return permissions;

        // Create an index so that we can easily find the operations
        Map<String, Operation> operationIndex = new HashMap<String, Operation>(operations.size());
        Iterator<Operation> i = operations.iterator();
        while (i.hasNext()) {
            Operation op = i.next();
            operationIndex.put(op.getName(), op);
        }

        // Each Permission groups one action, keyed by resource type string, with the operation
        // that grants it. A name missing from the index makes get return null, and that null is
        // what gets passed for the type.
        Permission viewPermission = new Permission("view");

        viewPermission.putOperation("covalentAuthzSubject", operationIndex.get("viewSubject"));
        viewPermission.putOperation("covalentAuthzRole", operationIndex.get("viewRole"));
        viewPermission.putOperation("covalentAuthzResourceGroup", operationIndex.get("viewResourceGroup"));
        viewPermission.putOperation("covalentEAMPlatform", operationIndex.get("viewPlatform"));
        viewPermission.putOperation("covalentEAMServer", operationIndex.get("viewServer"));
        viewPermission.putOperation("covalentEAMService", operationIndex.get("viewService"));
        viewPermission.putOperation("covalentEAMApplication", operationIndex.get("viewApplication"));
        viewPermission.putOperation("EscalationScheme", operationIndex.get("viewEscalation"));
        viewPermission.putOperation("groupPolicyResourceType", operationIndex.get("viewPolicy"));

        permissions.add(viewPermission);

        Permission createPermission = new Permission("create");

        // Create uses the add operations for servers and services rather than create-named ones.
        createPermission.putOperation("covalentAuthzSubject", operationIndex.get("createSubject"));
        createPermission.putOperation("covalentAuthzRole", operationIndex.get("createRole"));
        createPermission.putOperation("covalentEAMPlatform", operationIndex.get("createPlatform"));
        createPermission.putOperation("covalentEAMServer", operationIndex.get("addServer"));
        createPermission.putOperation("covalentEAMService", operationIndex.get("addService"));
        createPermission.putOperation("covalentEAMApplication", operationIndex.get("createApplication"));
        createPermission.putOperation("EscalationScheme", operationIndex.get("createEscalation"));
        createPermission.putOperation("covalentAuthzResourceGroup", operationIndex.get("createResourceGroup"));
        createPermission.putOperation("groupPolicyResourceType", operationIndex.get("createPolicy"));

        permissions.add(createPermission);

        Permission modifyPermission = new Permission("modify");

        modifyPermission.putOperation("covalentAuthzSubject", operationIndex.get("modifySubject"));
        modifyPermission.putOperation("covalentAuthzRole", operationIndex.get("modifyRole"));
        modifyPermission.putOperation("covalentAuthzResourceGroup", operationIndex.get("modifyResourceGroup"));
        modifyPermission.putOperation("covalentEAMPlatform", operationIndex.get("modifyPlatform"));
        modifyPermission.putOperation("covalentEAMServer", operationIndex.get("modifyServer"));
        modifyPermission.putOperation("covalentEAMService", operationIndex.get("modifyService"));
        modifyPermission.putOperation("covalentEAMApplication", operationIndex.get("modifyApplication"));
        modifyPermission.putOperation("EscalationScheme", operationIndex.get("modifyEscalation"));
        modifyPermission.putOperation("groupPolicyResourceType", operationIndex.get("modifyPolicy"));

        permissions.add(modifyPermission);

        Permission deletePermission = new Permission("delete");

        // Delete maps every type to its remove-named operation.
        deletePermission.putOperation("covalentAuthzSubject", operationIndex.get("removeSubject"));
        deletePermission.putOperation("covalentAuthzRole", operationIndex.get("removeRole"));
        deletePermission.putOperation("covalentAuthzResourceGroup", operationIndex.get("removeResourceGroup"));
        deletePermission.putOperation("covalentEAMPlatform", operationIndex.get("removePlatform"));
        deletePermission.putOperation("covalentEAMServer", operationIndex.get("removeServer"));
        deletePermission.putOperation("covalentEAMService", operationIndex.get("removeService"));
        deletePermission.putOperation("covalentEAMApplication", operationIndex.get("removeApplication"));
        deletePermission.putOperation("EscalationScheme", operationIndex.get("removeEscalation"));
        deletePermission.putOperation("groupPolicyResourceType", operationIndex.get("removePolicy"));

        permissions.add(deletePermission);

        // Alerts are special in that they exist per platform, server,...
        Permission alertPermission = new Permission("alert");

        // Alert covers four types only: groups, platforms, servers and services, with no alert
        // entry for the other types.
        alertPermission.putOperation("covalentAuthzResourceGroup", operationIndex.get("manageGroupAlerts"));
        alertPermission.putOperation("covalentEAMPlatform", operationIndex.get("managePlatformAlerts"));
        alertPermission.putOperation("covalentEAMServer", operationIndex.get("manageServerAlerts"));
        alertPermission.putOperation("covalentEAMService", operationIndex.get("manageServiceAlerts"));

        permissions.add(alertPermission);

        // Control actions are special in that they exist per platform,
        // server,...
        Permission controlPermission = new Permission("control");

        // Control covers platforms, servers, services and applications; groups get no control
        // entry.
        controlPermission.putOperation("covalentEAMPlatform", operationIndex.get("controlPlatform"));
        controlPermission.putOperation("covalentEAMServer", operationIndex.get("controlServer"));
        controlPermission.putOperation("covalentEAMService", operationIndex.get("controlService"));
        controlPermission.putOperation("covalentEAMApplication", operationIndex.get("controlApplication"));

        permissions.add(controlPermission);

        // The list always has the same order: view, create, modify, delete, alert, control.
        return permissions;
    }

    @Override
    @Transactional(readOnly = true)
    public Operation getAdminOperation(Integer sessionId) throws SessionNotFoundException, SessionTimeoutException,
        PermissionException {

        AuthzSubject subject = sessionManager.getSubject(sessionId);
        // Scans the caller's full operation list for the one named administerCAM. The first match
        // is returned, or null if the list has none.
        List<Operation> operations = permissionManager.getAllOperations(subject, null);
        for (Operation operation : operations) {
            if ("administerCAM".equals(operation.getName())) {
                return operation;
            }
        }

        return null;
    }

    @Override
    @Transactional(readOnly = true)
    public Operation getRoleAdminOperation(Integer sessionId, Map<String, List<Operation>> roleOps)
        throws SessionNotFoundException, SessionTimeoutException, PermissionException {
        // No session lookup: only the supplied map is searched, and a null map gives null rather
        // than an exception.
        if (roleOps == null) {
            return null;
        }

        // Only operations listed under this key are checked, and a missing key also yields null.
        List<Operation> operations = roleOps.get("covalentAuthzRootResourceType");
        if (operations == null) {
            return null;
        }
        for (Operation operation : operations) {
            if ("administerCAM".equals(operation.getName())) {
                return operation;
            }
        }

        return null;
    }

    @Override
    @Transactional(readOnly = true)
    public List<Operation> getRoleOperations(Integer sessionId, Integer roleId) throws PermissionException,
        SessionTimeoutException, SessionNotFoundException {
        AuthzSubject whoami = sessionManager.getSubject(sessionId);
        // Returns the operations that the role manager lists for roleId, fetched as the caller.
        return roleManager.getRoleOperations(whoami, roleId);
    }

    @Override
    @Transactional(readOnly = true)
    public List<OwnedRoleValue> getAllRoles(Integer sessionId, PageControl pc) throws SessionTimeoutException,
        SessionNotFoundException {
        AuthzSubject whoami = sessionManager.getSubject(sessionId);
        // pc may be null, which is what the one-argument overload passes.
        return roleManager.getAllOwnedRoles(whoami, pc);
    }

    @Override
    @Transactional(readOnly = true)
    public List<OwnedRoleValue> getAllRoles(Integer sessionId) throws SessionTimeoutException, SessionNotFoundException {
        // Delegates with a null page control, leaving paging to the role manager's handling of
        // null.
        return this.getAllRoles(sessionId, null);
    }
}
