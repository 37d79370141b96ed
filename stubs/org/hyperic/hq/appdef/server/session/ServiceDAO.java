// Stand-in for the host's ServiceDAO: services (EAM_SERVICE).
package org.hyperic.hq.appdef.server.session;

import org.hibernate.SessionFactory;
import org.hyperic.hq.authz.server.session.Resource;
import org.hyperic.hq.dao.HibernateDAO;
import org.springframework.stereotype.Repository;

@Repository
public class ServiceDAO extends HibernateDAO<Service> {

    public ServiceDAO(SessionFactory sessionFactory) {
        super(Service.class, sessionFactory);
    }

    /** The service whose Resource this is, or null. */
    public Service findByResource(Resource resource) {
        return getSession().createQuery("from Service where resource = :r", Service.class)
            .setParameter("r", resource).uniqueResult();
    }
}
