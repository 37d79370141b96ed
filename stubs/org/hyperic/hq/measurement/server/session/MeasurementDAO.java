// Stand-in for the host's MeasurementDAO: measurements and their baselines in EAM_MEASUREMENT.
package org.hyperic.hq.measurement.server.session;

import java.util.Arrays;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hyperic.hq.authz.server.session.Resource;
import org.springframework.stereotype.Repository;

@Repository
public class MeasurementDAO {

    private final SessionFactory sessionFactory;

    public MeasurementDAO(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    private Session session() {
        return sessionFactory.getCurrentSession();
    }

    public Measurement findById(Integer id) {
        return session().get(Measurement.class, id);
    }

    public void removeBaseline(Measurement m) {
        Baseline b = m.getBaseline();
        if (b != null) {
            m.setBaseline(null);
            session().delete(b);
        }
    }

    public List<Measurement> findByTemplatesForInstance(Integer[] tids, Resource resource) {
        return session().createQuery("from Measurement m where m.template.id in (:tids) and m.resource = :r"
                                     + " order by m.id", Measurement.class)
            .setParameterList("tids", Arrays.asList(tids)).setParameter("r", resource).list();
    }

    /** The resource's measurements whose enabled flag is the one given. */
    public List<Measurement> findEnabledByResource(Resource resource, boolean enabled) {
        return session().createQuery("from Measurement m where m.resource = :r and m.enabled = :e order by m.id",
                                     Measurement.class)
            .setParameter("r", resource).setParameter("e", enabled).list();
    }
}
