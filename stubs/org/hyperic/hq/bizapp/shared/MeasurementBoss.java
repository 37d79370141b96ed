// Stand-in for the host's MeasurementBoss: creates and schedules a resource's measurements (EAM_MEASUREMENT).
package org.hyperic.hq.bizapp.shared;

import java.util.Collection;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hyperic.hq.appdef.shared.AppdefEntityNotFoundException;
import org.hyperic.hq.appdef.shared.ConfigFetchException;
import org.hyperic.hq.auth.shared.SessionNotFoundException;
import org.hyperic.hq.auth.shared.SessionTimeoutException;
import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.server.session.Resource;
import org.hyperic.hq.authz.shared.PermissionException;
import org.hyperic.hq.management.shared.MeasurementInstruction;
import org.hyperic.hq.measurement.MeasurementCreateException;
import org.hyperic.hq.measurement.TemplateNotFoundException;
import org.hyperic.hq.measurement.server.session.Measurement;
import org.hyperic.hq.measurement.server.session.MeasurementTemplate;
import org.hyperic.util.config.EncodingException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class MeasurementBoss {

    private final SessionFactory sessionFactory;

    public MeasurementBoss(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /** Enables each instructed template on the resource at its interval, creating the measurement if missing. */
    public void createMeasurements(AuthzSubject subject, Resource resource,
                                   Collection<MeasurementInstruction> instructions)
        throws SessionTimeoutException, SessionNotFoundException, TemplateNotFoundException,
        AppdefEntityNotFoundException, MeasurementCreateException, ConfigFetchException, PermissionException,
        EncodingException {
        Session s = sessionFactory.getCurrentSession();
        for (MeasurementInstruction mi : instructions) {
            MeasurementTemplate t = s.get(MeasurementTemplate.class, mi.getTemplateId());
            if (t == null) {
                throw new TemplateNotFoundException("no measurement template " + mi.getTemplateId());
            }
            Measurement m = s.createQuery("from Measurement m where m.resource = :r and m.template = :t",
                                          Measurement.class)
                .setParameter("r", resource).setParameter("t", t).setMaxResults(1).uniqueResult();
            if (m == null) {
                m = new Measurement(resource, t, mi.getInterval());
                s.save(m);
            }
            m.setInterval(mi.getInterval());
            m.setEnabled(true);
        }
    }
}
