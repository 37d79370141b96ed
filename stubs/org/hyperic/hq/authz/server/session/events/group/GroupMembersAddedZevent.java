// Stand-in for the host's zevent: resources were added to a group.
package org.hyperic.hq.authz.server.session.events.group;

import java.util.List;

import org.hyperic.hq.authz.server.session.ResourceGroup;

public class GroupMembersAddedZevent extends GroupRelatedZevent {

    private final List<Integer> addedResourceIds;
    private final boolean duringCalculation;

    public GroupMembersAddedZevent(ResourceGroup group, List<Integer> addedResourceIds,
                                   boolean duringCalculation) {
        super(group);
        this.addedResourceIds = addedResourceIds;
        this.duringCalculation = duringCalculation;
    }

    public List<Integer> getAddedResourceIds() { return addedResourceIds; }
    public boolean isDuringCalculation() { return duringCalculation; }
}
