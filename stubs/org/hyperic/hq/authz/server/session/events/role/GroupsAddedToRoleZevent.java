// Stand-in for the host's zevent: groups were added to a role.
package org.hyperic.hq.authz.server.session.events.role;

import java.util.Collection;

import org.hyperic.hq.authz.server.session.ResourceGroup;
import org.hyperic.hq.authz.server.session.Role;

public class GroupsAddedToRoleZevent extends RoleRelatedZevent {

    private final Collection<ResourceGroup> groups;

    public GroupsAddedToRoleZevent(Role role, Collection<ResourceGroup> groups) {
        super(role);
        this.groups = groups;
    }

    public Collection<ResourceGroup> getGroups() { return groups; }
}
