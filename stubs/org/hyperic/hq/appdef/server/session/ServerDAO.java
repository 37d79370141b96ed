// Stand-in for the host's ServerDAO: servers (EAM_SERVER).
package org.hyperic.hq.appdef.server.session;

import org.hibernate.SessionFactory;
import org.hyperic.hq.dao.HibernateDAO;
import org.springframework.stereotype.Repository;

@Repository
public class ServerDAO extends HibernateDAO<Server> {

    public ServerDAO(SessionFactory sessionFactory) {
        super(Server.class, sessionFactory);
    }
}
