/*
 * Declares the role administration calls: paging and lookup of roles, creating and saving them,
 * and linking roles to operations, subjects and resource groups, plus notification calendars.
 * Every method takes the session id first. Every method except getRoleCalendar declares
 * SessionTimeoutException and SessionNotFoundException. All except getRoleCalendar and the two
 * getAllRoles forms also declare PermissionException.
 */
package com.pelrazo.hq.bizapp.shared;

import com.pelrazo.hq.bizapp.shared.uibeans.Permission;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.hyperic.hq.auth.shared.SessionNotFoundException;
import org.hyperic.hq.auth.shared.SessionTimeoutException;
import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.server.session.Operation;
import org.hyperic.hq.authz.server.session.RoleCalendarType;
import org.hyperic.hq.authz.shared.AuthzDuplicateNameException;
import org.hyperic.hq.authz.shared.AuthzSubjectValue;
import org.hyperic.hq.authz.shared.PermissionException;
import org.hyperic.hq.authz.shared.ResourceGroupValue;
import org.hyperic.hq.authz.shared.RoleValue;
import org.hyperic.hq.authz.values.OwnedRoleValue;
import org.hyperic.hq.common.ApplicationException;
import org.hyperic.hq.common.NotFoundException;
import org.hyperic.hq.common.server.session.Calendar;
import org.hyperic.util.pager.PageControl;
import org.hyperic.util.pager.PageList;

/**
 * Role administration for the UI: roles, their operations, subjects, groups and notification
 * calendars, for the subject signed in under a session.
 */
public interface RoleBoss {

    /**
     * The subject is passed as an AuthzSubject with an id array, unlike addSubjectsForRole, which
     * takes a RoleValue; no NotFoundException is declared.
     */
    void addRolesForSubject(Integer sessionId, AuthzSubject user, Integer[] ids)
        throws PermissionException, SessionTimeoutException, SessionNotFoundException;

    /**
     * The two overloads differ only in an excludeIds array; both page with a PageControl and,
     * unlike the ForSubject variants, declare NotFoundException.
     */
    PageList<OwnedRoleValue> getNonSystemOwnedRoles(Integer sessionId, Integer[] excludeIds, PageControl pc)
        throws PermissionException, SessionTimeoutException, SessionNotFoundException, NotFoundException;

    PageList<OwnedRoleValue> getNonSystemOwnedRoles(Integer sessionId, PageControl pc)
        throws PermissionException, SessionTimeoutException, SessionNotFoundException, NotFoundException;

    /**
     * The four ForSubject overloads vary by subjectId, excludeIds and PageControl; this one takes
     * no PageControl yet still returns a PageList.
     */
    PageList<OwnedRoleValue> getNonSystemOwnedRolesForSubject(Integer sessionId, Integer subjectId)
        throws PermissionException, SessionTimeoutException, SessionNotFoundException;

    PageList<OwnedRoleValue> getNonSystemOwnedRolesForSubject(Integer sessionId, Integer subjectId, PageControl pc)
        throws PermissionException, SessionTimeoutException, SessionNotFoundException;

    /**
     * This has the same arity as the subjectId-plus-PageControl form and is told apart only by the
     * Integer[] type of its second argument, so a bare null there is ambiguous to the compiler.
     */
    PageList<OwnedRoleValue> getNonSystemOwnedRolesForSubject(Integer sessionId, Integer[] excludeIds, PageControl pc)
        throws PermissionException, SessionTimeoutException, SessionNotFoundException;

    PageList<OwnedRoleValue> getNonSystemOwnedRolesForSubject(Integer sessionId, Integer subjectId, Integer[] excludeIds, PageControl pc)
        throws PermissionException, SessionTimeoutException, SessionNotFoundException;

    void removeRolesForSubject(Integer sessionId, AuthzSubject user, Integer[] ids)
        throws PermissionException, SessionTimeoutException, SessionNotFoundException;

    /**
     * Takes the operations, subjects and groups in one call and returns an OwnedRoleValue; like
     * saveRole it declares AuthzDuplicateNameException.
     */
    OwnedRoleValue createRole(Integer sessionId, RoleValue role, Operation[] operations, Integer[] subjectIds, Integer[] groupIds)
        throws PermissionException, SessionTimeoutException, SessionNotFoundException, AuthzDuplicateNameException;

    void saveRole(Integer sessionId, RoleValue role)
        throws PermissionException, SessionTimeoutException, SessionNotFoundException, AuthzDuplicateNameException;

    /**
     * Takes an array of weekday flags and two int arrays, plus a RoleCalendarType; getRoleCalendar
     * takes the same role id and type pair.
     */
    void saveNotificationCalendar(Integer sessionId, Integer roleId, boolean weekdays[], int starts[], int ends[], RoleCalendarType type)
        throws SessionNotFoundException, SessionTimeoutException, PermissionException;

    /**
     * The only method that declares no checked exception, neither the session nor the permission
     * ones.
     */
    Collection<Calendar> getRoleCalendar(Integer sessionId, Integer roleId, RoleCalendarType type);

    /**
     * Operations have no add and remove pair like subjects and groups; this set form is the only
     * one.
     */
    void setOperationsForRole(Integer sessionId, RoleValue role, Operation[] operations)
        throws PermissionException, SessionTimeoutException, SessionNotFoundException;

