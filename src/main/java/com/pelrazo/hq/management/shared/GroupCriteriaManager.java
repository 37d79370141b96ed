package com.pelrazo.hq.management.shared;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.hibernate.SessionFactory;
import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.server.session.Resource;
import org.hyperic.hq.authz.server.session.ResourceGroup;
import org.hyperic.hq.authz.server.session.ResourceType;
import org.hyperic.hq.authz.server.session.Role;
import org.hyperic.hq.authz.shared.AuthzConstants;
import org.hyperic.hq.authz.shared.PermissionManager;
import org.hyperic.hq.authz.shared.PermissionManagerFactory;
import org.hyperic.hq.authz.shared.ResourceGroupManager;
import org.hyperic.hq.authz.shared.ResourceManager;
import org.hyperic.hq.common.utils.PersistedObjectHelper;
import org.hyperic.hq.management.shared.GroupCriteria;
import org.hyperic.util.NoActionIntegerTransformer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The criteria of dynamic groups and the resources they select. It runs inside the callers'
 * transactions.
 */
@Component
public class GroupCriteriaManager {

    /** The resource types a dynamic group draws its members from. */
    private static final List<Integer> MEMBER_TYPE_IDS = Arrays.asList(AuthzConstants.authzPlatform,
        AuthzConstants.authzServer, AuthzConstants.authzService);

    @Autowired
    private SessionFactory sessionFactory;
    @Autowired
    private ResourceManager resourceManager;
    @Autowired
    private ResourceGroupManager resourceGroupManager;

    public void createCriteriaAndAddToGroup(AuthzSubject subj, ResourceGroup group, GroupCriteria criteria) {
        criteria.setResourceGroup(group);
        sessionFactory.getCurrentSession().save(criteria);
        group.setGroupCriteria(criteria);
    }

    /** The group's criteria take the values of the given ones (a group without criteria gets them). */
    public void updateCriteria(AuthzSubject subj, ResourceGroup group, GroupCriteria criteria) {
        GroupCriteria current = group.getGroupCriteria();
        if (current == null) {
            createCriteriaAndAddToGroup(subj, group, criteria);
        } else if (current != criteria) {
            current.setResourceNameRegex(criteria.getResourceNameRegex());
            current.setResourceTypeId(criteria.getResourceTypeId());
        }
    }

    /**
     * The resources of the given types (null: platforms, servers and services) that the owner or
     * the roles may view and that the criteria select; system resources and resources waiting for
     * their asynchronous removal are left out. A name matches when the criteria's regular
     * expression is found in it. A role lets the group view what its other groups hold, never the
     * group's own members.
     */
    public Set<Resource> getCriteriaMatches(AuthzSubject owner, Collection<Role> roles,
                                            GroupCriteria criteria, Collection<ResourceType> resourceTypes) {
        Set<Resource> matches = new HashSet<Resource>();
        if (criteria == null) {
            return matches;
        }
        List<ResourceType> types = new ArrayList<ResourceType>();
        if (resourceTypes == null) {
            for (Integer typeId : MEMBER_TYPE_IDS) {
                types.add(resourceManager.getResourceTypeById(typeId));
            }
        } else {
            types.addAll(resourceTypes);
        }
        if (criteria.getResourceTypeId() != null) {
            types.removeIf(type -> !type.getId().equals(criteria.getResourceTypeId()));
        }
        Pattern name = criteria.getResourceNameRegex() == null ? null
            : Pattern.compile(criteria.getResourceNameRegex());
        Collection<Role> viewingRoles = roles == null ? Collections.<Role> emptyList() : roles;
        PermissionManager pm = PermissionManagerFactory.getInstance();
        Set<Integer> viewable = new HashSet<Integer>(pm.findViewableResources(owner,
            Collections.<Role> emptyList(), types, new NoActionIntegerTransformer()));
        for (Role role : viewingRoles) {
            Set<Integer> seen = new HashSet<Integer>(pm.findViewableResources(null,
                Collections.singleton(role), types, new NoActionIntegerTransformer()));
            if (!pm.rolesContainSuperuserRoles(Collections.singleton(role))) {
                List<ResourceGroup> others = new ArrayList<ResourceGroup>(role.getResourceGroups());
                others.remove(criteria.getResourceGroup());
                seen.retainAll(new HashSet<Integer>(PersistedObjectHelper.getIdsFromCollection(
                    resourceGroupManager.getMembers(others))));
            }
            viewable.addAll(seen);
        }
        for (Integer id : viewable) {
            Resource resource = resourceManager.getResourceById(id);
            if (resource == null || resource.isSystem() || resource.isInAsyncDeleteState()) {
                continue;
            }
            if (name == null || name.matcher(resource.getName()).find()) {
                matches.add(resource);
            }
        }
        return matches;
    }
}
