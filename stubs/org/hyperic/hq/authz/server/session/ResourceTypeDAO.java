// Stand-in for the host's ResourceTypeDAO: finders over EAM_RESOURCE_TYPE.
package org.hyperic.hq.authz.server.session;

import org.hibernate.SessionFactory;
import org.hyperic.hq.authz.shared.AuthzConstants;
import org.hyperic.hq.dao.HibernateDAO;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class ResourceTypeDAO extends HibernateDAO<ResourceType> {

    @Autowired
    public ResourceTypeDAO(SessionFactory f) {
        super(ResourceType.class, f);
    }

    public ResourceType findByName(String name) {
        return getSession().createQuery("from ResourceType t where t.name = :name", ResourceType.class)
            .setParameter("name", name).uniqueResult();
    }

    /** The type of the root resource, which holds the server-wide operations. */
    public ResourceType findTypeResourceType() {
        return findByName(AuthzConstants.rootResourceTypeName);
    }
}
