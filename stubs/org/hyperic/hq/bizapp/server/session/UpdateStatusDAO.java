// Stand-in for the host's UpdateStatusDAO: the one EAM_UPDATE_STATUS row.
package org.hyperic.hq.bizapp.server.session;

import org.hibernate.SessionFactory;
import org.hyperic.hq.dao.HibernateDAO;
import org.springframework.stereotype.Repository;

@Repository
public class UpdateStatusDAO extends HibernateDAO<UpdateStatus> {

    public UpdateStatusDAO(SessionFactory sessionFactory) {
        super(UpdateStatus.class, sessionFactory);
    }

    /** The status row, made when there is none yet. */
    public UpdateStatus get() {
        for (UpdateStatus s : findAll()) {
            return s;
        }
        UpdateStatus s = new UpdateStatus();
        save(s);
        return s;
    }
}
