// Stand-in for the host's OwnedRoleValue: a role's values with its owner (the owner of its resource).
package org.hyperic.hq.authz.values;

import org.hyperic.hq.authz.server.session.Role;
import org.hyperic.hq.authz.shared.AuthzSubjectValue;
import org.hyperic.hq.authz.shared.RoleValue;

public class OwnedRoleValue {

    private final RoleValue roleValue;
    private final AuthzSubjectValue owner;

    public OwnedRoleValue(Role role) {
        this.roleValue = new RoleValue(role);
        this.owner = role.getResource() == null || role.getResource().getOwner() == null ? null
            : new AuthzSubjectValue(role.getResource().getOwner());
    }

    public Integer getId() { return roleValue.getId(); }
    public RoleValue getRoleValue() { return roleValue; }
    public AuthzSubjectValue getOwner() { return owner; }
}
