// Stand-in for the host's zevent: resources were removed from a group.
package org.hyperic.hq.authz.server.session.events.group;

import java.util.List;

import org.hyperic.hq.authz.server.session.ResourceGroup;

public class GroupMembersRemovedZevent extends GroupRelatedZevent {

    private final List<Integer> removedResourceIds;
    private final boolean duringCalculation;

    public GroupMembersRemovedZevent(ResourceGroup group, List<Integer> removedResourceIds,
                                     boolean duringCalculation) {
        super(group);
        this.removedResourceIds = removedResourceIds;
        this.duringCalculation = duringCalculation;
    }

    public List<Integer> getRemovedResourceIds() { return removedResourceIds; }
    public boolean isDuringCalculation() { return duringCalculation; }
}
