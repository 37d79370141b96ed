// Stand-in for the host's MeasurementManager: looks up measurements in EAM_MEASUREMENT.
package org.hyperic.hq.measurement.shared;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.SessionFactory;
import org.hyperic.hq.appdef.shared.AppdefEntityID;
import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.server.session.Resource;
import org.hyperic.hq.measurement.server.session.Measurement;
import org.hyperic.hq.appdef.shared.AppdefEntityNotFoundException;
import org.hyperic.hq.appdef.shared.InvalidConfigException;
import org.hyperic.hq.authz.shared.PermissionException;
import org.hyperic.util.config.ConfigResponse;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class MeasurementManager {

    private final SessionFactory sessionFactory;

    public MeasurementManager(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public Measurement getMeasurement(Integer mid) {
        return sessionFactory.getCurrentSession().get(Measurement.class, mid);
    }

    /** The entity's enabled measurements, only those of that template category when one is given. */
    public List<Measurement> findEnabledMeasurements(AuthzSubject subject, AppdefEntityID id, String cat) {
        org.hibernate.query.Query<Measurement> q = sessionFactory.getCurrentSession()
            .createQuery("from Measurement m where m.enabled = true and m.resource.instanceId = :iid"
                         + " and m.resource.resourceType.id = :rt"
                         + (cat == null ? "" : " and m.template.category = :cat") + " order by m.id", Measurement.class)
            .setParameter("iid", id.getId()).setParameter("rt", new int[] {0, 301, 303, 305, 308, 3}[id.getType()]);
        return (cat == null ? q : q.setParameter("cat", cat)).list();
    }

    /** The availability measurements (template alias "Availability") of those resources, keyed by resource id. */
    public Map<Integer, List<Measurement>> getAvailMeasurements(Collection<Integer> resourceIds) {
        Map<Integer, List<Measurement>> map = new HashMap<>();
        if (resourceIds.isEmpty()) {
            return map;
        }
        for (Measurement m : sessionFactory.getCurrentSession()
                 .createQuery("from Measurement m where m.resource.id in (:ids)"
                              + " and lower(m.template.alias) = 'availability' order by m.id", Measurement.class)
                 .setParameterList("ids", resourceIds).list()) {
            map.computeIfAbsent(m.getResource().getId(), k -> new ArrayList<>()).add(m);
        }
        return map;
    }

    /** The resource's measurement whose template has that alias, or null. */
    public Measurement findMeasurement(AuthzSubject subject, Resource resource, String alias) {
        return sessionFactory.getCurrentSession()
            .createQuery("from Measurement m where m.resource = :r and m.template.alias = :alias order by m.id",
                         Measurement.class)
            .setParameter("r", resource).setParameter("alias", alias).setMaxResults(1).uniqueResult();
    }

    /** Checks that the config gives a value to each required product and measurement option of the entity's plugin. */
    public void checkConfiguration(AuthzSubject subject, AppdefEntityID id, ConfigResponse config, boolean priority)
        throws PermissionException, InvalidConfigException, AppdefEntityNotFoundException {
        Resource r = sessionFactory.getCurrentSession()
            .createQuery("from Resource r where r.instanceId = :iid and r.resourceType.id = :rt", Resource.class)
            .setParameter("iid", id.getId()).setParameter("rt", new int[] {0, 301, 303, 305, 308, 3}[id.getType()])
            .setMaxResults(1).uniqueResult();
        if (r == null) {
            throw new AppdefEntityNotFoundException("no entity " + id);
        }
        for (Object name : sessionFactory.getCurrentSession()
                 .createNativeQuery("SELECT NAME FROM EAM_PLUGIN_CONFIG_OPTION WHERE PROTO_NAME = :p AND REQUIRED"
                                    + " AND CONFIG_TYPE IN ('product', 'measurement') ORDER BY NAME")
                 .setParameter("p", r.getPrototype().getName()).list()) {
            String v = config.getValue((String) name);
            if (v == null || v.isEmpty()) {
                throw new InvalidConfigException("Invalid configuration: " + name + " is required");
            }
        }
    }
}
