// Stand-in for the host's ResourceManager: resources and resource types (EAM_RESOURCE, EAM_RESOURCE_TYPE).
package org.hyperic.hq.authz.shared;

import java.util.Collection;
import java.util.List;

import org.hibernate.SessionFactory;
import org.hyperic.hq.appdef.shared.AppdefEntityConstants;
import org.hyperic.hq.appdef.shared.AppdefEntityID;
import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.server.session.GroupMember;
import org.hyperic.hq.authz.server.session.Resource;
import org.hyperic.hq.authz.server.session.ResourceDAO;
import org.hyperic.hq.authz.server.session.ResourceEdge;
import org.hyperic.hq.authz.server.session.ResourceGroup;
import org.hyperic.hq.authz.server.session.ResourceType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.hyperic.hq.authz.server.session.ResourceDeleteRequestedEvent;
import org.hyperic.hq.common.VetoException;

@Service
@Transactional
public class ResourceManager {

    @Autowired
    private SessionFactory sessionFactory;
    @Autowired
    private ResourceDAO resourceDAO;

    public ResourceType getResourceTypeById(Integer id) {
        return sessionFactory.getCurrentSession().get(ResourceType.class, id);
    }

    public Resource getResourceById(Integer id) {
        return sessionFactory.getCurrentSession().get(Resource.class, id);
    }

    /** The resource of an appdef entity: its authz type and its instance id. */
    public Resource findResource(AppdefEntityID id) {
        Integer type;
        switch (id.getType()) {
            case AppdefEntityConstants.APPDEF_TYPE_PLATFORM: type = AuthzConstants.authzPlatform; break;
            case AppdefEntityConstants.APPDEF_TYPE_SERVER: type = AuthzConstants.authzServer; break;
            case AppdefEntityConstants.APPDEF_TYPE_SERVICE: type = AuthzConstants.authzService; break;
            case AppdefEntityConstants.APPDEF_TYPE_APPLICATION: type = AuthzConstants.authzApplication; break;
            case AppdefEntityConstants.APPDEF_TYPE_GROUP: type = AuthzConstants.authzGroup; break;
            default: return null;
        }
        return resourceDAO.findByInstanceId(getResourceTypeById(type), id.getId());
    }

    /** A prototype: a resource whose PROTO_ID is the root resource 0. */
    public Resource findResourcePrototypeByName(String name) {
        return sessionFactory.getCurrentSession()
            .createQuery("from Resource r where r.name = :name and r.prototype.id = 0", Resource.class)
            .setParameter("name", name).setMaxResults(1).uniqueResult();
    }

    public Collection<Integer> findAllViewableResourceIds(AuthzSubject subject, Collection<ResourceType> types) {
        return PermissionManagerFactory.getInstance().findViewableResources(subject, types);
    }

    /** Saves a new resource in the root group; a parent gets a containment edge of distance 1 to it. */
    public Resource createResource(AuthzSubject owner, ResourceType type, Resource prototype, Integer instanceId,
                                   String name, boolean system, Resource parent) {
        Resource r = new Resource(type, prototype, name, owner, instanceId, system);
        sessionFactory.getCurrentSession().save(r);
        addToRootGroup(r);
        if (parent != null) {
            sessionFactory.getCurrentSession().save(
                new ResourceEdge(parent, r, 1, AuthzConstants.RELATION_CONTAINMENT_ID));
        }
        return r;
    }

    /** Puts the resource in the root resource group, which holds every resource but those of private groups. */
    void addToRootGroup(Resource r) {
        org.hibernate.Session s = sessionFactory.getCurrentSession();
        s.save(new GroupMember(s.load(ResourceGroup.class, AuthzConstants.rootResourceGroupId), r));
    }

    /**
     * Platforms, servers and services not configured yet for monitoring: those with no enabled
     * measurement. By name.
     */
    public List<Resource> getUnconfiguredResources() {
        return sessionFactory.getCurrentSession()
            .createQuery("from Resource r where r.resourceType.id in (:types) and not exists"
                         + " (select m.id from Measurement m where m.resource = r and m.enabled = true)"
                         + " order by r.sortName", Resource.class)
            .setParameterList("types", java.util.Arrays.asList(AuthzConstants.authzPlatform,
                AuthzConstants.authzServer, AuthzConstants.authzService)).list();
    }

    @Autowired
    private org.springframework.context.ApplicationEventPublisher eventPublisher;

    /**
     * Announces the deletion (ResourceDeleteRequestedEvent), then deletes the resource with its group
     * memberships, edges, alert definitions (and their alerts) and measurements (and their baselines).
     */
    public void removeResource(AuthzSubject subject, Resource r) throws VetoException {
        eventPublisher.publishEvent(new ResourceDeleteRequestedEvent(r));
        org.hibernate.Session s = sessionFactory.getCurrentSession();
        for (Object o : s.createQuery("from GroupMember m where m.resource = :r").setParameter("r", r).list()) {
            s.delete(o);
        }
        for (String hql : new String[] { "from ResourceEdge e where e.from = :r or e.to = :r",
            "from Alert a where a.alertDefinition.resource = :r", "from AlertDefinition d where d.resource = :r",
            "from Baseline b where b.measurement.resource = :r", "from Measurement m where m.resource = :r" }) {
            for (Object o : s.createQuery(hql).setParameter("r", r).list()) {
                s.delete(o);
            }
        }
        s.delete(r);
    }
}
