// Stand-in for the host's AlertDefinitionManager: alert definitions (EAM_ALERT_DEFINITION).
package org.hyperic.hq.events.shared;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hyperic.hq.appdef.shared.AppdefEntityID;
import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.events.server.session.AlertDefinition;
import org.hyperic.hq.events.server.session.AvailabilityDownAlertDefinitionCache;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.hyperic.hq.authz.server.session.Resource;
import org.hyperic.hq.events.AlertDefinitionCreateException;
import org.hyperic.hq.measurement.server.session.Measurement;

@Service
@Transactional
public class AlertDefinitionManager {

    /** Resource type id of each appdef type (index). */
    private static final int[] RESOURCE_TYPES = {0, 301, 303, 305, 308, 3};

    private final SessionFactory sessionFactory;
    private final AvailabilityDownAlertDefinitionCache availabilityDownCache;

    public AlertDefinitionManager(SessionFactory sessionFactory, AvailabilityDownAlertDefinitionCache availabilityDownCache) {
        this.sessionFactory = sessionFactory;
        this.availabilityDownCache = availabilityDownCache;
    }

    /** The definitions whose condition is on an availability measurement. */
    public List<AlertDefinition> findAvailAlertDefinitions(AuthzSubject subject) {
        return sessionFactory.getCurrentSession()
            .createQuery("select d from AlertDefinition d where d.resource.resourceType is not null"
                         + " and lower(d.measurement.template.alias) = 'availability' order by d.id", AlertDefinition.class)
            .list();
    }

    /** The definitions of the entity's resource. */
    public List<AlertDefinition> findAlertDefinitions(AuthzSubject subject, AppdefEntityID id) {
        // The subject argument is ignored in this stub, so any subject gets every definition found
        // and can enable or disable any definition, unlike the host's manager, which checks the
        // subject's alert permissions on the resource first.
        return sessionFactory.getCurrentSession()
            .createQuery("from AlertDefinition d where d.resource.instanceId = :iid"
                         + " and d.resource.resourceType.id = :rt order by d.id", AlertDefinition.class)
            .setParameter("iid", id.getId()).setParameter("rt", RESOURCE_TYPES[id.getType()]).list();
    }

    /** Each entity's availability-down cache entry is dropped, so its next lookup reads the definitions. */
    public void updateAlertDefinitionsEnable(AuthzSubject subject, List<AlertDefinition> defs, boolean enable) {
        for (AlertDefinition d : defs) {
            d.setEnabled(enable);
            sessionFactory.getCurrentSession().saveOrUpdate(d);
            availabilityDownCache.remove(new AppdefEntityID(d.getAppdefType(), d.getAppdefId()));
        }
    }

    /**
     * Saves an enabled definition on the value's entity (a policy's resource for appdef type 6),
     * with the value's condition; the entity's availability-down cache entry is dropped.
     */
    public AlertDefinition createAlertDefinition(AlertDefinitionValue adv) throws AlertDefinitionCreateException {
        int rt = adv.getAppdefType() == 6 ? 5 : RESOURCE_TYPES[adv.getAppdefType()];
        Resource r = sessionFactory.getCurrentSession()
            .createQuery("from Resource r where r.instanceId = :iid and r.resourceType.id = :rt", Resource.class)
            .setParameter("iid", adv.getAppdefId()).setParameter("rt", rt).setMaxResults(1).uniqueResult();
        if (r == null) {
            throw new AlertDefinitionCreateException("no resource for " + adv.getAppdefType() + ":" + adv.getAppdefId());
        }
        Measurement m = adv.getMeasurementId() == null ? null
            : sessionFactory.getCurrentSession().get(Measurement.class, adv.getMeasurementId());
        AlertDefinition d = new AlertDefinition(adv.getName(), r, adv.getPriority(), m, adv.getComparator(), adv.getThreshold());
        d.setActive(true);
        d.setEnabled(true);
        sessionFactory.getCurrentSession().save(d);
        availabilityDownCache.remove(new AppdefEntityID(adv.getAppdefType(), adv.getAppdefId()));
        return d;
    }
}
