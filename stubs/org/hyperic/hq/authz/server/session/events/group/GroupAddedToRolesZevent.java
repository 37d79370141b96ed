// Stand-in for the host's zevent: a group was added to roles.
package org.hyperic.hq.authz.server.session.events.group;

import java.util.Collection;

import org.hyperic.hq.authz.server.session.ResourceGroup;
import org.hyperic.hq.authz.server.session.Role;

public class GroupAddedToRolesZevent extends GroupRelatedZevent {

    private final Collection<Role> roles;
    private final boolean duringCalculation;

    public GroupAddedToRolesZevent(ResourceGroup group, Collection<Role> roles, boolean duringCalculation) {
        super(group);
        this.roles = roles;
        this.duringCalculation = duringCalculation;
    }

    public Collection<Role> getRoles() { return roles; }
    public boolean isDuringCalculation() { return duringCalculation; }
}
