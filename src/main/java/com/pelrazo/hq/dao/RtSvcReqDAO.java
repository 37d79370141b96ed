/*
 * Hibernate lookups of RtSvcReq rows by service id, or by URL and service, plus conversion of a
 * row to an RtSvcReqValue.
 */
package com.pelrazo.hq.dao;

import com.pelrazo.hq.rt.shared.RtSvcReqValue;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hyperic.hq.dao.HibernateDAO;
import org.hyperic.hq.rt.RtSvcReq;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/** The URLs seen on each service (EAM_SERVICE_REQUEST). */
@Repository
public class RtSvcReqDAO extends HibernateDAO<RtSvcReq> {

    @Autowired
    public RtSvcReqDAO(SessionFactory sessionFactory) {
        super(RtSvcReq.class, sessionFactory);
    }

    public List<RtSvcReq> findBySvc(Integer serviceId) {
        // Ordered by id, so callers get the rows in a repeatable order.
        return getSession().createQuery("from RtSvcReq where serviceId = :svc order by id", RtSvcReq.class)
            .setParameter("svc", serviceId).list();
    }

    public RtSvcReq findByUrlAndSvc(String url, Integer serviceId) {
        // uniqueResult returns null when no row matches and throws when the URL and service pair
        // matches more than one row.
        return getSession().createQuery("from RtSvcReq where url = :url and serviceId = :svc", RtSvcReq.class)
            .setParameter("url", url).setParameter("svc", serviceId).uniqueResult();
    }

    public RtSvcReqValue getRtSvcReqValue(RtSvcReq req) {
        return new RtSvcReqValue(req.getId(), req.getServiceId(), req.getUrl());
    }
}
