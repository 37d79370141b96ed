/*
 * Group event for a deletion. Beside the group, it carries an owner subject and a role collection,
 * exposed through getters.
 */
package com.pelrazo.hq.authz.server.session.events.group;

import java.util.Collection;

import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.server.session.ResourceGroup;
import org.hyperic.hq.authz.server.session.Role;
import org.hyperic.hq.authz.server.session.events.group.GroupRelatedZevent;

public class DynamicGroupDeletedZevent
    extends GroupRelatedZevent
{
    /**
     * The owner and the roles are held by reference as passed, with no null check.
     */
    final AuthzSubject groupOwner;
    final Collection<Role> groupRoles;

    public DynamicGroupDeletedZevent(ResourceGroup group,
                                     AuthzSubject groupOwner,
                                     Collection<Role> groupRoles)
    {
        super(group);
        this.groupOwner = groupOwner;
        this.groupRoles = groupRoles;
    }

    public AuthzSubject getGroupOwner() {
        return this.groupOwner;
    }

    public Collection<Role> getGroupRoles() {
        return this.groupRoles;
    }
}
