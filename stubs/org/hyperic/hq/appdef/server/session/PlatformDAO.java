// Stand-in for the host's PlatformDAO: platforms in EAM_PLATFORM.
package org.hyperic.hq.appdef.server.session;

import org.hibernate.SessionFactory;
import org.hyperic.hq.dao.HibernateDAO;
import org.springframework.stereotype.Repository;

@Repository
public class PlatformDAO extends HibernateDAO<Platform> {

    public PlatformDAO(SessionFactory sessionFactory) {
        super(Platform.class, sessionFactory);
    }

    public Number getPlatformCount() {
        return getSession().createQuery("select count(p) from Platform p", Long.class).uniqueResult();
    }
}
