/*
 * Declares the dynamic group operations and, through ZeventListener<Zevent>, receives zevents,
 * which processEvents takes as a list; TimedDynamicGroupRecalculator looks the bean up through
 * Bootstrap and calls recalculateDynamicGroups with the owners it loaded in a transaction.
 */
package com.pelrazo.hq.management.shared;

import java.util.Collection;
import java.util.List;

import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.server.session.Resource;
import org.hyperic.hq.authz.server.session.ResourceGroup;
import org.hyperic.hq.authz.server.session.Role;
import org.hyperic.hq.authz.shared.PermissionException;
import org.hyperic.hq.common.NotFoundException;
import org.hyperic.hq.grouping.shared.GroupDuplicateNameException;
import org.hyperic.hq.management.shared.GroupCriteria;
import org.hyperic.hq.management.shared.ManagementPolicy;
import org.hyperic.hq.zevents.Zevent;
import org.hyperic.hq.zevents.ZeventListener;

/**
 * Dynamic groups: groups whose members are the resources their criteria select among those the
 * group owner and the group's roles may view, kept up to date as subjects, roles and resources
 * change. The bean listens to those changes as a buffered zevent listener.
 */
public interface DynamicGroupManager extends ZeventListener<Zevent> {

    /**
     * Besides permission failures, a clashing group name surfaces as GroupDuplicateNameException,
     * so callers can tell the two apart; updateDynamicGroup adds NotFoundException to these.
     */
    ResourceGroup createDynamicGroup(AuthzSubject subj, String name, String description,
                                     String location, GroupCriteria criteria,
                                     Collection<ManagementPolicy> managementPolicies,
                                     Collection<Role> allowedRoles)
        throws PermissionException, GroupDuplicateNameException;

    Collection<ResourceGroup> getDynamicGroups();

    ResourceGroup getDynamicGroupById(int groupId);

    Collection<ResourceGroup> getDynamicGroupsByOwners(Collection<AuthzSubject> owners);

    /**
     * Returns nothing: refusal is signalled only by PermissionException.
     */
    void checkCanModify(AuthzSubject authzSubject, ResourceGroup resourceGroup)
        throws PermissionException;

    void removeDynamicGroup(AuthzSubject subj, int groupId) throws PermissionException;

    /**
     * Unlike the two-argument overload, this one takes isDuringCalculation and returns a
     * collection of roles.
     */
    Collection<Role> removeDynamicGroup(AuthzSubject subj, int groupId, boolean isDuringCalculation)
        throws PermissionException;

    ResourceGroup updateDynamicGroup(AuthzSubject subj, ResourceGroup dynamicGroup, String name,
                                     String description, String location, GroupCriteria criteria,
                                     Collection<ManagementPolicy> managementPolicies,
                                     Collection<Role> allowedRoles)
        throws PermissionException, GroupDuplicateNameException, NotFoundException;

    List<Resource> getRoleResources(Role role);

    /**
     * Declares checked exceptions, which TimedDynamicGroupRecalculator wraps in
     * IllegalStateException so its transaction rolls back; it passes only owners that resolved to
     * subjects.
     */
    void recalculateDynamicGroups(Collection<AuthzSubject> owners)
        throws PermissionException, NotFoundException;

    Collection<ResourceGroup> getDynamicGroupsByResource(Resource resource);

    Collection<ResourceGroup> getDynamicGroupsByOwner(AuthzSubject owner) throws PermissionException;

    Collection<ResourceGroup> getIsolatedDynamicGroupsByOwnerId(AuthzSubject owner)
        throws PermissionException;

    boolean isGroupIsolated(ResourceGroup group);

    boolean isGroupDynamic(ResourceGroup group);

    /**
     * Takes a List<Zevent>, a batch of the events this listener is declared for.
     */
    void processEvents(List<Zevent> list);
}
