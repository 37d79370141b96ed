/*
 * Group event that carries only the group, passing it straight to GroupRelatedZevent.
 */
package com.pelrazo.hq.authz.server.session.events.group;

import org.hyperic.hq.authz.server.session.ResourceGroup;
import org.hyperic.hq.authz.server.session.events.group.GroupRelatedZevent;

public class DynamicGroupCreateZevent
    extends GroupRelatedZevent
{
    public DynamicGroupCreateZevent(ResourceGroup group) {
        super(group);
    }
}
