// Stand-in for the host's ResourceGroupDAO: finders over EAM_RESOURCE_GROUP.
package org.hyperic.hq.authz.server.session;

import java.util.Collection;
import java.util.Collections;

import org.hibernate.SessionFactory;
import org.hyperic.hq.dao.HibernateDAO;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class ResourceGroupDAO extends HibernateDAO<ResourceGroup> {

    @Autowired
    public ResourceGroupDAO(SessionFactory f) {
        super(ResourceGroup.class, f);
    }

    public Collection<ResourceGroup> findByGroupType(int groupType) {
        return getSession()
            .createQuery("from ResourceGroup g where g.groupType = :type", ResourceGroup.class)
            .setParameter("type", groupType).list();
    }

    /** The groups of the type owned (through their resource) by one of the owners. */
    public Collection<ResourceGroup> getGroupsByTypeAndOwners(int groupType, Collection<AuthzSubject> owners) {
        if (owners == null || owners.isEmpty()) {
            return Collections.emptyList();
        }
        return getSession()
            .createQuery("from ResourceGroup g where g.groupType = :type and g.resource.owner in (:owners)",
                         ResourceGroup.class)
            .setParameter("type", groupType).setParameterList("owners", owners).list();
    }

    /** The groups of the type and system flag that are mapped to one of the roles. */
    public Collection<ResourceGroup> findByRolesAndGroupTypeAndSystem(Collection<Role> roles, int groupType,
                                                                      boolean system) {
        if (roles == null || roles.isEmpty()) {
            return Collections.emptyList();
        }
        return getSession()
            .createQuery("select distinct g from Role r join r.resourceGroups g where r in (:roles)"
                         + " and g.groupType = :type and g.system = :system", ResourceGroup.class)
            .setParameterList("roles", roles).setParameter("type", groupType)
            .setParameter("system", system).list();
    }
}
