// Stand-in for the host's zevent: a group was removed from roles; carries those roles.
package org.hyperic.hq.authz.server.session.events.group;

import java.util.Collection;

import org.hyperic.hq.authz.server.session.ResourceGroup;
import org.hyperic.hq.authz.server.session.Role;

public class GroupRemovedFromRolesZevent extends GroupRelatedZevent {

    private final Collection<Role> groupOldRoles;
    private final boolean duringCalculation;

    public GroupRemovedFromRolesZevent(ResourceGroup group, Collection<Role> groupOldRoles,
                                       boolean duringCalculation) {
        super(group);
        this.groupOldRoles = groupOldRoles;
        this.duringCalculation = duringCalculation;
    }

    public Collection<Role> getGroupOldRoles() { return groupOldRoles; }
    public boolean isDuringCalculation() { return duringCalculation; }
}
