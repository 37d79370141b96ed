// Stand-in for the host's ResourceGroupManager: resource groups (EAM_RESOURCE_GROUP, EAM_RES_GRP_RES_MAP).
package org.hyperic.hq.authz.shared;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.server.session.GroupMember;
import org.hyperic.hq.authz.server.session.Resource;
import org.hyperic.hq.authz.server.session.ResourceGroup;
import org.hyperic.hq.authz.server.session.ResourceType;
import org.hyperic.hq.authz.server.session.Role;
import org.hyperic.hq.authz.server.session.events.group.GroupMembersAddedZevent;
import org.hyperic.hq.authz.server.session.events.group.GroupMembersRemovedZevent;
import org.hyperic.hq.common.VetoException;
import org.hyperic.hq.common.utils.PersistedObjectHelper;
import org.hyperic.hq.grouping.shared.GroupDuplicateNameException;
import org.hyperic.hq.zevents.ZeventManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ResourceGroupManager {

    @Autowired
    private SessionFactory sessionFactory;
    @Autowired
    private ResourceManager resourceManager;

    public ResourceGroup getResourceGroupById(Integer id) {
        return sessionFactory.getCurrentSession().get(ResourceGroup.class, id);
    }

    public ResourceGroup getGroupById(Integer id) {
        return getResourceGroupById(id);
    }

    public ResourceGroup getResourceGroupByResource(Resource resource) {
        return sessionFactory.getCurrentSession()
            .createQuery("from ResourceGroup g where g.resource = :r", ResourceGroup.class)
            .setParameter("r", resource).uniqueResult();
    }

    /** The resources in the group, by name. */
    public List<Resource> getMembers(ResourceGroup group) {
        return sessionFactory.getCurrentSession()
            .createQuery("select m.resource from GroupMember m where m.group.id = :g order by m.resource.sortName",
                         Resource.class)
            .setParameter("g", group.getId()).list();
    }

    /**
     * Every group the subject may view, in a new mutable list by id: all groups for a superuser,
     * else those whose resource the permission manager finds viewable; the root group left out
     * when excludeRoot.
     */
    public List<ResourceGroup> getAllResourceGroups(AuthzSubject subject, boolean excludeRoot) {
        List<ResourceGroup> all = sessionFactory.getCurrentSession()
            .createQuery("from ResourceGroup g order by g.id", ResourceGroup.class).list();
        PermissionManager pm = PermissionManagerFactory.getInstance();
        Set<Integer> viewable = pm.isSuperUser(subject) ? null : pm.findViewableResources(subject,
            Collections.singletonList(sessionFactory.getCurrentSession().get(
                org.hyperic.hq.authz.server.session.ResourceType.class, AuthzConstants.authzGroup)));
        List<ResourceGroup> groups = new ArrayList<>();
        for (ResourceGroup g : all) {
            if ((excludeRoot && AuthzConstants.rootResourceGroupId.equals(g.getId()))
                || (viewable != null && !viewable.contains(g.getResource().getId()))) {
                continue;
            }
            groups.add(g);
        }
        return groups;
    }

    /** The groups the subject may view (root left out) whose members are of that prototype. */
    public List<ResourceGroup> getCompatibleResourceGroups(AuthzSubject subject, Resource prototype) {
        List<ResourceGroup> groups = new ArrayList<>();
        for (ResourceGroup g : getAllResourceGroups(subject, true)) {
            if (g.getResourcePrototype() != null && g.getResourcePrototype().equals(prototype)) {
                groups.add(g);
            }
        }
        return groups;
    }

    private Session session() {
        return sessionFactory.getCurrentSession();
    }

    private void checkNameFree(String name) throws GroupDuplicateNameException {
        Long n = session().createQuery("select count(g) from ResourceGroup g where g.resource.name = :name", Long.class)
            .setParameter("name", name).uniqueResult();
        if (n > 0) {
            throw new GroupDuplicateNameException("A group named " + name + " exists");
        }
    }

    /**
     * A new group owned by subj, with its group resource (instance id = group id, in the root group
     * unless the group is private), roles and members.
     */
    public ResourceGroup createResourceGroup(AuthzSubject subj, ResourceGroup.ResourceGroupCreateInfo cinfo,
                                             Collection<Role> roles, Collection<Resource> resources)
        throws GroupCreationException, GroupDuplicateNameException {
        checkNameFree(cinfo.getName());
        ResourceType type = session().get(ResourceType.class, AuthzConstants.authzGroup);
        Resource resource = new Resource(type, null, cinfo.getName(), subj, null, cinfo.isSystem());
        session().save(resource);
        if (!cinfo.isPrivateGroup()) {
            resourceManager.addToRootGroup(resource);
        }
        ResourceGroup group = createResourceGroup(subj, cinfo, resource, roles);
        resource.setInstanceId(group.getId());
        for (Resource r : resources) {
            GroupMember m = new GroupMember(group, r);
            session().save(m);
            group.getMemberBag().add(m);
        }
        return group;
    }

    public ResourceGroup updateGroup(AuthzSubject subj, ResourceGroup group, String name, String description,
                                     String location) throws GroupDuplicateNameException {
        // Nothing here checks subj's rights, so no permission is enforced in this stub, unlike the
        // host's manager, which checks the subject may modify the group before it changes
        // anything.
        group = session().get(ResourceGroup.class, group.getId());
        if (name != null && !name.equals(group.getName())) {
            checkNameFree(name);
            group.getResource().setName(name);
        }
        group.setDescription(description);
        group.setLocation(location);
        group.setMtime(System.currentTimeMillis());
        group.setModifiedBy(subj.getName());
        return group;
    }

    /** Removes the group with its members, role mappings, criteria and own group resource. */
    public void removeResourceGroup(AuthzSubject subj, ResourceGroup group) throws PermissionException, VetoException {
        // subj is never checked, so this stub never throws the PermissionException it declares,
        // unlike the host's manager, which first checks the subject's remove permission on the
        // group.
        for (GroupMember m : new ArrayList<>(group.getMemberBag())) {
            session().delete(m);
        }
        for (Role role : new ArrayList<>(group.getRoles())) {
            role.getResourceGroups().remove(group);
        }
        if (group.getGroupCriteria() != null) {
            session().delete(group.getGroupCriteria());
        }
        session().delete(group);
        if (AuthzConstants.authzGroup.equals(group.getResource().getResourceType().getId())) {
            session().delete(group.getResource()); // a group on a policy's resource leaves it to the policy
        }
    }

    /** The distinct member resources of the groups. */
    public List<Resource> getMembers(Collection<ResourceGroup> groups) {
        if (groups.isEmpty()) {
            return new ArrayList<>();
        }
        return session().createQuery("select distinct m.resource from GroupMember m where m.group in (:groups)",
                                     Resource.class).setParameterList("groups", groups).list();
    }

    /** The groups the resource is a member of. */
    public Collection<ResourceGroup> getGroups(Resource resource) {
        return session().createQuery("select m.group from GroupMember m where m.resource = :r", ResourceGroup.class)
            .setParameter("r", resource).list();
    }

    /** The groups whose group resource the subject owns. */
    public Collection<ResourceGroup> getResourceGroupsByOwnerId(AuthzSubject owner) {
        return session().createQuery("from ResourceGroup g where g.resource.owner.id = :o", ResourceGroup.class)
            .setParameter("o", owner.getId()).list();
    }

    /** Adds the resources not yet members; a GroupMembersAddedZevent follows the commit. */
    public void addResources(AuthzSubject subj, ResourceGroup group, Collection<Resource> resources,
                             boolean isDuringCalculation) throws PermissionException, VetoException {
        // subj is ignored, so this stub never throws PermissionException, unlike the host's
        // manager, which checks the subject's modify permission on the group before it adds
        // members.
        List<Resource> added = new ArrayList<>(resources);
        added.removeAll(getMembers(Collections.singletonList(group)));
        for (Resource r : added) {
            GroupMember m = new GroupMember(group, r);
            session().save(m);
            group.getMemberBag().add(m);
        }
        if (!added.isEmpty()) {
            ZeventManager.getInstance().enqueueEventAfterCommit(new GroupMembersAddedZevent(
                group, PersistedObjectHelper.getIdsFromCollection(added), isDuringCalculation));
        }
    }

    /** Removes the resources that are members; a GroupMembersRemovedZevent follows the commit. */
    public void removeResources(AuthzSubject subj, ResourceGroup group, Collection<Resource> resources,
                                boolean isDuringCalculation) throws PermissionException, VetoException {
        // As in addResources, subj goes unchecked here, so this stub never throws
        // PermissionException, unlike the host's manager, which checks the subject's modify
        // permission on the group first.
        if (resources.isEmpty()) {
            return;
        }
        List<GroupMember> members = session()
            .createQuery("from GroupMember m where m.group = :g and m.resource in (:res)", GroupMember.class)
            .setParameter("g", group).setParameterList("res", resources).list();
        List<Resource> removed = new ArrayList<>();
        for (GroupMember m : members) {
            removed.add(m.getResource());
            group.getMemberBag().remove(m);
            session().delete(m);
        }
        if (!removed.isEmpty()) {
            ZeventManager.getInstance().enqueueEventAfterCommit(new GroupMembersRemovedZevent(
                group, PersistedObjectHelper.getIdsFromCollection(removed), isDuringCalculation));
        }
    }

    /** A new group on an existing resource (a policy's), holding the roles; its name is that resource's. */
    public ResourceGroup createResourceGroup(AuthzSubject subj, ResourceGroup.ResourceGroupCreateInfo cinfo,
                                             Resource resource, Collection<Role> roles) throws GroupCreationException {
        ResourceGroup group = new ResourceGroup();
        group.setResource(resource);
        group.setDescription(cinfo.getDescription());
        group.setLocation(cinfo.getLocation());
        group.setGroupType(cinfo.getGroupType());
        group.setResourcePrototype(cinfo.getResourcePrototype());
        group.setSystem(cinfo.isSystem());
        group.setCtime(System.currentTimeMillis());
        group.setMtime(group.getCtime());
        group.setModifiedBy(subj.getName());
        session().save(group);
        for (Role role : roles == null ? Collections.<Role>emptyList() : roles) {
            role.getResourceGroups().add(group);
            group.getRoles().add(role);
        }
        return group;
    }

    /** The group's member resource ids by the id of their prototype. */
    public java.util.Map<Integer, List<Integer>> getMembersByType(ResourceGroup group) {
        java.util.Map<Integer, List<Integer>> rtn = new java.util.HashMap<>();
        for (Resource r : getMembers(Collections.singletonList(group))) {
            if (r.getPrototype() != null) {
                rtn.computeIfAbsent(r.getPrototype().getId(), k -> new ArrayList<>()).add(r.getId());
            }
        }
        return rtn;
    }
}