    void addSubjectsForRole(Integer sessionId, RoleValue role, Integer[] ids)
        throws PermissionException, SessionTimeoutException, SessionNotFoundException;

    void removeSubjectsForRole(Integer sessionId, RoleValue role, Integer[] ids)
        throws PermissionException, SessionTimeoutException, SessionNotFoundException;

    void addResourceGroupsForRole(Integer sessionId, RoleValue role, Integer[] ids)
        throws PermissionException, SessionTimeoutException, SessionNotFoundException;

    /**
     * Mirror of addResourceGroupsForRole: one group id with an id array, instead of one role with
     * an id array.
     */
    void addResourceGroupForRoles(Integer sessionId, Integer gid, Integer[] ids)
        throws PermissionException, SessionTimeoutException, SessionNotFoundException;

    void removeResourceGroupsForRole(Integer sessionId, RoleValue role, Integer[] ids)
        throws PermissionException, SessionTimeoutException, SessionNotFoundException;

    /**
     * The group-side removal names its id array roles, while removeResourceGroupsForRole takes a
     * RoleValue and ids.
     */
    void removeResourceGroupRoles(Integer sessionId, Integer groupId, Integer[] roles)
        throws PermissionException, SessionTimeoutException, SessionNotFoundException;

    void changeOwnerForRole(Integer sessionId, RoleValue role, AuthzSubject owner)
        throws PermissionException, SessionTimeoutException, SessionNotFoundException;

    /**
     * Each getAvailable call takes an id array besides the owning id and a PageControl, and
     * declares NotFoundException.
     */
    PageList<AuthzSubjectValue> getAvailableSubjectsForRole(Integer sessionId, Integer roleId, Integer[] ids, PageControl pc)
        throws PermissionException, SessionTimeoutException, SessionNotFoundException, NotFoundException;

    OwnedRoleValue findRole(Integer sessionId, Integer roleId)
        throws PermissionException, SessionTimeoutException, SessionNotFoundException;

    PageList<AuthzSubjectValue> getSubjectsForRole(Integer sessionId, Integer roleId, PageControl pc)
        throws PermissionException, SessionTimeoutException, SessionNotFoundException, NotFoundException;

    PageList<RoleValue> getRolesForGroup(Integer sessionId, Integer id, PageControl pc)
        throws SessionNotFoundException, SessionTimeoutException, PermissionException;

    PageList<RoleValue> getAvailableRolesForGroup(Integer sessionId, Integer id, Integer[] roles, PageControl pc)
        throws SessionNotFoundException, SessionTimeoutException, PermissionException, NotFoundException;

    PageList<RoleValue> getRolesById(Integer sessionId, Integer[] ids, PageControl pc)
        throws PermissionException, SessionTimeoutException, SessionNotFoundException;

    PageList<RoleValue> getAvailableRolesForSubject(Integer sessionId, Integer subjectId, Integer[] ids, PageControl pc)
        throws PermissionException, SessionTimeoutException, SessionNotFoundException, NotFoundException;

    List<OwnedRoleValue> getRolesForSubject(Integer sessionId, Integer subjectId)
        throws PermissionException, SessionTimeoutException, SessionNotFoundException;

    /**
     * Only removeRoles declares ApplicationException.
     */
    void removeRoles(Integer sessionId, Integer[] ids)
        throws ApplicationException, PermissionException, SessionTimeoutException, SessionNotFoundException;

    PageList<ResourceGroupValue> getAvailableResourceGroupsForRole(Integer sessionId, Integer roleId, Integer[] ids, PageControl pc)
        throws PermissionException, SessionTimeoutException, SessionNotFoundException, NotFoundException;

    PageList<ResourceGroupValue> getResourceGroupsForRole(Integer sessionId, Integer roleId, PageControl pc)
        throws PermissionException, SessionTimeoutException, SessionNotFoundException, NotFoundException;

    Map<String, Operation> getAllOperations(Integer sessionId)
        throws PermissionException, SessionTimeoutException, SessionNotFoundException;

    List<Permission> getPermissions(Integer sessionId)
        throws PermissionException, SessionTimeoutException, SessionNotFoundException;

    Operation getAdminOperation(Integer sessionId)
        throws SessionNotFoundException, SessionTimeoutException, PermissionException;

    /**
     * Takes operations grouped under String keys, as a map of lists, and returns a single
     * Operation.
     */
    Operation getRoleAdminOperation(Integer sessionId, Map<String, List<Operation>> roleOps)
        throws SessionNotFoundException, SessionTimeoutException, PermissionException;

    List<Operation> getRoleOperations(Integer sessionId, Integer roleId)
        throws PermissionException, SessionTimeoutException, SessionNotFoundException;

    /**
     * Both getAllRoles forms return a plain List rather than a PageList and declare only the
     * session exceptions.
     */
    List<OwnedRoleValue> getAllRoles(Integer sessionId, PageControl pc)
        throws SessionTimeoutException, SessionNotFoundException;

    List<OwnedRoleValue> getAllRoles(Integer sessionId)
        throws SessionTimeoutException, SessionNotFoundException;
}
