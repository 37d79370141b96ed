/*
 * Group event that carries the group plus a role collection held as prevRoles. That collection is
 * stored by reference as passed, and returned as is by its getter.
 */
package com.pelrazo.hq.authz.server.session.events.group;

import java.util.Collection;

import org.hyperic.hq.authz.server.session.ResourceGroup;
import org.hyperic.hq.authz.server.session.Role;
import org.hyperic.hq.authz.server.session.events.group.GroupRelatedZevent;

public class DynamicGroupUpdateZevent
    extends GroupRelatedZevent
{
    final Collection<Role> prevRoles;

    public DynamicGroupUpdateZevent(ResourceGroup group, Collection<Role> prevRoles) {
        super(group);
        this.prevRoles = prevRoles;
    }

    public Collection<Role> getPrevRoles() {
        return this.prevRoles;
    }
}
