// Stand-in for the host's OperationDAO: finders over EAM_OPERATION.
package org.hyperic.hq.authz.server.session;

import java.util.Collection;
import java.util.Collections;

import org.hibernate.SessionFactory;
import org.hyperic.hq.dao.HibernateDAO;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class OperationDAO extends HibernateDAO<Operation> {

    @Autowired
    public OperationDAO(SessionFactory f) {
        super(Operation.class, f);
    }

    public Operation findByTypeAndName(ResourceType type, String name) {
        return getSession()
            .createQuery("from Operation o where o.resourceType = :type and o.name = :name", Operation.class)
            .setParameter("type", type).setParameter("name", name).uniqueResult();
    }

    /** Ids of the view operations (names starting with "view") of the given types. */
    public Collection<Integer> findViewableOperationIds(Collection<ResourceType> types) {
        if (types == null || types.isEmpty()) {
            return Collections.emptyList();
        }
        return getSession()
            .createQuery("select o.id from Operation o where o.resourceType in (:types) and o.name like 'view%'",
                         Integer.class)
            .setParameterList("types", types).list();
    }
}
