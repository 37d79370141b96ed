// Stand-in for the host's BaselineDAO: baselines in EAM_MEASUREMENT_BL.
package org.hyperic.hq.measurement.server.session;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.stereotype.Repository;

@Repository
public class BaselineDAO {

    private final SessionFactory sessionFactory;

    public BaselineDAO(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    private Session session() {
        return sessionFactory.getCurrentSession();
    }

    public Baseline create(Measurement m, long computeTime, boolean userEntered, Double mean, Double min,
                           Double max) {
        Baseline b = new Baseline(m, computeTime, userEntered, mean, min, max);
        session().save(b);
        m.setBaseline(b);
        return b;
    }

    /** The baselines of the measurements of the entity with that appdef type and instance id. */
    public List<Baseline> findByInstance(int appdefType, int instanceId) {
        return session().createQuery("select b from Baseline b join b.measurement m join m.resource r"
                                     + " where m.instanceId = :iid and r.resourceType.id = :rt", Baseline.class)
            .setParameter("iid", instanceId).setParameter("rt", new int[] {0, 301, 303, 305, 308, 3}[appdefType]).list();
    }

    public Baseline findByTemplateForInstance(Integer tid, Integer instanceId) {
        return session().createQuery("select b from Baseline b join b.measurement m"
                                     + " where m.template.id = :tid and m.instanceId = :iid", Baseline.class)
            .setParameter("tid", tid).setParameter("iid", instanceId).uniqueResult();
    }

    /**
     * Measurements with that enabled flag that have no baseline, or an automatic one computed
     * before the given time; at most max of them, by id.
     */
    public List<Measurement> findMeasurementsForBaselines(boolean enabled, long computedBefore, int max) {
        return session().createQuery("select m from Measurement m left join m.baseline b where m.enabled = :e"
                                     + " and (b is null or (b.userEntered = false and b.computeTime < :t))"
                                     + " order by m.id", Measurement.class)
            .setParameter("e", enabled).setParameter("t", computedBefore).setMaxResults(max).list();
    }
}
