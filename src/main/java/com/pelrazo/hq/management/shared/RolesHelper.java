/*
 * Decides which roles a subject may assign to a resource group and applies the change through the
 * role manager. getAllowedRoles and filterRoles narrow role lists with one rule: a system role
 * passes only for a super user and only when it is the root role. updateCurrentRoles checks the
 * viewRole and modifyRole permissions, removes the group's current roles that are not in the
 * allowed list, and then adds the rest. The other public methods are small lookups over roles,
 * operations and subjects.
 */
package com.pelrazo.hq.management.shared;

import com.pelrazo.hq.management.exception.RoleNotFoundException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.server.session.Operation;
import org.hyperic.hq.authz.server.session.ResourceGroup;
import org.hyperic.hq.authz.server.session.Role;
import org.hyperic.hq.authz.shared.AuthzConstants;
import org.hyperic.hq.authz.shared.AuthzSubjectManager;
import org.hyperic.hq.authz.shared.AuthzSubjectValue;
import org.hyperic.hq.authz.shared.PermissionException;
import org.hyperic.hq.authz.shared.PermissionManager;
import org.hyperic.hq.authz.shared.PermissionManagerFactory;
import org.hyperic.hq.authz.shared.RoleManager;
import org.hyperic.hq.common.NotFoundException;
import org.hyperic.util.Transformer;
import org.hyperic.util.pager.PageControl;
import org.hyperic.util.pager.PageList;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RolesHelper {

	@Autowired
	protected AuthzSubjectManager authzSubjectManager;

	@Autowired
	private RoleManager roleManager;

	private final PermissionManager permissionManager = PermissionManagerFactory
			.getInstance(); // not spring

	private RolesHelper() {
	}

	/**
	 * Resolves each ID to a role and throws at the first ID that has no role or names a system
	 * role the subject may not use. A null or empty collection returns an empty list before any
	 * permission lookup. Example: IDs [5, rootRoleId], where 5 is a non-system role, return both
	 * roles for a super user but throw PermissionException at the root role for anyone else.
	 */
	public Collection<Role> getAllowedRoles(AuthzSubject authzSubject,
			Collection<Integer> roleIds) throws PermissionException {

		if ((roleIds == null) || (roleIds.isEmpty())) {
			return Collections.emptyList();
		}

		Collection<Role> allowedRoles = new LinkedList<Role>();
		boolean isSuperUser;

		isSuperUser = permissionManager.isSuperUser(authzSubject);

		for (Integer roleId : roleIds) {
			Role role = roleManager.getRoleById(roleId);

			if (role == null) {
				throw new RoleNotFoundException(roleId.intValue());
			}

			if (role.isSystem()) {
				if (!isSuperUser
						|| !role.getId().equals(AuthzConstants.rootRoleId)) {
					throw new PermissionException(
							"You are not a super user, or you tried to change system roles settings");
				}
			}

			allowedRoles.add(role);
		}

		return allowedRoles;
	}

	/**
	 * allowedRoles is changed by this call. deleteCurrentRoles removes from it every role the
	 * group already has, so only new roles reach addResourceGroupRoles.
	 */
	public void updateCurrentRoles(AuthzSubject subj, ResourceGroup group,
			Collection<Role> allowedRoles) throws PermissionException {

		boolean hasModifyRolePermission;

		// Without viewRole the update is skipped only when nothing is to be assigned. If roles are
		// to be assigned, isNoneRolePermissions throws instead.
		boolean noneRolePermissions = isNoneRolePermissions(subj, allowedRoles);

		if (noneRolePermissions) {
			return;
		}

		Collection<Role> currRoles = group.getRoles();

		// A failed modifyRole check becomes a flag rather than an error, so a subject without it
		// can still submit an unchanged role set.
		try {
			this.permissionManager.check(subj.getId(),
					AuthzConstants.authzRole, AuthzConstants.perm_modifyRole);
			hasModifyRolePermission = true;
		} catch (PermissionException e) {
			hasModifyRolePermission = false;
		}

		deleteCurrentRoles(subj, hasModifyRolePermission, allowedRoles,
				currRoles, group.getId());

		// allowedRoles now holds only roles not yet on the group, so a subject without modifyRole
		// is rejected only when something new would be added.
		if (!hasModifyRolePermission && !allowedRoles.isEmpty()) {
			throw new PermissionException(subj.getName()
					+ " does NOT have permissions to add assignment to roles");
		}

		this.addResourceGroupRoles(subj, group, allowedRoles);
	}

	public void addResourceGroupRoles(AuthzSubject subj,
			ResourceGroup group, Collection<Role> allowedRoles)
			throws PermissionException {
		Integer[] roleids;
		int i = 0;

		roleids = new Integer[allowedRoles.size()];

		for (Role allowedRole : allowedRoles) {
			roleids[i] = allowedRole.getId();

			i++;
		}

		this.roleManager.addResourceGroupRoles(subj, group.getId(), roleids,
				true);
	}

	/**
	 * Returns a filtered copy and leaves the input untouched. It applies the same system-role rule
	 * as getAllowedRoles but drops roles instead of throwing.
	 */
	public Collection<Role> filterRoles(Collection<Role> roles,
			AuthzSubject authzSubject) {

		boolean isSuperUser = permissionManager.isSuperUser(authzSubject);

		Collection<Role> returnedRoles = new ArrayList<Role>(roles);

		Iterator<Role> it = returnedRoles.iterator();

		while (it.hasNext()) {
			Role role = it.next();

			if (role.isSystem()) {
				if (!isSuperUser
						|| !role.getId().equals(AuthzConstants.rootRoleId)) {
					it.remove();
				}
			}
		}

		return returnedRoles;
	}

	/**
	 * Unassigns, in one role manager call, the current roles that are absent from allowedRoles.
	 * Protected system roles are left assigned. It throws before anything is removed when a role
	 * would be dropped and the subject lacks modifyRole.
	 */
	private void deleteCurrentRoles(AuthzSubject subj,
			boolean hasModifyRolePermission, Collection<Role> allowedRoles,
			Collection<Role> currRoles, Integer groupId)
			throws PermissionException {

		Collection<Role> deletedRoles = new HashSet<Role>();
		boolean isSuperUser = permissionManager.isSuperUser(subj);

		for (Iterator<Role> it = currRoles.iterator(); it.hasNext();) {
			Role role = it.next();
			// If the same role is found in both then we don't do anything
			if (!allowedRoles.remove(role)) {

				if (!role.isSystem()
						|| (isSuperUser
								&& role.getId().equals(AuthzConstants.rootRoleId))) {

					// The current role is not in the allowed roles list
					if (!hasModifyRolePermission) {
						throw new PermissionException(
								subj.getName()
										+ " does NOT have permissions to unassign roles");
					}

					deletedRoles.add(role);
				}
			}
		}

		if (deletedRoles.size() > 0) {
			Integer[] roleids = new Integer[deletedRoles.size()];
			int i = 0;

			for (Role role : deletedRoles) {
				roleids[i] = role.getId();
				i++;
			}
			this.roleManager.removeResourceGroupRoles(subj, groupId, roleids,
					true);
		}
	}

	private boolean isNoneRolePermissions(AuthzSubject subj,
			Collection<Role> allowedRoles) throws PermissionException {
		try {
			this.permissionManager.check(subj.getId(),
					AuthzConstants.authzRole, AuthzConstants.perm_viewRole);
		} catch (PermissionException e) {
			// If the user does not have viewRole then it should also not
			// have added
			// roles to modify roles
			if (!allowedRoles.isEmpty()) {
				throw new PermissionException(
						subj.getName()
								+ " does NOT have permissions to modify assignment to roles");
			}

			return true;
		}

		return false;
	}

	public boolean rolehasOp(Role role, String opName) {
		Collection<Operation> ops = role.getOperations();
		return collectionContainOperation(ops, opName);
	}

	public boolean collectionContainOperation(Collection<Operation> ops,
			String opName) {
		for (Operation op : ops) {
			if (op.getName().equals(opName)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Loads all pages of the role's subjects and looks each one up by ID to return full subject
	 * objects.
	 */
	public Collection<AuthzSubject> getRoleSubjects(AuthzSubject subj,
			Integer roleId) throws PermissionException, NotFoundException {
		PageList<AuthzSubjectValue> roleSubjects = this.roleManager
				.getSubjects(subj, roleId, PageControl.PAGE_ALL);
		Collection<AuthzSubject> roleSubjectsList = new Transformer<AuthzSubjectValue, AuthzSubject>() {
			@Override
			public AuthzSubject transform(
					AuthzSubjectValue roleSubjectValue) {
				return RolesHelper.this.authzSubjectManager
						.getSubjectById(roleSubjectValue.getId());
			}
		}.transformToSet(roleSubjects);

		return roleSubjectsList;
	}

	/**
	 * Roles A and B give "(A,B)". An empty collection gives "()", because the trailing comma is
	 * trimmed only when something was appended.
	 */
	public String getNamesStrFromCollection(Collection<Role> roles) {
		final StringBuilder rtn = new StringBuilder(roles.size() * 8);
		rtn.append("(");

		for (Role role : roles) {
			rtn.append(role.getName()).append(",");
		}

		if (!roles.isEmpty()) {
			rtn.deleteCharAt(rtn.length() - 1);
		}

		rtn.append(")");

		return rtn.toString();
	}

}
